/*
 * Runs each of the app's jobs from sign-in onward against the local upload service through
 * AppTestBase's helpers. Each test checks what a user or the service would see: AppPrefs entries,
 * toasts, dialogs, started intents, and files saved under the upload folder.
 */
package com.soltavan.ssbuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** One test a job, each from the app's start. */
public class JobsTest extends AppTestBase {

	@Test
	public void signInOpensMainMenuWithTheLoginAnswer() {
		Intent started = signIn("alice", "alice-pass");
		assertEquals(MainMenuActivity.class.getName(), started.getComponent().getClassName());
		// The prefs are read only after the main menu is created from the started intent, which
		// carries the login answer.
		Robolectric.buildActivity(MainMenuActivity.class, started).setup();
		SharedPreferences prefs = appPrefs();
		assertEquals("alice", prefs.getString("username", null));
		// The id, server, environment and script all come from the service's login answer for this
		// user.
		assertEquals("101", prefs.getString("userid", null));
		assertEquals("www.uploader-service.example", prefs.getString("userappserver", null));
		assertEquals("/ssb", prefs.getString("userenv", null));
		assertEquals("/iosupl.php", prefs.getString("userimscript", null));

		// With a wrong password the service answers FAIL, so no activity starts and the failure
		// toast shows.
		assertNull(signIn("alice", "wrong"));
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainMenuFetchesTheUploadSettings() {
		mainMenu("alice");
		SharedPreferences prefs = appPrefs();
		// 800, 85 and -1 are the service's starting values for a user; -3 is what the app stores
		// when the category line names no default.
		assertEquals("800", prefs.getString("userwidth", null));
		assertEquals("85", prefs.getString("userquality", null));
		assertEquals("-1", prefs.getString("userwatermark", null));
		assertEquals("-3", prefs.getString("usercategory", null));
	}

	@Test
	public void libraryUploadSendsTheTickedImagesScaledAndUpright() throws Exception {
		// At 1600 px this image is wider than the fetched width of 800, so it must arrive scaled
		// down to 800.
		String wide = galleryImage("wide.jpg", 1600, 400, 0);
		// Orientation 6 needs a quarter turn, so the 400 x 200 picture arrives upright 200 wide,
		// below 800 and not scaled.
		String turned = galleryImage("turned.jpg", 400, 200, 6);
		MainMenuActivity main = mainMenu("alice");
		main.findViewById(R.id.tableRow1).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		MultiImageChooserActivity chooser = Robolectric.buildActivity(MultiImageChooserActivity.class, pick).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.image_list);
		for (int i = 0; i < list.getCount(); i++) {
			// Ticks exactly the two images added here, whatever else the gallery lists.
			list.setItemChecked(i, list.getItemAtPosition(i).equals(wide) || list.getItemAtPosition(i).equals(turned));
		}
		chooser.findViewById(R.id.upload_button).performClick();
		// The chooser's result is handed to the main menu by hand, under the library picker's
		// request code.
		main.onActivityResult(7000, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		runTasks();

		assertEquals("Job's done", ShadowToast.getTextOfLatestToast());
		assertWidth(800, uploaded("alice", "-3", new File(wide).getName()));
		assertWidth(200, uploaded("alice", "-3", new File(turned).getName()));
	}

	@Test
	public void cameraShotGoesToTheGalleryWithItsExifAndIsUploaded() throws Exception {
		MainMenuActivity main = mainMenu("alice");
		main.findViewById(R.id.tableRow2).performClick();
		// The capture intent is only recorded, so the test acts as the camera app by writing a
		// photo to the EXTRA_OUTPUT path.
		Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		String shot = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// Giving the shot orientation 6 and a capture time lets the test check that its EXIF
		// reaches the gallery copy.
		jpeg(shot, 400, 200, 6);
		ExifInterface exif = new ExifInterface(shot);
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:16 10:11:12");
		exif.saveAttributes();
		// Robolectric's media provider hands every ExifInterface(path) the gallery's file while it
		// holds exactly one image, so the gallery holds another before the shot joins it.
		String earlier = galleryImage("earlier.jpg", 100, 100, 0);

		// 7001 is the camera's request code here; a camera app returns no data intent.
		main.onActivityResult(7001, Activity.RESULT_OK, null);
		runTasks();

		String galleryCopy = null;
		try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			while (cursor.moveToNext()) {
				// The gallery copy of the shot is taken to be the entry that is not the earlier
				// image.
				if (!cursor.getString(0).equals(earlier)) galleryCopy = cursor.getString(0);
			}
		}
		ExifInterface copied = new ExifInterface(galleryCopy);
		assertEquals("6", copied.getAttribute(ExifInterface.TAG_ORIENTATION));
		assertEquals("2026:12:16 10:11:12", copied.getAttribute(ExifInterface.TAG_DATETIME));
		// The shot is uploaded as image.jpg, turned upright and so 200 wide.
		assertWidth(200, uploaded("alice", "-3", "image.jpg"));
		assertEquals("Job's done", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsShowTheServerListsAndSendBackAChoice() {
		// A user of its own, because the service keeps each user's settings while it runs and
		// other tests expect the first user's width of 800.
		MainMenuActivity main = mainMenu("bob");
		UserSettingsActivity settings = openSettings(main);
		ListPreference width = (ListPreference) settings.findPreference("uplWidth");
		// The summary shows the label the server's list pairs with the fetched value 800.
		assertEquals("800 px", width.getSummary());
		assertEquals("1024 px", width.getEntries()[2]);
		// Calls the listener directly, as choosing the third entry would.
		width.getOnPreferenceChangeListener().onPreferenceChange(width, "1024");
		assertEquals("1024", appPrefs().getString("userwidth", null));
		// Leaving Settings and running its tasks comes before reopening, whose new fetch must
		// still show 1024.
		settings.onBackPressed();
		runTasks();

		width = (ListPreference) openSettings(main).findPreference("uplWidth");
		assertEquals("1024 px", width.getSummary());
	}

	@Test
	public void customCategoryBecomesTheUploadCategory() throws Exception {
		String photo = galleryImage("party.jpg", 300, 200, 0);
		// Another separate user, because the new category is added to that user's list on the
		// service.
		MainMenuActivity main = mainMenu("carol");
		UserSettingsActivity settings = openSettings(main);
		ListPreference category = (ListPreference) settings.findPreference("upl_category");
		// 9999 is the Custom Category entry's value; choosing it opens a dialog whose EditText
		// takes the name.
		category.getOnPreferenceChangeListener().onPreferenceChange(category, "9999");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Holidays");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settings.onBackPressed();
		runTasks();

		uploadFromLibrary(main, photo);
		// The service numbers a new name one past its highest id, so Holidays after General 1 and
		// Family 2 gets 3; a rerun against the same service finds the name and reuses 3.
		assertTrue(uploaded("carol", "3", new File(photo).getName()).exists());
		assertEquals("3", appPrefs().getString("usercategory", null));
	}

	@Test
	public void logOutClearsThePrefsAndShowsLogin() {
		UserSettingsActivity settings = openSettings(mainMenu("alice"));
		LogOutDialog logOut = (LogOutDialog) settings.findPreference("logOut");
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			// onItemClick needs the preference's position in the root adapter; clicking it opens
			// the log-out dialog.
			if (screen.getRootAdapter().getItem(i) == logOut) screen.onItemClick(null, null, i, i);
		}
		((AlertDialog) logOut.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(appPrefs().getAll().isEmpty());
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sessionExpiresAfterAnHourAway() {
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class, signIn("alice", "alice-pass")).setup();
		runTasks();
		controller.pause().stop().restart().resume();
		assertEquals("alice", appPrefs().getString("username", null));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		controller.pause().stop();
		// Puts the stop time 3,601,001 ms in the past, one second beyond an hour plus a
		// millisecond, so the restart finds the session expired.
		ReflectionHelpers.setStaticField(MainMenuActivity.class, "backgroundTimeStamp", System.currentTimeMillis() - 3600001 - 1000);
		// restart alone ends the session: prefs are cleared and the dialog shows before any
		// resume.
		controller.restart();
		assertTrue(appPrefs().getAll().isEmpty());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your session has expired. Please log in again.", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void aboutShowsTheManifestVersion() {
		chooseMenuItem(mainMenu("alice"), R.id.about_menu);
		assertEquals("Version 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void contactSupportOffersAMailToSupport() {
		chooseMenuItem(mainMenu("alice"), R.id.mail_settings);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent is wrapped in the chooser as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@uploader.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
