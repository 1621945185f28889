/*
 * Static lookups of device and app details: model name, browser user-agent, app version name and
 * OS release string, each read fresh from the platform on every call.
 */
package com.tallario.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

// デバイス情報を取得する
public class D100DeviceInfo {
   // デバイス名を取得する
   public static String getDeviceCode() {
      return android.os.Build.MODEL;
   }
   
   // UAを取得する
   public static String getUAString(Context context) {
      // A throwaway WebView is created only to read its default user-agent and destroyed right
      // after; WebView needs the main thread.
      WebView wv = new WebView(context);
      String ua = wv.getSettings().getUserAgentString();
      wv.destroy();
      return ua;
   }
      
   // アプリのバージョン名を取得する。
   public static String getVersion(Context context) {
      PackageManager pm = context.getPackageManager();
      String ver = null;
      try {
         PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
         ver = packageInfo.versionName;
      } catch ( Exception e ) {
         // A failed package lookup yields null rather than an exception.
         ver = null;
      }
      return ver;
   }
      
   // OSバージョンを取得する。
   public static String getOSVersion(Context context) {
      return android.os.Build.VERSION.RELEASE;
   }
}
