/*
 * Process-wide mutable settings and codes kept in static fields: loading delays in milliseconds,
 * network, storage and app-install flags, message codes for handlers, request codes, and the shake
 * and sound switches. The switches are stored as booleans and exchanged as 1 or 0.
 */
package com.cynoria.myoface;

public class BasicData {
	public static int mLoadingTimeSingle = 1000;
	public static int mLoadingTimeDouble = 2000;
	public static int mLoadingTimeHistory = 1000;
	public static int mLoadingTimeRetry = 5000;

	public static boolean isNetConnected;
	public static boolean isSDCardAvailable;
	
	public static boolean isWXInstalled;
	
	public static boolean isWBInstalled;
	
	public static boolean isAppNewVersion;
	
	/**
	 * The message codes run from 101 to 113, with no two equal.
	 */
	public final static int MSG_NET_CONNECTED_FALSE = 101;
	public final static int MSG_SDCARD_FALSE = 102;
	
	
	public static final int MSG_START_SHOW_SENDING = 105;
	public static final int MSG_STOP_SHOW_SENDING = 106;
	public static final int MSG_START_SHOW_SAVING = 107;
	public static final int MSG_STOP_SHOW_SAVING = 108;

	public static final int MSG_WX_INSTALLED_FALSE = 103;
	public static final int MSG_RECORDING_TOO_SHORT = 104;
	public static final int MSG_INSTAGRAM_INSTALLED_FALSE = 109;
	public static final int MSG_WHATSAPP_INSTALLED_FALSE = 110;
	public static final int MSG_LINE_INSTALLED_FALSE = 111;
	public static final int MSG_TUMBLR_INSTALLED_FALSE = 112;
	public static final int MSG_KAKAO_INSTALLED_FALSE = 113;
	
	public final static int REQBACK_CODE = 2;
	public final static int REQUEST_CODE = 1;
		
    /**
     * Returns 1 when shake is on and 0 when it is off.
     */
    public static int getShakeSwitch() {
		int shakeSwitch = 0;
		if (isShakeOn) {
			shakeSwitch = 1;
		}
		return shakeSwitch;
	}

	public static void setShakeSwitch(int shakeSwitch) {
		// Only 1 turns shake on; any other value, such as 2 or -1, turns it off.
		if (shakeSwitch == 1) {
			isShakeOn = true;
		} else {
			isShakeOn = false;
		}

	}

	/**
	 * Starts on; the field is declared after the methods, which does not change when it is set.
	 */
	public static boolean isShakeOn = true;
    public static boolean isNeverEnterEditorActivity2 = false;
    public static boolean isNeverEnterEditorActivity = false;

    public static int getSoundSwitch() {
		int soundSwitch = 0;
		if (isSoundOn) {
			soundSwitch = 1;
		}
		return soundSwitch;
	}

	/**
	 * As with shake, only the value 1 turns sound on.
	 */
	public static void setSoundSwitch(int soundSwitch) {
		if (soundSwitch == 1) {
			isSoundOn = true;
		} else {
			isSoundOn = false;
		}

	}
	
	public static boolean isSoundOn = true;
}
