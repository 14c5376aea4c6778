/*
 * Stand-in for Alipay's demo helper: builds the order string (key="value" pairs joined by &) from the
 * order JSON, and parses a pay result string (resultStatus={..};memo={..};result={..}).
 */
package com.alipay.android.msp.demo;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {
	private static final String[] ORDER_FIELDS = { "partner", "seller_id", "out_trade_no", "subject", "body",
			"total_fee", "notify_url", "service", "payment_type", "_input_charset", "it_b_pay", "sign",
			"sign_type" };

	String resultStatus;
	String memo;
	String result;

	public Result(String rawResult) {
		resultStatus = getContent(rawResult, "resultStatus");
		memo = getContent(rawResult, "memo");
		result = getContent(rawResult, "result");
	}

	private static String getContent(String src, String key) {
		int start = src == null ? -1 : src.indexOf(key + "={");
		if (start < 0) {
			return "";
		}
		start += key.length() + 2;
		int end = src.indexOf("}", start);
		return end < 0 ? src.substring(start) : src.substring(start, end);
	}

	public static String getNewOrderInfo(String json) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONObject order = new JSONObject(json);
			for (String field : ORDER_FIELDS) {
				if (order.has(field)) {
					sb.append(sb.length() == 0 ? "" : "&").append(field).append("=\"")
							.append(order.getString(field)).append('"');
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
