/*
 * Draws a Button whose background is built from up to four bitmaps per state: a left cap, a
 * stretched center, a right cap and a centered text image. setButtonImages stores the bitmaps per
 * state, and each layout pass that changes the bounds builds one BitmapDrawable per state at the
 * laid-out width. Touch events then switch the background between the NORMAL and ROLLOVER
 * drawables. _initImages creates the shared maps lazily, and both the constructor and
 * setButtonImages call it, so the maps exist before layout reads them.
 */
package com.tallario.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.Button;

import java.util.HashMap;

public class D100ExtendableButton extends Button {

	private static String TAG = "D100ExtendableButton";
	
	public enum ButtonState {
		NORMAL,
		ROLLOVER
	}
	
	// image parts for each button state
	protected HashMap<ButtonState, Bitmap> _leftImages = null;
	protected HashMap<ButtonState, Bitmap> _centerImages = null;
	protected HashMap<ButtonState, Bitmap> _rightImages = null;
	protected HashMap<ButtonState, Bitmap> _textImages = null;
	/**
	 * Composed backgrounds keyed by state, filled only in onLayout; a state with no entry here
	 * never becomes the background.
	 */
	protected HashMap<ButtonState, BitmapDrawable> _BitmapDrawables = null;
	protected D100DisplayMetrics _metrics = null;

	
	/**
	 * These only record values passed to the setters below; layout does not update them.
	 */
	protected int _width = 0;
	protected int _height = 0;
	
	
	public D100ExtendableButton(Activity act) {
		super(act);
		// Used in _makeDrawable to turn halved bitmap sizes into pixel sizes.
		_metrics = new D100DisplayMetrics(act);
		_initImages();
	}

	public void setButtonHeight(int height) {
		_height = height;
		super.setHeight(height);
	}
	
	public void setButtonWidth(int width) {
		_width = width;
		super.setWidth(width);
	}
	
	public int getButtonHeight() {
		return _height;
	}
	
	public int getButtonWidth() {
		return _width;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {     
       // The background swap runs before super handles the event, and super's result is returned
       // unchanged.
       _drawOnTouch(event);
        return super.onTouchEvent(event);
    }
    
    public void setButtonImages(ButtonState state, 
    		Bitmap leftImg, Bitmap centerImg, Bitmap rightImg, Bitmap textImg) {
    	// initialize the hashmaps
    	_initImages();
    	
    	// Each call replaces that state's earlier bitmaps; a null argument is still stored as a
    	// key, so _hasAnyImage counts it while _makeDrawable treats it as absent.
    	_leftImages.put(state, leftImg);
    	_centerImages.put(state, centerImg);
    	_rightImages.put(state, rightImg);
    	_textImages.put(state, textImg);
    }
    
    private void _initImages() {
    	if (_leftImages==null) {
    		_leftImages = new HashMap<ButtonState, Bitmap>();
    	}
    	if (_centerImages==null) {
    		_centerImages = new HashMap<ButtonState, Bitmap>();
    	}
    	if (_rightImages==null) {
    		_rightImages = new HashMap<ButtonState, Bitmap>();
    	}
    	if (_textImages==null) {
    		_textImages = new HashMap<ButtonState, Bitmap>();
    	}
    	if (_BitmapDrawables==null) {
    		_BitmapDrawables = new HashMap<ButtonState, BitmapDrawable>();
    	}
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // Drawables are rebuilt only when the bounds change, and then reset to NORMAL; otherwise the
      // earlier ones are kept.
      if (changed) {
      int width = r - l;
      
      // create the bitmap drawables
      BitmapDrawable bd;
      if (_hasAnyImage(ButtonState.NORMAL)) {
    	bd = _makeDrawable(width, ButtonState.NORMAL);
    	_BitmapDrawables.put(ButtonState.NORMAL, bd);
      }
	  if (_hasAnyImage(ButtonState.ROLLOVER)) {
		bd = _makeDrawable(width, ButtonState.ROLLOVER);
		_BitmapDrawables.put(ButtonState.ROLLOVER, bd);
	  }
      
      // set to normal
      _setRollover(false);
      }

      super.onLayout(changed, l, t, r, b);
    }
    
    protected boolean _hasAnyImage(ButtonState buttonState) {
    	if (_leftImages.containsKey(buttonState) || _centerImages.containsKey(buttonState) || _rightImages.containsKey(buttonState) || _textImages.containsKey(buttonState)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * The first non-null bitmap in the order left, center, right, text sets the config and height
     * of the composed bitmap.
     */
    protected BitmapDrawable _makeDrawable(int _ww, ButtonState buttonState) {
    	Bitmap left = null;
    	Bitmap center = null;
    	Bitmap right = null;
    	Bitmap text = null;
    	Bitmap.Config bf = null;
    	int _h = 0;
    	int _lw = 0;
    	int _rw = 0;
    	int _cw = 0;
    	int _tw = 0;
    	int _th = 0;
    	
    	if (_leftImages.containsKey(buttonState)) {left = _leftImages.get(buttonState);}
    	if (_centerImages.containsKey(buttonState)) {center = _centerImages.get(buttonState);}
    	if (_rightImages.containsKey(buttonState)) {right = _rightImages.get(buttonState);}
    	if (_textImages.containsKey(buttonState)) {text = _textImages.get(buttonState);}
    	
        if (left!=null) {
        	bf = left.getConfig();
        	_h = left.getHeight();
        } else if (center!=null) {
        	bf = center.getConfig();
        	_h = center.getHeight();
        } else if (right!=null) {
        	bf = right.getConfig();
        	_h = right.getHeight();
        } else if (text!=null) {
        	bf = text.getConfig();
        	_h = text.getHeight();
        }
        // Sizes are halved with integer division before conversion, e.g. a 41-pixel-tall image
        // gives getPixelForPoint(20).
        _h=(int)_metrics.getPixelForPoint(_h/2);
        
        if (left!=null) {
        	_lw = left.getWidth();
        	_lw=(int)_metrics.getPixelForPoint(_lw/2);
        }
        
        if (right!=null) {
        	_rw = right.getWidth();
        	_rw=(int)_metrics.getPixelForPoint(_rw/2);
        }
        
        if (text!=null) {
        	_tw = text.getWidth();
        	_th = text.getHeight();
        	_tw=(int)_metrics.getPixelForPoint(_tw/2);
        	_th=(int)_metrics.getPixelForPoint(_th/2);
        }
        
        // make sure it fits
        if (_ww < (_lw + _rw + _tw)) {
        	// The width grows to fit both caps and the text, e.g. a width of 100 with caps of 20
        	// each and text of 80 becomes 120.
        	_ww = (_lw + _rw + _tw);
        }
        
        if (center!=null) {
        	_cw = center.getWidth();
        	// The center fills whatever width is left between the caps, so its own width from the
        	// line above is overwritten; with _ww 200 and caps of 20 each, it is stretched to 160.
        	_cw = _ww - _lw - _rw;
        }
        
        // create the new bitmap we'll be working with
        Bitmap true_bmp = Bitmap.createBitmap(_ww, _h, bf);
        // create a new canvas
        Canvas canvas = new Canvas(true_bmp);
        // something to paint with
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        
        int startX = 0;
        if (left!=null) {
        	// The left cap is scaled into the strip from x 0 to _lw.
        	canvas.drawBitmap(left, null, new Rect(startX, 0, _lw, _h), paint);
        }
        // the center part always starts right after the left part
        startX = _lw;
        if (right!=null) {
        	// The right cap is pinned to the right edge, ending at _ww.
        	canvas.drawBitmap(right, null, new Rect((_ww-_rw), 0, _ww, _h), paint);
        }
        if (center!=null) {
        	canvas.drawBitmap(center, null, new Rect(startX, 0, startX + _cw, _h), paint);
        }
        if (text!=null) {
        	// The text is centered in both axes, e.g. _ww 200 and _tw 80 give x 60; text taller
        	// than _h gets a negative y and is clipped.
        	int center_t_x = (_ww-_tw)/2;
        	int center_t_y = (_h-_th)/2;
        	canvas.drawBitmap(text, null, new Rect(center_t_x, center_t_y, center_t_x + _tw, center_t_y + _th), paint);
        }
        
        BitmapDrawable ret = new BitmapDrawable(null, true_bmp);
        
        return ret;
    }
    
	protected void _drawOnTouch(MotionEvent event) {
		// ACTION_MASK strips the pointer index from the action; other actions such as MOVE leave
		// the background as it is.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			_setRollover(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_setRollover(false);
			break;
		}
	}
   
	private void _setRollover(boolean b) {
		if (b) {
	    	// With no drawable for the requested state, the current background stays unchanged.
	    	if (_BitmapDrawables.containsKey(ButtonState.ROLLOVER)) {
	    		_setDrawable(_BitmapDrawables.get(ButtonState.ROLLOVER));
	    	} 
		} else {
	    	if (_BitmapDrawables.containsKey(ButtonState.NORMAL)) {
	    		_setDrawable(_BitmapDrawables.get(ButtonState.NORMAL));
	    	} 
		}
	}
	
	@SuppressLint("NewApi")
	private void _setDrawable(Drawable d) {
		// setBackground exists from API 16, so older versions use setBackgroundDrawable; the
		// SuppressLint annotation silences lint's newer-API check.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	           this.setBackground(d);
	     }else{
	           this.setBackgroundDrawable(d);
	     }
	}
    
    @Override 
    protected void onDraw(Canvas canvas) { 
        // Drawing adds nothing beyond the superclass; the composed images appear only as the
        // background.
        super.onDraw(canvas); 
    
    }
    
    
}
