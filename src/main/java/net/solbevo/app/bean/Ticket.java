/*
 * LitePal-mapped row recording a vote: the device uuid, the rank and option ids voted on, and a
 * boolean tag. Extending DataSupport gives it LitePal's save and query methods.
 */
package net.solbevo.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 投过票的详情
 */
public class Ticket extends DataSupport {
	private String uuid;
	private int rankId;
	private int optionId;
	private boolean tag;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getRankId() {
		return rankId;
	}

	public void setRankId(int rankId) {
		this.rankId = rankId;
	}

	public int getOptionId() {
		return optionId;
	}

	public void setOptionId(int optionId) {
		this.optionId = optionId;
	}

	public boolean isTag() {
		return tag;
	}

	public void setTag(boolean tag) {
		this.tag = tag;
	}
}
