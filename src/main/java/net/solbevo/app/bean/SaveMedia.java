/*
 * LitePal-mapped row recording that the device identified by a uuid follows the media with the
 * given id.
 */
package net.solbevo.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 关注过得媒体的本地数据库
 */
public class SaveMedia extends DataSupport {
	private String uuid;
	private int mediaId;

	public int getMediaId() {
		return mediaId;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
}
