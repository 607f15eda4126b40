/*
 * Exposes methods to web page JavaScript and turns each call into a Message for the given Handler,
 * which handles it on that handler's thread. Codes 12 and 13 give a position, 1 asks to edit a
 * record, and 2 asks to delete one, with the record id in the message bundle under "id".
 */
package com.cynoria.myoface;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavaScriptObject {
	String LOG_TAG = this.getClass().getSimpleName();
	
	Context mContext = null;
	Handler mHandler = null;
	
	public JavaScriptObject(Context context,Handler handler) {
		mContext = context;
		mHandler =handler;
	}
	

	@JavascriptInterface
	public void setPosition(int id) {
		
		Message msg = mHandler.obtainMessage();
		// Any id other than 0 or 1 still sends the message, keeping whatever what value the
		// obtained message already has.
		if(id == 0) {
			msg.what = 12;
		}else if(id == 1){
			msg.what = 13;
		}
		mHandler.sendMessage(msg);
	}

	
	@JavascriptInterface
	public void editRecord(String data) {
		Log.e(LOG_TAG, "editRecord:" + data);
		// The text must be a decimal integer; anything else throws NumberFormatException, and no
		// message is sent.
		int id = Integer.valueOf(data);
		
		Message msg = mHandler.obtainMessage();
		msg.what = 1;
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void delRecord(String data) {
		int id = Integer.valueOf(data);
		Message msg = mHandler.obtainMessage();
		msg.what = 2;
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
