package com.tallario.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bitmap helpers for the GR calls: crop, draw text and images, rotate and save to the SD card.
 * Drawing never changes the bitmap passed in; it returns a drawn copy.
 */
public class D100Graphics {
	/** saveBitmapToSDCard type: 0 saves JPEG, 1 saves PNG. */
	public static final int TYPE_JPEG = 0;
	public static final int TYPE_PNG = 1;

	public static Bitmap crop(Bitmap image, int x, int y, int w, int h) {
		// Throws IllegalArgumentException where the rectangle reaches outside the image.
		return Bitmap.createBitmap(image, x, y, w, h);
	}

	private static Paint textPaint(Typeface tf, int fontsize, int color, Paint.Align align) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(tf);
		paint.setTextSize(fontsize);
		paint.setColor(color);
		paint.setTextAlign(align);
		return paint;
	}

	/** (x, y) is where the text's top meets its aligned edge (left, right or centre). */
	public static Bitmap drawStringImage(Bitmap image, String str, int x, int y, Typeface tf, int fontsize, int color, Paint.Align align) {
		// A mutable ARGB_8888 copy is needed for the Canvas, and it leaves the caller's bitmap as
		// it was.
		Bitmap dst = image.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = textPaint(tf, fontsize, color, align);
		// ascent is negative, so subtracting it moves the baseline below y. With ascent -28 and y
		// 10, the baseline is 38 and the text's top is at 10.
		new Canvas(dst).drawText(str, x, y - paint.getFontMetrics().ascent, paint);
		return dst;
	}

	/** The shadow is the same text in shadowcolor, one pixel right of and below it. */
	public static Bitmap drawShadowStringImage(Bitmap image, String str, int x, int y, Typeface tf, int fontsize, int color, int shadowcolor, Paint.Align align) {
		// The shadow is drawn first so the text lies over it; each pass makes its own copy.
		return drawStringImage(drawStringImage(image, str, x + 1, y + 1, tf, fontsize, shadowcolor, align), str, x, y, tf, fontsize, color, align);
	}

	public static void setBitmapToImageView(Bitmap image, ImageView view) {
		view.setImageBitmap(image);
	}

	/** {width, height} of the text: its advance and the font's ascent to descent, rounded up. */
	public static int[] getStringSize(String str, Typeface tf, int fontsize) {
		Paint paint = textPaint(tf, fontsize, 0, Paint.Align.LEFT);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// With ascent -28.2 and descent 7.1, the height is ceil(35.3) = 36.
		return new int[] { (int) Math.ceil(paint.measureText(str)), (int) Math.ceil(fm.descent - fm.ascent) };
	}

	/** Draws the part (sx, sy, sw, sh) of srcImg at (dx, dy) of a copy of dstImg. */
	public static Bitmap drawImage(Bitmap dstImg, int dx, int dy, Bitmap srcImg, int sx, int sy, int sw, int sh) {
		Bitmap dst = dstImg.copy(Bitmap.Config.ARGB_8888, true);
		// Both rectangles are sw x sh, so the part is drawn unscaled.
		new Canvas(dst).drawBitmap(srcImg, new Rect(sx, sy, sx + sw, sy + sh), new Rect(dx, dy, dx + sw, dy + sh), null);
		return dst;
	}

	public static Bitmap createBitmapImage(int[] argb, int w, int h) {
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}

	public static Bitmap createRotatedBitmapImage(Bitmap src, int rotAngle) {
		Matrix m = new Matrix();
		m.postRotate(rotAngle);
		// The result's bounds fit the turned image: 90 degrees swaps width and height, and other
		// angles grow both.
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}

	/**
	 * Saves the bitmap under dirname on the SD card, named by the time, with compress as its
	 * quality, and adds it to the gallery.
	 */
	public static boolean saveBitmapToSDCard(Context context, Bitmap bmp, String dirname, int type, int compress) {
		boolean png = (type == TYPE_PNG);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// For PNG the quality value has no effect.
		if (!bmp.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, compress, out)) {
			return false;
		}
		// Locale.US keeps the digits ASCII; names differ only by the millisecond.
		String filename = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + (png ? ".png" : ".jpg");
		if (!D100FileManager.dumpToSDCard(dirname, filename, out.toByteArray())) {
			return false;
		}
		// The result is true once the file is written, whatever addGarally does.
		D100FileManager.addGarally(context, dirname + "/" + filename, png ? "image/png" : "image/jpeg");
		return true;
	}
}
