/*
 * Tests the app's dialogs, options menu and sharing: tips on the first launch, the free build's
 * locks and upgrade offer, the menu items, the score screen's share bubbles that unlock games, the
 * rate prompt driven by launch count and age, and where the share icon file is written. Each new
 * Host is a launch that reads and updates the prefs. Several tests build a second Host to see what
 * a later launch does with the prefs the first one left behind.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = DeviceAudio.class)
public class ShareTest {

	private Host host;

	@After
	public void tearDown() {
		if (host != null) host.close();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static boolean shows(Dialog dialog, int viewId) {
		// A dialog counts only if it exists, is showing and holds the given view. The content view
		// tells apart the dialogs that share the activity's dialog field.
		return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
	}

	@Test
	public void tipsOpenOnTheFirstGamesScreenOnly() {
		host = new Host();
		// The first launch opens tips, and Button01 closes them.
		Dialog tips = host.activity.dialog;
		assertTrue(shows(tips, R.id.body_text));
		tips.findViewById(R.id.Button01).performClick();
		assertFalse(tips.isShowing());

		// The prefs from the first launch carry over, so tips stay closed on the second.
		host = new Host();
		assertTrue(host.engine().showingGames);
		assertFalse(host.activity.dialog.isShowing());
	}

	@Test
	public void freeBuildLocksGamesAndLevelsAndOffersTheUpgrade() {
		// Marks levels 1 to 7 of the first game as done, with 3 stars and 100 points each.
		for (int level = 1; level <= 7; level++) {
			Host.prefs().edit().putInt("a0," + level, 3).putInt("b0," + level, 100).commit();
		}
		host = new Host();
		// Slot 8 on the games screen holds a locked game, shown by icon 0.
		Bubble locked = host.bubble(8);
		assertEquals(0, locked.icon);
		host.tap(8);
		host.framesFor(300);
		// A locked bubble is not popped: it stays visible and not dropping, and the games screen
		// stays up.
		assertTrue(host.engine().showingGames);
		assertTrue(locked.visible && !locked.drop);
		Dialog upgrade = host.activity.dialog;
		assertTrue(shows(upgrade, R.id.upgrade_text));
		// imageButton01 starts a view of the upgrade market link.
		upgrade.findViewById(R.id.imageButton01).performClick();
		Intent market = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(string(R.string.market_upgrade_link), market.getDataString());

		host.open(0, () -> host.engine().showingLevels);
		assertEquals(-1, host.bubble(5).icon); // level 6
		assertEquals(0, host.bubble(6).icon); // level 7 has a score, but the free build stops at 6

		// Level 6 is the last level the free build lets a player open.
		host.startLevel(5);
		host.playToScore();
		Dialog bonus = host.activity.dialog;
		// Finishing level 6 shows the bonus dialog. After it, Next leads to the levels screen with
		// the upgrade dialog rather than into level 7.
		assertTrue(shows(bonus, R.id.bonus_body_text));
		bonus.findViewById(R.id.BonusButton01).performClick();
		host.open(host.slot(4, "Next"), () -> host.engine().showingLevels);
		assertTrue(shows(host.activity.dialog, R.id.upgrade_text));
		host.activity.dialog.cancel();

		host.startLevel(0);
		host.playToScore();
		assertFalse(host.activity.dialog.isShowing()); // the bonus dialog came once
	}

	@Test
	public void optionsMenu() {
		host = new Host();
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(host.activity);
		assertTrue(host.activity.onCreateOptionsMenu(menu));
		// Items must come in the order tips, share, upgrade, exit, with ids 1, 4, 2, 3, and each
		// must have an icon.
		int[] ids = {1, 4, 2, 3};
		int[] titles = {R.string.menu_tips, R.string.menu_share, R.string.menu_upgrade, R.string.menu_exit};
		for (int k = 0; k < 4; k++) {
			assertEquals(string(titles[k]), menu.getItem(k).getTitle().toString());
			assertEquals(ids[k], menu.getItem(k).getItemId());
			assertNotNull(menu.getItem(k).getIcon());
		}
		// Closes the tips dialog from the first launch, so each check below sees the dialog its
		// own item opened.
		host.activity.dialog.cancel();

		shadowOf(host.activity).clickMenuItem(1);
		assertTrue(shows(host.activity.dialog, R.id.body_text));
		host.activity.dialog.cancel();

		// Share opens a chooser that wraps an ACTION_SEND of type text/html. Its text includes the
		// market link.
		shadowOf(host.activity).clickMenuItem(4);
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		assertEquals(string(R.string.app_name) + "!", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(string(R.string.market_link)));

		shadowOf(host.activity).clickMenuItem(2);
		assertTrue(shows(host.activity.dialog, R.id.upgrade_text));
		host.activity.dialog.cancel();

		shadowOf(host.activity).clickMenuItem(3);
		// Exit finishes the activity.
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void scoreScreenSharingUnlocksThePinAndRateGames() {
		Intent png = new Intent(Intent.ACTION_SEND).setType("image/png");
		ResolveInfo facebook = new ResolveInfo();
		facebook.activityInfo = new ActivityInfo();
		facebook.activityInfo.packageName = "com.facebook.katana";
		facebook.activityInfo.name = "com.facebook.composer.ShareActivity";
		// Before launch, the package manager is given one activity that takes image/png shares.
		// The image share below is then sent to that package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(png, facebook);
		host = new Host();
		assertEquals(0, host.bubble(6).icon); // lock 2: opens after Pin
		assertEquals(0, host.bubble(7).icon); // lock 3: opens after Rate
		// Closes the first launch's tips dialog.
		host.activity.dialog.cancel();
		host.toScore();
		// Closes the dialog left open when the score screen came up.
		host.activity.dialog.cancel();

		// Icon 12 starts the market page for a result with request code 12. Even a cancelled
		// result sets rateUnlock to 1.
		ShadowActivity.IntentForResult rate = host.share(12);
		assertEquals(12, rate.requestCode);
		assertEquals(Intent.ACTION_VIEW, rate.intent.getAction());
		assertEquals(string(R.string.market_link), rate.intent.getDataString());
		shadowOf(host.activity).receiveResult(rate.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, Host.prefs().getInt("rateUnlock", -1));

		// Icon 13 uses request code 13, and its data holds the pin string. An OK result sets
		// pinUnlock.
		ShadowActivity.IntentForResult pin = host.share(13);
		assertEquals(13, pin.requestCode);
		assertTrue(pin.intent.getDataString().contains(string(R.string.pin)));
		shadowOf(host.activity).receiveResult(pin.intent, Activity.RESULT_OK, null);
		assertEquals(1, Host.prefs().getInt("pinUnlock", -1));

		// Icon 10 wraps an intent aimed at the registered package and streams the app's iconUri.
		// An OK result sets its unlock flag in the prefs.
		ShadowActivity.IntentForResult face = host.share(10);
		assertEquals(10, face.requestCode);
		Intent image = face.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.facebook.katana", image.getPackage());
		assertEquals(host.activity.iconUri, image.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(host.activity).receiveResult(face.intent, Activity.RESULT_OK, null);
		assertEquals(1, Host.prefs().getInt("facebookUnlock", -1));

		// The fallback is a view intent on a web page, with request code 11.
		ShadowActivity.IntentForResult tweet = host.share(11); // no Twitter app: the web page
		assertEquals(11, tweet.requestCode);
		assertEquals(Intent.ACTION_VIEW, tweet.intent.getAction());
		assertTrue(tweet.intent.getDataString().contains("twitter.com"));

		// Icon 9 wraps an ACTION_SEND of type text/html.
		ShadowActivity.IntentForResult email = host.share(9);
		Intent send = email.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());

		host.open(host.slot(1, "Games"), () -> host.engine().showingGames);
		// After the shares, slots 6 and 7 are open and slot 8 is still locked.
		assertEquals(-1, host.bubble(6).icon);
		assertEquals(-1, host.bubble(7).icon);
		assertEquals(0, host.bubble(8).icon);
	}

	@Test
	public void ratePromptFromTheSeventhLaunchAfterThreeDays() {
		// One day in milliseconds: 86,400,000.
		long day = 24L * 60 * 60 * 1000;
		// Starts from five launches, the first a day ago, with tips already shown so that no tips
		// dialog gets in the way.
		Host.prefs().edit().putInt("tipsShown", 1).putLong("launch_count", 5)
				.putLong("date_firstlaunch", System.currentTimeMillis() - day).commit();
		host = new Host(); // 6th launch
		assertFalse(host.activity.dialog.isShowing());
		host = new Host(); // 7th launch, one day after the first
		// Seven launches but only one day old, so there is no prompt. Both the count and the age
		// are needed.
		assertFalse(host.activity.dialog.isShowing());

		// Moving the first launch 4 days back brings the prompt on the next launch.
		Host.prefs().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * day).commit();
		host = new Host();
		Dialog rate = host.activity.dialog;
		assertTrue(shows(rate, R.id.rate_body_text));
		assertEquals("Rate " + string(R.string.app_name) + "!",
				((android.widget.TextView) rate.findViewById(R.id.rate_title_text)).getText().toString());
		rate.findViewById(R.id.RateButton02).performClick(); // remind me later
		assertFalse(rate.isShowing());
		// Remind later leaves dontshowagain false, so the next launch prompts again.
		assertFalse(Host.prefs().getBoolean("dontshowagain", false));

		host = new Host();
		rate = host.activity.dialog;
		assertTrue(shows(rate, R.id.rate_body_text));
		// RateButton01 opens the market link and sets dontshowagain.
		rate.findViewById(R.id.RateButton01).performClick();
		Intent market = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse(string(R.string.market_link)), market.getData());
		assertTrue(Host.prefs().getBoolean("dontshowagain", false));

		long count = Host.prefs().getLong("launch_count", 0);
		// Once dontshowagain is set, a launch neither prompts nor adds to the count.
		host = new Host();
		assertFalse(host.activity.dialog.isShowing());
		assertEquals(count, Host.prefs().getLong("launch_count", 0)); // no longer counted

		// Clearing the flag with the count already high brings the prompt back. RateButton03 then
		// sets the flag without starting anything.
		Host.prefs().edit().putBoolean("dontshowagain", false).commit();
		host = new Host();
		host.activity.dialog.findViewById(R.id.RateButton03).performClick(); // no, thanks
		assertTrue(Host.prefs().getBoolean("dontshowagain", false));
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}

	@Test
	public void shareIconIsWrittenUnderTheBackupLocation() throws Exception {
		host = new Host();
		String location = host.activity.getBackupLocation();
		// With no external storage that has more free space, the location is Download under the
		// app's files directory.
		assertEquals(host.activity.getFilesDir().getAbsolutePath() + "/Download", location);
		java.io.File icon = new java.io.File(location + "/Pictures/Temp/icon.png");
		assertEquals(Uri.fromFile(icon), host.activity.iconUri);
		byte[] head = new byte[4];
		try (java.io.FileInputStream in = new java.io.FileInputStream(icon)) {
			assertEquals(4, in.read(head));
		}
		// Bytes 1 to 3 of any PNG file read "PNG", which shows that a PNG image was written.
		assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));

		// external storage is taken only when /proc/mounts lists it with strictly more free space
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get("/proc"));
		// Arguments are block count, free blocks and available blocks. With equal space the
		// internal location is kept; 101 against 100 switches to /proc/Download.
		org.robolectric.shadows.ShadowStatFs.registerStats("/proc", 100, 100, 100);
		org.robolectric.shadows.ShadowStatFs.registerStats(host.activity.getFilesDir(), 100, 100, 100);
		assertEquals(location, host.activity.getBackupLocation());
		org.robolectric.shadows.ShadowStatFs.registerStats("/proc", 100, 101, 101);
		assertEquals("/proc/Download", host.activity.getBackupLocation());
	}
}
