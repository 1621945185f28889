/*
 * Wraps IabHelper in-app billing for one product ID at a time and reports progress through boolean
 * flags that callers poll with the getters. setUp starts asynchronous helper setup and sets
 * canMakePurchases when it succeeds. getProduct queries inventory and startPurchaseFlow launches a
 * purchase. The three listeners then update the shared flags and store the price, receipt JSON,
 * signature and purchase time. Each owned or newly bought item is consumed at once, and the
 * purchase flow finishes only after the activity result is passed to handleActivityResult.
 */
package com.tallario.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.tallario.billing.util.IabHelper;
import com.tallario.billing.util.IabResult;
import com.tallario.billing.util.Inventory;
import com.tallario.billing.util.Purchase;
import com.tallario.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class D100InAppPurchase {
	
	private static final String TAG = "D100InAppPurchase";
	private IabHelper mHelper;
	
	/**
	 * Passed to launchPurchaseFlow; the helper matches activity results against it in
	 * handleActivityResult.
	 */
	public final static int RC_REQUEST = 10001; // request code for the purchase flow
	/**
	 * Product of the current request; each getProduct or startPurchaseFlow call overwrites it, and
	 * all listeners read it.
	 */
	private String m_strProductID = "";
	private String m_SecurityKey;
	private Activity m_Activity;
	
	/**
	 * Flags written by the asynchronous listeners and read by polling callers; _initParam and
	 * resetPaymentFlags set them back to false.
	 */
	private boolean m_bProductFinish;
	private boolean m_bProductError;
	private boolean m_bUserCancel;
	private boolean m_bPaymentFinish;
	private boolean m_bPaymentError;
	private boolean m_bConsumeFinish;
	private boolean m_bConsumeError;
	/**
	 * Set by getProduct and startPurchaseFlow; the consume listener reports product completion or
	 * error only while it is true.
	 */
	private boolean m_bProductRequestStart;
	private boolean m_bCanMakePurchases;
	private boolean m_bStartUp;
	private String m_strReceiptInfo;
	/**
	 * Holds the purchase time converted to a decimal string.
	 */
	private String m_iPurchaseDate;
	private String m_strPurchasePrice;
	private String m_strSignature;
	private String m_strDeveloperPayload = "";
	private Purchase m_Purchase;

	public D100InAppPurchase() {
	}

	/**
	 * After dispose, mHelper is null, and each listener drops any result that arrives later.
	 */
	public void destroy() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}

	}

	/**
	 * Clears all flags and stored data before creating the helper; getProduct and
	 * startPurchaseFlow call mHelper directly, so they depend on this having run.
	 */
	public void setUp(Activity activity, String key) {

		m_Activity = activity;
		m_SecurityKey = key;
		m_bCanMakePurchases = false;
		m_bStartUp = false;
		this._initParam();
		
		mHelper = new IabHelper(m_Activity, m_SecurityKey);
		mHelper.enableDebugLogging(false);
		// Set up
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				
                if (!result.isSuccess()) {
                    // There was a problem setting up in-app billing.
                    complain("Problem setting up in-app billing: " + result);
                    
                    // Dropping the helper makes later listener calls take their mHelper == null
                    // path.
                    m_bProductError = true;
                    mHelper = null;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                	
                	m_bProductError = true;
                	return;
                }
                else
                {
                	 m_bCanMakePurchases = true;
                }

			}

		});

	}

	/*
	 * === parm === strProductID商品ＩＤ
	 * === info === 製品情報を取得する
	 */
	public void getProduct(String strProductID) {

		m_strProductID = strProductID;
		m_bProductRequestStart = true;

		final List<String> skuList = new ArrayList<String>();
		// 配列データをList（動的配列）に変換
		skuList.add(strProductID);
		
		// The true argument also requests SKU details, which supply the price; the result arrives
		// in mGotInventoryListener.
		this.mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
	}

	/*
	 * === parm === strProductID商品ＩＤ strDeveloperPayload開発者が生成した文字列
	 * 
	 * 
	 * === info === 購入を行う
	 */
	public void startPurchaseFlow(String strProductID,
			String strDeveloperPayload) {

		m_strProductID = strProductID;
		m_strDeveloperPayload = strDeveloperPayload;
		m_bProductRequestStart = true;

		// The result arrives in mPurchaseFinishedListener once the matching activity result goes
		// through handleActivityResult.
		this.mHelper.launchPurchaseFlow(m_Activity, m_strProductID,
				RC_REQUEST, mPurchaseFinishedListener, m_strDeveloperPayload);

	}

	/**
	 * Verifies the developer payload of a purchase.
	 * The payload is read but not checked; every purchase is accepted.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {

		String payload = p.getDeveloperPayload();

		return true;
	}

	/*
	 * 非同期で購入したアイテムの情報を取得し、消費済みでないもののみを対象に 履行済みにする
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				m_bProductError = true;
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {

				complain("Failed to query inventory: " + result);
				m_bProductError = true;
				return;
			}

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */
			SkuDetails details = inventory.getSkuDetails(m_strProductID);

			// The price is stored whenever details exist, even if the product is not owned.
			if (details != null) {
				m_strPurchasePrice = details.getPrice();
			}

			Purchase purchase = inventory.getPurchase(m_strProductID);
			// An owned purchase is consumed, and mConsumeFinishedListener later reports product
			// completion with its receipt. Otherwise, product retrieval finishes here.
			if (purchase != null && verifyDeveloperPayload(purchase)) {

				// Do it!
				mHelper.consumeAsync(inventory.getPurchase(m_strProductID),
						mConsumeFinishedListener);
			} else {
				m_bProductFinish = true;
				m_bProductRequestStart = false;

				// With m_bStartUp true and no owned purchase, the flags end as ProductFinish
				// false, ProductRequestStart false and PaymentError true.
				if (m_bStartUp == true) {
					m_bProductFinish = false; // 都合、初期化時に製品情報取得後、
												// 履行済みにするため、戻す。
					m_bProductRequestStart = false;
					m_bPaymentError = true; // 都合、エラー
				}

			}

		}
	};

	/* 非同期で購入処理を行い、購入アイテムを取得する */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null)
				return;

			if (result.isFailure()) {

				complain("Error purchasing: " + result);
				m_bPaymentError = true;
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				m_bPaymentError = true;
				return;
			}

			m_Purchase = null;
			m_Purchase = purchase;

			if (m_Purchase != null) {

				// Receipt data is stored here and again in mConsumeFinishedListener when a product
				// request is active.
				m_strReceiptInfo = m_Purchase.getOriginalJson();
				m_iPurchaseDate = m_Purchase.getPurchaseTime() + "";
				m_strSignature = m_Purchase.getSignature();

			}

			// Payment is reported finished before consumption, and the consume flags are reset so
			// pollers can wait for this purchase's consume result.
			m_bPaymentFinish = true;

			m_bConsumeFinish = false;
			m_bConsumeError = false;

			// Do it!
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);

		}
	};

	/*
	 * 非同期で、購入アイテムを済みにする
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (mHelper == null)
				return;
			// Example: startPurchaseFlow sets m_bProductRequestStart, then a successful consume
			// sets both m_bConsumeFinish and m_bProductFinish, because nothing clears the request
			// flag in between.
			if (result.isSuccess()) {
				m_bConsumeFinish = true;
				if (m_bProductRequestStart) {

					if (purchase != null) {
						m_strReceiptInfo = purchase.getOriginalJson();

						m_iPurchaseDate = purchase.getPurchaseTime() + "";
						m_strSignature = purchase.getSignature();

					}

					m_bProductFinish = true;

				}

			} else {

				complain("Error while consuming purchase: " + result);
				m_bConsumeError = true;
				if (m_bProductRequestStart) {
					m_bProductError = true;
				}

			}

		}
	};

	/**
	 * Returns false when no helper exists; otherwise it returns whether the helper recognised the
	 * request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		boolean handle = false;
		// Pass on the activity result to the helper for handling
		if (mHelper != null)
			handle = mHelper.handleActivityResult(requestCode, resultCode, data);
		return handle;
	}

	private void complain(String message) {
	}

	private void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(m_Activity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	public boolean canMakePurchases() {
		return m_bCanMakePurchases;
	}

	public boolean getProductFinish() {
		return m_bProductFinish;
	}

	public void setProductFinish(boolean bProductFinish) {
		m_bProductFinish = bProductFinish;
	}

	public boolean getProductError() {
		return m_bProductError;
	}

	public void setProductError(boolean bProductError) {
		m_bProductError = bProductError;
	}

	public boolean getPaymentFinish() {
		return m_bPaymentFinish;
	}

	public void setPaymentFinish(boolean bPaymentFinish) {
		m_bPaymentFinish = bPaymentFinish;
	}

	public boolean getPaymentError() {
		return m_bPaymentError;
	}

	public boolean getUserCancel() {
		return m_bUserCancel;
	}

	public void setConsumeFinish(boolean bSetconsumeFinish) {
		m_bConsumeFinish = bSetconsumeFinish;
	}

	public boolean getConsumeFinish() {
		return m_bConsumeFinish;
	}

	public boolean getConsumeError() {
		return m_bConsumeError;
	}

	/**
	 * Leaves the consume flags, m_bProductRequestStart and the stored receipt data unchanged.
	 */
	public void resetPaymentFlags() {
		m_bProductFinish = false;
		m_bProductError = false;
		m_bPaymentFinish = false;
		m_bPaymentError = false;
		m_bUserCancel = false;
	}

	public String getReceipt() {
		return m_strReceiptInfo;
	}

	public String getPurchaseDate() {
		return m_iPurchaseDate;
	}

	public String getPurchasePrice() {
		return m_strPurchasePrice;
	}

	public String getSignature() {
		return m_strSignature;
	}

	public String getDeveloperPayload() {
		return m_strDeveloperPayload;
	}

	public void setDeveloperPayload(String strDeveloperPayload) {
		m_strDeveloperPayload = strDeveloperPayload;
	}

	/**
	 * Affects only the no-purchase case in mGotInventoryListener; setUp resets it to false, so it
	 * must be set after setUp.
	 */
	public void setStartUp(boolean start) {
		m_bStartUp = start;
	}

	/**
	 * The strings are reset to empty rather than null; the signature, payload and m_Purchase are
	 * left unchanged.
	 */
	private void _initParam() {

		m_bProductFinish = false;
		m_bProductError = false;
		m_bUserCancel = false;
		m_bPaymentFinish = false;
		m_bPaymentError = false;
		m_bConsumeFinish = false;
		m_bConsumeError = false;
		m_strReceiptInfo = "";
		m_iPurchaseDate = "";
		m_strPurchasePrice = "";

	}

}
