/*
 * Drives the app the way a device would in the tests. The constructor installs fake media and
 * microphone sources, builds and sets up the activity, and waits up to 30 s for the game view. The
 * helpers that work in frames (frame, framesUntil, tap, open) run the engine's Update and Draw on
 * the test thread into a private 480 by 800 canvas. until only idles the main looper, for tests
 * where the app's own thread draws. Engine state is read through its fields, partly by reflection.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device does for the app in the tests: media info for the music, a microphone, the
 * wait for the loader, frames drawn the way PaintThread draws them, touches on the view.
 * It reads the engine's state to know where things are, and never sets it.
 */
class Host {

	/**
	 * Volatile because the test thread flips it while the app's recording thread reads samples.
	 */
	static volatile boolean loud;

	final ActivityController<BubblePopABCActivity> controller;
	final BubblePopABCActivity activity;
	final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

	/** A microphone that hears silence, or a loud blow (full-scale noise) while loud is set. */
	static void microphone() {
		loud = false;
		java.util.Random noise = new java.util.Random();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
				try {
					// The 5 ms sleep stands in for the time a real read blocks, so a reading loop
					// does not spin.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (int k = 0; k < size; k++) {
					// While loud, each sample is +32767 or −32767 at random. In silence every
					// sample is 0.
					a[offset + k] = loud ? (short) (noise.nextBoolean() ? 32767 : -32767) : 0;
				}
				return size;
			}
		});
	}

	static void media() {
		// Every media source is reported as 60000 ms long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	Host() {
		media();
		microphone();
		// The activity is taken before setup, so the field refers to the same instance that setup
		// creates and resumes.
		controller = Robolectric.buildActivity(BubblePopABCActivity.class);
		activity = controller.get();
		controller.setup();
		// Waits until the content view's first child is the game view, which happens once loading
		// has finished.
		until(() -> view() != null, 30000);
		idle();
	}

	/** The app's saved scores, flags and launch counts. */
	static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("BubblePopGameScores", 0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	BubblePopGameEngine engine() {
		return activity.gEngine;
	}

	BubblePopView view() {
		View v = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Null while some other view, such as the splash, is the first child.
		return v instanceof BubblePopView ? (BubblePopView) v : null;
	}

	/** Idles the main looper until the condition holds, in real time. */
	static void until(BooleanSupplier condition, long millis) {
		repeatUntil(condition, millis, Host::idle);
	}

	/**
	 * Checks the condition before each step, so a condition that already holds runs no step. Steps
	 * are 5 ms apart in real time, so clock-based engine state moves on. Throws an AssertionError
	 * once millis of wall time have passed.
	 */
	private static void repeatUntil(BooleanSupplier condition, long millis, Runnable step) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			step.run();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** One pass of the paint loop. */
	void frame() {
		// Update, then Draw, then an idle of the looper, so anything the frame posted has run
		// before the caller checks again.
		engine().Update();
		engine().Draw(canvas);
		idle();
	}

	/** Frames until the condition holds; frames take real time, as on a device. */
	void framesUntil(BooleanSupplier condition) {
		repeatUntil(condition, 30000, this::frame);
	}

	void framesFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The end time is fixed once; frames then run until the wall clock passes it.
		framesUntil(() -> System.currentTimeMillis() > end);
	}

	<T> T get(String field) {
		// Unchecked cast: the type the caller expects decides it, so a wrong type fails only where
		// the value is used.
		return ReflectionHelpers.getField(engine(), field);
	}

	int getInt(String field) {
		return (Integer) get(field);
	}

	Bubble bubble(int slot) {
		// mBubbles is read as holding at least 12 slots, as every loop here assumes.
		return ((Bubble[]) get("mBubbles"))[slot];
	}

	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Only a down event is sent, with no up after it.
		view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/**
	 * Taps the bubble in the slot once the engine takes touches again (it skips two frames after
	 * one) and no other bubble drawn over it covers its centre.
	 */
	void tap(int slot) {
		framesUntil(() -> {
			// A non-zero newTouch means the engine is still skipping frames after an earlier
			// touch.
			if (getInt("newTouch") != 0) return false;
			Bubble b = bubble(slot);
			// Only higher slots are checked, as the ones drawn over this bubble. Bubbles that are
			// dropping are ignored.
			for (int k = slot + 1; k < 12; k++) {
				Bubble o = bubble(k);
				if (o.visible && !o.drop && o.contains(b.x, b.y)) return false;
			}
			return true;
		});
		// The position is read again after the wait, because the bubble moves every frame.
		tap(bubble(slot).x, bubble(slot).y);
		frame();
	}

	/** The slot whose bubble has the icon, or speaks the text, on the screen shown. */
	int slot(int icon, String speech) {
		for (int k = 0; k < 12; k++) {
			Bubble b = bubble(k);
			// A null speech matches any speech, so the icon alone picks the slot.
			if (b.visible && b.icon == icon && (speech == null || speech.equals(b.speech))) return k;
		}
		throw new AssertionError("no bubble " + icon + " " + speech);
	}

	void back() {
		// Both halves of the key press are sent, so back handling reacts whether it acts on down
		// or on up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static SoundPool speechPool() {
		SoundPool[] pools = ReflectionHelpers.getStaticField(SoundManager.class, "mSpeechPool");
		// The current speech pool is the entry at mSpeechPoolIndex in SoundManager's static
		// mSpeechPool array.
		return pools[(Integer) ReflectionHelpers.getStaticField(SoundManager.class, "mSpeechPoolIndex")];
	}

	static boolean spoke(int rawId) {
		return shadowOf(speechPool()).wasResourcePlayed(rawId);
	}

	int rawId(String speech) {
		// Example: "a c k" becomes speech_a_c_k. getIdentifier returns 0 when there is no such raw
		// resource.
		return activity.getResources().getIdentifier("speech_" + speech.toLowerCase().replace(' ', '_'), "raw",
				activity.getPackageName());
	}

	/** Pops the game or level bubble in the slot and waits for the screen it opens. */
	void open(int slot, BooleanSupplier opened) {
		tap(slot);
		framesUntil(opened);
	}

	/** From the levels screen: opens the level in the slot and waits until the wand waits for a blow. */
	void startLevel(int slot) {
		open(slot, () -> engine().waitingForBlow);
	}

	/** A loud block on the microphone, then frames until every bubble is out and the clock runs. */
	void blow() {
		loud = true;
		// The blow is heard off the frame loop, so only the looper is idled here. Frames then run
		// until the level clock has a start time.
		until(() -> !engine().waitingForBlow, 10000);
		loud = false;
		framesUntil(() -> engine().timeStart > 0);
	}

	/** Taps the bubble that is asked for and waits until it is gone (or the level is over). */
	void popTarget() {
		int target = getInt("answerId");
		tap(target);
		// Also stops once the score screen shows, so the wait ends even when the last pop ends the
		// level.
		framesUntil(() -> !bubble(target).visible || (Boolean) get("showingScore"));
	}

	/** Plays the level that waits for a blow to its end: every target popped in turn. */
	void playToScore() {
		blow();
		while (!(Boolean) get("showingScore")) popTarget();
	}

	/** From the games screen: plays level 1 of the first game to its score screen. */
	void toScore() {
		open(0, () -> engine().showingLevels);
		startLevel(0);
		playToScore();
	}

	/** Pops the score screen's bubble with the icon and returns what the app started (request -1: no result asked). */
	ShadowActivity.IntentForResult share(int icon) {
		ShadowActivity shadow = shadowOf(activity);
		// Empty body: the conditions themselves take away leftover started activities, so what is
		// read after the tap comes from it.
		while (shadow.getNextStartedActivity() != null || shadow.getNextStartedActivityForResult() != null) {
		}
		tap(slot(icon, null));
		framesUntil(() -> shadow.peekNextStartedActivityForResult() != null || shadow.peekNextStartedActivity() != null);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		Intent intent = shadow.getNextStartedActivity();
		// When the app used plain startActivity, the result is wrapped with request code -1.
		return started != null ? started : new ShadowActivity.IntentForResult(intent, -1);
	}

	/** Ends a wait for a blow that a test leaves behind, as a touch would. */
	void close() {
		// Called from the tests' tearDown. Does nothing when no wait is pending or there is no
		// engine.
		if (engine() != null && engine().waitingForBlow) engine().touch(0, 0, 0, 0);
	}
}
