/*
 * Hosts AR3DViewController as the full-screen content and forwards lifecycle calls, the back key,
 * activity results and permission results to it. m_nHomeButtonPressed counts signs that the user
 * has left the app. onUserLeaveHint and the CLOSE_SYSTEM_DIALOGS broadcast each add one, onResume
 * clears it, and a ringing call subtracts one. When onStop sees a count of 2 or more, it releases
 * the controller's views and asks MainService to set a notification alarm. onDestroy does the same
 * release unless a gallery is showing or a release has already started.
 */
package jp.co.ixvoNex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.tallario.notification.MainService;
import com.tallario.qarappli.AR3DViewController;

public class MainActivity extends Activity {	
    
    private AR3DViewController mLayout;
    private HomeButtonReceiver mHomeButtonReceiver = null;
    private ScreenOffReceiver mScreenOffReceiver = null;
    private TelephonyManager mTelephonyManager = null;
    private boolean mbRinging = false;
    private int m_nHomeButtonPressed = 0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createAR3DViewController();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    }
    
    private void createAR3DViewController() {

    	m_nHomeButtonPressed = 0;
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before setContentView below, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// At startup, MainService is sent a "requestStop" request through its "type" extra.
		Intent intent = new Intent(MainActivity.this,MainService.class);
		intent.putExtra("type", "requestStop");
		startService(intent);
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		//常時ディスプレイON
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The controller receives the raw display size in pixels.
		mLayout = new AR3DViewController(this,display.getWidth(),display.getHeight());
		setContentView(mLayout);
		
		mHomeButtonReceiver = new HomeButtonReceiver();
		IntentFilter filter = new IntentFilter();
		// A Home press typically produces both this broadcast and onUserLeaveHint, giving the
		// count of 2 that onStop checks for.
		filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		registerReceiver(mHomeButtonReceiver, filter);

		mScreenOffReceiver = new ScreenOffReceiver();
		IntentFilter soffilter = new IntentFilter();
		soffilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOffReceiver, soffilter);

		mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Call-state events drive mbRinging; the listener is removed in onDestroy.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
    
    @Override
    protected void onStart() {
    	super.onStart();

    	// Undoes the listener's decrement after a call. Ringing gives -1 and coming back here adds
    	// +1, so the net change is 0; any other start resets the count to 0.
    	if (mbRinging) {
    		mbRinging = false;
    		m_nHomeButtonPressed++;
		}
		else {
			m_nHomeButtonPressed = 0;
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// init runs only when the controller is not paused.
		if (!mLayout.getPause()) {
			mLayout.init();
		}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	mLayout.onResume();

    	// Any return to the foreground clears the leave count, so only leaves since the last
    	// resume are counted.
    	m_nHomeButtonPressed = 0;
    }
    
    @Override
	protected void onRestart() {
		super.onRestart();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mLayout.onRestart();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	mLayout.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Example: Home gives +1 from the leave hint and +1 from the broadcast, so the count is 2
    	// and a release follows. After an incoming call the sum is -1 + 1 + 1 = 1, so nothing is
    	// released.
    	if (m_nHomeButtonPressed >= 2) {
			m_nHomeButtonPressed = 0;
			// getReleaseStarted guards against releasing twice; onDestroy checks the same flag.
			if (!mLayout.getReleaseStarted()) {
				mLayout.releaseStart();
				mLayout.releaseViews();
			}
			Intent intent = new Intent(MainActivity.this,MainService.class);
			intent.putExtra("type", "setNotificationAlarm");
			startService(intent);
		}

    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mHomeButtonReceiver != null) {
			unregisterReceiver(mHomeButtonReceiver);
			mHomeButtonReceiver = null;
		}

		if (mScreenOffReceiver != null) {
			unregisterReceiver(mScreenOffReceiver);
			mScreenOffReceiver = null;
		}

		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mTelephonyManager = null;

    	// While a gallery is showing, the controller's views are left in place.
    	if (!mLayout.getShowingGallery() && !mLayout.getReleaseStarted()) {
			mLayout.releaseStart();
			mLayout.releaseViews();
		}

		Intent intent = new Intent(MainActivity.this,MainService.class);
		intent.putExtra("type", "setNotificationAlarm");
		startService(intent);
		// After this, dispatchKeyEvent, onActivityResult and onRequestPermissionsResult skip the
		// controller through their null checks.
		mLayout = null;
    }
        
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
        	// While exit is disabled, both down and up are consumed and only the up event reaches
        	// the controller. Otherwise the activity finishes and the event still goes to super.
        	if ((mLayout != null) && (!mLayout.getExitAppliEnable()))
        	{
            	if (event.getAction() == KeyEvent.ACTION_DOWN)
            	{
            	}
            	else if (event.getAction() == KeyEvent.ACTION_UP)
            	{
            		mLayout.touchesEndedBack();
            	}
            	return true;
           	}
        	else {
        		finish();
        	}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		m_nHomeButtonPressed++;
	}

	@Override
    protected void onActivityResult(int nRequestCode, int nResultCode, Intent intent)
    {
		boolean bParent = true;
		if (mLayout != null)
		{
			// handleActivityResult returning true means the controller handled it, so super is
			// skipped.
			bParent = !mLayout.handleActivityResult(nRequestCode, nResultCode, intent);
		}
		if (bParent)
		{
			super.onActivityResult(nRequestCode, nResultCode, intent);
		}
		System.gc();
	}

    @SuppressLint("Override")
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
    	if (mLayout != null) {
    		mLayout.onRequestPermissionsResult (requestCode, permissions, grantResults);
    	}
    }

	private class HomeButtonReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			m_nHomeButtonPressed++;
		}
	}

	private class ScreenOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

    PhoneStateListener mPhoneStateListener =  new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Repeated RINGING events decrement only once until onStart clears mbRinging.
                    if (!mbRinging) {
                        mbRinging = true;
                        m_nHomeButtonPressed--;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            }
        }
    };

}
