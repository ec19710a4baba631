/*
 * Plain data holder for one phone entry; RegisterUtil casts the module from
 * PhoneServiceImpl.queryPhone to it before reading the unconditional forwarding flag and number.
 * Every numeric field is a boxed Integer, so an unset value reads as null rather than 0. Each
 * getter and setter passes its value through unchanged.
 */
package com.drarevel.vos.domain;

public class PhoneDo {
	/**
	 * e164 and displayNumber are separate strings; nothing here derives one from the other.
	 */
	private String e164;
	/**
	 * password and customPassword are kept as two independent fields.
	 */
	private String password;
	private String displayNumber;
	/**
	 * Boxed, so a field the source left out stays null; callers that unbox must check first.
	 */
	private Integer dynamic;
	private Integer protocol;
	/**
	 * ip is a plain string and signalPort a separate Integer; no address format or port range is
	 * checked.
	 */
	private String ip;
	private Integer signalPort;
	private Integer rtpForwardType;
	private Integer mediaCheckDirection;
	private String routingGatewayGroup;
	/**
	 * Each forwarding case is a flag plus a number string: enableCfu with
	 * callForwardingUnConditional, enableCfnr with callForwardingNoreply, enableCfb with
	 * callForwardingOnbusy.
	 */
	private Integer enableCfu;
	private String callForwardingUnConditional;
	private Integer enableCfnr;
	private String callForwardingNoreply;
	private Integer enableCfb;
	private String callForwardingOnbusy;
	private Integer lockType;
	private String rewriteRule;
	private String callLevel;
	/**
	 * calleeBilling, capacity and lockType are plain Integers; this class defines no allowed
	 * values for them.
	 */
	private Integer calleeBilling;
	private Integer capacity;
	private String customPassword;
	private String account;
	/**
	 * memo and account are free strings with no format check.
	 */
	private String memo;

	public String getE164() {
		return e164;
	}

	public void setE164(String e164) {
		this.e164 = e164;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}

	public Integer getDynamic() {
		return dynamic;
	}

	public void setDynamic(Integer dynamic) {
		this.dynamic = dynamic;
	}

	public Integer getProtocol() {
		return protocol;
	}

	public void setProtocol(Integer protocol) {
		this.protocol = protocol;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getSignalPort() {
		return signalPort;
	}

	public void setSignalPort(Integer signalPort) {
		this.signalPort = signalPort;
	}

	public Integer getRtpForwardType() {
		return rtpForwardType;
	}

	public void setRtpForwardType(Integer rtpForwardType) {
		this.rtpForwardType = rtpForwardType;
	}

	public Integer getMediaCheckDirection() {
		return mediaCheckDirection;
	}

	public void setMediaCheckDirection(Integer mediaCheckDirection) {
		this.mediaCheckDirection = mediaCheckDirection;
	}

	public String getRoutingGatewayGroup() {
		return routingGatewayGroup;
	}

	public void setRoutingGatewayGroup(String routingGatewayGroup) {
		this.routingGatewayGroup = routingGatewayGroup;
	}

	/**
	 * RegisterUtil passes this straight to putInt, which unboxes it, so there the value must be
	 * non-null.
	 */
	public Integer getEnableCfu() {
		return enableCfu;
	}

	public void setEnableCfu(Integer enableCfu) {
		this.enableCfu = enableCfu;
	}

	/**
	 * RegisterUtil stores this under cfunumber in the per-account preferences.
	 */
	public String getCallForwardingUnConditional() {
		return callForwardingUnConditional;
	}

	public void setCallForwardingUnConditional(
			String callForwardingUnConditional) {
		this.callForwardingUnConditional = callForwardingUnConditional;
	}

	public Integer getEnableCfnr() {
		return enableCfnr;
	}

	public void setEnableCfnr(Integer enableCfnr) {
		this.enableCfnr = enableCfnr;
	}

	public String getCallForwardingNoreply() {
		return callForwardingNoreply;
	}

	public void setCallForwardingNoreply(String callForwardingNoreply) {
		this.callForwardingNoreply = callForwardingNoreply;
	}

	public Integer getEnableCfb() {
		return enableCfb;
	}

	public void setEnableCfb(Integer enableCfb) {
		this.enableCfb = enableCfb;
	}

	public String getCallForwardingOnbusy() {
		return callForwardingOnbusy;
	}

	public void setCallForwardingOnbusy(String callForwardingOnbusy) {
		this.callForwardingOnbusy = callForwardingOnbusy;
	}

	public Integer getLockType() {
		return lockType;
	}

	public void setLockType(Integer lockType) {
		this.lockType = lockType;
	}

	public String getCallLevel() {
		return callLevel;
	}

	public void setCallLevel(String callLevel) {
		this.callLevel = callLevel;
	}

	public String getRewriteRule() {
		return rewriteRule;
	}

	public void setRewriteRule(String rewriteRule) {
		this.rewriteRule = rewriteRule;
	}

	public Integer getCalleeBilling() {
		return calleeBilling;
	}

	public void setCalleeBilling(Integer calleeBilling) {
		this.calleeBilling = calleeBilling;
	}

	public Integer getCapacity() {
		return capacity;
	}

	public void setCapacity(Integer capacity) {
		this.capacity = capacity;
	}

	public String getCustomPassword() {
		return customPassword;
	}

	public void setCustomPassword(String customPassword) {
		this.customPassword = customPassword;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

}
