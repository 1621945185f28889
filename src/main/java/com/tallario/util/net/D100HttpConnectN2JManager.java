package com.tallario.util.net;

import android.content.Context;

/**
 * This is a manager to create HttpConnect JNI object.
 * It used for C++ to call Java directly.
 * Any call to this(Java) from C++ should be implemented in this class.
 */
public class D100HttpConnectN2JManager {
	static String TAG = "D100HttpConnectN2JManager(Java)";
	private Context mAppContext = null;

	/**
	 * Call it after create instance.
	 * @param appContext - Application context.
	 */
	public void init(Context appContext) {
		mAppContext = appContext;
		// Hands this manager to native code; mAppContext must be set first, because every
		// connection created later is built with it.
		initJNI(this);
	
	}

	/**
	 * Create a D100HttpConnectN2J object.
	 * @return D100HttpConnectN2J object.
	 */
	private D100HttpConnectN2J N2JcreateHttpConnect() {
		D100HttpConnectN2J conn = new D100HttpConnectN2J(mAppContext);
		return conn;
	}
	
	/**
	 * Release a D100HttpConnectN2J object.
	 */
	private void N2JreleaseHttpConnect(D100HttpConnectN2J conn) {
		conn.release();
	}
	
	private void N2JsetHeader(D100HttpConnectN2J conn, String key, String value) {
		conn.setHeader(key, value);
	}
	
	private void N2JsetURL(D100HttpConnectN2J conn, String url) {
		conn.setURL(url);
	}
	
	private void N2JsetPostData(D100HttpConnectN2J conn, String buf) {
		conn.setPostData(buf);
	}
	
	private void N2JsetResponseDataRange(D100HttpConnectN2J conn, long start, long length) {
		conn.setResponseDataRange(start, length);
	}
	
	private void N2JsetMaxSizeForOneResponse(D100HttpConnectN2J conn, int size) {
		conn.setMaxSizeForOneResponse(size);
	}

	private void N2Jstart(D100HttpConnectN2J conn) {
		conn.start();
	}

	/**
	 * Returns the converted status, so 1000 and 1020 both arrive as 20.
	 */
	private int N2Jupdate(D100HttpConnectN2J conn) {
		return conn.update();
	}

	private int N2JgetStatus(D100HttpConnectN2J conn) {
		return conn.getStatus();
	}
	
	private int N2JisRunning(D100HttpConnectN2J conn) {
		return conn.isRunning();
	}
	
	private void N2Jstop(D100HttpConnectN2J conn) {
		conn.stop();
	}

	private void N2Jcancel(D100HttpConnectN2J conn) {
		conn.cancel();
	}
	
	private long N2JcurrentTotalReceivedSize(D100HttpConnectN2J conn) {
		return conn.currentTotalReceivedSize();
	}
	
	private int N2JsizeOfResponseData(D100HttpConnectN2J conn) {
		return conn.sizeOfResponseData();
	}
	
	private byte[] N2JgetResponseData(D100HttpConnectN2J conn) {
		return conn.getResponseData();
	}
	
	private void N2JsetBASICAuthInfo(D100HttpConnectN2J conn, String account, String passwd) {
		conn.setBASICAuthInfo(account, passwd);
	}
	
	private String N2JgetHTTPHeadDateStr(D100HttpConnectN2J conn) {
		return conn.getHTTPHeadDateStr();
	}
	
	private long N2JgetHTTPHeadDate(D100HttpConnectN2J conn) {
		return conn.getHTTPHeadDate();
	}
	
	private long N2JgetStartDate(D100HttpConnectN2J conn) {
		return conn.getStartDate();
	}
	
	private long N2JgetRecvDateHTTPHead(D100HttpConnectN2J conn) {
		return conn.getRecvDateHTTPHead();
	}
	
	/**
	 * timeout is in milliseconds.
	 */
	public void N2JsetConnectTimeoutInMS(D100HttpConnectN2J conn, int time) {
		conn.setConnectTimeoutInMS(time);
	}
	
	/**
	 * timeout is in milliseconds.
	 */
	public void N2JsetReadTimeoutInMS(D100HttpConnectN2J conn, int time) {
		conn.setReadTimeoutInMS(time);
	}
	
	/**
	 * Adds a host to the connection's SSL trusted hosts.
	 * @param host
	 */
	public void N2JaddSSLTrustedHost(D100HttpConnectN2J conn, String host) {
		conn.addSSLTrustedHost(host);
	}

	/**
	 * Set the C++ object address in the D100HttpConnect to bridge the Java/C++.
	 * @param conn
	 * @param cppObj
	 */
	public void N2JsetCppObj(D100HttpConnectN2J conn, int cppObj) {
		conn.setCppObj(cppObj);
	}
	
	/**
	 * Implemented in native code; used in Android only.
	 */
	private native void initJNI(Object obj);
	
}
