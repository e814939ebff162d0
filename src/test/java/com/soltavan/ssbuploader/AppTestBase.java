/*
 * Robolectric base for the app tests. Before a test class runs, it starts the upload service from
 * stubs/UploaderService.java in its own JVM unless something already listens on the
 * https.proxyPort port. Before each test, it holds AsyncTasks on a paused executor. The helpers
 * drive screens as a user would, calling runTasks after each step to finish the background work.
 * They also write test JPEGs, add images to the gallery and locate the files the service saved
 * under UPLOADS.
 */
package com.soltavan.ssbuploader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/** Starts the stand-in service (stubs/) once, and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The service saves each upload as user/category/file name under this folder, the layout that
	 * uploaded builds paths into.
	 */
	static final File UPLOADS = new File("target/stub-uploads");

	Application app;
	PausedExecutorService executor;

	@BeforeClass
	public static void startService() throws Exception {
		// When the port already answers, that service is reused and its saved uploads are left in
		// place.
		if (listening()) return;
		deleteTree(UPLOADS);
		// Runs the single source file with the JVM running the tests, passing the upload folder;
		// all its output goes to target/stub-service.log.
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/UploaderService.java", UPLOADS.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/stub-service.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
		// Waits at most 150 tries of 200 ms, about 30 seconds, and does not throw if the port
		// never opens; sign-ins in the tests then fail instead.
		for (int i = 0; i < 150 && !listening(); i++) Thread.sleep(200);
	}

	static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", Integer.getInteger("https.proxyPort"))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path, so the recursion stops there
		// and only delete runs; a file that can't be removed is left without notice.
		if (children != null) for (File child : children) deleteTree(child);
		file.delete();
	}

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		executor = new PausedExecutorService();
		// AsyncTasks now queue on this executor and run only when runTasks calls runAll.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs queued AsyncTasks and what their results post, until nothing is left. */
	void runTasks() {
		// Idling the main looper delivers what earlier tasks posted, which can queue new tasks, so
		// the loop repeats until a pass runs none; the last idle handles the results of that final
		// pass.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	SharedPreferences appPrefs() {
		return app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
	}

	/** Signs in on the login screen; returns the intent it started, or null. */
	Intent signIn(String user, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
		runTasks();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Signs in and opens the main menu with the fetched settings. */
	MainMenuActivity mainMenu(String user) {
		// The intent the login started carries the login answer into the main menu; runTasks then
		// finishes the settings fetch the menu starts.
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class, signIn(user, user + "-pass")).setup().get();
		runTasks();
		return main;
	}

	/** Chooses a main-menu item and runs what it starts. */
	void chooseMenuItem(MainMenuActivity main, int id) {
		Menu menu = new RoboMenu(main);
		// The menu must be filled by onCreateOptionsMenu before findItem can return the item.
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(id));
		runTasks();
	}

	/** Opens Settings from the menu, after the fetch it starts. */
	UserSettingsActivity openSettings(MainMenuActivity main) {
		chooseMenuItem(main, R.id.action_settings);
		// Robolectric records a started activity instead of opening it, so the settings screen is
		// built from the recorded intent.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(UserSettingsActivity.class, intent).setup().get();
	}

	/** Hands MainMenuActivity the library picker's answer and runs the upload. */
	void uploadFromLibrary(MainMenuActivity main, String... paths) {
		Intent data = new Intent().putStringArrayListExtra("MULTIPLEFILENAMES", new ArrayList<String>(Arrays.asList(paths)));
		// 7000 is the request code these tests use for the library picker; camera results use
		// 7001.
		main.onActivityResult(7000, Activity.RESULT_OK, data);
		runTasks();
	}

	/** Writes a JPEG of the given size, with an EXIF orientation when it is not 0. */
	static String jpeg(String path, int width, int height, int orientation) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The orientation is written into the file after compress; 0 leaves the file without an
		// orientation tag.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return path;
	}

	/** Adds an image to the gallery; returns the gallery file's path. */
	String galleryImage(String name, int width, int height, int orientation) throws IOException {
		String source = jpeg(Environment.getExternalStorageDirectory() + "/" + name, width, height, 0);
		// insertImage stores its own copy; that copy's DATA path is written again by jpeg so the
		// gallery file has the requested size and orientation.
		Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(app.getContentResolver(), source, name, name));
		try (Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			cursor.moveToFirst();
			return jpeg(cursor.getString(0), width, height, orientation);
		}
	}

	static File uploaded(String user, String category, String name) {
		return new File(UPLOADS, user + "/" + category + "/" + name);
	}

	static void assertWidth(int expected, File image) {
		assertEquals(expected, BitmapFactory.decodeFile(image.getPath()).getWidth());
	}
}
