package nl.solnonia.mijnassistent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.Backend;

/**
 * The start: launches the app in its host against the backend stand-in, as the launcher does, until it reaches
 * MainActivity; prints the texts of that screen and writes a picture of it to target/app-start.png. Run with
 * {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend backend = Backend.start();
		try {
			AppHost host = AppHost.startApp();
			host.runUntil(() -> host.top() instanceof MainActivity);
			System.out.println("Screen reached: " + host.top().getClass().getSimpleName());
			for (String text : host.shownTexts()) {
				System.out.println("  " + text);
			}

			View screen = host.top().getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			FileOutputStream out = new FileOutputStream("target/app-start.png");
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Picture: target/app-start.png");
		} finally {
			backend.stop();
		}
	}
}
