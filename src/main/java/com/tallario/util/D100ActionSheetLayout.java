/*
 * A full-screen Android overlay that slides a panel of buttons up from the bottom edge over a
 * dimmed backdrop. The constructor builds a root view that absorbs touches, adds a black overlay
 * and a base panel to it, and leaves the root invisible. show() empties the panel, lays out the
 * added buttons from top to bottom in a panel as tall as the background bitmap, then slides the
 * panel in and fades the overlay to 0.3 alpha. hide() runs the reverse animations, and
 * onAnimationEnd, gated by _animationHideProcessing, hides the root and removes the buttons.
 */
package com.tallario.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class D100ActionSheetLayout extends FrameLayout implements Animation.AnimationListener {
	private static String TAG = "D100ActionSheetLayout";
	
	public enum AnimationStyle {
		NORMAL,
		BOTTOM_TO_TOP,
	};
	public interface D100ActionSheetLayoutCallBack {
		public void onClickedButtonAtIndex(D100ActionSheetLayout sheet, int buttonIdx);
	}

	protected AnimationStyle _animationStyle_whenShown = AnimationStyle.BOTTOM_TO_TOP;
	public int _animation_DuringMiliSec = 1000;
	public float _animation_BGStartAlpha = 1.0f;

	protected D100ActionSheetLayoutCallBack _cb = null;
	protected int _screenW = 0;
	protected int _screenH = 0;
	protected FrameLayout _overlayLayout = null;
	protected FrameLayout _baseLayout = null;
	protected FrameLayout.LayoutParams _baseLayoutParam = null;
	protected int _baseLayoutWidth;
	protected int _baseLayoutHeight;
	protected Bitmap _baseLayoutBgImage = null;
	/**
	 * Buttons in the order they were added; _makeSheet places them top to bottom in this order.
	 */
	protected ArrayList<D100ExtendableButton> _buttonList = null;
	
	// an extra gap is inserted above the button at this index
	protected int _cancelButtonIdx = -1;
	/**
	 * Both spacings are in points and are turned into pixels through getPixelForPoint in
	 * _makeSheet.
	 */
	protected int _buttonMarginTop = 25;
	protected int _buttonMarginInterval = 12;
	protected D100DisplayMetrics _metrics = null;
	protected int _bgColor = Color.rgb(0,0,0);
	/**
	 * Set by _execHide and cleared by onAnimationEnd or show(), so the end of a hide releases the
	 * sheet at most once and never after a newer show.
	 */
	protected boolean _animationHideProcessing = false;
	
	public D100ActionSheetLayout(Activity activity) { 
        super(activity);
		_metrics = new D100DisplayMetrics(activity);
		_screenW = _metrics.getDisplayWidth();
		_screenH = _metrics.getDisplayHeight();
		
		_buttonList = new ArrayList<D100ExtendableButton>();
		
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(_screenW, _screenH);
		
        this.setLayoutParams(fl);
        
        // consume all touches so views beneath the sheet don't receive them
        this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
        });
        
		_overlayLayout = new FrameLayout(activity);
		_overlayLayout.setBackgroundColor(_bgColor);
		_overlayLayout.setLayoutParams(fl);
		this.addView(_overlayLayout);
		
		_baseLayout = new FrameLayout(activity);
		this.addView(_baseLayout);
		
		_baseLayoutParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_baseLayoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Size must be set before position, because _setBaseLayoutSize derives the right and
		// bottom margins from the current left and top margins. _makeSheet replaces this
		// half-screen panel with one sized to the background image.
		_setBaseLayoutSize(_screenW, _screenH/2);
		_setBaseLayoutPosition(0, _screenH/2);
		
		// The sheet stays invisible until show() runs _execShow.
		this.setVisibility(View.INVISIBLE);
	}
	
	public void setAnimationStyle(AnimationStyle astyle) {
		_animationStyle_whenShown = astyle;
	}
	public void setCallBack(D100ActionSheetLayoutCallBack cb) {
		_cb = cb;
	}
	public void setExtendableBackGroundImage(Bitmap bgImage) {
		_baseLayoutBgImage = bgImage;
	}
	public void addButton(D100ExtendableButton btn) {
		_buttonList.add(btn);
	}
	public void setIndexForCancel(int idx) {
		_cancelButtonIdx = idx;
	}
	
	public void show() {
		// A hide still animating has not yet removed the buttons: end it here.
		_animationHideProcessing = false;
		_releaseSheet();
		_makeSheet();
		_execShow();
	}
	public void hide() {
		_execHide();
	}
	public void release() {
		_releaseSheet();
	}

	/**
	 * With MATCH_PARENT params, the four margins alone define the box. For example, a 1080 screen
	 * width, w 1080 and left margin 0 give a right margin of 0.
	 */
	protected void _setBaseLayoutSize(int w, int h) {
		_baseLayoutWidth = w;
		_baseLayoutHeight = h;
		int l = _baseLayoutParam.leftMargin;
		int t = _baseLayoutParam.topMargin;
		_baseLayoutParam.rightMargin = _screenW - _baseLayoutWidth - l;
		_baseLayoutParam.bottomMargin = _screenH - _baseLayoutHeight - t;
		_baseLayout.setLayoutParams(_baseLayoutParam);
	}
	/**
	 * Keeps the stored size and moves the box. For example, with screenH 1920, panel height 960
	 * and y 960, the bottom margin is 0, so the panel sits flush with the screen bottom.
	 */
	protected void _setBaseLayoutPosition(int x, int y) {
		_baseLayoutParam.leftMargin = x;
		_baseLayoutParam.rightMargin = _screenW - _baseLayoutWidth - x;
		_baseLayoutParam.topMargin = y;
		_baseLayoutParam.bottomMargin = _screenH - _baseLayoutHeight - y;
		_baseLayout.setLayoutParams(_baseLayoutParam);
	}
	
	@SuppressLint("NewApi")
	private void _setDrawable(View view, Drawable d) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(d);
		} else {
			view.setBackgroundDrawable(d);
		}
	}
	
	/**
	 * Buttons are added to the base layout again on every show; show() first removes any still
	 * there from an earlier show or an unfinished hide.
	 */
	protected void _makeSheet() {
		// Without a background bitmap the panel height stays 0, placed at the very bottom of the
		// screen.
		int bgH = 0;
		if(_baseLayoutBgImage != null) {
			bgH = _baseLayoutBgImage.getHeight();
			BitmapDrawable bmpDrawable = new BitmapDrawable(null, _baseLayoutBgImage);
			_setDrawable(_baseLayout, bmpDrawable);
		}
		_setBaseLayoutSize(_baseLayoutWidth, bgH);
		_setBaseLayoutPosition(0, _screenH - bgH);
		
		int btnDT = (int)_metrics.getPixelForPoint(_buttonMarginTop);
		int btnDY = (int)_metrics.getPixelForPoint(_buttonMarginInterval);
		int btnY = btnDT;
		int i = 0;
		
		// Example with pixel spacings 50 and 24, buttons 100 tall and cancel index 2: the tops
		// land at 50, 174 and 322, where the last includes the extra 24 gap.
		for(D100ExtendableButton btn : _buttonList) {
			if(i == _cancelButtonIdx) {
				btnY += btnDY;
			}
			int btnW = btn.getButtonWidth();
			int btnH = btn.getButtonHeight();
			// Centers each button. A 1080-wide panel with an 800-wide button gives 140 on each
			// side.
			int marginLR = (_baseLayoutWidth - btnW)/2;
			int marginB = _baseLayoutHeight - btnY - btnH;
			
			FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutparams.leftMargin = marginLR;
			layoutparams.rightMargin = marginLR;
			layoutparams.topMargin = btnY;
			layoutparams.bottomMargin = marginB; 
			layoutparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			btn.setLayoutParams(layoutparams);
			_baseLayout.addView(btn);
			
			btnY += btnH + btnDY;
			i++;
		}
		
	}
	protected void _releaseSheet() {
		// Clearing first lets the same button objects be added again, since Android's addView
		// refuses a child that still has a parent.
		_baseLayout.removeAllViews();
	}
	
	protected void _execShow() {
		this.setVisibility(View.VISIBLE);
		long animeDuration = 250;
		
		// Moves the panel from one parent height below its spot up to its laid-out position.
		// setFillAfter keeps the final frame.
		TranslateAnimation transAnime = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		transAnime.setDuration(animeDuration);
		transAnime.setFillAfter(true);
		_baseLayout.startAnimation(transAnime);
		// The overlay only ever reaches 0.3 alpha, so the black background dims the screen rather
		// than covering it.
		AlphaAnimation alphaNime = new AlphaAnimation(0.0f, 0.3f);
		alphaNime.setDuration(animeDuration);
		alphaNime.setFillAfter(true);
		_overlayLayout.startAnimation(alphaNime);
	}
	protected void _execHide() {
		long animeDuration = 250;
		
		TranslateAnimation transAnime = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
		transAnime.setDuration(animeDuration);
		transAnime.setFillAfter(true);
		// The listener is attached only to the slide animation, so onAnimationEnd fires for it
		// alone and not for the fade.
		transAnime.setAnimationListener(this);
		_baseLayout.startAnimation(transAnime);
		AlphaAnimation alphaNime = new AlphaAnimation(0.3f, 0.0f);
		alphaNime.setDuration(animeDuration);
		alphaNime.setFillAfter(true);
		_overlayLayout.startAnimation(alphaNime);
		
		_animationHideProcessing = true;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// If show() has cleared the flag before this hide ends, the new sheet is left in place.
		if(_animationHideProcessing) {
			_animationHideProcessing = false;
			this.setVisibility(View.INVISIBLE);
			_releaseSheet();
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
};
