/*
 * Credit-shop order record: id, order number, product name and image, company, business number and
 * a stock flag.
 */
package net.solbevo.app.bean;

/**
 * 积分商城订单 bean 类
 */
public class OrderFrom {
	/**
	 * Unlike CreditShop this class is not Serializable, so it cannot go into a Bundle with
	 * putSerializable.
	 */
	private int id;
	private String company;
	private String orderNum;
	private int isOutOfStock;//0 未发货
	private String businessNumber;
	private String imageUrl;
	private String name;

	public void setId(int id) {
		this.id = id;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public int getIsOutOfStock() {
		return isOutOfStock;
	}

	public void setIsOutOfStock(int isOutOfStock) {
		this.isOutOfStock = isOutOfStock;
	}

	public String getBusinessNumber() {
		return businessNumber;
	}

	public void setBusinessNumber(String businessNumber) {
		this.businessNumber = businessNumber;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
