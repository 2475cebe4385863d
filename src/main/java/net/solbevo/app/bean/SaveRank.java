/*
 * LitePal-mapped row recording a collected rank per device uuid; FoundFragment queries it by uuid
 * to mark loaded ranks as saved.
 */
package net.solbevo.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 收藏过得榜单的本地数据库
 */
public class SaveRank extends DataSupport {
	private String uuid;
	private int rankId;

	public int getRankId() {
		return rankId;
	}

	public void setRankId(int rankId) {
		this.rankId = rankId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
