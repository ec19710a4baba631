/*
 * Holds one call record as plain fields: callere164, calleee164, fee, starttime, stoptime and
 * holdtime; id, fee and stoptime can be set but not read back through this class.
 */
package com.drarevel.vos.domain;

public class CallRecordDo {
	private int id;
	private String callere164;
	private String calleee164;
	/**
	 * Boxed, so the fee stays null until setFee is called.
	 */
	private Double fee;
	private long starttime;
	private long stoptime;
	private int holdtime;

	public void setId(int id) {
		this.id = id;
	}

	public String getCallere164() {
		return callere164;
	}

	public void setCallere164(String callere164) {
		this.callere164 = callere164;
	}

	public String getCalleee164() {
		return calleee164;
	}

	public void setCalleee164(String calleee164) {
		this.calleee164 = calleee164;
	}

	public void setFee(Double fee) {
		this.fee = fee;
	}

	public long getStarttime() {
		return starttime;
	}

	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}

	public void setStoptime(long stoptime) {
		this.stoptime = stoptime;
	}

	public int getHoldtime() {
		return holdtime;
	}

	public void setHoldtime(int holdtime) {
		this.holdtime = holdtime;
	}
}
