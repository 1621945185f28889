/*
 * Shows an inline text-entry overlay on top of a given parent view and hands the typed string back
 * through a callback. The constructor inflates the layout, adds it to the parent, and schedules
 * mtd_keybordApper 100 ms later to focus the field and ask for the soft keyboard. When the
 * keyboard reports Done, release hides the keyboard, cuts the text to the maximum length, stores
 * it in text, notifies the callback, and removes the overlay from the parent. setCallBack must be
 * called before Done is pressed for onFinish to be delivered.
 */
package com.tallario.util.text;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import jp.co.ixvoNex.R;

public class D100InputText 
{
	private Context	mContext=null;
	private Activity mActivity=null;
	private int		m_nScreenWidth,m_nScreenHeight;
	
	private ViewGroup mParentView;
	private View myView;
	private int mMaxLength;
	private EditText myEditText;
	/**
	 * Result of the entry, assigned only in release and already cut to mMaxLength; null until
	 * then.
	 */
	public	String text;
	protected D100InputText _this = null;
	
	public interface D100InputTextCallBack {
		/**
		 * 終了処理
		 * @param	pKeyboard D100InputTextクラス
		 */
		public void onFinish(D100InputText pKeyboard);
	}
	private D100InputTextCallBack _cb;
	
	public D100InputText(Context context,ViewGroup _mParentView,int nScreenWidth,int nScreenHeight,String strDefault,int maxLength)
	{
		mContext=context;
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		mActivity = (Activity)mContext;
		this.m_nScreenWidth=nScreenWidth;
		this.m_nScreenHeight=nScreenHeight;
		mParentView=_mParentView;
		_this=this;
		mMaxLength=maxLength;
		LayoutInflater factory = mActivity.getLayoutInflater();
		myView = factory.inflate (R.layout.input_text,    null);
		myView.setBackgroundColor(Color.BLACK);
		myEditText=(EditText)myView.findViewById(R.id.editText);
		myEditText.setBackgroundColor(Color.WHITE);
		myEditText.setTextColor(Color.BLACK);
		myEditText.setInputType (InputType.TYPE_CLASS_TEXT);
		if (strDefault != null && strDefault.length() > 0) {
			myEditText.setText (strDefault);
		}
		// Puts the cursor after any default text: "abc" gives position 3, and no default gives 0.
		myEditText.setSelection (myEditText.getText().length());    
		mParentView.addView(myView);
	    // The thread only schedules the work; the runnable runs on mKeyBoardHandler's looper 100
	    // ms later, after the view has been added to the parent.
	    new Thread(new Runnable() {
	        public void run() {
	            mKeyBoardHandler.postDelayed(new Runnable() {
			        public void run() {
			        	myEditText.setVisibility (View.INVISIBLE);    
			            mtd_keybordApper();
			        }
			    },100);
	        }
	    }).start();
	}

	private void mtd_keybordApper()
	{		
        myEditText.setVisibility (View.VISIBLE);    
        myEditText.setFocusable (true);
        myEditText.requestFocus();
        myEditText.setOnEditorActionListener (new OnEditorActionListener() {
             public boolean onEditorAction(TextView c, int actionID, KeyEvent k) {

            	System.out.println("onEditorAction " + actionID + " event"+k);
            	if (actionID == EditorInfo.IME_ACTION_DONE) {
            		release ();
				}
				// Returning true consumes every editor action, not only Done, so the IME's default
				// handling never runs for this field.
				return true;
            }
        });
		InputMethodManager inputMgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInput(myEditText,0);
		System.out.println("keyboard start");
	}
    
	/**
	 * Field initializers run before the constructor body, so this handler already exists when the
	 * constructor posts to it; it is bound to the looper of the thread that builds the object.
	 */
	Handler mKeyBoardHandler = new Handler();

	public void release() {
		InputMethodManager inputMgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);        	   
		inputMgr.hideSoftInputFromWindow(myView.getWindowToken(),0);
		text = myEditText.getText().toString();
		// Length is enforced only here, not while typing. For example, mMaxLength 5 and "abcdefg"
		// become "abcde".
		if (text.length() > mMaxLength) {
			text = text.substring (0, mMaxLength);
		}

		myEditText.setText (text);
		System.out.println("onKey text=" + text);
		// The callback runs before the view is detached, so it can still read pKeyboard.text and
		// the field.
		if(_cb!=null) _cb.onFinish(this);
		mParentView.removeView(myView);
	}

	public void setCallBack(D100InputTextCallBack cb)
	{
		_cb=cb;
	}
}
