/*
 * Main screen after login: it takes the login details from the launching intent, saves them to the
 * "AppPrefs" shared preferences and fetches upload settings from the server in GetPrefsTask, which
 * also writes the server's default quality, width, watermark and category values. The user then
 * picks library images or takes a camera photo. The chosen paths go to UploadSingleImageTask,
 * which for each image makes a rotated copy when EXIF asks for one, resolves the file path in
 * uploadSingleImage and lets getBitmap scale the image and send it as a multipart request. State
 * passes between these steps through static fields, shared preferences and the flags prefsSelected
 * and bFindCategoryID. onPause records a timestamp, and onRestart clears every stored preference
 * once more than an hour has passed.
 */
package com.soltavan.ssbuploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.soltavan.ssbuploader.util.SystemUiHider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MainMenuActivity extends Activity {
	
	/**
	 * Log tag used by the lifecycle callbacks.
	 */
	private static final String TAG = "TestActivity";
	Button getUserDataButton;
	/**
	 * Each start of a fetch or upload replaces this reference with a new task, because an
	 * AsyncTask instance can run only once.
	 */
	private GetPrefsTask mGetPrefsTask = null;
	private UploadSingleImageTask mUploadSingleImageTask = null;
	private SystemUiHider mSystemUiHider;
	/**
	 * Static parse state for the splitString, getDefaultValue and splitValues chain; splitString
	 * sets mCurrentKey before getDefaultValue files mWebPrefs under it.
	 */
	private static HashMap<String, SSBWebPreferences> mPrefsList;
	private static SSBWebPreferences mWebPrefs;
	private static SSBAtomicPrefs mAtomicPrefs;
	private static String mCurrentKey;
	private static String mCurrentDefaultValue;
	/**
	 * Request code used when opening the settings screen.
	 */
	private static final int RESULT_SETTINGS = 1;
	/**
	 * Set when the camera is launched and read back in onActivityResult, because the camera writes
	 * to this path and the result intent need not carry it.
	 */
	private String cameraImageFilePath = "";
	/**
	 * Static flags read and reset by GetPrefsTask.onPostExecute to decide what follows a
	 * successful fetch.
	 */
	private static boolean prefsSelected = false;
	private static boolean bFindCategoryID = false;
	/**
	 * Last path segment of the image being uploaded, sent to the server as the file name; set per
	 * image by UploadSingleImageTask and cleared only after a fully successful batch.
	 */
	private String realFilename = "";
	/**
	 * Set by the upload task and by getBitmap on any failure; reset at the start of each batch.
	 */
	private boolean bUploadFailed = false;
	private ExifHelper exifHelper;
	static public final int MEDIA_TYPE_IMAGE = 1;
	static public final int PROGRESS_BAR_TYPE = 0;
	private ProgressDialog pDialog;
	/**
	 * Request codes that let onActivityResult tell the library picker result from the camera
	 * result.
	 */
	private static int LIBRARY_IMAGE_PICK = 7000;
	private static int CAMERA_IMAGE_PICK = 7001;
	/**
	 * Wall-clock milliseconds at the last onPause; onRestart measures the time spent in the
	 * background from this value.
	 */
	private static long backgroundTimeStamp = 0;
	
	/**
	 * Login details shared statically; filled from the intent extras and used to build the
	 * preferences request URL.
	 */
	static UserData userData = new UserData(); 
	
	/**
	 * Auto-hide settings read by mDelayHideTouchListener.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;        
	private static final boolean TOGGLE_ON_CLICK = true;
	private static final int HIDER_FLAGS = 6;
	private static final boolean AUTO_HIDE = true;
	
	SharedPreferences mAppPrefs;
	
	/**
	 * Name of the shared preferences file and its keys. onCreate writes the login values,
	 * setPreference writes the server settings, and the upload code reads both.
	 */
	public static final String APP_PREFERENCES = "AppPrefs";
	public static final String APP_PREFERENCES_USERNAME = "username";
	public static final String APP_PREFERENCES_USERID = "userid";
	public static final String APP_PREFERENCES_USERENV = "userenv";
	public static final String APP_PREFERENCES_USERIMSCRIPT = "userimscript";
	public static final String APP_PREFERENCES_USERAPPSERVER = "userappserver";
	public static final String APP_PREFERENCES_USERQUALITY = "userquality";
	public static final String APP_PREFERENCES_USERWIDTH = "userwidth";
	public static final String APP_PREFERENCES_USERCATEGORY = "usercategory";
	public static final String APP_PREFERENCES_USERWATERMARK = "userwatermark";
	public static final String APP_PREFERENCES_BACKGROUNDTIME = "backgroundtime";
	
	
	/**
	 * Returns image.jpg in the external storage root, creating the directory if needed. Every call
	 * gives the same path, so each camera shot overwrites the previous one.
	 */
	private String getOutputMediaFilePath() { 
		
	   File cacheDir;
	   String tmpFilename;
	   
	   cacheDir = Environment.getExternalStorageDirectory();
       if(!cacheDir.exists())
       {
    	   cacheDir.mkdirs();
       }

	   tmpFilename = cacheDir + "/image.jpg";
	    return tmpFilename;
	}
	
	/**
	 * Only logs and does not call super, so Back does not close this screen.
	 */
	@Override
	public void onBackPressed() 
	{
	      Log.d("BUTTON", "Back pressed");
	}
	
	@Override
	protected void onResume() 
	{
        super.onResume();
        Log.i(TAG, "On Resume .....");
    }
	
	/**
	 * Records the time the screen went to the background so onRestart can check for session
	 * expiry.
	 */
	@Override
	protected void onPause() 
	{
        super.onPause();
        Log.i(TAG, "On Pause .....");
        Calendar c = Calendar.getInstance(); 
        backgroundTimeStamp = c.getTimeInMillis();
        Log.d("TIME", "Milliseconds: " + backgroundTimeStamp);
    }
	
	/**
	 * Ends the session after more than an hour away. For example, paused at 1,000,000 ms and
	 * restarted at 4,700,000 ms gives a diff of 3,700,000, which is over 3,600,000, so the
	 * preferences are cleared and the dialog is shown.
	 */
	@Override
	protected void onRestart() 
	{
        super.onRestart();
        Log.i(TAG, "On Restart .....");
        Calendar c = Calendar.getInstance(); 
        long currentTime = c.getTimeInMillis();
        Log.d("TIME", "backgroundTimeStamp: " + backgroundTimeStamp);
        long diff = currentTime - backgroundTimeStamp;
        Log.d("TIME", "Diff: " + diff);
        long oneHour = 3600000;
        if(diff > oneHour)
        {
        	Context context = getApplicationContext();
        	Log.d("SESSION", "EXPIRED!");
        	mAppPrefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = mAppPrefs.edit();
    		// clear() removes every key in the file, including the upload settings and not only
    		// the login values.
    		editor.clear();
    		editor.commit();
    		
    		// The dialog cannot be cancelled, so the only way out is OK, which closes the
    		// activity.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("Your session has expired. Please log in again.")
    		       .setCancelable(false)
    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		    	   @Override
    				    public void onClick(DialogInterface dialog, int id) {
    		    		   finish();
    		    	   }
    		       });
    		Dialog dialog = builder.create();
    		dialog.show();
        }
        else
        {
        	Log.d("SESSION", "NOT EXPIRED");
        }
        
    }
	
	@Override
	protected void onStart() 
	{
        super.onStart();
        Log.i(TAG, "On Start .....");
    }
	
	@Override
	protected void onStop() 
	{
        super.onStop();
        Log.i(TAG, "On Stop .....");
    }
	
	/**
	 * Sets up the screen. Login extras, when present, overwrite userData and start a preferences
	 * fetch with both flags false, so the fetch only stores defaults. The login values are then
	 * written to preferences either way, taken from whatever userData holds at that point.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_menu);
		
		String loginUsername = "";
		String loginUserID = "";
		String env = "";
		String IMScript = "";
		String appServer = "";
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			loginUsername = extras.getString("USERNAME");
			loginUserID = extras.getString("USER_ID");
			env = extras.getString("ENV");
			IMScript = extras.getString("IM");
			appServer = extras.getString("APPSERVER");

			userData.username = loginUsername;
			userData.userID = loginUserID;
			userData.IMscript = IMScript;
			userData.appEnv = env;
			userData.appServer = appServer;
			
			mGetPrefsTask = new GetPrefsTask();
			mGetPrefsTask.execute((Void) null);
		}
		
		mAppPrefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mAppPrefs.edit();
		editor.putString(APP_PREFERENCES_USERNAME, userData.username);
		editor.putString(APP_PREFERENCES_USERID, userData.userID);
		editor.putString(APP_PREFERENCES_USERIMSCRIPT, userData.IMscript);
		editor.putString(APP_PREFERENCES_USERAPPSERVER, userData.appServer);
		editor.putString(APP_PREFERENCES_USERENV, userData.appEnv);
		editor.commit();
		
		// Table rows act as the two buttons: library pick and camera capture.
		TableRow libTable = (TableRow) findViewById(R.id.tableRow1);
		TableRow camTable = (TableRow) findViewById(R.id.tableRow2);
		libTable.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
		    Log.d("CLICK", "Library clicked");
			// The multi-image chooser returns its selected paths under "MULTIPLEFILENAMES", read
			// in onActivityResult.
			Intent myIntent = new Intent(MainMenuActivity.this.getBaseContext(), MultiImageChooserActivity.class);
			MainMenuActivity.this.startActivityForResult(myIntent, LIBRARY_IMAGE_PICK);
		  }
		});
		
		camTable.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
		    Log.d("CLICK", "Cam clicked");
		    // EXTRA_OUTPUT makes the camera save the full-size photo at cameraImageFilePath
		    // instead of returning a thumbnail.
		    Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
		    cameraImageFilePath = getOutputMediaFilePath();
		    File newTempFile = new File(cameraImageFilePath);
	        Uri newTempFileUri = Uri.fromFile(newTempFile);
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, newTempFileUri);
			MainMenuActivity.this.startActivityForResult(intent, CAMERA_IMAGE_PICK);
		  }
		});
		
    }
	
	/**
	 * The library picker needs RESULT_OK. For the camera, any result other than RESULT_CANCELED
	 * is treated as a photo taken.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LIBRARY_IMAGE_PICK) 
        {
        	if(data != null)
        	{
        		ArrayList<String> imageArray = data.getStringArrayListExtra("MULTIPLEFILENAMES");
        		// The list is read before resultCode is checked, so a data intent without this
        		// extra fails here.
        		int numImages = imageArray.size();
        		
        		if(resultCode == RESULT_OK && numImages > 0)
        		{
        			mUploadSingleImageTask = new UploadSingleImageTask();
            		mUploadSingleImageTask.execute(imageArray);
        		}
        	}
        }
        else if (requestCode == CAMERA_IMAGE_PICK)
        {
        	if(resultCode != RESULT_CANCELED)
        	{
        		// The camera branch uploads a list holding the single fixed capture path.
        		ArrayList<String> imageArray = new ArrayList<String>();
        		imageArray.add(cameraImageFilePath);
        		// The photo is copied into the gallery before the upload starts.
        		saveImageToGallery(cameraImageFilePath);
        		mUploadSingleImageTask = new UploadSingleImageTask();
        		mUploadSingleImageTask.execute(imageArray);
        	}
        } 
	}

	/**
	 * Inserts the captured file into MediaStore, using the date string as both title and
	 * description. It then finds the file path of the new gallery entry and has ExifHelper read
	 * the tags from the camera file and write them to the gallery file, in that order. Finally it
	 * asks the media scanner to index the gallery file.
	 */
	private void saveImageToGallery(String filename)
	{
		String strDate = getCurrentDateString();
		String galleryImagePath = null;
		String realPath = null;
		
		Log.d("IMAGE", "Storing image to gallery: " + filename);
        try 
		{
			galleryImagePath = MediaStore.Images.Media.insertImage(getContentResolver(), filename, strDate , strDate);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
        // A null result means the insert failed, so there is no gallery entry to look up.
        if (galleryImagePath == null) return;
        
        try 
        {
			Uri galleryUri = Uri.parse(galleryImagePath);
			realPath = getPath(galleryUri);
			Log.d("IMAGE", "Gallery path: " + realPath);
			exifHelper = new ExifHelper();
			exifHelper.createInFile(filename);
			exifHelper.createOutFile(realPath);
			exifHelper.readExifData();
			exifHelper.writeExifData(); 			
		} 
        catch (IOException e1) 
		{
			e1.printStackTrace();
		}
	    
	    // let the media scanner pick up the gallery copy
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(realPath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	    
	}
	
	/**
	 * Formats the current time as two-digit month, day and year, a colon, 24-hour time and an
	 * AM/PM marker. java.sql.Date is a subclass of java.util.Date, so SimpleDateFormat accepts it.
	 */
	private String getCurrentDateString()
 	{
 		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy:HH:mm:ss a");
 		long currentDateTime = System.currentTimeMillis();
 		Date d = new Date(currentDateTime);
 		String strDate = sdf.format(d);
 		Log.d("IMAGE", "Date string: " + strDate);
 		return strDate;
 	}
	
	/**
	 * Only EXIF orientations 90, 180 and 270 cause a rotated copy. Any other value, including a
	 * missing tag or unreadable EXIF data, returns the input path unchanged. If the rotated copy
	 * cannot be written, the result is null.
	 */
	private String handleImageRotation(String _path)
	{
		String returnPath = null;
		ExifInterface exif = null;
		
		try 
	    {
			exif = new ExifInterface(_path);
	    } 
	    catch (IOException e) 
	    {
			Log.d("EXIF", e.getMessage());
	    	e.printStackTrace();
	    	return _path;
		}
		
		// A missing orientation tag reads as ORIENTATION_NORMAL, which leaves rotate at 0 and
		// returns the input path.
		int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	    int rotate = 0;

	    switch (exifOrientation) 
	    {
	        case ExifInterface.ORIENTATION_ROTATE_90:rotate = 90;break;
	        case ExifInterface.ORIENTATION_ROTATE_180:rotate = 180;break;
	        case ExifInterface.ORIENTATION_ROTATE_270:rotate = 270;break;
	    }
	    
	    if(rotate != 0)
	    {
	    	int w;
			int h;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 1 decodes at full resolution, so the rotated copy keeps every pixel.
			options.inSampleSize = 1;
			Bitmap bitmap = BitmapFactory.decodeFile(_path, options);
			
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			
			Matrix mtx = new Matrix();
			mtx.preRotate(rotate);
			// Rotating by the matrix swaps the dimensions for 90 and 270; a 4000x3000 image with
			// rotate 90 becomes 3000x4000.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
			// Converts the rotated bitmap to a mutable ARGB_8888 copy before it is compressed.
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			
			try 
			{
				File cacheDir = Environment.getExternalStorageDirectory();
				String dateString = getCurrentDateString();
				long currentDateTime = System.currentTimeMillis();
				String timeStampString = String.valueOf(currentDateTime);
				// Every rotated image goes to this same file, so each copy must be uploaded before
				// the next image is rotated, as the sequential loop in UploadSingleImageTask does.
				returnPath = cacheDir + "/SSB_image_rot.jpg";
				FileOutputStream out = new FileOutputStream(returnPath);
				// Re-encodes the copy as JPEG at quality 90.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				bitmap.recycle();
			} 
			catch (Exception e) 
			{
				Log.d("EXIF", e.getMessage());
				e.printStackTrace();
				returnPath = null;
			}
	    }
	    else
	    {
	    	returnPath = _path;
	    }
	    
	    return returnPath;
	}
	
	/**
	 * Builds the progress dialog for showDialog(PROGRESS_BAR_TYPE): a horizontal bar from 0 to 100
	 * that cannot be cancelled. It is kept in pDialog so onProgressUpdate can move it. Other ids
	 * get no dialog.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
        switch (id) 
        {
	        case PROGRESS_BAR_TYPE: // we set this to 0
	            pDialog = new ProgressDialog(this);
	            pDialog.setMessage("Uploading image. Please wait...");
	            pDialog.setIndeterminate(false);
	            pDialog.setMax(100);
	            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            pDialog.setCancelable(false);
	            pDialog.show();
	            dialog = pDialog;
	            break;
	        default:
            	dialog = null;
        }
        
        return dialog;
    }
	
	/**
	 * Looks up the file path behind a content URI by reading the DATA column of the first row. The
	 * cursor is closed in finally even when the lookup throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) 
	{
	  Cursor cursor = null;
	  try 
	  { 
	    String[] proj = { MediaStore.Images.Media.DATA };
	    cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	  } 
	  finally 
	  {
	    if (cursor != null) {
	      cursor.close();
	    }
	  }
	}
	
	/**
	 * Same DATA lookup as getRealPathFromURI, but the cursor comes from managedQuery, so its
	 * lifecycle is tied to the activity instead of being closed here.
	 */
	public String getPath(Uri uri) 
	{
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        startManagingCursor(cursor);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
	
	/**
	 * Finds the numeric id for the custom category name in the "upl_category" entries and stores
	 * it as the category preference. It returns -3 when there is no match. For example, with
	 * custom name "Trips" and entries ("Home",1) and ("Trips",42), it returns 42 and stores "42".
	 * With duplicate titles, the last match wins. The custom name is cleared once the entries have
	 * been scanned.
	 */
	private int findCategoryID()
	{
		int catID = 0;
		String prefsKey = "upl_category";
		String customCategory;
		HashMap<String, SSBWebPreferences> prefsList;
		List<SSBAtomicPrefs> tmpAtomics;
		SSBWebPreferences tmpPrefs;
		
		catID = -3;
		customCategory = SSBUploaderApp.getCustomCategory();
		
		prefsList = SSBUploaderApp.getPrefsList();
		tmpPrefs = prefsList.get(prefsKey);
		if(tmpPrefs != null)
		{
			tmpAtomics = tmpPrefs.atomicPrefsArray;
			Log.d("HASH", "key: " + prefsKey);
			Log.d("HASH", "defaultValue: " + tmpPrefs.defaultValue);
			if(tmpAtomics != null)
			{
				for(int i = 0; i < tmpAtomics.size(); i++)
				{
					SSBAtomicPrefs atomic = tmpAtomics.get(i);
					String key = atomic.prefsTitle;
					Integer value = atomic.prefsValue;
					Log.d("HASH", "key: " + key + ", value: " + value);
					if(customCategory.equals(key))
					{
						catID = value;
						String catIDString = Integer.toString(catID);
						setPreference("upl_category", catIDString);
					}
				}
				SSBUploaderApp.setCustomCategory("");
			}
		}
		
		return catID;
	}

	/**
	 * When the custom category name is not empty, sets bFindCategoryID and refetches the
	 * preferences, so findCategoryID runs against the fresh list once that fetch succeeds.
	 */
	private void useCustomCategoryAsMain() throws IOException
	{
		String customCategory;
		
		customCategory = SSBUploaderApp.getCustomCategory();
		if(!customCategory.isEmpty())
		{
			bFindCategoryID = true;
			mGetPrefsTask = new GetPrefsTask();
			mGetPrefsTask.execute((Void) null);
		}
	}
	
	/**
	 * Deletes the given file; the result of delete() is ignored.
	 */
	private void deleteImageFiles(String uploadedFile)
	{
		File file = new File(uploadedFile); 
		boolean deleted = file.delete();
	}
	
	/**
	 * Turns the URI into a file path. For content URIs it reads the DATA column of the first row;
	 * for others it takes the URI path. The path is then parsed back into a Uri and handed to
	 * getBitmap, which scales and uploads it. Paths from handleImageRotation have no scheme, so
	 * they take the else branch.
	 */
	private void uploadSingleImage(Uri imageURI)
	{
		Cursor cursor;
		Uri tmpURI;
		String selectedImagePath;
		
		Log.d("UPLOAD", "URI = " + imageURI);
		
		if (imageURI != null && "content".equals(imageURI.getScheme())) 
        {
	        cursor = getContentResolver().query(imageURI, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
	        cursor.moveToFirst();
	        selectedImagePath = cursor.getString(0);
	        cursor.close();
        }
        else 
        {
			selectedImagePath = imageURI.getPath();
        }
        Log.d("UPLOAD", "Chosen path = " + selectedImagePath);

        tmpURI = Uri.parse(selectedImagePath);
        getBitmap("image_file_name.jpg", tmpURI);
        
        Log.d("UPLOAD", "URI: " + imageURI + ", path: " + selectedImagePath);
	
	}

	/**
	 * Posts the file and the stored settings as a hand-built multipart/form-data body. Each field
	 * is a boundary line, a Content-Disposition header, a blank line and the value, and the
	 * closing boundary ends with two hyphens. The category is sent as the fixed value "-3" and the
	 * watermark as "-1". The response code and message are only logged, and any exception is
	 * logged and swallowed.
	 */
	private void uploadFile(String pathToOurFile)
	{
		String lineEnd = "\r\n"; 
		String twoHyphens = "--"; 
		String boundary =  "-----------------------------photomanager";		
		int maxBufferSize = 1*1024*1024;
		String urlServer;
		String userName = null;
		String userID = null;
		String env = null;
		String IMScript = null; 
		String appServer = null;
		String quality = null;
		String width = null;
		String category = null;
		
		mAppPrefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		
		userName = mAppPrefs.getString(APP_PREFERENCES_USERNAME, "");
		userID = mAppPrefs.getString(APP_PREFERENCES_USERID, "");
		env = mAppPrefs.getString(APP_PREFERENCES_USERENV, "");
		IMScript = mAppPrefs.getString(APP_PREFERENCES_USERIMSCRIPT, "");
		appServer = mAppPrefs.getString(APP_PREFERENCES_USERAPPSERVER, "");
		quality = mAppPrefs.getString(APP_PREFERENCES_USERQUALITY, "");
		width = mAppPrefs.getString(APP_PREFERENCES_USERWIDTH, "");
		category = mAppPrefs.getString(APP_PREFERENCES_USERCATEGORY, "");
		
		// The three stored pieces are joined with no separators, so each must carry its own
		// slashes.
		urlServer = "https://" + appServer + env + IMScript;
		Log.d("URL", urlServer);
		
		try
	    {
		  	FileInputStream fileInputStream = new FileInputStream(new File(pathToOurFile));
		  	URL url = new URL(urlServer);
		  	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		  	conn.setDoInput(true);
		  	conn.setDoOutput(true);
		  	conn.setUseCaches(false);
			
		  	conn.setRequestMethod("POST");
		  	conn.setRequestProperty("Connection", "Keep-Alive");
		  	conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		  
		  	DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
		
		  	outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		  	outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + pathToOurFile + "\"" + lineEnd);
		  	outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		  	outputStream.writeBytes("Content-Disposition: form-data; name=\"userid\"" + lineEnd);
		  	outputStream.writeBytes(lineEnd);
		  	outputStream.writeBytes(userID + lineEnd);
		  	outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		  	outputStream.writeBytes("Content-Disposition: form-data; name=\"username\"" + lineEnd);
		  	outputStream.writeBytes(lineEnd);
		  	outputStream.writeBytes(userName + lineEnd);
		  	
		  	outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadbutton\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes("1" + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uplQuality\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(quality + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uplWidth\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(width + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"upl_category\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes("-3" + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uplNewCat\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uplApplyWmark\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes("-1" + lineEnd);	
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"isApp\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes("1" + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"SBS\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(lineEnd);			
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"pagemode\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes("SSBiosupl" + lineEnd);
			outputStream.writeBytes(lineEnd);
			
			int bytesAvailable = fileInputStream.available();
			// Each read is capped at 1 MB or at what the stream reports as available, whichever is
			// smaller.
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);

			byte[] buffer = new byte[bufferSize];

			// read file and write it into form...
			
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while(bytesRead > 0) 
			{
			    outputStream.write(buffer, 0, bufferSize);
			    bytesAvailable = fileInputStream.available();
			    bufferSize = Math.min(bytesAvailable, maxBufferSize);
			    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}
			
			outputStream.writeBytes(lineEnd); 
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd); 

			// get server response
			int serverResponseCode = conn.getResponseCode();
			String serverResponseMessage = conn.getResponseMessage();
			
			Log.d("UPLOADING", "Code: " + serverResponseCode + ", message: " + serverResponseMessage);
			
			fileInputStream.close();
			outputStream.flush();
			outputStream.close();
			
	    }
		catch (Exception ex)
	    {
			Log.d("UPLOAD", "Exception: " + ex.getMessage());
	    }
	}
	
	/**
	 * Resolves the image to a local path, scales it, and sends it with HttpMultipartRequest
	 * together with the stored settings. It returns null in every case, so callers use it only for
	 * its side effects. Any exception sets bUploadFailed.
	 */
	private Bitmap getBitmap(String tag, Uri url) 
	{
		
	    File f;
	    String returnPath = null;
	    String urlString;

	    // The caller in this file passes "image_file_name.jpg" as the tag, so files land in the
	    // app cache directory.
	    if (tag == "fred")
	    	f = new File(Environment.getExternalStorageDirectory(), ".OCFL311");
	    else
	    	f = getCacheDir();

	    if(!f.exists())
	      f.mkdirs();
	    try 
	    {
	      if (url.toString().startsWith("content://com.google.android.gallery3d")) 
	      {
	        InputStream in = getContentResolver().openInputStream(url);
	        
	      } 
	      else if (url.toString().startsWith("http")) 
	      {
	        f = new File(f, tag);
	        
	        urlString = url.toString();
	        InputStream is = new URL(urlString).openStream();
	        Log.d("WEBIMAGE", "Copying web image to " + f.getCanonicalPath());
	        OutputStream os = new FileOutputStream(f);
	        byte[] buffer = new byte[1024];
	        int len;
	        while ((len = is.read(buffer)) != -1) 
	        {
	          os.write(buffer, 0, len);
	        }
	        
	        os.close();
	        returnPath = f.getCanonicalPath();
	      }
	      else
	      {
	    	  // Local paths, which is what uploadSingleImage passes, are used as they are.
	    	  returnPath = url.toString();
	      }
	      
	      mAppPrefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	    	
	    	String userName = mAppPrefs.getString(APP_PREFERENCES_USERNAME, "");
			String userID = mAppPrefs.getString(APP_PREFERENCES_USERID, "");
			String env = mAppPrefs.getString(APP_PREFERENCES_USERENV, "");
			String IMScript = mAppPrefs.getString(APP_PREFERENCES_USERIMSCRIPT, "");
			String appServer = mAppPrefs.getString(APP_PREFERENCES_USERAPPSERVER, "");
			String quality = mAppPrefs.getString(APP_PREFERENCES_USERQUALITY, "");
			String width = mAppPrefs.getString(APP_PREFERENCES_USERWIDTH, "");
			String category = mAppPrefs.getString(APP_PREFERENCES_USERCATEGORY, "");
			String watermark = mAppPrefs.getString(APP_PREFERENCES_USERWATERMARK, "");
			
			String customCategory = SSBUploaderApp.getCustomCategory();
			// Hashtable rejects null values, so a missing custom category becomes an empty string
			// before it goes into params.
			if(customCategory == null)
			{
				customCategory = "";
			}
			
			Log.d("CUSTOMCAT", "Custom cat: " + customCategory);
			
			String urlServer = "https://" + appServer + env + IMScript;
			
			// build request parameters
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("userid", userID);
			params.put("username", userName);
			params.put("uploadbutton", "1");
			params.put("uplQuality", quality);
			params.put("uplWidth", width);
			params.put("upl_category", category);
			params.put("uplNewCat", customCategory);
			params.put("uplApplyWmark", watermark);
			params.put("isApp", "1");
			params.put("SBS", "");
			params.put("pagemode", "SSBiosupl");
			
			 BitmapFactory.Options options = new BitmapFactory.Options();
			  
			Bitmap originalBitmap = BitmapFactory.decodeFile(returnPath, options);
			int originalWidth = originalBitmap.getWidth(); // get image width
			int originalHeight = originalBitmap.getHeight(); // get image height
			int intSelectedWidth;
			
			try 
			{
			    intSelectedWidth  = Integer.parseInt(width);
			} catch (NumberFormatException nfe) {
			    System.out.println("Could not parse " + nfe);
			    intSelectedWidth = 600;
			}
			// Scales only when the image is wider than the chosen width; an unparsable width falls
			// back to 600. For example, 4000x3000 with width "1200" gives a scale of 3.33 and a
			// 1200x900 result. An image at or below the width is sent unchanged.
			float scale = (float)originalWidth / (float) intSelectedWidth;
			
			
			if(scale > 1.0)
			{
				int newWidth = intSelectedWidth; 
				int newHeight = (int) (originalHeight / scale);
				
				Log.d("SCALE", "Scale: " + scale + ",\n Orig. width: " + originalWidth + "orig. height: " + originalHeight);
				Log.d("SCALE", "New width: " + newWidth + ", new height: " + newHeight);
				
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
				String filePath = getOutputMediaFilePath();  
				String root = Environment.getExternalStorageDirectory().toString();
				
				// The resized image always goes to resizedImage.jpg in the external storage root,
				// at JPEG quality 85, overwriting the previous one.
				File file = new File (root, "resizedImage.jpg");
			    FileOutputStream fOut = new FileOutputStream(file);

			    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			    fOut.flush();
			    fOut.close();
				
				returnPath = file.toString();
			}
			
			// Decodes the final file again only to log its dimensions.
			BitmapFactory.Options testOptions = new BitmapFactory.Options();
			Bitmap testNewBitmap = BitmapFactory.decodeFile(returnPath, testOptions);
			int testOriginalWidth = testNewBitmap.getWidth();
			int testOriginalHeight = testNewBitmap.getHeight();
			
			Log.d("BITMAP", "Test bitmap width: " + testOriginalWidth + ", height: " + testOriginalHeight);
			
			// The file goes in field "upload_field" under realFilename, so the server sees the
			// original name even when a rotated or resized copy is sent. A null response is logged
			// but does not mark the upload as failed.
			HttpMultipartRequest uploader = new HttpMultipartRequest(urlServer, params, "upload_field", returnPath, realFilename, "image/jpg");
			byte[] response = uploader.send();
			if (response != null) 
			{
				String responseStr = new String(response, "UTF-8");
				Log.d("NEW", "Response: " + responseStr);
			} 
			else
			{
				Log.d("LOG", "response returned null");
			}

	    } catch (Exception e) 
	    {
	    	Log.d("BITMAP", "Exception: " + e.getMessage());
	    	e.printStackTrace();
	    	bUploadFailed = true;
	    }
        
        return null;
	}
	
	private void buildPrefsActivityBundle()
	{
		Bundle prefsBundle = new Bundle();
		prefsBundle.putParcelable("PREFS", (Parcelable) mPrefsList);
	}
	
	/**
	 * Handles the menu items. Settings sets prefsSelected and refetches, so the settings screen
	 * opens with fresh data once the fetch succeeds. About shows the installed version name. Mail
	 * opens a chooser for ACTION_SEND and shows a toast when no mail app is installed. Every item
	 * returns true.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        
        	case R.id.action_settings:
        		Log.i("onActivityResult", "Settings button pressed");
        		prefsSelected = true;
        		mGetPrefsTask = new GetPrefsTask();
    			mGetPrefsTask.execute((Void) null);
    			break;
        	
        	case R.id.menu_settings:
        		Log.i("onActivityResult", "InsureIt Pro Settings button pressed");
    			break;
    			
    		case R.id.about_menu:

    			PackageInfo info = null;
    			PackageManager manager = this.getPackageManager();
    			try 
    			{
    				info = manager.getPackageInfo(this.getPackageName(), 0);
    			}
    			catch (PackageManager.NameNotFoundException e) 
    			{
    				e.printStackTrace();
    			}

    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setCancelable(true);
    			String dialogString = "Version " + info.versionName;
    			builder.setTitle(dialogString);
    			TextView t_view = new TextView(getApplicationContext());
    			t_view.setText("\n     Copyright \u00a92011-2015, Northwind Labs, Ltd");
    			t_view.setTextSize(14);
    			builder.setView(t_view);
    			builder.setInverseBackgroundForced(true);
    			builder.setPositiveButton("OK",
    					new DialogInterface.OnClickListener() 
    					{
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    				}
    			});
    			AlertDialog alert = builder.create();
    			alert.show();
    			break;

    		case R.id.mail_settings: // mailto
    			Intent mailIntent = new Intent(Intent.ACTION_SEND);
    			mailIntent.setType("message/rfc822");
    			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@uploader.example"});
    			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Photo Uploader Android support");
    			mailIntent.putExtra(Intent.EXTRA_TEXT, "");
    			 
    			try 
    			{
    			    startActivity(Intent.createChooser(mailIntent, "Send mail..."));
    			} 
    			catch (ActivityNotFoundException ex) 
    			{
    			    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    			}
    			break;
        }
        return true;
    }
	
	/**
	 * Opens UserSettingsActivity for a result with RESULT_SETTINGS, passing the preference list
	 * under "PREFS". onActivityResult has no branch for this request code.
	 */
	private void createPrefsActivity()
	{
		Bundle prefsBundle = new Bundle();
		prefsBundle.putParcelable("PREFS", (Parcelable) mPrefsList);
		
		Intent i = new Intent(this, UserSettingsActivity.class);
		i.putExtras(prefsBundle);
		startActivityForResult(i, RESULT_SETTINGS);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
	        getMenuInflater().inflate(R.menu.main, menu);
	        return true;
	 }
	
	/**
	 * Splits an entry of the form title|number at the pipe. A string without a pipe is skipped,
	 * and a non-numeric number part throws NumberFormatException to the caller.
	 */
	public static void separateValueAndTitle(String valuesString)
	{
	    String[] separated = valuesString.split("\\|");
	    if(separated.length == 1)
	    	return;
	    
	    String title = separated[0];
	    String values   = separated[1];
	    Integer intValue = Integer.parseInt(values);
	    
	    mAtomicPrefs = new SSBAtomicPrefs();
	}
	
	/**
	 * Splits a comma-separated list of title|number entries and passes each to
	 * separateValueAndTitle. A list with only one entry returns early, before anything is parsed.
	 */
	public static void splitValues(String valuesString)
	{
		 String[] separated = valuesString.split(",");
		 
		 if(separated.length == 1)
			 return;
		 
		 for(int i = 0; i < separated.length; i++)
		 {
			 String values = separated[i];
			 separateValueAndTitle(values);
		 }
		 
		 mWebPrefs = new SSBWebPreferences();
	}
	
	/**
	 * Splits "default~entries" at the tilde, keeps the default in mCurrentDefaultValue and files
	 * mWebPrefs under mCurrentKey. When splitValues returns early, mWebPrefs still holds whatever
	 * it held before.
	 */
	public static void getDefaultValue(String valuesString)
	{
	    String[] separated = valuesString.split("~");
	    if(separated.length == 1)
	    	return;
	    String defaultValue = separated[0];
	    String values   = separated[1];
	    mCurrentDefaultValue = defaultValue;
	    splitValues(values);
	    
	    mPrefsList.put(mCurrentKey, mWebPrefs);
	}
	
	/**
	 * Parses one line of the form key=default~entries. For "uplWidth=800~Small|600,Large|1200" the
	 * key is uplWidth, the default 800, and the entries Small|600 and Large|1200. A line without
	 * "=" is skipped, and only the first two pieces are used. The key is entered with a null value
	 * first and replaced by getDefaultValue.
	 */
	public static void splitString(String inputString)
	{
	    String[] separated = inputString.split("=");
	    if(separated.length == 1)
	    	return;
	    String key = separated[0];
	    String values   = separated[1];
	    
	    mCurrentKey = key;
	    mPrefsList.put(key, null);
	    
	    getDefaultValue(values);
	}
	
	/**
	 * Resets the parse state in SSBUploaderApp, then feeds it every response line while also
	 * collecting the text, with "\n" after each line. Afterwards each parsed key is logged and its
	 * default value passed to setPreference. Only the four keys setPreference knows are persisted.
	 */
	private String readStream(InputStream is) throws IOException 
	{
	    SSBUploaderApp.init();
	    
		StringBuilder sb = new StringBuilder();
	    BufferedReader r = new BufferedReader(new InputStreamReader(is),1000);
	    String line = r.readLine();
	    while (line != null) 
	    {
	        sb.append(line);
	        sb.append("\n");
	        SSBUploaderApp.splitString(line);
	        line = r.readLine();
	    }
	    
	    HashMap<String, SSBWebPreferences> prefsList = SSBUploaderApp.getPrefsList();
	    
	    for (Map.Entry<String,SSBWebPreferences> entry : prefsList.entrySet()) 
	    {
	        String prefsKey = entry.getKey();
	        
	        dumpPrefs(prefsKey);
	        
	        SSBWebPreferences tmpPrefs = SSBUploaderApp.getWebPrefs(prefsKey);
			String defaultValue = tmpPrefs.defaultValue;
			setPreference(prefsKey, defaultValue);
	    }
	    
	    is.close();
	    
	    return sb.toString();
	}
	
	/**
	 * Logs one parsed preference, with its default and every title/value entry; it changes
	 * nothing.
	 */
	private void dumpPrefs(String prefsKey)
	{
		List<SSBAtomicPrefs> tmpAtomics;
		SSBWebPreferences tmpPrefs;
		
		tmpPrefs = SSBUploaderApp.getWebPrefs(prefsKey);
		
		if(tmpPrefs != null)
		{
			tmpAtomics = tmpPrefs.atomicPrefsArray;
			Log.d("HASH", "key: " + prefsKey);
			Log.d("HASH", "defaultValue: " + tmpPrefs.defaultValue);
			if(tmpAtomics != null)
			{
				for(int i = 0; i < tmpAtomics.size(); i++)
				{
					SSBAtomicPrefs atomic = tmpAtomics.get(i);
					String key = atomic.prefsTitle;
					Integer value = atomic.prefsValue;
					Log.d("HASH", "key: " + key + ", value: " + value);
				}
			}
		}
		
	}
	
	/**
	 * Maps server keys to local keys: uplQuality to userquality, uplWidth to userwidth,
	 * uplApplyWmark to userwatermark and upl_category to usercategory. Any other key writes
	 * nothing but is still logged, and commit runs synchronously on every call.
	 */
	private void setPreference(String preferenceString, String valueString)
	{
		mAppPrefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mAppPrefs.edit();
		
		if(preferenceString.equals("uplQuality"))
		{
			editor.putString(APP_PREFERENCES_USERQUALITY, valueString);
		}
			
		if(preferenceString.equals("uplWidth"))
		{
			editor.putString(APP_PREFERENCES_USERWIDTH, valueString);
		}
			
		if(preferenceString.equals("uplApplyWmark"))
		{
			editor.putString(APP_PREFERENCES_USERWATERMARK, valueString);
		}
			
		if(preferenceString.equals("upl_category"))
		{
			editor.putString(APP_PREFERENCES_USERCATEGORY, valueString);
		}
			
		Log.d("PREFS", "Key: " + preferenceString + ", val: " + valueString);
		editor.commit();
	}
	
	/**
	 * Sends a GET for the user's upload settings, built from userData and the installed version
	 * name, which falls back to "versionUnknown". Only the username is URL-encoded. Errors while
	 * reading the response are logged and the result stays empty, which GetPrefsTask counts as
	 * failure. The connection is closed in finally.
	 */
	public String readUserPrefsFromServer(String url) throws IOException 
	{
		String result = "";
        URL myUrl = null;
        String versionString;
        PackageInfo info = null;
		PackageManager manager = this.getPackageManager();
		
		try 
		{
			info = manager.getPackageInfo(this.getPackageName(), 0);
			versionString = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			versionString = "versionUnknown";
		}

        String httpRequestString = "https://" + userData.appServer + userData.appEnv + userData.IMscript + "?pagemode=iosuplGetpref&username=" + URLEncoder.encode(String.valueOf(userData.username), "UTF-8") + "&userid=" + userData.userID + "&version=" + versionString;

        myUrl =  new URL(httpRequestString);

        HttpURLConnection urlConnection = (HttpURLConnection) myUrl.openConnection();
        try 
        {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            result = readStream(in);
            Log.d("TAG", "Result: " + result);
        } 
        catch (Exception e) 
        {
            Log.e("log_tag", "Error in http connection "+e.toString());
        }
        finally 
        {
            urlConnection.disconnect();
        }
        return result;
    }
	
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) 
	{
        super.onPostCreate(savedInstanceState);
    }
	
	/**
	 * Each touch restarts the three-second hide timer. Returning false leaves the touch to the
	 * view's own handling.
	 */
	View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() 
	{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) 
        {
            if (AUTO_HIDE) 
            {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            return false;
        }
    };
	
	/**
	 * Removes any pending hide first, so only the latest request runs.
	 */
	private void delayedHide(int delayMillis) 
	{
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }
	
	/**
	 * Created with the activity, so hide requests run on the thread that built the activity.
	 */
	Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };
    
    /**
     * Fetches the preferences in the background after a 500 ms pause; an interrupt during the
     * pause counts as failure. onPostExecute runs on the UI thread and, on success, opens settings
     * when prefsSelected is set, or else runs findCategoryID when bFindCategoryID is set. Flags
     * are reset only on success, so after a failed fetch the next successful one still acts on
     * them.
     */
    public class GetPrefsTask extends AsyncTask<Void, Void, Boolean> 
	{
		String responseString = null;

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try 
			{
				Thread.sleep(500);
			} 
			catch (InterruptedException e) 
			{
				return false;
			}
			
			try 
			{
				responseString = readUserPrefsFromServer(null);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				return false;
			}
		
			// An empty response (no connection) or one that starts with "FAIL" counts as a failed fetch.
			if(responseString.length() == 0 || responseString.startsWith("FAIL"))
			{
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) 
		{
			if (success) 
			{
				if(prefsSelected)
				{
					prefsSelected = false;
					createPrefsActivity();
				}
				else if(bFindCategoryID)
				{
					bFindCategoryID = false;
					findCategoryID();
				}
				Log.d("TAG", "Get prefs successful");
			} 
			else 
			{
				Log.d("TAG", "Get prefs failed");
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Uploads a batch of images while a progress dialog is shown. onPreExecute opens the dialog,
	 * doInBackground handles the images one at a time, and onPostExecute closes it, starts the
	 * custom-category refetch and shows the result in a toast.
	 */
	public class UploadSingleImageTask extends AsyncTask<Object, Integer, Boolean> 
	{
		String responseString = null;

		/**
		 * params[0] must be an ArrayList<String> of file paths. This returns false if any image
		 * failed, whether its rotated copy or its upload in getBitmap. The other images still go.
		 */
		@Override
		protected Boolean doInBackground(Object... params) 
		{
			@SuppressWarnings("unchecked")
			ArrayList<String> stringArray = (ArrayList) params[0];
			String[] separatedURL;
			String oldFilename;
			String newFilename;
			
			int numImages = stringArray.size();
			bUploadFailed = false;
			
			for (int index = 0; index < numImages; index++)
			{
				Uri selectedImage = Uri.parse(stringArray.get(index));
				// The last segment after "/" becomes the file name sent to the server;
				// "/sdcard/DCIM/a.jpg" gives "a.jpg". Only a string of slashes alone yields no
				// pieces, and then a timestamp-based name is used.
				separatedURL = selectedImage.toString().split("\\/");
				int numItems = separatedURL.length;
				if(numItems > 0)
				{
					realFilename = separatedURL[numItems - 1];
				}
				else
				{
					long dv = System.currentTimeMillis()*1000L;
					String timeStampString = String.valueOf(dv);
					realFilename = timeStampString + ".jpg";
				}
		     
				oldFilename = selectedImage.toString();
				newFilename = handleImageRotation(oldFilename);
				
				Log.d("IMAGE", "URI: " + selectedImage);

				// Progress is counted per image; with 3 images it goes to 33, 66 and 100.
				publishProgress((int) ((index+1) / (float) numImages * 100));
				
				try 
				{
					// Pauses for one second per image before uploading it.
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				} 
				
				// A null from handleImageRotation means the rotated copy could not be written, so
				// that image is skipped and the batch is marked as failed.
				if(newFilename != null)
				{
					uploadSingleImage(Uri.parse(newFilename));
				}
				else
				{
					bUploadFailed = true;
				}
			}
			
			
			return !bUploadFailed;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) 
        {
			Log.d("PROGRESS", "Progress: " + progress[0]);
            // pDialog was created by onCreateDialog when onPreExecute called showDialog.
            pDialog.setProgress(progress[0]);
        }
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			showDialog(PROGRESS_BAR_TYPE);
		}
		
		@Override
		protected void onPostExecute(final Boolean success) 
		{
			// Dismissing and then removing the dialog makes the next batch's showDialog build a
			// fresh one starting at zero.
			dismissDialog(PROGRESS_BAR_TYPE);
			removeDialog(PROGRESS_BAR_TYPE);
			
			try
			{
				// Runs after every batch, whether or not it succeeded.
				useCustomCategoryAsMain();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
			
			String toastMessage;
			
			if (success) 
			{
				Log.d("TAG", "Upload successful");
				realFilename = "";
				toastMessage = "Job's done";
			} 
			else 
			{
				Log.d("TAG", "Upload failed");
				toastMessage = "Upload failed";
			}
			
			// Centered vertically so the result is easy to see over the menu rows.
			final Toast toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}

		@Override
		protected void onCancelled() 
		{
		}
	}
}
