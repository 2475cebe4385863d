/*
 * Serializable data holder for one credit-shop item, so it can be put into a Bundle or Intent: id,
 * name, description, credit cost, cash price, stock count, virtual flag, expiry text, status code,
 * a main image and comma-separated detail images.
 */
package net.solbevo.app.bean;

import java.io.Serializable;

/**
 * 积分商城商品 bean 类
 */
public class CreditShop implements Serializable {
	private int id;
	/**
	 * Cost of the item in credits, separate from the cash price.
	 */
	private int credit;
	private String desc;
	/**
	 * The expiry is kept as text and is not parsed into a date in this class.
	 */
	private String expireAt;
	private String imgUrl;
	private int inStockCount;
	private int isVirtual;
	private String name;
	private double price;
	private int status;//1 兑换中，2 未开始，3 已结束
	private String sideImgUrl;//详情图片，逗号分隔

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setExpireAt(String expireAt) {
		this.expireAt = expireAt;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getInStockCount() {
		return inStockCount;
	}

	public void setInStockCount(int inStockCount) {
		this.inStockCount = inStockCount;
	}

	public void setIsVirtual(int isVirtual) {
		this.isVirtual = isVirtual;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSideImgUrl() {
		return sideImgUrl;
	}

	public void setSideImgUrl(String sideImgUrl) {
		this.sideImgUrl = sideImgUrl;
	}
}
