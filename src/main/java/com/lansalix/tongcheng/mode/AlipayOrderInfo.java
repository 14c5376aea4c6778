package com.lansalix.tongcheng.mode;

/**
 * @Description: 支付宝订单类
 */
public class AlipayOrderInfo {
	String partner; // 商户PID
	String seller_id;// 商户收款账号
	String service; // 接口名称：固定值
	String _input_charset; // 参数编码字符集
	String payment_type; // 支付类型：固定值
	String notify_url; // 服务器异步通知页面路径
	String out_trade_no; // 唯一订单号
	String subject; // 订单名称
	String body; // 订单详情
	String total_fee; // 订单金额
	String it_b_pay; // 超时时间
	String sign; // 签名
	String sign_type; // 签名类型

}
