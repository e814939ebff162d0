/*
 * Checks the narrower rules the jobs rest on, with the same helpers and local service. It covers a
 * login that gets no answer, SSBUploaderApp's parsing of settings lines, and when uploads are
 * scaled or turned. It also covers which failures toast, empty picks, the settings screen's
 * category list and watermark mapping, a failed settings fetch and a missing mail app.
 */
package com.soltavan.ssbuploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTestBase {

	@Test
	public void loginWithoutAnAnswerFails() {
		String port = System.getProperty("https.proxyPort");
		// With the proxy port set to 1 nothing answers, so the login request gets no reply.
		System.setProperty("https.proxyPort", "1");
		try {
			assertNull(signIn("alice", "alice-pass"));
		} finally {
			// Restored in finally so later tests, and listening, use the service's port again.
			System.setProperty("https.proxyPort", port);
		}
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsLinesGiveDefaultsAndLists() {
		SSBUploaderApp.init();
		// A line is key=default, optionally followed by ~ and comma-separated label|value pairs;
		// here the default is 800 and value 640 has the label 640 px.
		SSBUploaderApp.splitString("uplWidth=800~640 px|640,800 px|800");
		SSBUploaderApp.splitString("plain=5");
		// A line without = adds nothing: these five lines yield four entries.
		SSBUploaderApp.splitString("no value");
		SSBUploaderApp.splitString("uplApplyWmark=1");
		SSBUploaderApp.splitString("upl_category=~General|1,Family|2");
		assertEquals("800", SSBUploaderApp.getWebPrefs("uplWidth").defaultValue);
		assertEquals("640 px", SSBUploaderApp.getStringFromPrefsKey("uplWidth", 640));
		assertEquals("5", SSBUploaderApp.getWebPrefs("plain").defaultValue);
		assertNull(SSBUploaderApp.getWebPrefs("plain").atomicPrefsArray);
		assertEquals(4, SSBUploaderApp.getPrefsList().size());
		// the watermark and an empty category default come from AppPrefs
		assertEquals("-1", SSBUploaderApp.getWebPrefs("uplApplyWmark").defaultValue);
		assertEquals("-3", SSBUploaderApp.getWebPrefs("upl_category").defaultValue);

		appPrefs().edit().putString("userwatermark", "1").putString("usercategory", "2").commit();
		// Once values are stored they win: watermark 1 over the line's -1, and category 2 for the
		// empty default.
		SSBUploaderApp.splitString("uplApplyWmark=-1");
		SSBUploaderApp.splitString("upl_category=~General|1,Family|2");
		assertEquals("1", SSBUploaderApp.getWebPrefs("uplApplyWmark").defaultValue);
		assertEquals("2", SSBUploaderApp.getWebPrefs("upl_category").defaultValue);
		// a list with one entry is kept, not the list before it
		SSBUploaderApp.splitString("upl_category=~Solo|7");
		assertEquals("Solo", SSBUploaderApp.getStringFromPrefsKey("upl_category", 7));
	}

	@Test
	public void uploadDownscalesOnlyWiderImagesAndTurnsOnlyRotatedOnes() throws Exception {
		String dir = Environment.getExternalStorageDirectory().getPath();
		String wide = jpeg(dir + "/rule-wide.jpg", 700, 100, 0);
		// Orientation 2 is a mirror image, not a turn, and 500 px is not wider than the fallback
		// width, so this file must be sent byte for byte.
		String flipped = jpeg(dir + "/rule-flipped.jpg", 500, 100, 2);
		MainMenuActivity main = mainMenu("alice");
		// Overwrites the fetched width after the fetch, so the upload must fall back to a default:
		// the 700 px image arrives at 600.
		appPrefs().edit().putString("userwidth", "not a width").commit();
		uploadFromLibrary(main, wide, flipped);
		assertWidth(600, uploaded("alice", "-3", "rule-wide.jpg"));
		assertArrayEquals(Files.readAllBytes(new File(flipped).toPath()),
				Files.readAllBytes(uploaded("alice", "-3", "rule-flipped.jpg").toPath()));
	}

	@Test
	public void uploadsThatCannotBeMadeSayTheyFailed() throws Exception {
		MainMenuActivity main = mainMenu("alice");
		// a camera app that saved no photo
		main.findViewById(R.id.tableRow2).performClick();
		// The camera reports success, but nothing was written to its output path.
		main.onActivityResult(7001, Activity.RESULT_OK, null);
		runTasks();
		assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());

		// the rotated copy can't be written; the next image still goes
		String dir = Environment.getExternalStorageDirectory().getPath();
		// A folder under this name blocks the file the app writes the turned copy to, so only the
		// rotated image fails.
		new File(dir, "SSB_image_rot.jpg").mkdirs();
		String turned = jpeg(dir + "/rule-turned.jpg", 300, 100, 6);
		String plain = jpeg(dir + "/rule-plain.jpg", 300, 100, 0);
		// Drops the earlier failure toast so only this batch can satisfy the check.
		ShadowToast.reset();
		uploadFromLibrary(main, turned, plain);
		assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
		assertTrue(uploaded("alice", "-3", "rule-plain.jpg").exists());
	}

	@Test
	public void pickingNothingOrGoingBackUploadsNothing() {
		MainMenuActivity main = mainMenu("alice");
		main.findViewById(R.id.tableRow1).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		MultiImageChooserActivity chooser = Robolectric.buildActivity(MultiImageChooserActivity.class, pick).setup().get();
		chooser.findViewById(R.id.upload_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		main.onActivityResult(7000, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		// A cancelled pick, which carries no data, must be ignored as well.
		main.onActivityResult(7000, Activity.RESULT_CANCELED, null);
		runTasks();
		// No toast at all means no upload ran, neither succeeding nor failing.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsScreenOffsetsCategoriesAndMapsTheWatermark() {
		MainMenuActivity main = mainMenu("alice");
		appPrefs().edit().putString("usercategory", "2").putString("userwatermark", "1").commit();
		UserSettingsActivity settings = openSettings(main);

		ListPreference category = (ListPreference) settings.findPreference("upl_category");
		// Custom Category with value 9999 is put first, so the server's categories each move down
		// one place.
		assertEquals("Custom Category", category.getEntries()[0]);
		assertEquals("9999", category.getEntryValues()[0]);
		assertEquals("2", category.getValue());
		// Stored category 2 selects Family, the label the server pairs with 2.
		assertEquals("Family", category.getSummary());

		CheckBoxPreference watermark = (CheckBoxPreference) settings.findPreference("uplApplyWmark");
		assertTrue(watermark.isChecked());
		watermark.getOnPreferenceChangeListener().onPreferenceChange(watermark, false);
		assertEquals("-1", appPrefs().getString("userwatermark", null));
		watermark.getOnPreferenceChangeListener().onPreferenceChange(watermark, true);
		assertEquals("1", appPrefs().getString("userwatermark", null));
	}

	@Test
	public void aFailedFetchStoresNothingAndOpensNoSettings() {
		// 999 is not this user's id, so the service refuses the settings fetch.
		Intent intent = new Intent(app, MainMenuActivity.class).putExtra("USERNAME", "alice").putExtra("USER_ID", "999")
				.putExtra("ENV", "/ssb").putExtra("IM", "/iosupl.php").putExtra("APPSERVER", "www.uploader-service.example");
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
		runTasks();
		assertFalse(appPrefs().contains("userwidth"));
		chooseMenuItem(main, R.id.action_settings);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		// the next successful fetch opens the settings that were asked for
		MainMenuActivity next = mainMenu("alice");
		assertEquals(UserSettingsActivity.class.getName(),
				shadowOf(next).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void contactSupportWithoutAMailAppSaysSo() {
		MainMenuActivity main = mainMenu("alice");
		// checkActivities makes startActivity throw when no activity resolves the intent, as on a
		// device without a mail app.
		shadowOf(app).checkActivities(true);
		chooseMenuItem(main, R.id.mail_settings);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}
}
