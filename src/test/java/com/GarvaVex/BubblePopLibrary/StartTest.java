/*
 * Robolectric test that builds a Host on a 480x800dp screen and checks what it leaves behind: the
 * splash loader's progress bar and label reached 100%, the media player is playing, and the engine
 * shows the games screen. It also checks that each of the nine bubbles carries its game's title
 * and that every game's speech and text lists loaded with resolvable raw resources.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class StartTest {

	private Host host;

	@After
	public void tearDown() {
		// The null check covers a Host constructor that throws before assignment, so teardown does
		// not mask that failure.
		if (host != null) host.close();
	}

	@Test
	public void splashLoadsThenTheGamesScreenListsTheGames() {
		host = new Host();
		ProgressBar bar = ReflectionHelpers.getField(host.activity.loadResources, "bar");
		TextView text = ReflectionHelpers.getField(host.activity.loadResources, "textView");
		assertEquals(100, bar.getProgress());
		assertTrue(text.getText().toString().endsWith("100%"));

		assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(host.activity, "mMediaPlayer")).isPlaying());
		assertTrue(host.engine().showingGames);
		String[] games = host.activity.getResources().getStringArray(R.array.game_games);
		for (int k = 0; k < 9; k++) {
			// game_games holds five entries per game, and the title is the part after the first
			// bar; for example, k=2 reads games[10].
			assertEquals(games[k * 5].split("[|]")[1], host.bubble(k).text);
			assertTrue(host.bubble(k).visible);
		}
		// every game's lists loaded, and each entry has its speech
		String[][] speech = host.get("gameSpeech");
		String[][] shown = host.get("gameText");
		// There is one speech list per group of five array entries.
		assertEquals(games.length / 5, speech.length);
		for (int g = 0; g < speech.length; g++) {
			assertTrue(speech[g].length > 1 && shown[g].length == speech[g].length);
			for (String entry : speech[g]) {
				String[] parts = entry.split("[|]");
				// A speech entry is either "x|name" or just "name", and the raw resource is looked
				// up by the part after the bar. The entry is the failure message.
				assertTrue(entry, host.rawId(parts[parts.length > 1 ? 1 : 0]) != 0);
			}
		}
	}
}
