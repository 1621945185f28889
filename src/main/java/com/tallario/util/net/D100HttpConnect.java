/*
 * Downloads one HTTP or HTTPS resource on an AsyncTask, optionally as a run of consecutive
 * byte-range requests, and hands the body to native code in chunks through copyDataToCppJNI,
 * together with the handle given to setCppObj. The outer class keeps the request settings, timing
 * values and shared status; start() builds a D100AsyncHttpConnect whose doInBackground loops one
 * connection per slice and moves mRangeStart on by the bytes each slice returned. It uses Apache
 * HttpClient below Gingerbread and HttpURLConnection otherwise. Incoming bytes land in one of two
 * ByteArrayOutputStreams, and per-buffer flags let a caller drain data with getResponseData while
 * the next slice fills the other buffer. Callers poll getStatus or update and end a run with
 * cancel or release, which cancel the task and then wait on m_AsyncLock until m_RUNNING drops;
 * settings such as setURL, setPostData and setResponseDataRange are read when the task runs.
 */
package com.tallario.util.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Fields here are written both by the caller's thread and by the task's worker thread; only
 * start(), release() and the main part of doInBackground hold m_AsyncLock, and the rest of the
 * state is shared without it.
 */
public class D100HttpConnect {
	// --- [Class-Enum] 
	private enum Method { 
		/**
		 * setURL picks GET and a non-empty setPostData picks POST; doInBackground reads params[1]
		 * as the body only when the method is POST.
		 */
		METHOD_GET, METHOD_POST
	};
	
	// --- [final] 
	private final String TAG = "D100HttpConnect";
	
	// CONST
	public static final int STATUS_SUCCESS	 		=	0;
	/**
	 * Error codes travel through the task as negative numbers and are turned back by m_status = -1
	 * * res, so a read timeout returned as -2 becomes STATUS_TIMEOUT (2) and an out-of-memory
	 * result from native code, returned as -8, becomes STATUS_OUTMEMORY (8).
	 */
	public static final int STATUS_FAILED	 		=	1;
	public static final int STATUS_TIMEOUT	 		=	2;
	public static final int STATUS_CANCEL	 		=	3;
	public static final int STATUS_OUTRANGE	 		=	4;
	public static final int STATUS_OUTMEMORY 		=	8;
	public static final int STATUS_AUTH_ERROR 		=	9; 	// BASIC 
	public static final int STATUS_SERVER_ERROR 	=	11; 	// HTTP-503-SRVERR 
	public static final int STATUS_DATARANGE_ERROR 	=	12; 	// range 
	/**
	 * Set between slices of a run; convertStatus reports this and STATUS_PARTIAL_WAIT as
	 * STATUS_WAIT, so getStatus never returns 1000 or 1020.
	 */
	public static final int STATUS_PARTIAL_SUCCESS 	=	1000; 	// != STATUS_SUCCESS 
	public static final int STATUS_PARTIAL_WAIT 	=	1020;
	public static final int STATUS_WAIT 			=	20;
	/**
	 * Set by setURL and start; STATUS_SETUPERROR replaces it when the request or connection object
	 * cannot be built or a POST reaches the task without a body parameter.
	 */
	public static final int STATUS_SETUP 	 		=	-1;
	public static final int STATUS_SETUPERROR 		=	-10;
	
	// ---
	private Method m_Method							= Method.METHOD_GET;
	/**
	 * Read by the caller through getStatus and written by the worker; cancel() writes
	 * STATUS_CANCEL here, and the connection code checks for that value before writing an error
	 * over it.
	 */
	private int m_status 							= STATUS_SETUP;
	private Context mContext						= null;
	private String m_URL							= null;
	private String m_PostData						= null;
	private String mBASIC_account					= null;
	private String mBASIC_passwd					= null;
	/**
	 * Task of the current run; null before start and after release.
	 */
	private D100AsyncHttpConnect mAsyncHttpConnect				= null;
	private HashMap<String, String> m_HeaderList				= null;
	/**
	 * Total range for the whole run in bytes; a length of 0 means no total limit, so
	 * calcReceiveSizeForOneConnection leaves every slice at mRangeMaxLength.
	 */
	private long mTotalDataRangeStart				= 0;
	private long mTotalDataRangeLength				= 0;
	/**
	 * One slice is 1 MiB (1,048,576 bytes) unless setMaxSizeForOneResponse changes it.
	 */
	private final int mRangeMaxLengthDefaultValue	= 1024 * 1024;
	private int mRangeMaxLength						= 0;
	/**
	 * Lowest buffer limit calcBufSizeLimitForOneConnection returns when free memory is short.
	 */
	private final int mRangeMinLength				= 128;
	/**
	 * Current slice, recomputed for each connection: mRangeEnd = mRangeStart + mRangeLength - 1,
	 * so start 0 with length 1,048,576 gives end 1,048,575 and the header "bytes=0-1048575".
	 */
	public long mRangeLength							= 0;
	public long mRangeStart							= 0;
	public long mRangeEnd							= 0;
	/**
	 * Bytes gathered in the receive buffer before copyResponseDataToByteArrayOutputStream pushes
	 * them to native code; set again for each slice by calcBufSizeLimitForOneConnection.
	 */
	public int mBufSizeLimit								= 0;
	/**
	 * Each read from a response stream takes up to 4096 bytes into mTmpBuf.
	 */
	private final int mTmpBufSize					= 1024 * 4;
	private byte[] mTmpBuf							= null;
	/**
	 * Bytes received over all slices of the run; reset by init() and compared with
	 * mTotalDataRangeLength to decide when the run ends.
	 */
	private long mTotalByte							= 0;
	/**
	 * Two buffers: mBAOSidx_toReceiveData names the one the current connection writes to and
	 * mBAOSidx_toCopyData2Cpp the one getResponseData drains; both indexes are 0 or 1, and the
	 * other buffer is found as 1 - index.
	 */
	private ByteArrayOutputStream[] mByteArrayOutputStreams		= null;
	private int mBAOSidx_toReceiveData				= 0;			// Byte Array Output Stream Index 
	private int mBAOSidx_toCopyData2Cpp				= 0;
	private String mFirstHttpHeadDateStr			= "";			// "Date" header of the first response
	/**
	 * These values come from the first connection of a run only; -1 means not yet known, and the
	 * head date is parsed lazily from mFirstHttpHeadDateStr by getHTTPHeadDate.
	 */
	private long mFirstHttpHeadDate					= -1;
	private long mFirstStartDate					= -1;
	private long mFirstRecvDate						= -1;
	private String RFC1123_DATE_PATTERN				= "EEE, dd MMM yyyy HH:mm:ss zzz";
	/**
	 * Built in the constructor with English day and month names and the GMT zone, matching the
	 * form of the HTTP Date header.
	 */
	private SimpleDateFormat mDateFormat			= null;
	/**
	 * Defaults of 15 s to connect and 4 s per read; applied to each new HttpURLConnection, and to
	 * the Apache client only when its request is first created.
	 */
	private int mConn_ConnectTimeoutInMS			= 15 * 1000;
	private int mConn_ReadTimeoutInMS				= 4 * 1000;
	/**
	 * Hosts the HTTPS hostname check accepts even when no certificate name matches; null until
	 * addSSLTrustedHost is first called.
	 */
	private ArrayList<String> mSSL_TrustedHosts		= null;
	/**
	 * True from _doInBackground_prepare to the end of _doInBackground_release; release() polls it
	 * through isRunning.
	 */
	private boolean m_RUNNING						= false;
	private Object m_AsyncLock						= new Object();
	/**
	 * Handle passed unchanged as the first argument of copyDataToCppJNI with every chunk; 0 until
	 * setCppObj is called.
	 */
	private int mCppObj								= 0;
	
	public void setCppObj(int cppObj) {
		_LogD(TAG, "D100HttpConnect::setCppObj cppObj=" + cppObj);
		mCppObj = cppObj;
	}
	/**
	 * Returns the native result; the task treats STATUS_OUTMEMORY as a reason to stop and ignores
	 * any other value.
	 */
	public int copyDataToCpp(byte[] byteArr, long totalByteSize, int status) {
		return copyDataToCppJNI(mCppObj, byteArr, totalByteSize, status);
	}
	
	public D100HttpConnect(Context context) {
		mContext = context;
		m_URL = null;
		m_PostData = null;
		mBASIC_account = null;
		mBASIC_passwd = null;
		m_status = STATUS_SETUP;
		
		// Both buffers are made once here and reused by every run; _doInBackground_prepare empties
		// them at the start of each.
		mByteArrayOutputStreams = new ByteArrayOutputStream[2];
		mByteArrayOutputStreams[0] = new ByteArrayOutputStream();
		mByteArrayOutputStreams[1] = new ByteArrayOutputStream();
		
		mTotalDataRangeStart = 0;
		mTotalDataRangeLength = 0;
		// -1 marks that no slice has been computed yet; doInBackground sets mRangeStart from
		// mTotalDataRangeStart before its first connection.
		mRangeEnd = -1;
		mRangeStart = -1;
		mRangeMaxLength = mRangeMaxLengthDefaultValue;
		
		mTmpBuf = null;
		mTotalByte = 0;
		mBAOSidx_toReceiveData = 0;
		mBAOSidx_toCopyData2Cpp = 0;
		
		mAsyncHttpConnect = null;
		
		mFirstHttpHeadDateStr = "";
		mFirstHttpHeadDate = -1;
		mFirstStartDate = -1;
		mFirstRecvDate = -1;
		
		// For example "Sun, 06 Nov 1994 08:49:37 GMT" parses to 784111777000 milliseconds in
		// _convertHTTPDateStr2DateLong.
		mDateFormat 	= new SimpleDateFormat(RFC1123_DATE_PATTERN, Locale.US);
		TimeZone tz = TimeZone.getTimeZone("GMT");
		mDateFormat.setTimeZone(tz);
	}

	public void release() {
		if (mAsyncHttpConnect != null) {
			_LogD2(TAG, "D100HttpConnect::release() AsyncHttpConnect.cancel() start");
			long dbg_start = System.currentTimeMillis();
			// cancel(true) marks the task cancelled and may interrupt its thread; the read loops
			// see it through isCancelled and stop at their next check.
			mAsyncHttpConnect.cancel(true);
			// Entering this block already waits until a running doInBackground leaves its locked
			// main loop; the polling then covers _doInBackground_release, which runs after that
			// lock is let go. If the task never began its body, m_RUNNING is still false and the
			// loop ends at once.
			synchronized(m_AsyncLock) {
				while (1 == this.isRunning()) {
					// wait() lets go of the lock, so a task that has not yet entered its locked part can end
					try { m_AsyncLock.wait(10); } catch (InterruptedException e) { }
				}
			}
			// With no task left, getResponseData returns an empty array unless the status is
			// STATUS_SUCCESS.
			mAsyncHttpConnect = null;
			long dbg_end = System.currentTimeMillis();
			_LogD2(TAG, "D100HttpConnect::release() AsyncHttpConnect.cancel() done [msec: " + (dbg_end - dbg_start) + "]");
		}
	}
	// ---
	public boolean isConnected() {
		boolean ret = false;
		// No active network counts as not connected; the error paths use this to report
		// STATUS_OUTRANGE in place of a timeout or a plain failure.
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		ret = (networkInfo != null ? networkInfo.isConnected() : false);
		return ret;
	}
	public boolean isSocketException(Exception e) {
		boolean ret = (e instanceof SocketException ? true : false);
		return ret;
	}
	public boolean isSocketTimeoutException(Exception e) {
		boolean ret = (e instanceof SocketTimeoutException ? true : false);
		return ret;
	}
	public boolean equalsIOException(Exception e) {
		// Compares the exact class, so a SocketException or SSLException, both subclasses, gives
		// false; the HTTPS error mapping uses it next to isSSLException.
		boolean ret = (e.getClass() == IOException.class ? true : false);
		return ret;
	}
	public boolean isSSLException(Exception e) {
		boolean ret = (e instanceof SSLException ? true : false);
		return ret;
	}
	// ---
	/**
	 * Sets an extra request header.
	 * 
	 * @param key        header name
	 * @param value      header value
	 */
	public void setHeader(String key, String value) {
		// The map is made on first use; a repeated key replaces its value, and every entry is set
		// again on the request of each slice.
		if (m_HeaderList == null) m_HeaderList = new HashMap<String, String>();
			
		m_HeaderList.put(key, value);
		_LogD(TAG, "D100HttpConnect::setHeader key=" + key + ", value=" + value);
	}
	/**
	 * Sets the request URL and resets the method to GET.
	 * 
	 * @param buf        URL 
	 */
	public void setURL(String buf) {
		// Always switches back to GET, so a POST body has to be set after the URL. An earlier body
		// stays in m_PostData and is passed to the task, but is read only when the method is POST.
		m_URL = buf;
		m_Method = Method.METHOD_GET;
		m_status = STATUS_SETUP;
	}
	/**
	 * Sets the POST data; a non-empty value switches the method to POST.
	 * 
	 * @param buf        Post data
	 */
	public void setPostData(String buf) {
		// A null or empty body leaves the method as it was; it does not switch back to GET.
		m_PostData = buf;
		
		if (m_PostData != null && m_PostData.length() > 0) {
			m_Method = Method.METHOD_POST;
			_LogD(TAG, "D100HttpConnect:: Post-data set");
		}
	}
	/**
	 * Sets the total range of response data to fetch.
	 * 
	 * @param start  start offset
	 * @param length total length
	 * @note		 For POST, the data may contain #DLSTART# and #DLLENGTH#,
	 * 				 which are replaced by the range of each request.
	 */
	public void setResponseDataRange(long start, long length) {
		// A negative start sends no Range header for GET, and such a run then ends after one
		// request.
		mTotalDataRangeStart = start;
		mTotalDataRangeLength = length;
		
		_LogD2(TAG, "D100HttpConnect::ResponseDataRange TotalDataRangeStart=" + mTotalDataRangeStart + ", TotalDataRangeLength=" + mTotalDataRangeLength);
	}
	/**
	 * Sets the maximum number of bytes requested per connection.
	 */
	public void setMaxSizeForOneResponse(int size) {
		// Used as the slice length and as the upper bound of the buffer limit; both are read again
		// at each slice, so a change during a run applies from the next slice.
		mRangeMaxLength = size;
		
		_LogD2(TAG, "D100HttpConnect::setRangeMaxLength ConnectBlockSize : RangeMaxLength=" + mRangeMaxLength);
	}
	/**
	 * Starts the request in a background task.
	 */
	public void start() {
		_LogD2(TAG, "D100HttpConnect::start() m_URL=" + m_URL);
		// Holding the lock makes start wait while an earlier task still runs its locked main loop;
		// the timing fields are cleared under it before the new task is executed.
		synchronized(m_AsyncLock) {
			m_status = STATUS_SETUP;
			
			mFirstHttpHeadDateStr = "";
			mFirstHttpHeadDate = -1;
			mFirstStartDate = -1;
			mFirstRecvDate = -1;
		
			mAsyncHttpConnect = new D100AsyncHttpConnect();
			// AsyncTask.execute hands the URL to doInBackground as params[0] and the body,
			// possibly null, as params[1].
			mAsyncHttpConnect.execute(m_URL, m_PostData);
		}
	}
	public int update() {
		return convertStatus(m_status);
	}
	/**
	 * Returns the current status; partial states are reported as STATUS_WAIT.
	 */
	public int getStatus() {
		return convertStatus(m_status);
	}
	/**
	 * Every other value passes unchanged: 1000 and 1020 come out as 20, 0 stays 0 and 9 stays 9.
	 */
	public int convertStatus(int status) {
		int ret = status;
		switch(ret) {
			case STATUS_PARTIAL_SUCCESS:
			case STATUS_PARTIAL_WAIT:
				ret = STATUS_WAIT;
				break;
			default:
		}
		return ret;
	}
	/**
	 * @return      true=1, false=0
	 */
	public int isRunning() {
		return m_RUNNING ? 1 : 0;
	}
	
	/**
	 * Cancels the request.
	 */
	public void stop() {
		this.cancel();
	}
	/**
	 * Cancels the request and waits for the background task to end.
	 */
	public void cancel() {
		_LogD2(TAG, "D100HttpConnect::cancel start");
		// Set before release() so the connection code, which checks m_status against
		// STATUS_CANCEL, can keep the cancel in place of the failure the interrupted connection
		// causes.
		m_status = STATUS_CANCEL;
		this.release();
		_LogD2(TAG, "D100HttpConnect::cancel done");
	}
	/**
	 * @return        number of bytes received so far
	 */
	public long currentTotalReceivedSize() {
		return mTotalByte;
	}
	public int sizeOfResponseData() {
		// After success both buffers count; during a run only the buffer getResponseData would
		// drain next is measured.
		if (m_status == STATUS_SUCCESS) {
			return mByteArrayOutputStreams[0].size() + mByteArrayOutputStreams[1].size();
		}
		else {
			return mByteArrayOutputStreams[mBAOSidx_toCopyData2Cpp].size();
		}
	}
	/**
	 * @return      the buffered response data
	 */
	public byte[] getResponseData() {
		byte[] ret = null;
		if (m_status == STATUS_SUCCESS) {
			_LogD(TAG, "D100HttpConnect::getResponseData m_status == STATUS_SUCCESS");
			
			// The buffer being drained comes first and the other one second, so the bytes keep the
			// order they arrived in.
			int numA = mBAOSidx_toCopyData2Cpp;
			int numB = 1 - mBAOSidx_toCopyData2Cpp;
			
			ret = new byte[mByteArrayOutputStreams[numA].size() + mByteArrayOutputStreams[numB].size()];
			System.arraycopy(mByteArrayOutputStreams[numA].toByteArray(), 0, ret, 0, mByteArrayOutputStreams[numA].size());
			System.arraycopy(mByteArrayOutputStreams[numB].toByteArray(), 0, ret, mByteArrayOutputStreams[numA].size(), mByteArrayOutputStreams[numB].size());
		}
		else if (mAsyncHttpConnect != null) {
			// During a run the task hands out and empties the current drain buffer.
			ret = mAsyncHttpConnect.getResponseData();
		}
		else {
			ret = new byte[0];
		}
		return ret;
	}
	/**
	 * Sets the BASIC-AUTH credentials.
	 * 
	 * @param account  account
	 * @param passwd   password
	 */
	public void setBASICAuthInfo(String account, String passwd) {
		// Either value being non-empty turns BASIC authentication on for every slice; on the
		// HttpURLConnection path a null password is sent as an empty one.
		mBASIC_account = account;
		mBASIC_passwd = passwd;
	}
	
	/**
	 * Converts an HTTP date ("EEE, dd MMM yyyy HH:mm:ss zzz") to milliseconds since 1970-01-01 00:00:00 GMT.
	 * 
	 * @param strDate  HTTP date
	 * @return         the time, or -1 if it cannot be parsed
	 */
	private long _convertHTTPDateStr2DateLong(String strDate) {
		long ret = -1;
		// Returns -1 for null, for an empty string and for text that does not parse.
		if (strDate != null && strDate.length() > 0) {
			try {
				Date date = mDateFormat.parse(strDate);
				long datestamp = date.getTime();
				return datestamp;
			} catch (ParseException e) {
				e.printStackTrace();
				return ret;
			}
		}
		return ret;
	}

	/**
	 * Returns the "Date" header of the first response.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getHTTPHeadDateStr() {
		// Empty until the first response of a run with a "Date" header has been seen; start()
		// clears it.
		return mFirstHttpHeadDateStr;
	}
	
	/**
	 * Returns the "Date" header of the first response in milliseconds.
	 */
	@SuppressLint("SimpleDateFormat")
	public long getHTTPHeadDate() {
		// A parsed value of 0 or more is cached; a failed parse leaves -1, so a later call tries
		// again.
		if (mFirstHttpHeadDate < 0) {
			mFirstHttpHeadDate = _convertHTTPDateStr2DateLong(mFirstHttpHeadDateStr);
		}
		return mFirstHttpHeadDate;
	}
	
	/**
	 * get Start Date
	 * 
	 * @return     Start Date
	 */
	public long getStartDate() {
		_LogD(TAG, "D100HttpConnect:: getStartDate()=" + mFirstStartDate + ",System.currentTimeMillis()=" + System.currentTimeMillis());
		// Device time in milliseconds taken just before the first request of the run is sent; -1
		// before that.
		return mFirstStartDate;
	}
	
	/**
	 * get Recv Date HTTPHead
	 * 
	 * @return     Recv Date HTTPHead
	 */
	public long getRecvDateHTTPHead() {
		// Device time taken when the first response is handled, before its headers are examined;
		// -1 until then.
		return mFirstRecvDate;
	}
	
	/**
	 * set ConnectTimeout
	 * 
	 * @param time     timeout in milliseconds
	 */
	public void setConnectTimeoutInMS(int time) {
		_LogD(TAG, "D100HttpConnect:: ConnectTimeout : " + time + " [ms]");
		// Read when each connection is made, so a change affects later slices; the Apache path
		// takes it only when its request is first created.
		mConn_ConnectTimeoutInMS = time;
	}
	
	/**
	 * set ReadTimeout
	 * 
	 * @param time     timeout in milliseconds
	 */
	public void setReadTimeoutInMS(int time) {
		_LogD(TAG, "D100HttpConnect:: ReadTimeout : " + time + " [ms]");
		mConn_ReadTimeoutInMS = time;
	}
	
	/**
	 * Adds a host that is accepted by the HTTPS hostname check.
	 * 
	 * @param host
	 */
	public void addSSLTrustedHost(String host) {
		// Duplicates are kept; once the list is non-empty, makeConnection installs its own
		// HostnameVerifier on every HTTPS connection.
		if (mSSL_TrustedHosts == null) mSSL_TrustedHosts = new ArrayList<String>();
		mSSL_TrustedHosts.add(host);
		
		int i = 0;
		for (String str : mSSL_TrustedHosts) {
			i++;
			_LogW(TAG, "D100HttpConnect:: addSSLTrustedHost [" + i + "] : '" + str.toString() + "'");
		}
	}

	/**
	 * _LogD, _LogD2 and _LogW discard their text; only _LogE and _LogE2 write to the Android log.
	 */
	private void _LogD(String tag, String str){
	}
	private void _LogD2(String tag, String str){
	}
	private void _LogW(String tag, String str){
	}
	private void _LogE(String tag, String str){
		Log.e(tag , str);
	}
	private void _LogE2(String tag, String str){
		Log.e(tag , str);
	}

	/**
	 * One instance serves one run started by start(); it reads the outer settings and writes the
	 * outer buffers, indexes, counters and status directly.
	 */
	private class D100AsyncHttpConnect extends AsyncTask<String, Void, Void> {
		/**
		 * Both markers have to appear in a POST body for slice-by-slice requests; '#' has no
		 * special meaning in the regular expressions replaceAll takes, so they match literally.
		 */
		private static final String m_PostDataRangeKeySTART	=	"#DLSTART#";
		private static final String m_PostDataRangeKeyLENGTH	=	"#DLLENGTH#";
		private URL mURL											= null;
		private HttpURLConnection mConn								= null;
		private Authenticator mBASIC_Auth_Authenticator				= null;
		private PasswordAuthentication mBASIC_Auth_PasswordAuthentication	= null;
		/**
		 * Counts requests for credentials made to the current Authenticator; set to 0 each time a
		 * new one is installed.
		 */
		private int mBASIC_Auth_CallCount							= 0;
		private DefaultHttpClient mApacheClient						= null;
		private HttpUriRequest mApacheRequest						= null;
		private UsernamePasswordCredentials mBASIC_Auth_Credentials	= null;
		private AuthScope mBASIC_Auth_AuthScope						= null;
		/**
		 * True only below Gingerbread (API level 9), where Apache HttpClient serves the requests.
		 */
		private boolean m_bUseApache								= false;
		
		// ___[multi-buffering]
		public static final int _BAOS_IDLE 		=	0;
		/**
		 * A buffer is BUSY in mBAOSStatus_toReceiveData while a connection writes into it, and
		 * BUSY in mBAOSStatus_toCopyData2Cpp while getResponseData is draining it.
		 */
		public static final int _BAOS_BUSY 		=	1;
		
		// ___[multi-buffering] 
		public int[] mBAOSStatus_toReceiveData 	= null;
		/**
		 * Both arrays have one entry per buffer and are reset to IDLE by init().
		 */
		public int[] mBAOSStatus_toCopyData2Cpp = null;
		
		// ___[multi-buffering] 
		private volatile boolean m_pauseCopying			= false;
		/**
		 * Volatile because the caller sets m_pauseCopying while the worker sets the other two;
		 * m_CopyingInFunction is true only while copyResponseDataToByteArrayOutputStream runs.
		 */
		private volatile boolean m_CopyingInFunction		= false;
		private volatile boolean m_CopyingIsPaused		= false;
		
		/**
		 * True when the POST body holds both markers; each slice then fills them in and no Range
		 * header is sent.
		 */
		private boolean m_PostDataHasRangeParameter	= false;
		/**
		 * Chooses the end rules in doInBackground; while it stays false a run stops after its
		 * first request.
		 */
		private boolean m_RangeHasSet				= false;
		/**
		 * Marks the first connection of a run, which records the timing values and ties both
		 * buffer indexes to one buffer.
		 */
		private boolean m_firstConnect				= true;
		
		public D100AsyncHttpConnect() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)	{
				_LogD2(TAG, "D100HttpConnect:: Use Apache");
				m_bUseApache = true;
			}
			else {
				_LogD2(TAG, "D100HttpConnect:: Not Use Apache");
				m_bUseApache = false;
			}
			
			mBAOSStatus_toReceiveData = new int[2];
			mBAOSStatus_toCopyData2Cpp = new int[2];
			
			m_PostDataHasRangeParameter = false;
			m_RangeHasSet = false;
			
			// init resets the outer byte counter, the buffer indexes and the pause flags, so
			// nothing from an earlier run carries over.
			this.init();
		}
		
		public int getRangeMaxLength() {
			return mRangeMaxLength;
		}
		// waits until the copy loop has paused
		public void pauseCopyingDataFromAPI() {
			// Spins until the read loop reports that it has paused; when no copy is running it
			// returns at once with only the flag set.
			m_pauseCopying = true;
			if (m_CopyingInFunction) {
				int cnt = 0;
				while (false == m_CopyingIsPaused) {
					cnt++;
				}
			}
		}
		/**
		 * The read loop goes on reading at its next pass after this flag clears.
		 */
		public void resumeCopyingDataFromAPI() {
			m_pauseCopying = false;
		}
		// ___[multi-buffering] 
		public byte[] getResponseData() {
			// After success it returns both buffers joined; during a run it drains the drain
			// buffer and, once the connection writing that buffer is over, moves the drain index
			// to the other buffer.
			_LogD(TAG, "D100HttpConnect::getResponseData 1");
			byte[] ret;
			if (m_status == STATUS_SUCCESS) {
				_LogD(TAG, "D100HttpConnect::getResponseData m_status == STATUS_SUCCESS (*)");
					
				int numA = mBAOSidx_toCopyData2Cpp;
				int numB = 1 - mBAOSidx_toCopyData2Cpp;
				ret = new byte[mByteArrayOutputStreams[numA].size() + mByteArrayOutputStreams[numB].size()];
				System.arraycopy(mByteArrayOutputStreams[numA].toByteArray(), 0, ret, 0, mByteArrayOutputStreams[numA].size());
				System.arraycopy(mByteArrayOutputStreams[numB].toByteArray(), 0, ret, mByteArrayOutputStreams[numA].size(), mByteArrayOutputStreams[numB].size());
			}
			else {
				_LogD(TAG, "D100HttpConnect::getResponseData A1");
				boolean sameBuf = (mBAOSidx_toCopyData2Cpp == mBAOSidx_toReceiveData);
				// the buffer still being received into is read while the copy loop is paused
				if (sameBuf) {
					_LogD(TAG, "D100HttpConnect::getResponseData A2");
					pauseCopyingDataFromAPI();
					byte[] data = mByteArrayOutputStreams[mBAOSidx_toCopyData2Cpp].toByteArray();
					mByteArrayOutputStreams[mBAOSidx_toCopyData2Cpp].reset();
					_LogD(TAG, "D100HttpConnect::getResponseData A2b");
					
					ret = new byte[data.length];
					_LogD(TAG, "D100HttpConnect::getResponseData mBAOSidx_toCopyData2Cpp=" + mBAOSidx_toCopyData2Cpp + ", data-size=" + ret.length);
					System.arraycopy(data, 0, ret, 0, data.length);
				}
				else {
					// The worker writes into the other buffer here, so this one can be read and
					// reset without pausing it.
					_LogD(TAG, "D100HttpConnect::getResponseData A3");
					byte[] data = mByteArrayOutputStreams[mBAOSidx_toCopyData2Cpp].toByteArray();
					mByteArrayOutputStreams[mBAOSidx_toCopyData2Cpp].reset();
					ret = new byte[data.length];
					_LogD(TAG, "D100HttpConnect::getResponseData mBAOSidx_toCopyData2Cpp=" + mBAOSidx_toCopyData2Cpp + ", data-size=" + ret.length);
					System.arraycopy(data, 0, ret, 0, data.length);
				}
				_LogD(TAG, "D100HttpConnect::getResponseData A4");
				// switch to the other buffer once receiving into this one is done
				boolean connAlreadyDone = (mBAOSStatus_toReceiveData[mBAOSidx_toCopyData2Cpp] == _BAOS_IDLE);
				if (connAlreadyDone) {
					mBAOSStatus_toCopyData2Cpp[mBAOSidx_toCopyData2Cpp] 	= _BAOS_IDLE;
					mBAOSidx_toCopyData2Cpp = 1 - mBAOSidx_toCopyData2Cpp;
					mBAOSStatus_toCopyData2Cpp[mBAOSidx_toCopyData2Cpp] 	= _BAOS_BUSY;
				}
				_LogD(TAG, "D100HttpConnect::getResponseData A5");
				if (sameBuf) {
					_LogD(TAG, "D100HttpConnect::getResponseData A6");
					resumeCopyingDataFromAPI();
				}
			}
			_LogD(TAG, "D100HttpConnect::getResponseData DONE");
			return ret;
		}
		
		/**
		 * Called from the constructor, so every new task starts with both buffers IDLE and both
		 * indexes at 0.
		 */
		private void init() {
			_LogD2(TAG, "D100AsyncHttpConnect::init()");
			
			mApacheClient = null;
			mApacheRequest = null;
			
			mURL = null;
			mConn = null;
			mTotalByte = 0;
			m_pauseCopying = false;
			m_CopyingIsPaused = false;
			m_CopyingInFunction = false;
			mBAOSidx_toReceiveData = 0;
			mBAOSidx_toCopyData2Cpp = 0;
			mBAOSStatus_toReceiveData[0] = _BAOS_IDLE;
			mBAOSStatus_toReceiveData[1] = _BAOS_IDLE;
			mBAOSStatus_toCopyData2Cpp[0] = _BAOS_IDLE;
			mBAOSStatus_toCopyData2Cpp[1] = _BAOS_IDLE;
	
			_LogD2(TAG, "D100AsyncHttpConnect::init() done");
		}
		
		/**
		 * get Receive Size For One Connection
		 * 
		 * @return     Receive Size For One Connection
		 */
		private long calcReceiveSizeForOneConnection() {
			// Example: total start 1000, total length 3,000,000 and slices of 1,048,576; after two
			// full slices mRangeStart is 2,098,152, the residue is 3,000,000 - 2,097,152 =
			// 902,848, and the third slice asks for 902,848 bytes.
			long size = mRangeMaxLength;
			// limit to what remains of the total range
			if (mTotalDataRangeLength > 0) {
				long residue = mTotalDataRangeLength - (mRangeStart - mTotalDataRangeStart);
				// Clamped so a start past the total range gives a slice of 0 rather than a
				// negative length.
				if (residue < 0) residue = 0;
				if (size > residue) {
					size = residue;
				}
			}
			_LogD2(TAG, "D100HttpConnect:: calcReceiveSizeForOneConnection : mRangeMaxLength(" + mRangeMaxLength + "), mTotalDataRangeLength(" + mTotalDataRangeLength + "), mRangeStart(" + mRangeStart + "), mTotalDataRangeStart(" + mTotalDataRangeStart + ") -> size=" + size);
			return size;
		}
		/**
		 * mBufSizeLimit for OneConnection, based on the free memory
		 * 
		 * @return     mBufSizeLimitForOneConnection
		 */
		private int calcBufSizeLimitForOneConnection() {
			// Example with slices of 1,048,576: 10,000,000 bytes free exceeds four slices, so size
			// starts at 1,048,576 and is cut to the cap of 200,704 (196 KiB); 400,000 free gives
			// 100,000, and 300 free gives 75, raised to 128.
			int size = 0;
			int maxBufForThisConnection = 1024 * 196;

			long freeMem = Runtime.getRuntime().freeMemory();
			if (freeMem > mRangeMaxLength * 4) {
				size = mRangeMaxLength;
			}
			else {
				size = (int) (freeMem / 4);
				if (size < mRangeMinLength) {
					size = mRangeMinLength;
				}
			}
			// upper limit, to avoid OutOfMemoryError on large byte arrays
			if (size > maxBufForThisConnection) size = maxBufForThisConnection;
			
			return size;
		}
		/**
		 * Splits Post-data into name/value pairs.
		 * 
		 * @return     Post-Param 
		 */
		private List<NameValuePair> getPostParams(String _postData) {
			// Splits on '&' and then on the first '=' only: "a=1&b&k=x=y" gives (a, "1"), (b, "")
			// and (k, "x=y"); an empty or null body gives an empty list.
			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			if (_postData != null && _postData.length() > 0) {
				String[] postList = _postData.split("&");
				for (String postNameAndValue : postList ) {
					String[] nameandvalue = postNameAndValue.split("=", 2);
					post_params.add(new BasicNameValuePair(nameandvalue[0], (nameandvalue.length > 1 ? nameandvalue[1] : "")));
				}
			}
			return post_params;
		}
		/**
		 * URL-encodes the values of a query string.
		 * 
		 * @param org     query string
		 * @return        encoded query string
		 */
		private String getURLEncodedQueryString(String org)
				throws UnsupportedEncodingException {
			// name=value,value,...&name=value,....&name=value&...
			String query = "";
			// Encodes only the text after the first '=' of each '&' part, as UTF-8 form encoding:
			// "q=a b&x&k=1=2" becomes "q=a+b&x&k=1%3D2"; names and parts without '=' pass
			// unchanged.
			String queries[] = org.split("&");
			for (int i = 0; i < queries.length; i++) {
				if (i > 0)
					query += "&";
				String parts[] = queries[i].split("=", 2);
				if (parts.length > 1) {
					query += parts[0] + "=" + URLEncoder.encode(parts[1], "utf-8");
				} else {
					query += queries[i];
				}
			}
			_LogD2(TAG, "D100HttpConnect:: URLEncodedQuery=[" + query + "]");
			return query;
		}
		/**
		 * Returns the URL with its query URL-encoded.
		 * 
		 * @param orgUrl  URL 
		 * @return        URL with encoded query
		 */
		private String getURLwithQueryURLEncoded(String orgUrl)
				throws UnsupportedEncodingException {
			// Splits at '?' and encodes the query part, so "path?q=a b" becomes "path?q=a+b"; a
			// URL without '?' comes back unchanged.
			String[] urls = orgUrl.split("\\?");
			String url = orgUrl;
			if (urls.length > 1) {
				url = urls[0] + "?" + getURLEncodedQueryString(urls[1]);
			}
			return url;
		}
		/**
		 * Creates the ApacheClient request.
		 * 
		 * @param _url         URL
		 * @param _postData    Post-Data, or null for GET
		 * @return             the request, or null on error
		 */
		private HttpUriRequest makeApacheRequest(String _url, String _postData) {
			// POST whenever _postData is non-null, with the body sent as a UTF-8 form entity built
			// by getPostParams; the URL gets its query encoded either way, and an encoding failure
			// gives null, which doInBackground reports as STATUS_SETUPERROR.
			HttpUriRequest result;
			try {
				BasicHeader header = new BasicHeader("User-Agent", "Android");
				if (_postData != null) {
					HttpPost post = new HttpPost(getURLwithQueryURLEncoded(_url));
					post.setHeader(header);
					List<NameValuePair> post_params = getPostParams(_postData);
					post.setEntity(new UrlEncodedFormEntity(post_params, "UTF-8"));
					result = post;
				} else {
					HttpGet get = new HttpGet(getURLwithQueryURLEncoded(_url));
					get.setHeader(header);
					result = get;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}
		/**
		 * Creates the HttpURLConnection.
		 * 
		 * @param _url         URL
		 * @param _postData    Post-Data, or null for GET
		 * @return             the connection, or null on error
		 */
		private HttpURLConnection makeConnection(String _url, String _postData) {
			// Opens a fresh connection for each slice with the method, timeouts and, for HTTPS
			// with trusted hosts, its own hostname check; any exception here gives null, which
			// doInBackground reports as STATUS_SETUPERROR.
			HttpURLConnection connection;
			try {
				// Every slice passes the same URL, so the encoded URL is built once per task and
				// reused.
				if (mURL == null) {
					String url = getURLwithQueryURLEncoded(_url);
					_LogD(TAG, "D100HttpConnect:: URL=[" + url + "]");
					mURL = new URL(url);
				}
				connection = (HttpURLConnection) mURL.openConnection();
				if (_postData != null) {
					connection.setRequestMethod("POST");
					connection.setDoInput(true);
					connection.setDoOutput(true);
				} else {
					connection.setRequestMethod("GET");
				}
				// setting:
				connection.setUseCaches(false);
				connection.setConnectTimeout(mConn_ConnectTimeoutInMS);
				connection.setReadTimeout(mConn_ReadTimeoutInMS);
				//--- get
				_LogD(TAG, "D100HttpConnect:: SET TIMEOUT (CONNECT_TIMEOUT) = " + connection.getConnectTimeout());
				_LogD(TAG, "D100HttpConnect:: SET TIMEOUT (READ_TIMEOUT)    = " + connection.getReadTimeout());
				
				// https
				if (mURL.getProtocol().equals("https")) {
					// SSLcheck
					if (mSSL_TrustedHosts != null && mSSL_TrustedHosts.size() > 0) {
						// accepts the host if the certificate names it, or if it is in the trusted-host list
						HostnameVerifier hv = new HostnameVerifier() {
							public boolean verify(String hostname, SSLSession session) {
								_LogW(TAG, "D100HttpConnect::HostnameVerifier SSL-auth: verify() hostname='" + hostname + "'");
								boolean validHost = false;
					            try {
					            	// Only the first certificate of the peer chain is examined;
					            	// its subject DN is logged but not compared with the host.
					            	X509Certificate[] crts = (X509Certificate[])(session.getPeerCertificates());
					            	String subjHostDN = crts[0].getSubjectDN().getName();
					            	_LogW(TAG, "D100HttpConnect::HostnameVerifier SSL-auth: host-DN='" + subjHostDN + "'");
					            	// DNSNAME 
									Collection<List<?>> si = crts[0].getSubjectAlternativeNames();
					                if (si != null) {
					                	Iterator<List<?>> it = si.iterator();
					                	while (it.hasNext()) {
					                		// Each alternative-name entry is a list whose second
					                		// element holds the name; this code reads it as a
					                		// String.
					                		List nameObj = (List) it.next();
					                		String name = (String) nameObj.get(1);
					                		_LogW(TAG, "D100HttpConnect::HostnameVerifier SSL-auth: alternative-name='" + name + "'");
					                		boolean wildcard = false;
					                		if (name.indexOf("*.") == 0) wildcard = true;
					                		if (wildcard) {
				                				// "*.example.com" stands for exactly one more label: a.example.com
				                				String name_ = name.substring(1);
				                				// Example: "*.example.com" gives name_
				                				// ".example.com" (12 chars); "a.example.com" has its
				                				// first dot at 1 = 13 - 12 and passes,
				                				// "a.b.example.com" has it at 1 but 15 - 12 = 3 and
				                				// fails, and ".example.com" fails because its dot is
				                				// at 0.
				                				if (hostname.endsWith(name_) && hostname.indexOf('.') == hostname.length() - name_.length() && hostname.indexOf('.') > 0) {
				                					_LogW(TAG, "D100HttpConnect::HostnameVerifier SSL-auth: -> OK matches");
							                		validHost = true;
							                		break;
					                			}
				                			}
				                			else {
				                				if (hostname.equals(name)) {
				                					_LogW(TAG, "D100HttpConnect::HostnameVerifier SSL-auth: -> OK equals");
							                		validHost = true;
							                		break;
					                			}
				                			}
					                	}
					                }
					            }
					            catch (SSLPeerUnverifiedException je) {
					            	je.printStackTrace();
					            }
					            catch (CertificateParsingException je) {
					            	je.printStackTrace();
					            }
					            
					            if (validHost) {
									_LogW(TAG, "D100HttpConnect::HostnameVerifier SSL-auth: -> OK '" + hostname + "'");
					            	return true;
					            }
					            else {
					            	// Reached when no certificate name matched or reading the
					            	// certificate threw; an exact, case-sensitive entry in the
					            	// trusted list still accepts the host.
					            	int idx = mSSL_TrustedHosts.indexOf(hostname);
									if (idx >= 0) {
										_LogW(TAG, "D100HttpConnect::HostnameVerifier SSL-auth: -> found '" + hostname + "' in TRUSTED-HOST-LIST");
										return true;
									}
									else {
										_LogW(TAG, "D100HttpConnect::HostnameVerifier SSL-auth: -> not found in TRUSTED-HOST-LIST");
									}
					            }
								return false;
							}
						};
						((HttpsURLConnection) connection).setHostnameVerifier(hv);
					}
				}
			} catch (MalformedURLException e) {
				_LogE(TAG, "D100HttpConnect::MalformedURLException > " + e);
				e.printStackTrace();
				connection = null;
			} catch (IOException e) {
				_LogE(TAG, "D100HttpConnect::IOException > " + e);
				e.printStackTrace();
				connection = null;
			}
			catch (Exception e) {
				_LogE(TAG, "D100HttpConnect::Exception > " + e);
				e.printStackTrace();
				connection = null;
			}
			return connection;
		}
		/**
		 * Reads the Response-Data into the ByteArrayOutputStream and passes it to native code in chunks.
		 * 
		 * @return        number of bytes read, or a negative status on error
		 */
		private int copyResponseDataToByteArrayOutputStream(InputStream is) {
			// Returns the bytes this connection wrote, or a negative code: -1 for a failure
			// (STATUS_FAILED once negated), -2 timeout, -3 cancel, -4 lost network, -8 out of
			// memory.
			_LogD2(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream() start");
			int ERROR_CANCEL_NO_DATA		= -1;
			int ERROR_STATUS_TIME_OUT	= -2;
			int ERROR_STATUS_CANCEL		= -3;
			int ERROR_STATUS_OUTRANGE	= -4;
			int ERROR_STATUS_OUTOFMEMORY = -8;
			long dbg_start;
			long receivedSize = 0;
			
			long baosForThisConnectionSize 	= 0;
			long copiedSizeForThisConnection = 0;	// bytes buffered since the last copy to native code
			boolean pauseCopyingStarted 	= false;
			
			// Tells pauseCopyingDataFromAPI that a copy is running, so it waits for the pause to
			// be confirmed.
			dbg_start = System.currentTimeMillis();
			m_CopyingInFunction = true;
			try {
				DataInputStream dataIS = new DataInputStream(is);
				boolean finished = false;
				boolean cancelled = false;
				int copyCnt = 0;
				long readByte = 0;
				while (!finished) {
					// cancel
					if (this.isCancelled()) {
						_LogD2(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream isCancelled() A");
						cancelled = true;
						break;
					}
					// While paused the loop reads nothing and only keeps checking for a cancel and
					// for the pause to end.
					if (false == m_pauseCopying) {
						if (pauseCopyingStarted) {
							pauseCopyingStarted = false;
						}
						
						try {
							// read returns -1 at the end of the stream, which ends the loop; a
							// read of 0 bytes adds nothing.
							readByte = dataIS.read(mTmpBuf);
							if (readByte >= 0) {
								// cancel
								if (this.isCancelled()) {
									_LogD2(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream isCancelled() B");
									cancelled = true;
									break;
								}
								if (readByte > 0) {
									mByteArrayOutputStreams[mBAOSidx_toReceiveData].write(mTmpBuf, 0, (int) readByte);
									mByteArrayOutputStreams[mBAOSidx_toReceiveData].flush();
									
									baosForThisConnectionSize 	+= readByte;
									copiedSizeForThisConnection += readByte;
									mTotalByte 					+= readByte;
									copyCnt++;
									_LogD(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream"
											+ " copyCnt=" 						+ copyCnt 
											+ " readByte=" 						+ readByte 
											+ " -> copiedSizeToBuf=" 	+ copiedSizeForThisConnection
											+ " baosSize="		+ baosForThisConnectionSize
											+ " mTotalByte=" 					+ mTotalByte);

									// pass the buffered data to native code once the limit is exceeded
									if (copiedSizeForThisConnection > mBufSizeLimit) {
										// Example: with a limit of 200,704 and full 4096-byte
										// reads, the 50th read brings the count to 204,800, which
										// is pushed with m_status converted to STATUS_WAIT; the
										// count then starts again at 0.
										_LogD(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream"
											+ " copyCnt=" 								+ copyCnt 
											+ " copiedSizeToBuf=" 				+ copiedSizeForThisConnection
											+ " > mBufSizeLimit=" 					+ mBufSizeLimit);
										byte[] data = mByteArrayOutputStreams[mBAOSidx_toReceiveData].toByteArray();
										// Reset so the same bytes never reach native code twice;
										// getResponseData then sees only what arrived after the
										// last push.
										mByteArrayOutputStreams[mBAOSidx_toReceiveData].reset();
										_LogD(TAG, "D100HttpConnect::D100HttpConnect_copyDataToCppJNI (A)");
										int res = copyDataToCpp(data, mTotalByte, convertStatus(m_status));
										// Only STATUS_OUTMEMORY from native code stops reading;
										// other results are not checked.
										if (res == D100HttpConnect.STATUS_OUTMEMORY) { 
											_LogE(TAG, "D100HttpConnect::copyDataToCpp A: Error=" + res);
											dbg_start = System.currentTimeMillis();
											dataIS.close();
											_LogD2(TAG, "D100HttpConnect::D100HttpConnect_copyDataToCppJNI (A) dataIS.close [msec: " + (System.currentTimeMillis() - dbg_start) + "]");	// [dbg]
											return ERROR_STATUS_OUTOFMEMORY;
										}
										
										copiedSizeForThisConnection = 0;
									}
								}
							}
							else {
								_LogD(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream finished : baosSize=" + baosForThisConnectionSize);
								finished = true;
							}
						}
						catch (Exception e) {
							// A failed read is sorted by cause after closing the stream: no
							// network gives -4, a socket error or timeout gives -2, anything else
							// -1.
							_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream ERROR Exception 1");
							e.printStackTrace();
							if (!isConnected()) {
								_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream (ERROR STATUS_OUTRANGE 1)");
								dbg_start = System.currentTimeMillis();
								dataIS.close();
								_LogD2(TAG, "D100HttpConnect::D100HttpConnect_copyDataToCppJNI (E1) dataIS.close [msec: " + (System.currentTimeMillis() - dbg_start) + "]");	// [dbg]
								return ERROR_STATUS_OUTRANGE;
							}
							if (isSocketException(e) ||
								isSocketTimeoutException(e)) {
								_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream (ERROR READ_TIMEOUT 1)");
								dbg_start = System.currentTimeMillis();
								dataIS.close();
								_LogD2(TAG, "D100HttpConnect::D100HttpConnect_copyDataToCppJNI (E2) dataIS.close [msec: " + (System.currentTimeMillis() - dbg_start) + "]");	// [dbg]
								return ERROR_STATUS_TIME_OUT;
							}
							_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream (ERROR STATUS_FAILED 1)");
							dbg_start = System.currentTimeMillis();
							dataIS.close();
							_LogD2(TAG, "D100HttpConnect::D100HttpConnect_copyDataToCppJNI (E3) dataIS.close [msec: " + (System.currentTimeMillis() - dbg_start) + "]");	// [dbg]
							return ERROR_CANCEL_NO_DATA;
						}
					}
					// Confirms the pause to pauseCopyingDataFromAPI, which spins until this flag
					// is true.
					if (m_pauseCopying) {
						m_CopyingIsPaused = true;
						if (!pauseCopyingStarted) {
							pauseCopyingStarted = true;
						}
					}
				}
				dbg_start = System.currentTimeMillis();
				dataIS.close();
				_LogD2(TAG, "D100HttpConnect::D100HttpConnect_copyDataToCppJNI (-) dataIS.close [msec: " + (System.currentTimeMillis() - dbg_start) + "]");	// [dbg]
				// A cancel returns -3 and skips the final push below.
				if (cancelled) {
					_LogD(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream cancelled.");
					return ERROR_STATUS_CANCEL;
				}

				{
					// pass the rest of the data to native code
					byte[] data = mByteArrayOutputStreams[mBAOSidx_toReceiveData].toByteArray();
					// Reset after the copy so the final push hands over each byte once.
					mByteArrayOutputStreams[mBAOSidx_toReceiveData].reset();
					
					_LogD(TAG, "D100HttpConnect::D100HttpConnect_copyDataToCppJNI (B)");
					// Sent even when the buffer is empty; with m_status normally
					// STATUS_PARTIAL_WAIT here, native code sees STATUS_WAIT.
					int res = copyDataToCpp(data, mTotalByte, convertStatus(m_status));
					if (res == D100HttpConnect.STATUS_OUTMEMORY) { 
						_LogE(TAG, "D100HttpConnect:: copyDataToCpp B: Error=" + res);
						dbg_start = System.currentTimeMillis();
						dataIS.close();
						_LogD2(TAG, "D100HttpConnect::D100HttpConnect_copyDataToCppJNI (B) dataIS.close [msec: " + (System.currentTimeMillis() - dbg_start) + "]");	// [dbg]
						return ERROR_STATUS_OUTOFMEMORY;
					}
				}

				// Frees the drain buffer, so checkPartialReceiveContinue can let a later slice
				// write into it.
				mBAOSStatus_toCopyData2Cpp[mBAOSidx_toCopyData2Cpp] = _BAOS_IDLE;

				// Counts this connection only; doInBackground adds it to mRangeStart and compares
				// it with mRangeLength.
				receivedSize = baosForThisConnectionSize;
				_LogD(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream"
					+ " SUCCESS"
					+ " TotalByteSize (" 	+ mTotalByte + ")"
					+ " mBAOSidx"
					+ " [CurrentDataSize=" 	+ (baosForThisConnectionSize) 
					+ ", copyCnt="			+ copyCnt + "]");
			}
			catch (IOException e) {
				_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream ERROR IOException 2");
				e.printStackTrace();
				if (!isConnected()) {
					_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream (ERROR STATUS_OUTRANGE 2)");
					return ERROR_STATUS_OUTRANGE;
				}
				if (isSocketException(e) ||
					isSocketTimeoutException(e)) {
					_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream (ERROR READ_TIMEOUT 2)");
					return ERROR_STATUS_TIME_OUT;
				}
				_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream (ERROR STATUS_FAILED 2)");
				return ERROR_CANCEL_NO_DATA;
			}
			catch (java.lang.OutOfMemoryError e) {
				// OutOfMemoryError is an Error rather than an Exception, so it needs its own
				// catch; it is reported as -8, like an out-of-memory result from native code.
				_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream ERROR OutOfMemoryError");
				e.printStackTrace();
				return ERROR_STATUS_OUTOFMEMORY;
			}
			catch (Exception e) {
				_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream ERROR Exception 3");
				e.printStackTrace();
				if (!isConnected()) {
					_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream (ERROR STATUS_OUTRANGE 3)");
					return ERROR_STATUS_OUTRANGE;
				}
				if (isSocketException(e) ||
					isSocketTimeoutException(e)) {
					_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream (ERROR READ_TIMEOUT 3)");
					return ERROR_STATUS_TIME_OUT;
				}
				_LogE(TAG, "D100HttpConnect::copyResponseDataToByteArrayOutputStream (ERROR STATUS_FAILED 3)");
				return ERROR_CANCEL_NO_DATA;
			}
			finally {
				// every return, the error ones too, ends the copy, so no pause waits for it
				m_CopyingInFunction = false;
			}
			
			return (int) receivedSize;
		}

		/**
		 * Checks whether the Post-data contains both range placeholders.
		 * 
		 * @param postData  
		 * @return          true if both are present
		 */
		private boolean checkPostDataHasRangeParameters(String postData) {
			// Both markers are required: a body holding only #DLSTART# gives false and is sent
			// once as given, with no range run.
			boolean ret = false;
			int idx1 = postData.indexOf(m_PostDataRangeKeySTART);
			int idx2 = postData.indexOf(m_PostDataRangeKeyLENGTH);
			ret = (idx1 > -1) && (idx2 > -1);
			return ret;
		}
		/**
		 * Replaces the range placeholders in the Post-data.
		 * 
		 * @param postData    
		 * @return            Post-data with the range values
		 */
		private String replacePostDataWithRangeValue(String postData, long start, long length) {
			// Example: "s=#DLSTART#&l=#DLLENGTH#" with start 1000 and length 1,048,576 becomes
			// "s=1000&l=1048576".
			String ret;
			ret = postData.replaceAll(m_PostDataRangeKeySTART, "" + start);
			ret = ret.replaceAll(m_PostDataRangeKeyLENGTH, "" + length);
			return ret;
		}
		
		/**
		 * Checks whether the next buffer is free for receiving.
		 */
		private boolean checkPartialReceiveContinue() {
			// The next slice would write into the buffer other than the current receive buffer,
			// which must not be BUSY for draining; otherwise doInBackground leaves doNext false
			// and tries again on its next pass.
			boolean ret = false;
			
			int cur = 1 - mBAOSidx_toReceiveData;
			ret = (mBAOSStatus_toCopyData2Cpp[cur] == _BAOS_IDLE);
			
			return ret;
		}
		
		/**
		 * m_RUNNING is set first so release() waits for this run; the read buffer is made and both
		 * output buffers emptied, dropping data left from an earlier run.
		 */
		protected void _doInBackground_prepare() {
			_LogD2(TAG, "D100AsyncHttpConnect::_doInBackground_prepare()");
			m_RUNNING = true;
			
			mTmpBuf = null;
			mTmpBuf = new byte[mTmpBufSize];
			mByteArrayOutputStreams[0].reset();
			mByteArrayOutputStreams[1].reset();
		}
		/**
		 * Authenticator.setDefault is process-wide, so clearing it stops this run's credentials
		 * from answering other HttpURLConnection requests; m_RUNNING is cleared last, so release()
		 * returns only after all of this.
		 */
		protected void _doInBackground_release() {
			_LogD2(TAG, "D100AsyncHttpConnect::_doInBackground_release()");
			mTmpBuf = null;

			mByteArrayOutputStreams[0].reset();
			mByteArrayOutputStreams[1].reset();
			
			if (mBASIC_Auth_Authenticator != null) {
				mBASIC_Auth_Authenticator = null;
				Authenticator.setDefault(null);
			}
			if (mBASIC_Auth_Credentials != null) {
				// mApacheClient exists here because credentials are only set on the Apache path
				// after the client was created.
				mApacheClient.getCredentialsProvider().clear();
				mBASIC_Auth_Credentials = null;
				mBASIC_Auth_AuthScope = null;
			}
			System.gc();
			m_RUNNING = false;
		}
		
		@Override
		protected void onPreExecute() {
			_LogD2(TAG, "D100AsyncHttpConnect::onPreExecute()");
			super.onPreExecute();
		}

		/**
		 * Holds m_AsyncLock for the whole slice loop, so start() and release() block until it
		 * ends; cancel() sets the status and calls cancel(true) before taking the lock, and the
		 * loop sees that through isCancelled.
		 */
		@Override
		protected Void doInBackground(String... params) {
			// ____[prepare]
			_doInBackground_prepare();
			
			synchronized(m_AsyncLock) {
			// ____[main-start]____
			if (m_Method == Method.METHOD_POST && params.length < 2) {
				// Applies when POST was chosen but no body parameter reached the task.
				m_status = STATUS_SETUPERROR;
				_LogE(TAG, "D100HttpConnect::Set Up ERROR.");
			} else if (mByteArrayOutputStreams != null) {
				String urlStr = params[0];
				String postDataStr = null;
				String postDataStrOrg = null;
				if (m_Method == Method.METHOD_POST) {
					postDataStr = params[1];
					m_PostDataHasRangeParameter = checkPostDataHasRangeParameters(postDataStr);
					if (m_PostDataHasRangeParameter) {
						// keep the original to fill in the range of each request
						postDataStrOrg = new String(postDataStr);
						// Counts as a range run, so the end rules of the loop apply to POST as
						// well.
						m_RangeHasSet = true;
						_LogD(TAG, "D100HttpConnect:: PostDataHasRangeParameter set");
					}
				}
				// Every run starts at the configured total start; a negative value sends no Range
				// header.
				mRangeStart = mTotalDataRangeStart;
				boolean finished = false;
				m_firstConnect = true;
				boolean doNext = true;
				boolean finished_with_status_success = false;
				// One pass per attempted slice; a pass with doNext false does nothing and the loop
				// comes round again at once, still holding the lock.
				LABEL_MAINLOOP:
				while (!finished) {
					// cancel 
					if (this.isCancelled()) {
						// Both receive flags go IDLE so getResponseData can move its drain index
						// after the run stops.
						_LogD2(TAG, "D100HttpConnect::doInBackground isCancelled() C");
						// [multi-buffering] 
						mBAOSStatus_toReceiveData[1] = _BAOS_IDLE;
						mBAOSStatus_toReceiveData[0] = _BAOS_IDLE;
						break LABEL_MAINLOOP;
					}
					
					// [multi-buffering] 
					if (m_firstConnect) {
						// The first slice writes and drains the same buffer, so getResponseData
						// pauses the reader while it takes data.
						mBAOSidx_toCopyData2Cpp = mBAOSidx_toReceiveData;
						mBAOSStatus_toReceiveData[mBAOSidx_toReceiveData] 	= _BAOS_BUSY;
						mBAOSStatus_toCopyData2Cpp[mBAOSidx_toCopyData2Cpp] = _BAOS_BUSY;
					}
					else {
						// continue only when the other buffer has been handed over
						doNext = checkPartialReceiveContinue();
						if (doNext) {
							// The receive index alternates per slice: 0 for the first, then 1,
							// then 0 again, each time only when the next buffer is free.
							mBAOSidx_toReceiveData = 1 - mBAOSidx_toReceiveData;
							mBAOSStatus_toReceiveData[mBAOSidx_toReceiveData]	= _BAOS_BUSY;
						}
					}
					_LogD(TAG, "D100HttpConnect:: doNext=" + doNext + ", End=" + mRangeEnd + " (Size=" + mRangeLength + ")");
					//------- one connection
					if (doNext) {
						doNext = false;
						int res;
						// Recomputed per slice, so a change in free memory or in
						// setMaxSizeForOneResponse applies from the next slice.
						mBufSizeLimit = calcBufSizeLimitForOneConnection();
						mRangeLength = calcReceiveSizeForOneConnection();
						// With a length of 0 the end falls below the start, e.g. start 5000 gives
						// end 4999, and the open form "bytes=5000-" is sent.
						mRangeEnd = mRangeStart + mRangeLength - 1;
						_LogD2(TAG, "D100HttpConnect:: Partial-Start=" + mRangeStart + ", End=" + mRangeEnd + " (Size=" + mRangeLength + ")");
						// Filled from the saved original each time, because the previous slice's
						// body no longer holds the markers.
						if (m_PostDataHasRangeParameter)	postDataStr = replacePostDataWithRangeValue(postDataStrOrg, mRangeStart, mRangeLength);
						
						if (m_bUseApache) {
							if (m_firstConnect) _LogD(TAG, "D100HttpConnect:: Client > ApacheClient");
							// Client and request are made on the first slice and reused, and the
							// timeouts are set only then; later POST slices just receive a new
							// form entity with their range values.
							if (mApacheClient == null) mApacheClient = new DefaultHttpClient();
							if (mApacheRequest == null) {
								mApacheRequest = makeApacheRequest(urlStr, postDataStr);
								HttpParams _httpParams = mApacheClient.getParams();
								HttpConnectionParams.setConnectionTimeout(_httpParams, mConn_ConnectTimeoutInMS);
								HttpConnectionParams.setSoTimeout(_httpParams, mConn_ReadTimeoutInMS);
							}
							else {
								if (postDataStr != null) { 
									List<NameValuePair> post_params = getPostParams(postDataStr);											
									try {
										((HttpPost)(mApacheRequest)).setEntity(new UrlEncodedFormEntity(post_params, "UTF-8"));
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										_LogD2(TAG, "D100HttpConnect::doInBackground break LABEL_MAINLOOP A");
										break LABEL_MAINLOOP;
									}
								}
							}
							// Null only when makeApacheRequest failed; a cancelled run keeps
							// STATUS_CANCEL.
							if (mApacheRequest == null) {
								if (m_status != STATUS_CANCEL) {
									m_status = STATUS_SETUPERROR;
									_LogE(TAG, "D100HttpConnect::Set Up ERROR.");
								}
								// [multi-buffering] 
								mBAOSStatus_toReceiveData[mBAOSidx_toReceiveData] = _BAOS_IDLE;
								_LogD2(TAG, "D100HttpConnect::doInBackground break LABEL_MAINLOOP B");
								break LABEL_MAINLOOP;
							}
							// BASIC
							if ((mBASIC_account != null && mBASIC_account.length() > 0) || (mBASIC_passwd != null && mBASIC_passwd.length() > 0)) {
								// The credentials are scoped to the host and port of the request
								// URI and set again on each slice.
								mBASIC_Auth_Credentials = new UsernamePasswordCredentials(mBASIC_account, mBASIC_passwd);
								mBASIC_Auth_AuthScope = new AuthScope(mApacheRequest.getURI().getHost(), mApacheRequest.getURI().getPort());
								mApacheClient.getCredentialsProvider().setCredentials(mBASIC_Auth_AuthScope, mBASIC_Auth_Credentials);
							}
							else {
								if (mBASIC_Auth_Credentials != null) {
									mApacheClient.getCredentialsProvider().clear();
								
									mBASIC_Auth_Credentials = null;
									mBASIC_Auth_AuthScope = null;
								}
							}
							// Range header for GET
							if (!m_PostDataHasRangeParameter && m_Method != Method.METHOD_POST) {
								// Range headers go only on GET; POST ranges come from the body
								// markers. setHeader replaces the previous slice's Range value on
								// the reused request.
								_LogD2(TAG, "D100HttpConnect:: Get-Range start=" + mRangeStart + ", end=" + mRangeEnd);
								if (mRangeStart >= 0) {
									if (mRangeStart <= mRangeEnd && 0 <= mRangeEnd) {
										_LogD(TAG, "D100HttpConnect:: Range=" + mRangeStart + "-" + mRangeEnd);
										mApacheRequest.setHeader("Range", String.format("bytes=%d-%d", mRangeStart, mRangeEnd));
									}
									else {
										_LogD(TAG, "D100HttpConnect:: Range=" + mRangeStart + "-");
										mApacheRequest.setHeader("Range", String.format("bytes=%d-", mRangeStart));
									}
									m_RangeHasSet = true;
								}
							}
							// extra headers
							if (m_HeaderList != null) {
								// Extra headers are set after Range, so an extra header named
								// "Range" overrides the computed one.
								Iterator<String> keys = m_HeaderList.keySet().iterator();
								while( keys.hasNext() ){
									String key = keys.next();
									mApacheRequest.setHeader(key, m_HeaderList.get(key));
								}
							}
							if (m_firstConnect) {
								Date date = new Date();
								mFirstStartDate = date.getTime();
								_LogD(TAG, "D100HttpConnect:: FirstDate=" + mFirstStartDate + ",System.currentTimeMillis()=" + System.currentTimeMillis());
							}
							// Callers see STATUS_WAIT while the slice runs; the helper returns the
							// byte count or a negative code.
							m_status = STATUS_PARTIAL_WAIT;
							res = doOneConnectionWithApacheClient(mApacheRequest);
						}
						else {
							if (m_firstConnect) _LogD(TAG, "D100HttpConnect:: Client > HttpURLConnection");
							// A new connection for every slice; the encoded URL inside
							// makeConnection is reused.
							mConn = makeConnection(urlStr, postDataStr);
							if (mConn == null) {
								if (m_status != STATUS_CANCEL) {
									m_status = STATUS_SETUPERROR;
									_LogE(TAG, "D100HttpConnect::Set Up ERROR.");
								}
								// [multi-buffering] 
								mBAOSStatus_toReceiveData[mBAOSidx_toReceiveData] = _BAOS_IDLE;
								_LogD2(TAG, "D100HttpConnect::doInBackground break LABEL_MAINLOOP C");
								break LABEL_MAINLOOP;
							}
							// BASIC-AUTH
							if ((mBASIC_account != null && mBASIC_account.length() > 0) || (mBASIC_passwd != null && mBASIC_passwd.length() > 0)) {
								// Built once per task from the account and password current at the
								// first authenticated slice.
								if (mBASIC_Auth_PasswordAuthentication == null) {
									mBASIC_Auth_PasswordAuthentication = new PasswordAuthentication(mBASIC_account, (mBASIC_passwd != null ? mBASIC_passwd : "").toCharArray());
								}
								if (mBASIC_Auth_Authenticator == null) {
									mBASIC_Auth_Authenticator = new Authenticator() {
										protected PasswordAuthentication getPasswordAuthentication() {
											_LogD(TAG, "D100HttpConnect:: getPasswordAuthentication called.");
											// Trace: the first call sees 0 and the second 1, so
											// only the third and later calls pass this test; the
											// Authenticator then removes itself as default yet
											// still returns the credentials for that request.
											if (mBASIC_Auth_CallCount > 1) {
												_LogE(TAG, "D100HttpConnect:: getPasswordAuthentication > BASIC-AUTH ERROR: Unauthorized.");
												Authenticator.setDefault(null);
											}
											mBASIC_Auth_CallCount++;
											return mBASIC_Auth_PasswordAuthentication;
										}
									};
									Authenticator.setDefault(mBASIC_Auth_Authenticator);
									// doInBackground clears mBASIC_Auth_Authenticator after every
									// slice, so each slice installs a new one here and the counter
									// starts again at 0.
									mBASIC_Auth_CallCount = 0;
								}
							}
							else {
								// With both values now empty, a default left from earlier is
								// removed so no credentials are offered.
								if (mBASIC_Auth_Authenticator != null) {
									mBASIC_Auth_Authenticator = null;
									Authenticator.setDefault(null);
								}
							}
							// Range header for GET
							if (!m_PostDataHasRangeParameter && m_Method != Method.METHOD_POST) {
								// Same rules as on the Apache path; the connection is new, so the
								// header is set fresh each slice.
								_LogD2(TAG, "D100HttpConnect:: Get-Range start=" + mRangeStart + ", end=" + mRangeEnd);
								if (mRangeStart >= 0) {
									if (mRangeStart <= mRangeEnd && 0 <= mRangeEnd) {
										_LogD(TAG, "D100HttpConnect:: Range=" + mRangeStart + "-" + mRangeEnd);
										mConn.setRequestProperty("Range", String.format("bytes=%d-%d", mRangeStart, mRangeEnd));
									}
									else {
										_LogD(TAG, "D100HttpConnect:: Range=" + mRangeStart + "-");
										mConn.setRequestProperty("Range", String.format("bytes=%d-", mRangeStart));
									}
									m_RangeHasSet = true;
								}
							}
							// extra headers
							if (m_HeaderList != null) {
								Iterator<String> keys = m_HeaderList.keySet().iterator();
								while( keys.hasNext() ){
									String key = keys.next();
									mConn.setRequestProperty(key, m_HeaderList.get(key));
								}
							}
							if (m_firstConnect) {
								Date date = new Date();
								mFirstStartDate = date.getTime();
								_LogD(TAG, "D100HttpConnect:: FirstDate=" + mFirstStartDate + ",System.currentTimeMillis()=" + System.currentTimeMillis());
							}
							m_status = STATUS_PARTIAL_WAIT;
							res = doOneConnectionWithHttpURLConnection(postDataStr);
						}
						// [multi-buffering] 
						mBAOSStatus_toReceiveData[mBAOSidx_toReceiveData] = _BAOS_IDLE;
						
						// The receive buffer was marked IDLE just before, letting getResponseData
						// move its drain index off it. Negative results map back to statuses: -2
						// gives STATUS_TIMEOUT, -4 STATUS_OUTRANGE, -9 STATUS_AUTH_ERROR, -11
						// STATUS_SERVER_ERROR.
						if (res < 0) { // Error
							m_status = -1 * res;
							if (m_status == STATUS_CANCEL) {
								_LogD(TAG, "D100HttpConnect:: " + "done: Partial-Result = STATUS_CANCEL(" + m_status + ")");
							}
							else {
								_LogE(TAG, "D100HttpConnect:: " + "done: Partial-Result-Error=" + m_status);
							}
							finished = true;
						}
						else {
							// check
							_LogD2(TAG, "D100HttpConnect:: " + "done: Partial-Result-Size=" + res 
								+ ", ReceivedTotalByte=" + mTotalByte
								+ ", mTotalDataRangeLength=" + mTotalDataRangeLength);

							// With a total length, the run ends on an empty slice or once
							// mTotalByte reaches it: 3,000,000 requested in slices of 1,048,576,
							// 1,048,576 and 902,848 ends after the third.
							if (m_RangeHasSet) {
								if (mTotalDataRangeLength > 0) {
									if (res == 0) {
										_LogD2(TAG, "D100HttpConnect:: " + "done: (1) Received-total-size=" + mTotalByte + ", Requested-Total-Length=" + mTotalDataRangeLength + " (res==0)");
										finished_with_status_success = true;
										finished = true;
									}
									else if (mTotalDataRangeLength <= mTotalByte) {
										_LogD2(TAG, "D100HttpConnect:: " + "done: (2) Received-total-size=" + mTotalByte + " >= Requested-Total-Length=" + mTotalDataRangeLength);
										finished_with_status_success = true;
										finished = true;
									}
									else {
										_LogD2(TAG, "D100HttpConnect:: " + "done: (3) Received-total-size=" + mTotalByte + " < Requested-Total-Length=" + mTotalDataRangeLength);
									}
								}
								else {
									// Without a total length a short slice marks the end: a
									// 1,500,000-byte resource gives 1,048,576 and then 451,424,
									// which is under 1,048,576 and ends the run.
									if (res == 0) {
										_LogD2(TAG, "D100HttpConnect:: " + "done: Received-size(A)=" + res + " == 0");
										finished_with_status_success = true;
										finished = true;
									}
									else if (res < mRangeLength) {
										_LogD2(TAG, "D100HttpConnect:: " + "done: Received-size(B)=" + res + " < Requested-Range-Length=" + mRangeLength);
										finished_with_status_success = true;
										finished = true;
									}
									else {
										_LogD2(TAG, "D100HttpConnect:: " + "done: Received-size(C)=" + res + " >= Requested-Range-Length=" + mRangeLength);
									}
								}
							}
							else {
								// No range was sent, so the single request is the whole run.
								_LogD2(TAG, "D100HttpConnect:: " + "done: Received-total-size=" + mTotalByte);
								finished_with_status_success = true;
								finished = true;
							}
							
							// Example: a first slice answered 416, or 200 while mRangeStart is not
							// 0, returns 0 bytes and ends the run with STATUS_DATARANGE_ERROR
							// rather than success.
							if (m_firstConnect && res == 0) {
								m_status = D100HttpConnect.STATUS_DATARANGE_ERROR;
								finished_with_status_success = false;
								finished = true;
							}
							
							if (!finished) {
								m_status = STATUS_PARTIAL_SUCCESS;
								// Moves on by the bytes received, which can be fewer than
								// mRangeLength.
								mRangeStart += (long) res;
							}
						}
						
						// ---
						mConn = null;
						// Clearing the field makes the next slice install a new Authenticator,
						// while the one already set as default stays until then.
						mBASIC_Auth_Authenticator = null;
						if (m_firstConnect) m_firstConnect = false;
					}
				}
			
				_LogD2(TAG, "D100HttpConnect:: doInBackground : Finished with finished_with_status_success=" + (finished_with_status_success ? "TRUE" : "FALSE"));
				// STATUS_SUCCESS is set before the empty final push, so native code receives
				// status 0 with the total byte count as its end signal.
				if (finished_with_status_success) {
					m_status = STATUS_SUCCESS;
					// signal the end of data to native code
					byte[] data = new byte[0];
					_LogD(TAG, "D100HttpConnect::D100HttpConnect_copyDataToCppJNI (C)");
					// A native out-of-memory result here turns the finished run into
					// STATUS_OUTMEMORY.
					int res = copyDataToCpp(data, mTotalByte, convertStatus(m_status));
					if (res == D100HttpConnect.STATUS_OUTMEMORY) { 
						_LogE(TAG, "D100HttpConnect:: copyDataToCpp C: Result-Error=" + res);
						m_status = D100HttpConnect.STATUS_OUTMEMORY;
					}
					else {
						_LogD(TAG, "D100HttpConnect:: doInBackground : Finished with STATUS_SUCCESS");
					}
				}
			}
			else {
				m_status = STATUS_SETUPERROR;
				_LogE(TAG, "D100HttpConnect::Set Up ERROR.");
			}
			} // Async-Lock-Synchronize
			
			// ____[release]
			_doInBackground_release();
			return null;
		}

		/**
		 * Performs one request with the ApacheClient.
		 * 
		 * @param _request  ApacheClient request
		 * @return          received byte size, 0 when there is no data, or a negative status on error
		 */
		protected int doOneConnectionWithApacheClient(HttpUriRequest _request) {
			// The handler returns the byte count or a negative code; after execute a lost network
			// replaces an error with STATUS_OUTRANGE, and thrown exceptions are mapped to negative
			// statuses as well.
			int retValueReceiveSize = -1;
			int _res = 0;
			
			try {
				_res = mApacheClient.execute(_request, new ResponseHandler<Integer>() {
					public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						int _ret = 0;
						// cancel 
						if (D100AsyncHttpConnect.this.isCancelled()) {
							// Returns -3 before the headers or body are looked at.
							_LogD2(TAG, "D100HttpConnect::doOneConnectionWithApacheClient isCancelled() D");
							return STATUS_CANCEL * -1;
						}
						if (m_firstConnect) {
							Date date = new Date();
							mFirstRecvDate = date.getTime();
						}
						Header[] _header = response.getAllHeaders();
						for (int _i = 0; _i < _header.length; _i++) {
							_LogD2(TAG, "D100HttpConnect::Response-HEAD > '" + _header[_i].getName() + "' : '" + _header[_i].getValue() + "'");
							if (m_firstConnect && _header[_i] != null) {
								if (_header[_i].getName().equals("Date")) mFirstHttpHeadDateStr = _header[_i].getValue();
							}
						}
						// --- Response
						int responseCode = response.getStatusLine().getStatusCode();
						_LogD2(TAG, "D100HttpConnect::Response-STATUS : " + responseCode);
						switch (responseCode) {
							case HttpURLConnection.HTTP_OK:
								_LogD(TAG, "D100HttpConnect::Response-Status SUCCEED in Get Response");
								break;
							case HttpURLConnection.HTTP_PARTIAL:
								_LogD(TAG, "D100HttpConnect::Response-Status SUCCEED in Get Partial-Response");
								break;
							case HttpURLConnection.HTTP_NOT_FOUND:
								_LogE(TAG, "D100HttpConnect::Response-Status ERROR : 404 NO-DATA");
								// Unless the run was cancelled, 404 and unlisted codes give -1,
								// 408 gives -2, 503 gives -11 and 401 gives -9; 200, 206 and 416
								// keep 0 and go on.
								if (m_status != STATUS_CANCEL) _ret = -1;
								break;
							case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
								_LogE(TAG, "D100HttpConnect::Response-Status ERROR : 408 TIME-OUT");
								if (m_status != STATUS_CANCEL) _ret = -2;
								break;
							case HttpURLConnection.HTTP_UNAVAILABLE:
								_LogE(TAG, "D100HttpConnect::Response-Status ERROR : 503 SERVICE-UNAVAILABLE");
								if (m_status != STATUS_CANCEL) _ret = -11;
								break;
							case HttpURLConnection.HTTP_UNAUTHORIZED:
								_LogE(TAG, "D100HttpConnect::Response-Status ERROR : 401 Unauthorized");
								if (m_status != STATUS_CANCEL) _ret = -9;
								break;
							case 416:
								_LogD(TAG, "D100HttpConnect::Response-Status SUCCEED in Get Response(REQUESTED_RANGE_NOT_SATISFIABLE)");
								break;
							default:
								_LogE(TAG, "D100HttpConnect::Response-Status ERROR : StatusCode=" + responseCode);
								if (m_status != STATUS_CANCEL) _ret = -1;
								break;
						}
						if (_ret != 0) return _ret;
						// 416 counts as success with no data: with a range set the run ends as
						// finished, and on a first slice it becomes STATUS_DATARANGE_ERROR.
						if (responseCode == 416) return 0;	// Requested Range Not Satisfiable
						// A 200 while mRangeStart is not 0 is taken as the server ignoring Range
						// and gives 0 bytes, which ends the run.
						if (responseCode == HttpURLConnection.HTTP_OK && mRangeStart != 0) return 0;	// the server ignored the range
						// ---
						HttpEntity ent = response.getEntity();
						long receivedTotalSize = copyResponseDataToByteArrayOutputStream(ent.getContent());
					    // m_status is set here too; doInBackground later sets it again from the
					    // same negative value.
					    if (receivedTotalSize < 0) {
					    	m_status = (int) (receivedTotalSize * -1);
					    	_ret = (int) receivedTotalSize;
					    	if (m_status == STATUS_CANCEL) {
					    		_LogD(TAG, "D100HttpConnect::Response 1: STATUS_CANCEL (status = " + m_status + ")");
					    	}
					    	else {
								_LogE(TAG, "D100HttpConnect::Response FAIL-1: status = " + m_status);
					    	}
					    }
					    else {
					    	_ret = (int) receivedTotalSize;
					    }
				    	return _ret;
					}
				});
				if (_res < 0) {
					// A lost network replaces the error with -4 unless the run was cancelled.
					if (!isConnected() && m_status != STATUS_CANCEL) {
						m_status = STATUS_OUTRANGE;
						_res = m_status * -1;
					}
					retValueReceiveSize = _res;
					if (m_status == STATUS_CANCEL) {
						_LogD(TAG, "D100HttpConnect::Response 2: STATUS_CANCEL (status = " + m_status + ")");
					}
					else {
						_LogE(TAG, "D100HttpConnect::Response FAIL-2: status = " + m_status);
					}
				}
				else {
					retValueReceiveSize = _res;
				}
			} catch (ClientProtocolException e) {
				_LogE(TAG, "D100HttpConnect::ClientProtocolException in ApacheClient.execute");
				e.printStackTrace();
				if (m_status != STATUS_CANCEL) m_status = STATUS_FAILED;
				retValueReceiveSize = m_status * -1;
			} catch (IOException e) {
				_LogE(TAG, "D100HttpConnect::IOException in ApacheClient.execute");
				_LogE(TAG, "D100HttpConnect::IOException-class=" + e.getClass().toString());
				e.printStackTrace();
				// Unless cancelled, no network gives STATUS_OUTRANGE, a socket error or timeout
				// STATUS_TIMEOUT and anything else STATUS_FAILED; the result is that status
				// negated.
				if (m_status != STATUS_CANCEL) {
					if (!isConnected()) {
						m_status = STATUS_OUTRANGE;
					}
					else if (isSocketException(e) || isSocketTimeoutException(e)) {
						m_status = STATUS_TIMEOUT;
					}
					else {
						m_status = STATUS_FAILED;
					}
				}
				retValueReceiveSize = m_status * -1;
			}
			
			return retValueReceiveSize;
		}
		/**
		 * Performs one request with the HttpURLConnection.
		 * 
		 * @param postDataStr  Post-data, or null for GET
		 * @return             received byte size, 0 when there is no data, or a negative status on error
		 */
		protected int doOneConnectionWithHttpURLConnection(String postDataStr) {
			// Connects, sends any POST body URL-encoded by getURLEncodedQueryString, reads headers
			// and status, then reads the body through copyResponseDataToByteArrayOutputStream;
			// each branch below disconnects before returning.
			int retValueReceiveSize = -1;
			
			int _res = -1;
			// set while the response body is read, to tell read timeouts from connect timeouts
			boolean reading = false;
			try {
				// The connect timeout applies here; a timeout from it reaches the catch below
				// while reading is still false.
				mConn.connect();
				
				boolean writeError = false;
				if (postDataStr != null) {
					String _postDataStr = getURLEncodedQueryString(postDataStr);
					PrintStream writer = null;
					try {
						writer = new PrintStream(mConn.getOutputStream());
						writer.print(_postDataStr);
						writer.flush();
					} catch (IOException e) {
						_LogE(TAG, "D100HttpConnect::IOException in sending POST-data");
						_LogE(TAG, "D100HttpConnect::IOException-class=" + e.getClass().toString());
						e.printStackTrace();
						writeError = true;
						if (m_status != STATUS_CANCEL) {
							if (!isConnected()) {
								_res = -1 * D100HttpConnect.STATUS_OUTRANGE;
							}
							else if (isSocketException(e) || isSocketTimeoutException(e)) {
								_res = -1 * D100HttpConnect.STATUS_TIMEOUT;
							}
							else {
								_res = -1 * D100HttpConnect.STATUS_FAILED;
							}
						}
					} finally {
						if (writer != null) {
							writer.close();
						}
					}
				}
				// A failed body write skips the response entirely; a cancel during it turns the
				// code into -3.
				if (writeError) {
					if (m_status == STATUS_CANCEL) {
						_res = -1 * D100HttpConnect.STATUS_CANCEL;
					}
					mConn.disconnect();
				}
				else {
					if (m_firstConnect) {
						Date date = new Date();
						mFirstRecvDate = date.getTime();
					}
					// Reading the header fields sends the request if needed and waits for the
					// response head, so a connect or read failure can surface here.
					Map<String, List<String>> headers = mConn.getHeaderFields();
					if (headers != null) {
						for (String k : headers.keySet()) {
							for (String v : headers.get(k)) {
								_LogD2(TAG, "D100HttpConnect::Response-HEAD > '" + k + "' : '" + v + "'");
								// The status line is listed under a null key, which the check
								// skips.
								if (m_firstConnect && k != null) {
									if (k.equals("Date")) mFirstHttpHeadDateStr = v;
								}
							}
						}
					}
					boolean responseError = false;
					// --- Response
					int responseCode = mConn.getResponseCode();
					_LogD2(TAG, "D100HttpConnect::Response-STATUS : " + responseCode);
					switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							_LogD(TAG, "D100HttpConnect::Response-Status SUCCEED in Get Response(" + responseCode + ")");
							break;
						case HttpURLConnection.HTTP_PARTIAL:
							_LogD(TAG, "D100HttpConnect::Response-Status SUCCEED in Get Partial-Response(" + responseCode + ")");
							break;
						case HttpURLConnection.HTTP_NOT_FOUND:
							_LogE(TAG, "D100HttpConnect::Response-Status ERROR : 404 NO-DATA");
							if (m_status != STATUS_CANCEL) _res = -1;
							responseError = true;
							break;
						case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
							_LogE(TAG, "D100HttpConnect::Response-Status ERROR : 408 TIME-OUT");
							if (m_status != STATUS_CANCEL) _res = -2;
							responseError = true;
							break;
						case HttpURLConnection.HTTP_UNAVAILABLE:	// 503: Service-Unavailable
							_LogE(TAG, "D100HttpConnect::Response-Status ERROR : 503 SERVICE-UNAVAILABLE");
							if (m_status != STATUS_CANCEL) _res = -11;
							responseError = true;
							break;
						case HttpURLConnection.HTTP_UNAUTHORIZED:	// 401: Unauthorized
							_LogE(TAG, "D100HttpConnect::Response-Status ERROR : 401 Unauthorized");
							if (m_status != STATUS_CANCEL) _res = -9;
							responseError = true;
							break;
						case 416:
							_LogD(TAG, "D100HttpConnect::Response-Status SUCCEED in Get Response(REQUESTED_RANGE_NOT_SATISFIABLE =" + responseCode + ")");
							break;
						default:
							_LogE(TAG, "D100HttpConnect::Response-Status ERROR : ResponseCode=" + responseCode);
							if (m_status != STATUS_CANCEL) _res = -1;
							responseError = true;
							break;
					}
					if (responseError) {	// Error Response Code
						// A cancel takes priority, then a lost network as -4; otherwise the code
						// chosen in the switch stays.
						if (m_status == STATUS_CANCEL) {
							_res = -1 * D100HttpConnect.STATUS_CANCEL;
						}
						else if (!isConnected()) {
							_res = -1 * D100HttpConnect.STATUS_OUTRANGE;
						}
						mConn.disconnect();
					}
					else {
						if (responseCode == 416) {	// REQUESTED_RANGE_NOT_SATISFIABLE
							// no data, but success
							mConn.disconnect();
							// 416 counts as success with no data, and doInBackground decides from
							// the 0 whether the run ends or fails.
							_res = 0;
						}
						else if (responseCode == HttpURLConnection.HTTP_OK && mRangeStart != 0) {	// no data, but success							
							// A 200 while mRangeStart is not 0 is taken as the server ignoring
							// Range and gives 0 bytes.
							_res = 0;
							mConn.disconnect();
						}
						else {
							reading = true;
							// Failures inside the body read come back as negative codes rather
							// than exceptions, and m_status is set from them here.
							_res = copyResponseDataToByteArrayOutputStream(mConn.getInputStream());
						    if (_res < 0) {
						    	m_status = _res * -1;
						    	if (m_status == STATUS_CANCEL) {
						    		_LogD(TAG, "D100HttpConnect::Response 3: STATUS_CANCEL (status = " + m_status + ")");
						    	}
						    	else {
									_LogE(TAG, "D100HttpConnect::Response FAIL-3: status = " + m_status);
						    	}
						    }
						    mConn.disconnect();
						}
					}
				}
			} catch (Exception e) {
				_LogE(TAG, "D100HttpConnect::Exception in getting Response-code");
				_LogE(TAG, "D100HttpConnect::Exception-class=" + e.getClass().toString());
				e.printStackTrace();
				if (m_status != STATUS_CANCEL) {
					if (!isConnected()) {
						_LogE(TAG, "D100HttpConnect::connect STATUS_OUTRANGE (ERROR STATUS_OUTRANGE 1)");
						_res = -1 * STATUS_OUTRANGE;
					}
					else if (isSocketException(e) || isSocketTimeoutException(e)) {
						if (!reading) {
							_LogE(TAG, "D100HttpConnect::connect STATUS_TIMEOUT (ERROR CONNECT_TIMEOUT 1)");
						}
						else {
							_LogE(TAG, "D100HttpConnect::connect STATUS_TIMEOUT (ERROR READ_TIMEOUT 1)");
						}
						_res = -1 * STATUS_TIMEOUT;
					}
					else {
						boolean sslError = false;
						// On HTTPS an SSLException or an exception of exactly class IOException
						// counts as a certificate or handshake problem and gives -9, the same code
						// as a 401.
						if (mURL.getProtocol().equals("https") && (isSSLException(e) || equalsIOException(e))) {
							_LogE(TAG, "D100HttpConnect::connect STATUS_AUTH_ERROR (ERROR STATUS_AUTH_ERROR 1)");
							_res = -1 * STATUS_AUTH_ERROR;
							sslError = true;
						}
						if (!sslError) {
							_LogE(TAG, "D100HttpConnect::connect STATUS_FAILED (ERROR STATUS_FAILED 1)");
							_res = -1 * STATUS_FAILED;
						}
					}
				}
				else {
					_res = -1 * STATUS_CANCEL;
				}
				// Disconnects in the error path as well, so the connection is let go whichever
				// exception was thrown.
				mConn.disconnect();
			}
			
			retValueReceiveSize = _res;
			
			return retValueReceiveSize;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			_LogD(TAG, "D100HttpConnect::onProgressUpdate");
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			_LogD2(TAG, "D100AsyncHttpConnect::onPostExecute()");
			super.onPostExecute(result);
		}

		/**
		 * Runs on the main thread in place of onPostExecute after a cancelled task's
		 * doInBackground returns; it only logs.
		 */
		@Override
		protected void onCancelled() {
			_LogD2(TAG, "D100AsyncHttpConnect::onCancelled()");
		}
	}

	/**
	 * Takes the handle from setCppObj, a chunk of bytes, the running total and a converted status;
	 * every caller in this class compares the returned int with STATUS_OUTMEMORY.
	 */
	private native int copyDataToCppJNI(int cppObj, byte[] data, long totalSize, int status);
	
}
