/*
 * Plain data holder for one service offered by a shop. It keeps the shop and service ids, icon,
 * name, price, content text, distance and a reservation Button view, each read and written through
 * a getter and setter pair. String fields start as empty strings, so getters return "" rather than
 * null until set, and price and distance start at 0.
 */
package com.britevio.nearmyhome.entity;

import android.widget.Button;

/**
 * 具体服务实体类
 * 
 */
public class Services {
	/**
	 * 当前商家序列id
	 */
	private String shopId = "";
	/**
	 * 当前服务序列id
	 */
	private String serviceId = "";
	/**
	 * 当前服务图标
	 */
	private String servicesIcon = "";
	/**
	 * 当前服务名称
	 */
	private String servicesName = "";
	/**
	 * 当前服务价格
	 */
	private double servicesPrice;
	/**
	 * 当前服务内容
	 */
	private String servicesContent = "";
	/**
	 * 当前服务距离
	 */
	private double distance;
	/**
	 * 当前大厅进入服务，服务预约按钮
	 */
	private Button servicesReservation;

	/**
	 * Leaves every string field empty, price and distance at 0 and the reservation button null.
	 */
	public Services() {
	}

	/**
	 * Sets only icon, name, price and button; shopId, serviceId and servicesContent stay empty and
	 * distance stays 0, so callers that need them must use the setters.
	 */
	public Services(String servicesIcon, String servicesName,
			double servicesPrice, Button servicesReservation) {
		this.servicesIcon = servicesIcon;
		this.servicesName = servicesName;
		this.servicesPrice = servicesPrice;
		this.servicesReservation = servicesReservation;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getServicesContent() {
		return servicesContent;
	}

	public void setServicesContent(String servicesContent) {
		this.servicesContent = servicesContent;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public Button getServicesReservation() {
		return servicesReservation;
	}

	public void setServicesReservation(Button servicesReservation) {
		this.servicesReservation = servicesReservation;
	}

	public String getServicesIcon() {
		return servicesIcon;
	}

	public void setServicesIcon(String servicesIcon) {
		this.servicesIcon = servicesIcon;
	}

	public String getServicesName() {
		return servicesName;
	}

	public void setServicesName(String servicesName) {
		this.servicesName = servicesName;
	}

	public double getServicesPrice() {
		return servicesPrice;
	}

	public void setServicesPrice(double servicesPrice) {
		this.servicesPrice = servicesPrice;
	}

}
