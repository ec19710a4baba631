/*
 * Process-wide mutable static state shared with RegisterUtil, which clears and sets isRegister and
 * sets currentUser, plus fixed int codes for call steps and a request code.
 */
package com.drarevel.voip.util;

public class ConstantUtil {
	public static boolean isLogin = false;
	public static boolean isRegister = false;
	public static boolean isFirstGetRecords = true;
	public static boolean isFirstRegister = true;
	public static int networkType;
	public static String account;
	public static String pass;
	public static String areacode = "";
	public static String currentUser = "";
	/**
	 * The call-step codes below run 0 to 3, apart from this -1 value.
	 */
	public static final int RINGTONE_SILENT = -1;
	public static final int UUPHONE_INIT = 0;
	public static final int UUPHONE_CALLOUT = 1;
	public static final int UUPHONE_PICKUP = 2;
	public static final int UUPHONE_HANGUP = 3;
	public static boolean isRinging = false;
	public static boolean isFirstReceiver = true;

	public static final int RATESINFO_REQUESTCODE = 1;
}
