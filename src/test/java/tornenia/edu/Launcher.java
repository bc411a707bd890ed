/*
 * Runs the app under Robolectric with native graphics from WelcomeActivity against AppHost,
 * follows each activity it starts, then saves the last one's screen to target/screen.png and
 * prints its texts.
 */
package tornenia.edu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tornenia.edu.main.face.WelcomeActivity;

/** Starts the app under Robolectric with the stub server: the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		AppHost.start();
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Fifty rounds of AppHost.run(200); each activity started along the way replaces the one
		// that will be drawn.
		for (int i = 0; i < 50; i++) {
			AppHost.run(200);
			Activity started = AppHost.next();
			if (started != null) activity = started;
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out width and height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
		System.out.println(AppHost.texts(root));
	}
}
