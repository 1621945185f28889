package com.tallario.billing.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in purchase: its receipt is the purchase as JSON; no store signs it, so its signature is
 * the Base64 SHA-256 digest of that JSON.
 */
public class Purchase {
	private final String mSku;
	private final long mPurchaseTime;
	private final String mDeveloperPayload;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String packageName, String sku, long purchaseTime, String developerPayload) {
		mSku = sku;
		mPurchaseTime = purchaseTime;
		mDeveloperPayload = developerPayload;
		try {
			mOriginalJson = new JSONObject().put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", purchaseTime).put("purchaseState", 0)
					.put("developerPayload", developerPayload).toString();
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(mOriginalJson.getBytes(StandardCharsets.UTF_8));
			mSignature = Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (JSONException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
