package jp.co.ixvoNex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallario.qarappli.AR3DViewController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on the Robolectric host (README): launches MainActivity, plays the GL host for
 * -Dframes frames (5 unless given), then prints the screen, any open dialog, the started intents
 * and every qarappli.* engine property, and saves target/screen.png. Engine requests are preset
 * with -Dqarappli.&lt;Name&gt;=&lt;value&gt;.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {

	@Test
	public void launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View content = activity.findViewById(android.R.id.content);
		AR3DViewController controller = (AR3DViewController) ((ViewGroup) content).getChildAt(0);
		int frames = Integer.getInteger("frames", 5);
		controller.onSurfaceCreated(null, null);
		controller.onSurfaceChanged(null, controller.getWidth(), controller.getHeight());
		for (int i = 0; i < frames; i++) {
			controller.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("== screen");
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		System.out.println("== started intents");
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println(intent + " extras=" + intent.getExtras());
		}
		for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null;) {
			System.out.println(intent + " extras=" + intent.getExtras());
		}
		System.out.println("finishing: " + activity.isFinishing());
		System.out.println("== engine");
		Map<String, Object> engine = new TreeMap<String, Object>();
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
			if (e.getKey().toString().startsWith("qarappli.")) {
				engine.put(e.getKey().toString(), e.getValue());
			}
		}
		for (Map.Entry<String, Object> e : engine.entrySet()) {
			System.out.println(e.getKey() + "=" + e.getValue());
		}

		View root = (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = (v instanceof TextView && ((TextView) v).getText().length() > 0) ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
