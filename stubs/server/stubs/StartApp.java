/*
 * The app's start, as Android does it, in Robolectric: starts the game-server stand-in on
 * stubs/sample-data.json (or -Ddata=FILE), launches the launcher activity that the manifest names
 * and prints the text that the screen shows. Run by the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		GameServer.start(System.getProperty("data", "stubs/sample-data.json"));
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("\n===== " + activity.getTitle() + " =====\n" + screen(activity.getWindow().getDecorView()));
	}

	/** The text of every shown text view and button under the view, one a line. */
	public static String screen(View view) {
		if (!view.isShown()) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() == 0 ? "" : "[" + view.getClass().getSimpleName() + "] " + text + "\n";
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(screen(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
