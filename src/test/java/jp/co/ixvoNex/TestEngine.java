package jp.co.ixvoNex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.tallario.qarappli.AR3DViewController;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the engine and the GL host in tests: the engine stand-in's state is the qarappli.*
 * system properties, and its managers are called by reflection, as JNI would.
 */
public class TestEngine {

	/** Forgets every engine property of an earlier test. */
	public static void reset() {
		for (Object key : new ArrayList<Object>(System.getProperties().keySet())) {
			if (key.toString().startsWith("qarappli.")) {
				System.getProperties().remove(key);
			}
		}
	}

	public static String get(String name) {
		return System.getProperty("qarappli." + name);
	}

	public static void set(String name, String value) {
		System.setProperty("qarappli." + name, value);
	}

	public static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	public static AR3DViewController controller(MainActivity activity) {
		return (AR3DViewController) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws n frames as GLSurfaceView would, each followed by the main thread's turn. */
	public static void frames(AR3DViewController controller, int n) {
		for (int i = 0; i < n; i++) {
			controller.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Calls a method of the manager that the engine stand-in registered under qarappli.&lt;manager&gt;. */
	public static Object call(String manager, String method, Object... args) throws Exception {
		Object target = System.getProperties().get("qarappli." + manager);
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(manager + "." + method);
	}
}
