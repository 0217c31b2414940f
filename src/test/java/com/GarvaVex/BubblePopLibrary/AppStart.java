/*
 * Runs the whole app under Robolectric on a 480 by 800 screen with native graphics and writes two
 * PNG screenshots. The first is the splash layout, drawn directly. The second is the game screen
 * as the app's own paint thread drew it into BitmapSurface.screen. Host brings up the activity and
 * waits for the game view. The screen bitmap is set before the surface is created, so the thread's
 * lockCanvas has something to draw into. After two seconds the screen is copied, the surface is
 * destroyed, and the visible bubbles are printed.
 */
package com.GarvaVex.BubblePopLibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would (mvn -q test -Dtest=AppStart): launches the activity, lets the
 * loader finish, gives the game view a surface so that the app's own PaintThread runs, and saves
 * what the screen shows to target/screens/. It is the host's part only; the game is the app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		Host host = new Host();
		BubblePopABCActivity activity = host.activity;
		// the splash layout as the loader left it
		View splash = (View) ((View) org.robolectric.util.ReflectionHelpers.getField(activity.loadResources, "bar")).getParent();
		BubblePopView view = host.view();
		splash.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		splash.layout(0, 0, view.getWidth(), view.getHeight());
		save(render(splash), new File(dir, "splash.png"));
		// Must be set before surfaceCreated. Holder.lockCanvas returns null while screen is null.
		BitmapSurface.screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.surfaceCreated(view.getHolder());
		long end = System.currentTimeMillis() + 2000;
		// Idles the main looper every 20 ms for 2 s of real time, so main-thread work the app
		// queues runs while the paint thread draws.
		while (System.currentTimeMillis() < end) {
			Host.idle();
			Thread.sleep(20);
		}
		Bitmap games;
		// PlayTest shows that the paint loop waits on the holder's lock, so copying under that
		// lock avoids catching a frame half drawn.
		synchronized (view.getHolder()) {
			games = BitmapSurface.screen.copy(Bitmap.Config.ARGB_8888, false);
		}
		view.surfaceDestroyed(view.getHolder());
		save(games, new File(dir, "games.png"));

		StringBuilder shown = new StringBuilder();
		for (int k = 0; k < 12; k++) {
			Bubble b = host.bubble(k);
			// A bubble with empty text is named by its speech instead. Icon 0 marks a locked
			// bubble, as the other tests read it.
			if (b.visible) shown.append(b.text.isEmpty() ? b.speech : b.text).append(b.icon == 0 ? " (locked)" : "").append(", ");
		}
		System.out.println("Saved " + new File(dir, "splash.png").getPath() + " (" + splash.getWidth() + "x" + splash.getHeight()
				+ ") and " + new File(dir, "games.png").getPath() + " (" + games.getWidth() + "x" + games.getHeight() + ")");
		System.out.println("Screen: " + (activity.gEngine.showingGames ? "games" : "other") + "; "
				+ activity.getString(R.string.app_name) + " / " + activity.getString(R.string.choose_game) + "; bubbles: " + shown);
	}

	private static Bitmap render(View v) {
		// The bitmap takes its size from the layout done above.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static void save(Bitmap b, File f) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
