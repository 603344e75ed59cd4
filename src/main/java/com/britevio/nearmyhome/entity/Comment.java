/*
 * Plain data holder for one comment: time, content, icon, goods name and user name. All five
 * fields start as "", so getters return empty text rather than null until a setter stores
 * something else. CommentAdapter reads these getters to fill each row.
 */
package com.britevio.nearmyhome.entity;

/**
 * 评价实体类
 */
public class Comment {
	/**
	 * 评价时间
	 */
	private String time = "";
	/**
	 * 评价内容
	 */
	private String content = "";
	/**
	 * 图标
	 */
	private String icon = "";
	/**
	 * 商品名称
	 */
	private String goodsName = "";
	/**
	 * 评价人
	 */
	private String userName = "";

	public Comment() {
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
