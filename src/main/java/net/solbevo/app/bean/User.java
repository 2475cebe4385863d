/*
 * Logged-in user's profile: nickname, credit balance, gender, avatar URL, city, real name, phone
 * and address, each with a getter and setter. Not Serializable, so it cannot be passed with
 * putSerializable.
 */
package net.solbevo.app.bean;

/**
 * 登录用户信息 bean 类
 */
public class User {
	private String nickName;
	private int credit;
	private String gender;
	/**
	 * Used as given; unlike the image paths in the list adapters, no host is prepended in this
	 * class.
	 */
	private String headerUrl;
	private String city;
	private String realName;
	private String cellPhone;
	private String address;

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getHeaderUrl() {
		return headerUrl;
	}

	public void setHeaderUrl(String headerUrl) {
		this.headerUrl = headerUrl;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
