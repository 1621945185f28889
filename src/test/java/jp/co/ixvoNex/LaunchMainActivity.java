package jp.co.ixvoNex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallario.qarappli.AR3DViewController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on the Robolectric host (README): launches MainActivity, plays the GL host for
 * -Dframes frames (5 unless given) and the page engine for any WebView asked to load a URL, lets
 * a second pass, then prints the screen, any open dialog, the started intents
 * and every qarappli.* engine property, and saves target/screen.png. Engine requests are preset
 * with -Dqarappli.&lt;Name&gt;=&lt;value&gt;; -Dengine.calls="Manager.method(arg,...);..." plays the engine's
 * calls into the managers it registered, by reflection as JNI would, before the frames (String,
 * number and boolean arguments; a String[] parameter takes all the arguments).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {

	@Test
	public void launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View content = activity.findViewById(android.R.id.content);
		AR3DViewController controller = (AR3DViewController) ((ViewGroup) content).getChildAt(0);
		String calls = System.getProperty("engine.calls", "");
		for (String call : calls.split(";")) {
			if (call.trim().length() > 0) {
				System.out.println("engine call " + call.trim() + " -> " + play(call.trim()));
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		int frames = Integer.getInteger("frames", 5);
		controller.onSurfaceCreated(null, null);
		controller.onSurfaceChanged(null, controller.getWidth(), controller.getHeight());
		for (int i = 0; i < frames; i++) {
			controller.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		playPageEngine(activity.getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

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

	/** The page engine's part: each WebView asked to load a URL starts and finishes that page. */
	private static void playPageEngine(View v) {
		if (v instanceof WebView) {
			WebView web = (WebView) v;
			String url = shadowOf(web).getLastLoadedUrl();
			if (url != null) {
				shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
				shadowOf(web).getWebViewClient().onPageFinished(web, url);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				playPageEngine(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static Object play(String call) throws Exception {
		int dot = call.indexOf('.');
		int open = call.indexOf('(');
		Object manager = System.getProperties().get("qarappli." + call.substring(0, dot));
		String name = call.substring(dot + 1, open);
		String inside = call.substring(open + 1, call.lastIndexOf(')'));
		String[] args = inside.isEmpty() ? new String[0] : inside.split(",", -1);
		for (Method m : manager.getClass().getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			boolean all = types.length == 1 && types[0] == String[].class;
			if (m.getName().equals(name) && (all || types.length == args.length)) {
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					values[i] = all ? args : convert(types[i], args[i]);
				}
				m.setAccessible(true);
				return m.invoke(manager, values);
			}
		}
		throw new NoSuchMethodException(call);
	}

	private static Object convert(Class<?> type, String arg) {
		if (type == int.class) {
			return Integer.valueOf(arg);
		} else if (type == long.class) {
			return Long.valueOf(arg);
		} else if (type == float.class) {
			return Float.valueOf(arg);
		} else if (type == double.class) {
			return Double.valueOf(arg);
		} else if (type == boolean.class) {
			return Boolean.valueOf(arg);
		}
		return arg;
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
