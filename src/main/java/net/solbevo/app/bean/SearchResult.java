/*
 * LitePal table of search history, one note string per saved search.
 */
package net.solbevo.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 搜索记录的本地数据库
 */
public class SearchResult extends DataSupport {
	private String note;

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
