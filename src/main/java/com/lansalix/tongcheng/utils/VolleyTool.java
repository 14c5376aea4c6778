/*
 * Keeps one Volley request queue for the whole process, created on first use, and sends tagged
 * JSON GET requests through it; results arrive on the listeners each caller passes in.
 */
package com.lansalix.tongcheng.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * @Description: 全局唯一的Volley请求队列
 */
public class VolleyTool {
	private static VolleyTool volleyTool;
	private final RequestQueue requestQueue;

	private VolleyTool(Context context) {
		// The application context keeps the long-lived queue from holding on to an Activity.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	/**
	 * Only the first caller's context is used; later contexts are ignored.
	 */
	public static synchronized VolleyTool getInstance(Context context) {
		if (volleyTool == null) {
			volleyTool = new VolleyTool(context);
		}
		return volleyTool;
	}

	/** 带标签的JSON GET请求 */
	public void doJsonRequest(Context context, String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String tag) {
		// Casting null picks the JSONObject-body constructor, so the request has no body.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, listener,
				errorListener);
		request.setTag(tag);
		requestQueue.add(request);
	}
}
