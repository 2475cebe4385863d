/*
 * Rank entry: id, title, image path and the browse, comment and collect counts shown by the list
 * adapters, plus a local collected flag and a re-arranged rank id. Not Serializable, so it cannot
 * be passed with putSerializable.
 */
package net.solbevo.app.bean;

/**
 * 榜单 bean 类
 */
public class Rank {
	private int rankId;
	private String title;
	private String imageUrl;
	/**
	 * The counts are ints; MyRanksAdapter turns them into text by appending an empty string.
	 */
	private int browseCount;
	private int commentCount;
	private int collectCount;
	private boolean save;//本地是否已收藏
	private int rearrangerId;//重排榜单的id

	public int getRankId() {
		return rankId;
	}

	public void setRankId(int rankId) {
		this.rankId = rankId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getBrowseCount() {
		return browseCount;
	}

	public void setBrowseCount(int browseCount) {
		this.browseCount = browseCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getCollectCount() {
		return collectCount;
	}

	public void setCollectCount(int collectCount) {
		this.collectCount = collectCount;
	}

	public boolean isSave() {
		return save;
	}

	public void setSave(boolean save) {
		this.save = save;
	}

	public int getRearrangerId() {
		return rearrangerId;
	}

	public void setRearrangerId(int rearrangerId) {
		this.rearrangerId = rearrangerId;
	}
}
