/*
 * Data holder for a VIP shop on the home list. VIPAdapter shows its name and icon and forwards id
 * and icon to VIPShopActivity. Fields default to "".
 */
package com.britevio.nearmyhome.entity;

/**
 * VIP商家实体类（首页热销推荐）
 */
public class VIPShop {
	/**
	 * 商家id
	 */
	private String id = "";
	/**
	 * 商家图标
	 */
	private String icon = "";
	/**
	 * 促销名称
	 */
	private String name = "";

	public VIPShop() {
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

}
