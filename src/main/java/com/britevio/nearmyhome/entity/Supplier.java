/*
 * Data holder for a restock supplier. SupplierAdapter shows its name and icon and passes id and
 * superId as Intent extras when the row is tapped. All fields default to "".
 */
package com.britevio.nearmyhome.entity;

/**
 * 供货商实体类
 */
public class Supplier {
	/**
	 * 供货商id
	 */
	private String id = "";
	/**
	 * 上级id
	 */
	private String superId = "";
	/**
	 * 供货商头像
	 */
	private String icon = "";
	/**
	 * 供货商名称
	 */
	private String name = "";

	public Supplier() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSuperId() {
		return superId;
	}

	public void setSuperId(String superId) {
		this.superId = superId;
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
