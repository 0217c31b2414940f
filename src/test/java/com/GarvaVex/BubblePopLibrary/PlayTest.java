/*
 * End-to-end play tests on the engine through Host at 480 by 800, with DeviceAudio: paging through
 * games, the levels screen, a level from the blow through right and wrong taps to the score
 * screen, scoring and saving, the back key, and pausing. Most tests run frames on the test thread.
 * The pause test instead lets the app's own PaintThread draw into BitmapSurface and only idles the
 * looper. As the assertions show, prefs keys "a0,N" and "b0,N" hold the stars and best score of
 * level N of the first game.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = DeviceAudio.class)
public class PlayTest {

	private Host host;

	@After
	public void tearDown() {
		if (host != null) host.close();
	}

	@Test
	public void gamesPageNextAndPrevious() {
		host = new Host();
		// Next shows the following page, whose first game is "an" and ninth "ay". Previous goes
		// back to the page starting with "ack".
		host.open(host.slot(6, "Next"), () -> host.engine().showingGames && "an".equals(host.bubble(0).text));
		assertEquals("ay", host.bubble(8).text);
		host.open(host.slot(5, "Previous"), () -> host.engine().showingGames && "ack".equals(host.bubble(0).text));
	}

	@Test
	public void chooseAGameShowsItsLevels() {
		// Level 1 is marked finished, with 3 stars and 500 points, before the app starts, so the
		// loader reads it.
		Host.prefs().edit().putInt("a0,1", 3).putInt("b0,1", 500).commit();
		host = new Host();
		host.open(0, () -> host.engine().showingLevels);
		// Choosing the game speaks its name; rawId maps "a c k" to the resource speech_a_c_k.
		assertTrue(Host.spoke(host.rawId("a c k")));
		for (int k = 0; k < 9; k++) {
			assertEquals("Level " + (k + 1), host.bubble(k).speech);
		}
		assertEquals("attack", host.bubble(0).text);
		assertEquals(3, host.bubble(0).stars);
		assertEquals(-1, host.bubble(0).icon);
		assertEquals(-1, host.bubble(1).icon); // the first unfinished level is open
		assertEquals(0, host.bubble(2).icon); // the ones after it are locked
		// slot throws when no visible bubble matches, so these two calls are assertions that Games
		// and Next are shown.
		host.slot(1, "Games");
		host.slot(6, "Next");
	}

	@Test
	public void playALevel() throws InterruptedException {
		Host.prefs().edit().putInt("a0,1", 3).putInt("b0,1", 500).commit();
		host = new Host();
		host.open(0, () -> host.engine().showingLevels);
		// Slot 1 can be opened because level 1 is finished.
		host.startLevel(1); // level 2
		assertTrue(Host.spoke(com.GarvaVex.BubblePopEnglishFree.R.raw.speech_blow_on_the_wand));
		assertFalse(SoundManager.hasSpeech("Level 1")); // the game's pool holds no menu names
		host.framesFor(300);
		assertTrue(host.engine().waitingForBlow); // silence is no blow
		host.engine().Draw(host.canvas); // a frame's last loop leaves its counter at maxBubbles
		// Reads the engine's field "i" straight after a full Draw.
		int counter = host.getInt("i");
		Thread.sleep(100);
		assertEquals(counter, host.getInt("i")); // listening leaves the frame loop's counter alone
		host.blow();
		int out = 0;
		for (int k = 0; k < 12; k++) if (host.bubble(k).visible) out++;
		// Level 2 puts out three bubbles, one more than the two that level 1 has.
		assertEquals(3, out);
		Bubble target = host.bubble(host.getInt("answerId"));
		// Waits until both the touch prompt and the target's own word have been played.
		Host.until(() -> Host.spoke(com.GarvaVex.BubblePopEnglishFree.R.raw.speech_touch) && Host.spoke(host.rawId(target.speak)), 5000);

		host.popTarget();
		// One right pop scores 100. The test then waits until the engine is ready for the next
		// answer.
		host.framesUntil(() -> host.getInt("score") == 100 && !host.engine().answerSelected);
		int next = host.getInt("answerId");
		int other = 0;
		while (other == next || !host.bubble(other).visible) other++;
		int wrong = other;
		host.tap(wrong);
		// A wrong tap takes 10 off, 100 down to 90. The bubble stays in play and speaks its word.
		host.framesUntil(() -> host.getInt("score") == 90);
		assertTrue(host.bubble(wrong).visible);
		Host.until(() -> Host.spoke(host.rawId(host.bubble(wrong).speak)), 5000);

		host.popTarget();
		host.popTarget();
		// The two remaining targets end the level.
		host.framesUntil(() -> (Boolean) host.get("showingScore"));
	}

	@Test
	public void scoreScreenCountsUpSavesTheHighScoreAndGoesOn() {
		host = new Host();
		host.open(0, () -> host.engine().showingLevels);
		host.startLevel(0);
		host.playToScore();
		// Two targets at 100 each, plus 10 for every second under 2 * 20 / 3 = 13 in integer
		// maths. Example: finishing at 4 s gives 200 + 90 = 290.
		int best = 200 + Math.max(0, (2 * 20 / 3 - host.getInt("timeSeconds")) * 10);
		assertEquals(best, host.getInt("bigScore"));
		assertEquals(3, host.getInt("stars"));
		// On the score screen, score counts up until it reaches bigScore.
		host.framesUntil(() -> host.getInt("score") == best);
		assertEquals("New high score!", host.get("highScoreText"));
		assertEquals(3, Host.prefs().getInt("a0,1", -1));
		assertEquals(best, Host.prefs().getInt("b0,1", -1));

		// Replay: the same level again, slower and with a wrong tap, keeps the high score
		host.open(host.slot(3, "Replay"), () -> host.engine().waitingForBlow);
		host.blow();
		int target = host.getInt("answerId");
		// Taps a bubble that is not the target: slot 1 if the target is 0, otherwise slot 0.
		host.tap(target == 0 ? 1 : 0);
		// Waits 3 s of real time so that the time bonus shrinks.
		host.framesFor(3000);
		while (!(Boolean) host.get("showingScore")) host.popTarget();
		// The wrong tap costs a star, and the lower score leaves the saved best as it was.
		assertEquals(2, host.getInt("stars"));
		assertEquals("High score: " + best, host.get("highScoreText"));
		assertEquals(best, Host.prefs().getInt("b0,1", -1));

		// Next: level 2 starts
		host.open(host.slot(4, "Next"), () -> host.engine().waitingForBlow);
		// Next goes straight into level 2 and its wait for a blow.
		assertEquals(2, host.getInt("gameLevelCurrent"));
	}

	@Test
	public void backCountsAsTheBlowThenLeadsOutScreenByScreen() {
		host = new Host();
		host.open(0, () -> host.engine().showingLevels);
		host.startLevel(0);
		// A back press while the wand waits ends the wait as a blow would, and the clock then
		// starts.
		host.back();
		assertFalse(host.engine().waitingForBlow);
		host.framesUntil(() -> host.engine().timeStart > 0);
		// From here each back goes up one screen: level, then levels, then games. Only back on the
		// games screen finishes the activity.
		host.back();
		host.framesUntil(() -> host.engine().showingLevels);
		host.back();
		host.framesUntil(() -> host.engine().showingGames);
		assertFalse(host.activity.isFinishing());
		host.back();
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void touchCountsAsTheBlowScoreNeverBelowZeroBonusNeverBelowZero() {
		host = new Host();
		host.open(0, () -> host.engine().showingLevels);
		host.startLevel(0);
		// A tap anywhere while waiting counts as the blow.
		host.tap(240, 400);
		assertFalse(host.engine().waitingForBlow);
		host.framesUntil(() -> host.bubble(host.getInt("answerId")).visible);
		host.tap(host.bubble(host.getInt("answerId")).x, host.bubble(host.getInt("answerId")).y);
		host.frame(); // a tap while bubbles still come out is not judged, even on the target
		assertEquals(0, host.getInt("wrongCount"));
		assertEquals(0, host.getInt("dScore"));
		host.framesUntil(() -> host.engine().timeStart > 0);
		int target = host.getInt("answerId");
		host.tap(target == 0 ? 1 : 0);
		// A wrong tap at a score of 0 is counted in wrongCount but takes nothing off: dScore and
		// score both stay 0 rather than going to −10.
		host.framesUntil(() -> host.getInt("wrongCount") == 1 && host.getInt("dScore") == 0);
		assertEquals(0, host.getInt("score"));

		host.framesFor(14500); // past 2 bubbles * 20 / 3 = 13 seconds
		while (!(Boolean) host.get("showingScore")) host.popTarget();
		// After 14.5 s the bonus is 0, not negative, so bigScore is the plain 200.
		assertEquals(0, host.getInt("timeBonus"));
		assertEquals(200, host.getInt("bigScore"));

		host.back(); // the score screen leads back to the levels
		host.framesUntil(() -> host.engine().showingLevels);
		// The one wrong tap leaves level 1 with 2 stars.
		assertEquals(2, host.bubble(0).stars);
	}

	@Test
	@Config(shadows = {DeviceAudio.class, BitmapSurface.class})
	public void pauseStopsTheLoopClockAndRecordingResumeStartsANewLoop() throws InterruptedException {
		// The screen bitmap must exist before surfaceCreated starts the app's loop.
		BitmapSurface.screen = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
		host = new Host();
		BubblePopView view = host.view();
		view.surfaceCreated(view.getHolder());
		// Here taps go straight to the view and only the looper is idled, because the app's own
		// loop updates and draws.
		host.tap(host.bubble(0).x, host.bubble(0).y);
		Host.until(() -> host.engine().showingLevels, 10000);
		host.tap(host.bubble(0).x, host.bubble(0).y);
		Host.until(() -> host.engine().waitingForBlow, 10000);
		Host.loud = true;
		Host.until(() -> host.engine().timeStart > 0, 10000);
		Host.loud = false;
		synchronized (view.getHolder()) { // as while a touch is handled: the loop waits for it
			// timeSplit staying the same for 300 ms shows that no frame ran while the lock was
			// held.
			long split = host.engine().timeSplit;
			Thread.sleep(300);
			assertEquals(split, host.engine().timeSplit);
		}

		PaintThread loop = view.thread;
		// pause ends the loop thread, and resume has to start a new one.
		host.controller.pause();
		Host.until(() -> !loop.isAlive(), 5000);
		long paused = System.nanoTime();
		Host.until(() -> System.nanoTime() - paused > 2000000000L, 5000);
		host.controller.resume();
		assertTrue(view.thread != loop && view.thread.isAlive());
		// timePaused adds up the paused nanoseconds: at least the 2 s waited.
		assertTrue(host.engine().timePaused >= 2000000000L);
		Host.until(() -> host.getInt("timeSeconds") >= 1, 5000);
		// The time since timeStart exceeds timeSeconds by at least the 2 s paused, so paused time
		// is left out of the level clock.
		assertTrue((System.nanoTime() - host.engine().timeStart) / 1000000000L >= host.getInt("timeSeconds") + 2);

		// a pause while the wand waits for a blow stops the recording
		host.back();
		Host.until(() -> host.engine().showingLevels, 10000);
		host.tap(host.bubble(0).x, host.bubble(0).y);
		Host.until(() -> host.engine().waitingForBlow, 10000);
		host.controller.pause();
		assertFalse(host.engine().waitingForBlow);
		// After the pause the blow wait is over and the AudioRecord has stopped recording.
		assertEquals(android.media.AudioRecord.RECORDSTATE_STOPPED, host.engine().audioRecord.getRecordingState());
		host.controller.resume();
		view.surfaceDestroyed(view.getHolder());
	}
}
