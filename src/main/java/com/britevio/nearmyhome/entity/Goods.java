/*
 * Mutable data holder for a product. The adapters read it, and the VIP cart map stores it as the
 * value. Strings default to "", quantity to 1 and orderType to 1. Prices and freight are plain
 * doubles with no rounding or currency handling in this class.
 */
package com.britevio.nearmyhome.entity;

/**
 * 商品实体类
 */
public class Goods {
	/**
	 * 商品id
	 */
	private String goodsId = "";
	/**
	 * 商品图片
	 */
	private String goodsIcon = "";
	/**
	 * 商品名称
	 */
	private String goodsName = "";
	/**
	 * 现价（促销价），0表示无促销
	 */
	private double goodsPrice;
	/**
	 * 原价
	 */
	private double oldPrice;
	/**
	 * 规格
	 */
	private String standard = "";
	/**
	 * 销量
	 */
	private String sold = "";
	/**
	 * 所属商家id
	 */
	private String shopId = "";
	/**
	 * 配送费
	 */
	private double freight;
	/**
	 * 满多少免配送费
	 */
	private double freightFree;
	/**
	 * 购买数量，默认1
	 */
	private int goodsQty = 1;
	/**
	 * 1：收配送费 0：免配送费
	 */
	private int state;
	/**
	 * 订单商品类型 1：普通商品 2：促销 4：VIP 5：补货
	 */
	private int orderType = 1;
	/**
	 * 商品类型 1：促销
	 */
	private int type;

	public Goods() {
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsIcon() {
		return goodsIcon;
	}

	public void setGoodsIcon(String goodsIcon) {
		this.goodsIcon = goodsIcon;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public double getGoodsPrice() {
		return goodsPrice;
	}

	/**
	 * Stored as given. A value of 0 is the marker that the product has no promotion.
	 */
	public void setGoodsPrice(double goodsPrice) {
		this.goodsPrice = goodsPrice;
	}

	public double getOldPrice() {
		return oldPrice;
	}

	public void setOldPrice(double oldPrice) {
		this.oldPrice = oldPrice;
	}

	public String getStandard() {
		return standard;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public String getSold() {
		return sold;
	}

	public void setSold(String sold) {
		this.sold = sold;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public double getFreight() {
		return freight;
	}

	public void setFreight(double freight) {
		this.freight = freight;
	}

	public double getFreightFree() {
		return freightFree;
	}

	public void setFreightFree(double freightFree) {
		this.freightFree = freightFree;
	}

	public int getGoodsQty() {
		return goodsQty;
	}

	/**
	 * No range check, so 0 or a negative count is stored unchanged.
	 */
	public void setGoodsQty(int goodsQty) {
		this.goodsQty = goodsQty;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getOrderType() {
		return orderType;
	}

	/**
	 * Any int is accepted, including values outside the listed type codes.
	 */
	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
