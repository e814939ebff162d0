/*
 * Application singleton that keeps static state for login and for the preference list parsed from
 * server text. Login reads the saved username and password from the "AppPrefs" file and runs a
 * verification request on a background task. On success it opens the main menu with the user ID,
 * server and environment values parsed from the reply. Preference text goes in one "key=…" line at
 * a time through splitString, which can hand the value to getDefaultValue and splitValues, and the
 * result is stored in mPrefsList under mCurrentKey. init() must run before any parsing or lookup
 * because mPrefsList is only created there, and parsing passes its progress through static fields,
 * so parsing calls must not interleave.
 */
package com.soltavan.ssbuploader;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class SSBUploaderApp extends Application {
	
	/**
	 * Set in onCreate so that static methods can reach an application Context; it is null before
	 * that.
	 */
	private static SSBUploaderApp instance;
	
	private static HashMap<String, SSBWebPreferences> mPrefsList;
	private static SSBWebPreferences mWebPrefs;
	private static SSBAtomicPrefs mAtomicPrefs;
	/**
	 * Scratch state for one splitString call: mCurrentKey is the key being parsed,
	 * mCurrentDefaultValue is its chosen default, and mWebPrefs is the object that splitValues
	 * builds.
	 */
	private static String mCurrentKey;
	private static String mCurrentDefaultValue;
	private static boolean mWatermark;
	
	/**
	 * Loaded from "AppPrefs" by tryLoggingIn and read by loginTest and onPostExecute; init() sets
	 * them to null.
	 */
	private static String mUsername;
	private static String mPassword;
	
	private static UserLoginTask mAuthTask = null;
	
	private static UserData userData;
	private static String mCustomCategory;
    public static final String APP_PREFERENCES = "AppPrefs";
    public static final String APP_PREFERENCES_USERCATEGORY = "usercategory";
    public static final String APP_PREFERENCES_USERWATERMARK = "userwatermark";
    public static final String APP_PREFERENCES_USERQUALITY = "userquality";
    public static final String APP_PREFERENCES_USERWIDTH = "userwidth";

	@Override
	public void onCreate() {
	    super.onCreate();
	    instance = this;
	    userData = new UserData();
	    mCustomCategory = "";
	    mWatermark = false;
	}
	
	public static void setCustomCategory(String newCustomCategory) {
		mCustomCategory = newCustomCategory;
	}
	
	public static String getCustomCategory() {
		return mCustomCategory;
	}
	
	public static SSBUploaderApp getInstance() {
	    return instance;
	}
	
	public static HashMap<String, SSBWebPreferences> getPrefsList() {
		return mPrefsList;
	}
	
	public static SSBWebPreferences getWebPrefs(String key) {
		SSBWebPreferences webPrefs = mPrefsList.get(key);
		return webPrefs;
	}

	/**
	 * Reverse lookup that returns the title of the first choice whose value equals keyValue. For
	 * example, with choices Low|1,High|2, a keyValue of 2 gives "High". It returns null for an
	 * unknown key, for a plain value with no choices, or when nothing matches. keyValue must not
	 * be null, because it is unboxed.
	 */
	public static String getStringFromPrefsKey(String prefName, Integer keyValue) {

		SSBWebPreferences tmpPrefs;
		String key;
		Integer value;
		
		tmpPrefs = getWebPrefs(prefName);
		if (tmpPrefs == null) return null;
		
		List<SSBAtomicPrefs> tmpAtomics = tmpPrefs.atomicPrefsArray;
		
		Log.d("HASH", "key: " + prefName);
		Log.d("HASH", "defaultValue: " + tmpPrefs.defaultValue);
		
		if (tmpAtomics != null) {
			for (int i = 0; i < tmpAtomics.size(); i++) {
				SSBAtomicPrefs atomic = tmpAtomics.get(i);
				key = atomic.prefsTitle;
				value = atomic.prefsValue;
				Log.d("HASH", "key: " + key + ", value: " + value);
				
				if (keyValue.intValue() == value.intValue()) {
					return key;
				}
			}
		}
		
		return null;
	}
	
	public static void init() {
		mPrefsList = new HashMap<String, SSBWebPreferences>();
		mUsername = null;
		mPassword = null;
	}
	
	/**
	 * Parses one "title|value" piece, so "High|2" gives title "High" and value 2. A piece without
	 * "|" gives null, pieces after the second are ignored, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public static SSBAtomicPrefs separateValueAndTitle(String valuesString) {
		// Split into title/value
		String[] separated = valuesString.split("\\|");
		
        if (separated.length == 1) return null;
        
		String defaultValue = separated[0];
        String values = separated[1];
        Integer intValue = Integer.parseInt(values);
        
        SSBAtomicPrefs atomicPrefs = new SSBAtomicPrefs();
        atomicPrefs.prefsTitle = defaultValue;
        atomicPrefs.prefsValue = intValue;
	        
		return atomicPrefs;
	}
	
	/**
	 * Builds a fresh mWebPrefs from a comma-separated choice list using mCurrentDefaultValue, so
	 * getDefaultValue must set that value first. Pieces that are not title|value pairs are
	 * skipped.
	 */
	public static void splitValues(String valuesString) {
		// Split into pieces with each value
		String[] separated = valuesString.split(",");
        if (separated.length == 0) return;

		// Create N atomic objects
		mWebPrefs = new SSBWebPreferences();
		mWebPrefs.defaultValue = mCurrentDefaultValue;
		mWebPrefs.atomicPrefsArray = new ArrayList<SSBAtomicPrefs>();
        
        for (int i = 0; i < separated.length; i++) {
        	String values = separated[i];
        	
        	SSBAtomicPrefs atomicPrefs = separateValueAndTitle(values);
        	if (atomicPrefs != null) {
        		mWebPrefs.atomicPrefsArray.add(atomicPrefs);
        	}
        }
	}
	
	/**
	 * Handles "default~choices". For example, "2~Low|1,High|2" sets the default to "2" and stores
	 * two choices under mCurrentKey. A value that splits into one piece returns early and keeps
	 * whatever splitString already stored for the key.
	 */
	public static void getDefaultValue(String valuesString) {
		// Split ~ apart
		String[] separated = valuesString.split("~");
        if (separated.length == 1) return;
        
        String defaultValue = separated[0];
        String values = separated[1];

        // An empty category default falls back to the user's saved category, or to "-3" when none
        // is saved.
        if ((mCurrentKey.equals("upl_category")) && (defaultValue.equals(""))) {
	  		Context appContext = getInstance();
	  		SharedPreferences mAppPrefs = appContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

	  		String tmpValue = mAppPrefs.getString(APP_PREFERENCES_USERCATEGORY, "");
	  		if (tmpValue.length() > 0) {
	  			mCurrentDefaultValue = tmpValue;
	  		} else {
		  		mCurrentDefaultValue = "-3";
	 		}
        } else {
        	mCurrentDefaultValue = defaultValue;
        }
        
        splitValues(values);
        mPrefsList.put(mCurrentKey, mWebPrefs);
	}
	
	/**
	 * Stores a plain value with no choice list, so getStringFromPrefsKey returns null for this
	 * key.
	 */
	public static void createSimplePrefsObject(String values) {
		SSBWebPreferences webPrefs = new SSBWebPreferences();
		webPrefs.defaultValue = values;
		webPrefs.atomicPrefsArray = null;
		mPrefsList.put(mCurrentKey, webPrefs);
	}
	
	/**
	 * Loads the saved credentials, which are empty strings when absent, and starts the login task;
	 * the outcome arrives later in onPostExecute.
	 */
	public static void tryLoggingIn() {
		Log.d("APPLOGIN", "tryLoggingIn()\n");
		
		Context appContext = getInstance();
		
  		PreferenceManager.getDefaultSharedPreferences(appContext);
        String APP_PREFERENCES_USERNAME = "username";
        String APP_PREFERENCES_PASSWORD = "password";
		SharedPreferences mAppPrefs = appContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        mUsername = mAppPrefs.getString(APP_PREFERENCES_USERNAME, "");
        mPassword = mAppPrefs.getString(APP_PREFERENCES_PASSWORD, "");
        Log.d("PREFS", "Username: " + mUsername);

		mAuthTask = new UserLoginTask();
		mAuthTask.execute((Void) null);
	}
	
	/**
	 * Parses one "key=values" line. Only the first two "=" pieces are used, and a line without "="
	 * is ignored. The server's watermark value is replaced by the user's saved choice, or by "-1"
	 * if none is saved.
	 */
	public static void splitString(String inputString) {
		// Split into key/value
  		String[] separated = inputString.split("=");
        if (separated.length == 1) return;
        
        String key = separated[0];
        String values = separated[1];
        
        if (key.equals("uplApplyWmark")) {
	  		Context appContext = getInstance();
	  		SharedPreferences mAppPrefs = appContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

	  		String tmpValue = mAppPrefs.getString(APP_PREFERENCES_USERWATERMARK, "");
	  		if (tmpValue.length() > 0) {
	  			values = tmpValue;
	  		} else {
		  		values = "-1";
	 		}
        }
        	
        mCurrentKey = key;
        mPrefsList.put(key, null);
  		
        Integer tildeIndex = values.indexOf("~");
        // A value without "~" is stored as it is, and the getDefaultValue call below then finds
        // one piece and returns, keeping this object.
        if (tildeIndex == -1) {
        	createSimplePrefsObject(values);
        }
        
        getDefaultValue(values);
	}
	
	/**
	 * Joins every line with a trailing "\n" and then closes the stream; bytes are decoded with the
	 * platform default charset.
	 */
	private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is),1000);
        for (String line = r.readLine(); line != null; line =r.readLine()){
                sb.append(line);
                sb.append("\n");
        }
        is.close();
        return sb.toString();
	}

	/**
	 * Credentials are URL-encoded, and String.valueOf turns a null field into the text "null".
	 * Errors while reading are logged and leave "" as the result, while a failure to open the
	 * connection propagates as IOException.
	 */
	public static String loginTest(String url) throws IOException {
        String result = "";                        

        String httpRequestString = "https://www.uploader-service.example/login.php?mode=verify&username="
                + URLEncoder.encode(String.valueOf(mUsername), "UTF-8")
                + "&user_password=" + URLEncoder.encode(String.valueOf(mPassword), "UTF-8");
        
        URL requestURL = new URL(httpRequestString);
        HttpURLConnection urlConnection = (HttpURLConnection) requestURL.openConnection();
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            result = readStream(in);
        }
        catch(Exception e) {
            Log.e("log_tag", "Error in http connection "+e.toString()); 
        } finally {
        	urlConnection.disconnect();	        	
        }

        return result;
	}
	
	/**
	 * Runs the check off the main thread and reports on it; the fields carry the parsed reply
	 * values to onPostExecute.
	 */
	public static class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		String loginResponseString = null;
		String userID;
		String appServer;
		String env;
		String IM;
		
		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return false;
			}
			
			try {
				loginResponseString = loginTest(null);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			Log.d("APPLOGIN", "Login response string: " + loginResponseString);

			Boolean loginResult = false;
			
			// A reply starting with "FAIL" or lacking "userid" fails, and so does the "" that
			// loginTest returns after an error.
			if (loginResponseString.startsWith("FAIL")) {
				loginResult = false;
			}
			else if (loginResponseString.contains("userid") == false) {
				loginResult = false;
			} else {
				// Expects four non-blank lines in this order: user ID, app server, environment,
				// image server, each as "key=value". The value taken is the text between the first
				// and second "=". Blank lines are skipped, and a missing line or value throws
				// NoSuchElementException.
				StringTokenizer tokens = new StringTokenizer(loginResponseString, "\n");
				
				// Line 1: user ID (key=value)
				String userIDRawString = tokens.nextToken();

				StringTokenizer userIDtokens = new StringTokenizer(userIDRawString, "=");
				userIDtokens.nextToken();
				userID = userIDtokens.nextToken();

				// Line 2: app server (key=value)
				String appServerRawString = tokens.nextToken();

				StringTokenizer appServerTokens = new StringTokenizer(appServerRawString, "=");
				appServerTokens.nextToken();
				appServer = appServerTokens.nextToken();

				// Line 3: environment (key=value)
				String envRawString = tokens.nextToken();

				StringTokenizer envTokens = new StringTokenizer(envRawString, "=");
				envTokens.nextToken();
				env = envTokens.nextToken();

				// Line 4: image server (key=value)
				String IMRawString = tokens.nextToken();

				StringTokenizer IMTokens = new StringTokenizer(IMRawString, "=");
				IMTokens.nextToken();
				IM = IMTokens.nextToken();
				
				loginResult = true;
			}

			
			
			return loginResult;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			Context appContext = getInstance();
			if (success) {
				Log.d("APPLOGIN", "Success!\n");
				Intent intent = new Intent(appContext, MainMenuActivity.class);
				// Required because the activity is started from the application context rather
				// than from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("USERNAME", mUsername);
				intent.putExtra("USER_ID", userID);
				intent.putExtra("ENV", env);
				intent.putExtra("IM", IM);
				intent.putExtra("APPSERVER", appServer);
				appContext.startActivity(intent);
			} else {
				Log.d("APPLOGIN", "FAILED LOGIN\n");
				Toast.makeText(appContext, "Login failed", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
