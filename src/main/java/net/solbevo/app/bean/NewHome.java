/*
 * Home-screen category group: a type id, its name and the ranks in it.
 */
package net.solbevo.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页分类及其榜单 bean 类
 */
public class NewHome {
	private int typeId;
	private String typeName;
	/**
	 * Starts as an empty list so getList does not return null before setList; setList(null) would
	 * make it null.
	 */
	private List<Rank> list = new ArrayList<Rank>();

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public List<Rank> getList() {
		return list;
	}

	public void setList(List<Rank> list) {
		this.list = list;
	}
}
