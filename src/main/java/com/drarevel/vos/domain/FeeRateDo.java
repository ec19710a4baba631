/*
 * Plain data holder for one fee rate row: private fields, each read and written through a getter
 * and setter that pass the value through without checks.
 */
package com.drarevel.vos.domain;

public class FeeRateDo {
	/**
	 * All fields are primitives or strings, so an unset number reads as 0 and an unset string as
	 * null.
	 */
	private int id;
	private String feeprefix;
	private String areacode;
	private String location;
	private int locktype;
	/**
	 * fee pairs with period and ivrfee with ivrperiod; the class itself does no arithmetic with
	 * any of them.
	 */
	private double fee;
	private int period;
	private double ivrfee;
	private int ivrperiod;
	private int type;
	/**
	 * Held as a plain int; nothing here ties it to a group record.
	 */
	private int feerategroup_id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFeeprefix() {
		return feeprefix;
	}

	public void setFeeprefix(String feeprefix) {
		this.feeprefix = feeprefix;
	}

	public String getAreacode() {
		return areacode;
	}

	public void setAreacode(String areacode) {
		this.areacode = areacode;
	}

	public int getLocktype() {
		return locktype;
	}

	public void setLocktype(int locktype) {
		this.locktype = locktype;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public double getIvrfee() {
		return ivrfee;
	}

	public void setIvrfee(double ivrfee) {
		this.ivrfee = ivrfee;
	}

	public int getIvrperiod() {
		return ivrperiod;
	}

	public void setIvrperiod(int ivrperiod) {
		this.ivrperiod = ivrperiod;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFeerategroup_id() {
		return feerategroup_id;
	}

	public void setFeerategroup_id(int feerategroup_id) {
		this.feerategroup_id = feerategroup_id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

}
