/*
 * Reads display size and density once, at construction, so later rotation or resizing is not
 * reflected; it also converts sizes given at a 160-dpi baseline into device pixels.
 */
package com.tallario.util;

import android.app.Activity;
import android.util.DisplayMetrics;

// ディスプレイ情報の補助クラス
public class D100DisplayMetrics {
   private DisplayMetrics metrics = null;
   /**
    * Baseline density that getPixelForPoint scales from.
    */
   private float _baseDPI = 160;
	
   public D100DisplayMetrics(Activity act) {      
      metrics = new DisplayMetrics();
      act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
   }
	
   // ディスプレイの横幅を取得する。
   public int getDisplayWidth() {
      return metrics.widthPixels;
   }
   // ディスプレイの縦幅を取得する。
   public int getDisplayHeight() {
      return metrics.heightPixels;
   }
   // ディスプレイのＤＰＩ数を取得する。
   public float getDensityDPI() {
      return metrics.densityDpi;
   }
   // 一定のＤＰＩ数の時のピクセル数をディスプレイＤＰＩ数に合わせる	
   public float getPixelForPoint(float pnt) {
      // Example: at densityDpi 480, 10 points become 480 * 10 / 160 = 30 pixels.
      float ppt = metrics.densityDpi * pnt / _baseDPI; 
      return ppt;
   }
}
