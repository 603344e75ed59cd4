/*
 * Data holder for a nearby shop with id, icon, name and a distance in meters. Strings default to
 * "" and distance to 0.
 */
package com.britevio.nearmyhome.entity;

/**
 * 商家实体类
 */
public class Shop {
	/**
	 * 商家id
	 */
	private String id = "";
	/**
	 * 商家图标
	 */
	private String icon = "";
	/**
	 * 商家名称
	 */
	private String name = "";
	/**
	 * 距离（米）
	 */
	private double distance;

	public Shop() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public double getDistance() {
		return distance;
	}

	/**
	 * Stored without conversion, so callers must supply meters.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

}
