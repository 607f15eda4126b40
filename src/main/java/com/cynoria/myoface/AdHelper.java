/*
 * Stores one ad record as a JSON string under "ad_json_str" in the "data" shared preferences and
 * reads it back into an AdInfo. saveAd and loadAd use the same six keys, so a record written by
 * saveAd comes back with the same fields. The constructor only opens the preferences and reads the
 * stored "ad_upate_time" value.
 */
package com.cynoria.myoface;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cynoria.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdHelper {

	SharedPreferences preferences;
	long adUpdateTime;

	public AdHelper(Context context) {
		super();
		this.preferences = context.getSharedPreferences("data",
				context.MODE_MULTI_PROCESS);
		adUpdateTime = preferences.getLong("ad_upate_time", 0);
	}

	/**
	 * Returns a new AdInfo on every call. When nothing is stored or the JSON fails to parse, the
	 * object comes back as constructed rather than null. For a missing key, optString gives "" and
	 * optBoolean gives false.
	 */
	public AdInfo loadAd() {
		AdInfo ai = new AdInfo();
		String jsonStr = preferences.getString("ad_json_str", "");
		if (CommonUtils.isNullOrEmpty(jsonStr)) {

		} else {
			try {
				JSONObject sObj = new JSONObject(jsonStr);
				ai.setId(sObj.optString("id"));
				ai.setPicUrl(sObj.optString("picUrl"));
				ai.setUrl(sObj.optString("url"));
				ai.setWebUrl(sObj.optString("webUrl"));
				ai.setLogoUrl(sObj.optString("logoUrl"));
				ai.setIsShow(sObj.optBoolean("isShowed"));
			} catch (JSONException e) {
				Log.e("AdHelper",
						"get play info from json error:" + e.toString());
			}
		}
		return ai;
	}

	/**
	 * If building the JSON fails, json stays "" and that empty string is still written, which
	 * loadAd then reads as no ad.
	 */
	public void saveAd(AdInfo ai) {

		// 同步持久化存储信息
		String json = "";
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", ai.getId());
			obj.put("picUrl", ai.getPicUrl());
			obj.put("url", ai.getUrl());
			obj.put("webUrl", ai.getWebUrl());
			obj.put("logoUrl", ai.getLogoUrl());
			obj.put("isShowed", ai.getIsShow());
			json = obj.toString();
		} catch (JSONException e) {
			Log.e("AdHelper", "to json string error:" + e.getMessage());
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("ad_json_str", json);
		// commit blocks until the write finishes, so a loadAd right after this sees the new
		// record.
		editor.commit();
	}
}
