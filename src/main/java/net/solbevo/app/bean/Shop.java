/*
 * Serializable product tied to a rank option: id, title, price, buy link, image, collect count,
 * description and a collected flag; ShopViewPagerAdapter passes each one to its page as the "shop"
 * argument.
 */
package net.solbevo.app.bean;

import java.io.Serializable;

/**
 * 商品 bean 类
 */
public class Shop implements Serializable {
	/**
	 * Kept as a String, the same type as SaveShop.shopId.
	 */
	private String shopId;
	private String title;
	private double price;
	private String buyUrl;
	private String imgUrl;
	private int collectNums;
	private String descriptionText;
	/**
	 * Whether this shop is collected; false until set.
	 */
	private boolean collect;

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getBuyUrl() {
		return buyUrl;
	}

	public void setBuyUrl(String buyUrl) {
		this.buyUrl = buyUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getCollectNums() {
		return collectNums;
	}

	public void setCollectNums(int collectNums) {
		this.collectNums = collectNums;
	}

	public String getDescriptionText() {
		return descriptionText;
	}

	public void setDescriptionText(String descriptionText) {
		this.descriptionText = descriptionText;
	}

	public boolean isCollect() {
		return collect;
	}

	public void setCollect(boolean collect) {
		this.collect = collect;
	}
}
