/*
 * Launches the main activity under Robolectric while holding its background work in a paused
 * executor, so the run stays in order: the activity is built, then its queued first-run tasks run,
 * then the main looper delivers their results. The executor has to be installed before the
 * activity is built, because AsyncTasks only queue on it once it has been set. After that, the
 * code walks the window's view tree for visible texts and draws the decor view into a bitmap,
 * which is written out as a PNG.
 */
package com.pelberen.nexttransityorkviva;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as on a fresh install in its host, Robolectric: NextTransitActivity is
 * created, its first-run database setup is let finish, and the screen's visible texts are
 * printed and the screen saved as target/start-screen.png. Run by "mvn -Pstart test" only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		// AsyncTasks started during setup wait here instead of running, so the code below decides
		// when the first-run work happens.
		PausedExecutorService backgroundThread = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(backgroundThread);
		NextTransitActivity activity = Robolectric.buildActivity(NextTransitActivity.class).setup().get();
		// Runs the work that setup queued; without it the screen would still show its state from
		// before the database setup.
		backgroundThread.runAll();
		// Results that the background tasks post to the main thread are only delivered here, after
		// the tasks themselves have run.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("---- " + activity.getTitle() + ": what the screen shows ----");
		printTexts(screen);
		System.out.println("---- selected tab: " + activity.getSupportActionBar().getSelectedTab().getPosition()
				+ " of " + activity.getSupportActionBar().getTabCount() + " ----");

		// The decor view already has the size given by the qualifiers in @Config; NATIVE graphics
		// mode is what makes draw() produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory, which is the project root under
		// Maven.
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved as " + png.getAbsolutePath());
	}

	/**
	 * Depth-first and parent before children, so texts print in layout order. Buttons and
	 * EditTexts are TextView subclasses, so their labels print too. isShown() is false when any
	 * ancestor is hidden, so the whole subtree of a hidden view is skipped. Texts of length 0 are
	 * left out.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
