/*
 * Builds Android views in code: tables of labelled EditText fields, labels, descriptions and image
 * rows, and loads assets into bytes or a Bitmap. Each builder returns a new TableLayout with one
 * TableRow per item. EditTextTableLayout also keeps its fields in row order, so callers can fetch
 * them by position. RoundCornerButton paints its own rounded background before the normal button
 * drawing.
 */
package com.tallario.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class D100UI {
	private static String TAG ="D100UI";

	/**
	 * Returns a one-row table. left sets both side margins and top sets both vertical margins,
	 * while w and h replace the fill and wrap sizes. The field is tagged with inputIdx and is
	 * index 0 for getEditText.
	 */
	public static EditTextTableLayout makeEditText(Context ctx,int left,int top, int w, int h,int textsize, int inputIdx, String initStr, int inputType){
		
		EditTextTableLayout tb = new EditTextTableLayout(ctx);
		
		TableRow tr = new TableRow(ctx);

    	TableRow.LayoutParams inputLayout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
    	
    	inputLayout.leftMargin = left;
    	inputLayout.rightMargin = left;
    	inputLayout.topMargin = top;
    	inputLayout.bottomMargin = top;

    	inputLayout.width = w;
    	inputLayout.height = h;

    	EditText et = new EditText(ctx);
        et.setInputType(inputType);	// 入力方式を設定
        et.setBackgroundColor(Color.WHITE);
        et.setTextColor(Color.BLACK);

        et.setTextSize(textsize);
        et.setText(initStr);
        
    	et.setPadding(10, 5, 10, 5);
    	
    	// EditTextにTagを設定。 findViewWithTag で検索可能
    	et.setBackgroundColor(Color.LTGRAY);
    	et.setScrollBarStyle(EditText.SCROLLBARS_INSIDE_OVERLAY);
    	et.setLayoutParams(inputLayout);
    	// setTag boxes inputIdx as an Integer, so findViewWithTag needs an Integer of the same
    	// value.
    	et.setTag(inputIdx);

    	tr.addView(et);
    	tb.addEditText(et);

    	tb.addView(tr);
    	
    	return tb;
	}
	// ラベル、入力を一組にして作成
	public static EditTextTableLayout makeEditTexts(Context ctx,int left,int top, int w, int h, int textsize, int [] inputIdxs, String [] initStrs, String [] labels, int labelsize, int inputType){

		EditTextTableLayout tb = new EditTextTableLayout(ctx);
		
    	for(int i=0;i<initStrs.length;i++){
    		
    		TableRow tr = new TableRow(ctx);

    		if(labels!=null){   			
    			TextView lbl = new TextView(ctx);
    			lbl.setText(labels[i]);
    			lbl.setTextSize(labelsize);
    			lbl.setTextColor(Color.BLACK);
    			tr.addView(lbl);
    		}

    		TableRow.LayoutParams inputLayout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
	    	
	    	inputLayout.leftMargin = left;
	    	inputLayout.rightMargin = left;
	    	inputLayout.topMargin = top;
	    	inputLayout.bottomMargin = top;

	    	inputLayout.width = w;
	    	inputLayout.height = h;

    		EditText et = new EditText(ctx);
            et.setInputType(inputType);	// 入力方式を設定
            et.setBackgroundColor(Color.WHITE);
            et.setTextColor(Color.BLACK);

            et.setTextSize(textsize);
	        et.setText(initStrs[i]);
	        
        	et.setPadding(10, 5, 10, 5);
        	
        	// EditTextにTagを設定。 findViewWithTag で検索可能
        	et.setBackgroundColor(Color.LTGRAY);
        	et.setScrollBarStyle(EditText.SCROLLBARS_INSIDE_OVERLAY);
	    	
        	et.setLayoutParams(inputLayout);
        	et.setTag(inputIdxs[i]);

        	tr.addView(et);
	    	
        	tb.addView(tr);
        	// Each field is added in loop order, so getEditText(i) gives the field of row i.
        	tb.addEditText(et);
    	}
		return tb;
	}
	
	/**
	 * Keeps fields in the order added; getEditText returns null for an index outside 0 to size-1
	 * instead of throwing.
	 */
	public static class EditTextTableLayout extends TableLayout {
		ArrayList<EditText> etlist = new ArrayList<EditText>();
	
		public EditTextTableLayout(Context context){
			super(context);
		}
		public void addEditText(EditText et){
			etlist.add(et);
		}
		public EditText getEditText(int n){
			if(n>=0 && n<etlist.size()){
				return etlist.get(n);
			}else{
				return null;
			}
		}
	}
	/**
	 * Uses a fixed style: size 18, white text on blue.
	 */
	public static TextView makeCategoryLabel(Context ctx, String labelText){
		final TextView label = new TextView(ctx);
  				
		label.setText(labelText);
		label.setTextSize(18);
		label.setTextColor(Color.WHITE);
		label.setBackgroundColor(Color.BLUE);
			
		return label;
	}
	public static TableLayout makeLabel(Context ctx, String text, int color){
		
		TableLayout tb = new TableLayout(ctx);

    	TableRow tr = new TableRow(ctx);

        TextView label = new TextView(ctx);
        label.setText(text);
        label.setTextColor(color);

        tr.addView(label);
        tb.addView(tr);
        
    	return tb;
	}
	/**
	 * Like the two-argument makeLabel, plus a size-8 description as a second column in the same
	 * row.
	 */
	public static TableLayout makeLabel(Context ctx, String text, int color, String desc, int descColor){
		
		TableLayout tb = new TableLayout(ctx);

    	TableRow tr = new TableRow(ctx);

        TextView label = new TextView(ctx);
        label.setText(text);
        label.setTextColor(color);

        tr.addView(label);
        
        TextView descLabel = new TextView(ctx);
        descLabel.setText(desc);
        descLabel.setTextSize(8);
        descLabel.setTextColor(descColor);
         
        tr.addView(descLabel);
        tb.addView(tr);
        
    	return tb;
	}
	
	/**
	 * Uses the same margin and size scheme as makeEditText, for a single TextView.
	 */
	public static TableLayout makeDescription(Context ctx, String text, int textsize, int left, int top, int w, int h,  int color){
		
		TableLayout tb = new TableLayout(ctx);

    	TableRow tr = new TableRow(ctx);

    	TableRow.LayoutParams inputLayout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
    	
    	inputLayout.leftMargin = left;
    	inputLayout.rightMargin = left;
    	inputLayout.topMargin = top;
    	inputLayout.bottomMargin = top;

    	inputLayout.width = w;
    	inputLayout.height = h;

        TextView label = new TextView(ctx);
        label.setText(text);
        label.setTextSize(textsize);
        label.setTextColor(color);
        
        label.setLayoutParams(inputLayout);

        tr.addView(label);
        
        tb.addView(tr);
        
    	return tb;
	}
	public static TableLayout makeImageView(Context ctx, Bitmap bm, int maxw, int maxh){
		
		TableLayout tb = new TableLayout(ctx);

    	TableRow tr = new TableRow(ctx);
    	TableRow.LayoutParams imageLayout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);

        ImageView imgView = new ImageView(ctx);
        imgView.setImageBitmap(bm);
		// FIT_CENTER scales the bitmap to fit the view, keeping its aspect ratio, and centers it.
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		tr.addView(imgView,imageLayout);

        tb.addView(tr);        

        return tb;
	}
	public static byte[] loadResource(Context context, String filepath){
	    byte[] bytes;
	    try {
	    	InputStream fis;
	    	fis = context.getAssets().open(filepath);
		
		    // The buffer size comes from available(), and one read call fills it.
		    int size = fis.available();
		    
		    bytes = new byte[size];
		    fis.read(bytes);
		    fis.close();
		} catch (Exception e){
			Log.w(TAG,TAG+"::loadResource "+filepath+" : FAIL. " + e.toString());
			bytes=null;
		}
	    return bytes;
	}
	// 戻り値： ファイルがなければnull
	public static Bitmap loadImageNamed(Context context, String filepath){
		Bitmap bitmap=null;
		byte[] file = D100UI.loadResource(context, filepath);

	    if (file != null){
		    InputStream  is  = new ByteArrayInputStream(file);
		    // decodeStream returns null for bytes that are not a decodable image, so null also
		    // covers that case.
		    bitmap = BitmapFactory.decodeStream(is);
		}
		return bitmap;
	}
	
	/**
	 * As an inner, non-static class, it can only be created through an enclosing D100UI instance.
	 */
	public class RoundCornerButton extends Button {
		protected int radiusX = 0;
		protected int radiusY = 0;

		protected int bgColor = Color.WHITE;

		protected Paint _paint = null;
		protected RectF _rectF = null;
		
		public RoundCornerButton(Context context){
			super(context);

			_paint = new Paint();
		    int w = getWidth();
		    int h = getHeight();
		    
		    _rectF = new RectF(0,0,w,h);

			// reset sets a 10 by 10 corner radius and a half-transparent dark gray (alpha 128 of
			// 255).
			reset();
		}
		public void reset(){
			radiusX = 10;
			radiusY = 10;
			bgColor = Color.argb(128, 50, 50, 50);
		}
		public void setRadius(int x, int y){
			radiusX = x;
			radiusY = y;
		}
		public int[] getRadius(){
			return new int[]{radiusX,radiusY};
		}
		/**
		 * Overrides View.setBackgroundColor to store the color only; onDraw paints it as the
		 * rounded rectangle.
		 */
		public void setBackgroundColor(int color){
			bgColor = color;
		}
		public int getBackGroundColor(){
			return bgColor;
		}
		@Override
		protected void onDraw(Canvas canvas) {

			_paint.setColor(bgColor);

			// The size is read at draw time because getWidth and getHeight return 0 before layout,
			// as they do in the constructor.
			_rectF.right = getWidth();
			_rectF.bottom = getHeight();
			
			canvas.drawRoundRect(_rectF, radiusX, radiusY, _paint);
			// The rounded background is drawn first, so the button's own text and drawing go on
			// top.
			super.onDraw(canvas);
		}
	}
}
