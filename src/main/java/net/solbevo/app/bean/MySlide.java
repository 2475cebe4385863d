/*
 * Serializable carousel slide with image path, title, description, target link, linked rank id and
 * sort value; HomeHeaderPagerAdapter passes each one to its page as the "Slide" argument.
 */
package net.solbevo.app.bean;

import java.io.Serializable;

/**
 * 首页轮播图 bean 类
 */
public class MySlide implements Serializable {
	private int appSideId;
	private String desc;
	private String imageUrl;
	private String link;
	private int rankId;
	/**
	 * Ordering value carried from the data; this class does not sort by it.
	 */
	private int sort;
	private String title;

	public void setAppSideId(int appSideId) {
		this.appSideId = appSideId;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getRankId() {
		return rankId;
	}

	public void setRankId(int rankId) {
		this.rankId = rankId;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
