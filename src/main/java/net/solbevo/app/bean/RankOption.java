/*
 * Serializable holder for one option within a rank: its id, name, image URL, description, comment
 * and vote counts, the id of its rank and a sale flag. Implementing Serializable lets an instance
 * travel whole inside an Intent or Bundle, and every field is a primitive or a String so it
 * serialises along with it. Accessors store and return values unchanged.
 */
package net.solbevo.app.bean;

import java.io.Serializable;

/**
 * 榜单详情bean类
 */
public class RankOption implements Serializable{
	private int optionId;//详情id
	private String optionName;//详情 名称
	private String optionImageUrl;//详情 图片url
	private String optionDesc;//详情 描述
	private int commentCount;//评论数
	private int goodVoteCount;//好评票数
	private int badVoteCount;//差评票数
	/**
	 * Links the option back to its rank; nothing here checks that the id exists.
	 */
	private int rankId;
	private boolean sale;
	public boolean isSale() {
		return sale;
	}

	public void setSale(boolean sale) {
		this.sale = sale;
	}

	public int getOptionId() {
		return optionId;
	}
	public void setOptionId(int optionId) {
		this.optionId = optionId;
	}
	public String getOptionName() {
		return optionName;
	}
	public void setOptionName(String optionName) {
		this.optionName = optionName;
	}
	public String getOptionImageUrl() {
		return optionImageUrl;
	}
	public void setOptionImageUrl(String optionImageUrl) {
		this.optionImageUrl = optionImageUrl;
	}
	public String getOptionDesc() {
		return optionDesc;
	}
	public void setOptionDesc(String optionDesc) {
		this.optionDesc = optionDesc;
	}
	public int getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	public int getGoodVoteCount() {
		return goodVoteCount;
	}
	public void setGoodVoteCount(int goodVoteCount) {
		this.goodVoteCount = goodVoteCount;
	}
	public int getBadVoteCount() {
		return badVoteCount;
	}
	public void setBadVoteCount(int badVoteCount) {
		this.badVoteCount = badVoteCount;
	}

	public int getRankId() {
		return rankId;
	}

	public void setRankId(int rankId) {
		this.rankId = rankId;
	}
}
