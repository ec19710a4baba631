/*
 * Holds a user's account, name, password, money and feeRateGroup_id as plain fields; only money
 * and feeRateGroup_id have getters.
 */
package com.drarevel.vos.domain;

public class UserDo {
	private String account;
	private String name;
	private String password;
	/**
	 * Boxed, so it stays null until setMoney is called.
	 */
	private Double money;
	private int feeRateGroup_id;

	public void setAccount(String account) {
		this.account = account;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Double getMoney() {
		return money;
	}

	public void setMoney(Double money) {
		this.money = money;
	}

	public int getFeeRateGroup_id() {
		return feeRateGroup_id;
	}

	public void setFeeRateGroup_id(int feeRateGroup_id) {
		this.feeRateGroup_id = feeRateGroup_id;
	}
}
