/*
 * Exposes a native SIP phone library to Java as static methods, most taking an integer channel
 * that selects the call line to act on. Loading happens once, when the class is first initialized,
 * so a missing library fails on first use of any member rather than at the call that needs it.
 */
package com.fentara.sip.android;

public class SipJni {
	static {
		// On Android the name resolves to libuuphone.so, and an UnsatisfiedLinkError is thrown if
		// it cannot be found or loaded.
		System.loadLibrary("uuphone");

	}

	public static native int init(int protocol);

	public static native int quit();

	public static native int SipChannelRegister(int channel, String server,
			int port, String username, String password, String ExternalIP,
			int expire_time);

	public static native int ReturnRegisterState(int channel);

	public static native int callout(int channel, String uri);

	public static native int pickup(int channel);

	public static native int getchstate(int channel);

	public static native int AutoAnswerSet(int channel, int state);

	public static native int hangup(int channel);

	public static native int SetLocalVoiceInfo(int channel, String pAudioIP,
			int pAudioPort, String pAudioPayload);

	public static native String GetRemoteVoiceIP(int channel);

	public static native String GetRemoteVoicePort(int channel);

	public static native String GetRemoteVoicePayload(int channel);

	public static native int sendDtmf(int channel, int dtmfNum);

	public static native int uuphoneGetLog(char[] logArr);

	public static native int GetCallerInfo(int channel, String number,
			String name);

	public static native String GetCallerNumber(int channel);

	public static native int BalanceRequest(String accountID,
			String accountPASSWORD, int retryTimes);

	public static native String BalanceGet();

	public static native int CodecSet(int codecID);
	
}
