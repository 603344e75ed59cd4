/*
 * Data holder for one order progress entry with content and time strings, both "" by default.
 * OrderLogsAdapter shows each entry as a row.
 */
package com.britevio.nearmyhome.entity;

/**
 * 订单进度实体类
 */
public class OrderLogs {
	/**
	 * 进度内容
	 */
	private String content = "";
	/**
	 * 进度时间
	 */
	private String time = "";

	public OrderLogs() {
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
