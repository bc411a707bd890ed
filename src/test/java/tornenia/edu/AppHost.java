package tornenia.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;
import tornenia.edu.main.face.HttpService;

/** The host's part that a device does: the stub server, the service binding, starting activities. */
public class AppHost {
	public static StubServer server;

	/** Starts the stub server once and points the JVM's HTTP proxy at it. */
	public static StubServer server() throws java.io.IOException {
		// Started once per JVM. Port 0 lets the system pick a free port.
		if (server == null) {
			server = StubServer.start(0);
			// The proxy settings send the app's HTTP requests to the stub, whatever host they
			// name.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.port());
		}
		return server;
	}

	/** A new start of the process: the stub server up, the app's process-wide state emptied. */
	public static void start() throws Exception {
		server();
		// Clears TorneniaSession's map and HttpUtil's cookies by reflection, so each start looks
		// like a fresh process.
		for (String[] f : new String[][] { { "tornenia.edu.client.dao.TorneniaSession", "map" },
				{ "tornenia.edu.client.dao.HttpUtil", "cookies" } }) {
			java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			// map belongs to the session instance, but cookies is static, so its owner is null.
			Object owner = f[1].equals("map") ? tornenia.edu.client.dao.TorneniaSession.getSession() : null;
			((java.util.Map<?, ?>) field.get(owner)).clear();
		}
		// Bound again on every start, because the binding is registered on the current application
		// object.
		bindHttpService();
	}

	/** Hands the binding of the HTTP_SERVICE action the binder of a real HttpService. */
	public static void bindHttpService() {
		Application app = RuntimeEnvironment.getApplication();
		HttpService service = Robolectric.setupService(HttpService.class);
		Intent intent = new Intent("tornenia.edu.main.face.HTTP_SERVICE").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, HttpService.class), service.onBind(intent));
	}

	/** Runs the main looper, and the time that passes, for ms milliseconds. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// Each pass advances the looper clock 50 ms and sleeps 20 ms of real time for
			// background threads. At least one pass runs, even when ms is 0.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until some view of the activity shows the text, or the time is up. */
	public static boolean waitFor(Activity activity, String text, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			run(100);
			if (texts(activity.getWindow().getDecorView()).contains(text)) return true;
		}
		return false;
	}

	/** Starts the activity that the app last asked for, or returns null when it asked for none. */
	@SuppressWarnings("unchecked")
	public static Activity next() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// An intent with no component, such as an implicit one, gives null.
		if (intent == null || intent.getComponent() == null) return null;
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The texts that the visible views show, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// An invisible view adds nothing, and neither do its children.
		if (v.getVisibility() != View.VISIBLE) return "";
		// Empty texts are skipped, so no blank lines appear in the result.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
