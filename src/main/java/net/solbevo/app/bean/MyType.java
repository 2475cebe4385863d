/*
 * Serializable rank category: a numeric id paired with its display name.
 */
package net.solbevo.app.bean;

import java.io.Serializable;

/**
 * 榜单分类 bean 类
 */
public class MyType implements Serializable {
	private int typeId;
	private String typeName;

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
}
