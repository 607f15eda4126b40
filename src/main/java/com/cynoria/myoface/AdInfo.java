/*
 * Holds the data of one ad: its image, link, web page and logo URLs, an id, and whether it has
 * been shown. Fields are package-private, so classes in this package can also set them directly.
 */
package com.cynoria.myoface;

public class AdInfo {
    public static final String TAG = "AdInfo";

    String mPicUrl;
    String mUrl;
    String mWebUrl;
    /**
     * Stays "0" until setId is called.
     */
    String mId = "0";  //接口里面的id默认为0
    String mLogoUrl;
    boolean mIsShowed = false;

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setPicUrl(String url) {
        mPicUrl = url;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setWebUrl(String url) {
        mWebUrl = url;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public void setLogoUrl(String url) {
        mLogoUrl = url;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public void setIsShow(boolean isShow) {
        mIsShowed = isShow;
    }

    public boolean getIsShow() {
        return mIsShowed;

    }

}
