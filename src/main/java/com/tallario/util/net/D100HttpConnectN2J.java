/*
 * Wraps one D100HttpConnect built from the given context and forwards each call to it with the
 * same arguments. Only update and getStatus change the result, by passing it through
 * convertStatus. D100HttpConnectN2JManager creates these wrappers and invokes their methods on
 * behalf of native code.
 */
package com.tallario.util.net;

import android.content.Context;

public class D100HttpConnectN2J {
	
	/**
	 * Assigned once in the constructor; every method dereferences it without a null check.
	 */
	private D100HttpConnect mConn = null;
	
	public D100HttpConnectN2J(Context context) {
		mConn = new D100HttpConnect(context);
	}
	
	public void release() {
		mConn.release();
	}
	
	public void setHeader(String key, String value) {
		mConn.setHeader(key, value);
	}
	
	public void setURL(String url) {
		mConn.setURL(url);
	}
	
	public void setPostData(String buf) {
		mConn.setPostData(buf);
	}
	
	public void setResponseDataRange(long start, long length) {
		mConn.setResponseDataRange(start, length);
	}
	
	public void setMaxSizeForOneResponse(int size) {
		mConn.setMaxSizeForOneResponse(size);
	}
	
	public void start() {
		mConn.start();
	}
	
	/**
	 * update and getStatus both convert, so a caller polling either one sees the same codes for
	 * the same underlying state.
	 */
	public int update() {
		return convertStatus(mConn.update());
	}
	
	public int getStatus() {
		return convertStatus(mConn.getStatus());
	}
	
	/**
	 * Returned as-is, not through convertStatus.
	 */
	public int isRunning() {
		return mConn.isRunning();
	}
	
	/**
	 * Folds both partial states into STATUS_WAIT and passes every other status through unchanged,
	 * so update and getStatus report the same codes to the caller.
	 */
	private int convertStatus(int status) {
		// Both partial states are reported to native code as STATUS_WAIT.
		if (status == D100HttpConnect.STATUS_PARTIAL_SUCCESS || status == D100HttpConnect.STATUS_PARTIAL_WAIT) /* success */ {
			return D100HttpConnect.STATUS_WAIT;
		}
		
		return status;
	}
	
	public void stop() {
		mConn.stop();
	}
	
	public void cancel() {
		mConn.cancel();
	}
	
	public long currentTotalReceivedSize() {
		return mConn.currentTotalReceivedSize();
	}
	
	public int sizeOfResponseData() {
		return mConn.sizeOfResponseData();
	}
	
	public byte[] getResponseData() {
		return mConn.getResponseData();
	}
	
	public void setBASICAuthInfo(String account, String passwd) {
		mConn.setBASICAuthInfo(account, passwd);
	}
	
	public String getHTTPHeadDateStr() {
		return mConn.getHTTPHeadDateStr();
	}
	
	public long getHTTPHeadDate() {
		return mConn.getHTTPHeadDate();
	}
	
	public long getStartDate() {
		return mConn.getStartDate();
	}
	
	public long getRecvDateHTTPHead() {
		return mConn.getRecvDateHTTPHead();
	}
	
	public void setConnectTimeoutInMS(int time) {
		mConn.setConnectTimeoutInMS(time);
	}
	
	public void setReadTimeoutInMS(int time) {
		mConn.setReadTimeoutInMS(time);
	}
	
	public void addSSLTrustedHost(String host) {
		mConn.addSSLTrustedHost(host);
	}
	
	public void setCppObj(int cppObj) {
		mConn.setCppObj(cppObj);
	}
}
