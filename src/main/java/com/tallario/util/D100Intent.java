/*
 * Builds intents for the browser, the mailer and the dialer, and starts each one with
 * FLAG_ACTIVITY_NEW_TASK so that a Context which is not an Activity can start it. Mail attachments
 * are first written through D100FileManager to a folder named after the app's package, then
 * attached by their file URI. The MIME type is chosen from the file name's extension.
 */
package com.tallario.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

// ブラウザ、メーラー、電話を起動する
public class D100Intent {

   public static void openBrowser(Context context, String url) {
      // No package or class is given, so the system picks the handler.
      openBrowser(context, url, null, null);
   }

   // pkgName と className があれば、そのブラウザで開く
   public static void openBrowser(Context context, String url, String pkgName, String className) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // Both names are needed; if only one is given, it is ignored.
      if ( pkgName != null && className != null ) {
         intent.setClassName(pkgName, className);
      }
      start(context, intent);
   }

   // imgData があれば imgFile の名前で SD カードに置いて添付する
   public static void openMailer(Context context, String toAddress, String subject, String text, byte[] imgData, String imgFile) {
      Intent intent;
      // With null or empty image data, the intent is a plain mailto: SENDTO with no attachment.
      if ( imgData != null && imgData.length > 0 ) {
         intent = new Intent(Intent.ACTION_SEND);
         intent.setType(mimeType(imgFile));
         intent.putExtra(Intent.EXTRA_STREAM, saveAttachment(context, imgFile, imgData));
      } else {
         intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
      }
      start(context, putMailExtras(intent, toAddress, subject, text));
   }

   // imgData は imgNum 枚の画像を imgSizes のバイト数ずつ並べたもの。i 枚目は "i_imgFile" で添付する
   public static void openMailer(Context context, String toAddress, String subject, String text, int imgNum, int[] imgSizes, byte[] imgData, String imgFile) {
      Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      intent.setType(mimeType(imgFile));
      ArrayList<Uri> uris = new ArrayList<Uri>();
      int offset = 0;
      // Images are cut out of imgData one after another. With imgSizes {100, 250} and imgFile
      // "a.jpg", bytes 0–99 become "0_a.jpg" and bytes 100–349 become "1_a.jpg". imgSizes must
      // hold imgNum entries whose sum fits in imgData, or the copy throws. Every image gets the
      // MIME type of imgFile.
      for ( int i = 0; i < imgNum; i++ ) {
         byte[] data = new byte[imgSizes[i]];
         System.arraycopy(imgData, offset, data, 0, data.length);
         offset += data.length;
         uris.add(saveAttachment(context, i + "_" + imgFile, data));
      }
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      start(context, putMailExtras(intent, toAddress, subject, text));
   }

   public static void openPhone(Context context, String tellNumber) {
      start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tellNumber)));
   }

   private static Intent putMailExtras(Intent intent, String toAddress, String subject, String text) {
      // A null or empty address adds no recipient.
      if ( toAddress != null && toAddress.length() > 0 ) {
         intent.putExtra(Intent.EXTRA_EMAIL, new String[] { toAddress });
      }
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, text);
      return intent;
   }

   private static String mimeType(String imgFile) {
      // ".png" in any case gives PNG; any other name, including one with no extension, gives JPEG.
      return imgFile.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
   }

   // アプリのパッケージ名のフォルダに保存した添付ファイルの URI
   private static Uri saveAttachment(Context context, String filename, byte[] data) {
      D100FileManager.dumpToSDCard(context.getPackageName(), filename, data);
      // The URI is built from the external storage root, the package name and the file name,
      // whatever dumpToSDCard returns.
      return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/" + filename));
   }

   private static void start(Context context, Intent intent) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }
}
