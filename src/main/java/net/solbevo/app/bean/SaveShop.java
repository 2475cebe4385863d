/*
 * LitePal table of collected shops, pairing a user uuid with a shop id; rows are saved and queried
 * through DataSupport.
 */
package net.solbevo.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 收藏过的商品的本地数据库
 */
public class SaveShop extends DataSupport {
	private String uuid;
	private String shopId;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}
}
