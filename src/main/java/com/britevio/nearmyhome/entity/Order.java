/*
 * Data holder for one entry in an order list. The shop's name and icon sit beside the order
 * number, state, payment type and amount. Strings default to "", and state and payType to 0.
 */
package com.britevio.nearmyhome.entity;

/**
 * 订单实体类
 */
public class Order {
	/**
	 * 序列id
	 */
	private String id = "";
	/**
	 * 下单时间
	 */
	private String createtime = "";
	/**
	 * 商家图标
	 */
	private String icon = "";
	/**
	 * 商家名称
	 */
	private String name = "";
	/**
	 * 订单状态
	 */
	private int state;
	/**
	 * 付款方式 1：支付宝 2：货到付款
	 */
	private int payType;
	/**
	 * 商家id
	 */
	private String shopId = "";
	/**
	 * 订单号
	 */
	private String orderId = "";
	/**
	 * 订单金额
	 */
	private String saleMoney = "";

	public Order() {
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getSaleMoney() {
		return saleMoney;
	}

	/**
	 * The amount is kept as text, so callers must parse it before doing any arithmetic with it.
	 */
	public void setSaleMoney(String saleMoney) {
		this.saleMoney = saleMoney;
	}

}
