/*
 * Builds the upload settings screen from the preference XML and fills its list and checkbox
 * entries from the web preferences that SSBUploaderApp.getWebPrefs returns. Each choice is written
 * at once to the "AppPrefs" shared preferences through setPreference, with the category list also
 * able to set a custom name in SSBUploaderApp. Pressing back starts WritePrefsTask. That task
 * waits one second, builds a GET request from the stored user and setting values, and reads the
 * server reply. Preferences are looked up by key, so setListPreferenceData must run after
 * addPreferencesFromResource.
 */
package com.soltavan.ssbuploader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.EditText;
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
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public class UserSettingsActivity extends PreferenceActivity implements 
	Preference.OnPreferenceClickListener {

	/**
	 * Fetched again from getSharedPreferences before each read or write, so it always points at
	 * the "AppPrefs" file when used.
	 */
	SharedPreferences mAppPrefs;
	
	/**
	 * Name of the shared preferences file; WatermarkPreferenceDialog opens the same name.
	 */
	public static final String APP_PREFERENCES = "AppPrefs";
	public static final String APP_PREFERENCES_USERNAME = "username";
	public static final String APP_PREFERENCES_USERID = "userid";
	public static final String APP_PREFERENCES_USERENV = "userenv";
	public static final String APP_PREFERENCES_USERAPPSERVER = "userappserver";
	public static final String APP_PREFERENCES_USERIMSCRIPT = "userimscript";
	
	/**
	 * Stored keys for the values chosen on this screen; setPreference maps each screen key to one
	 * of them.
	 */
	public static final String APP_PREFERENCES_USERQUALITY = "userquality";
	public static final String APP_PREFERENCES_USERWIDTH = "userwidth";
	public static final String APP_PREFERENCES_USERWATERMARK = "userwatermark";
	public static final String APP_PREFERENCES_USERCATEGORY = "usercategory";

	/**
	 * Set from the intent's "PREFS" extra when extras exist; the lists themselves are built from
	 * SSBUploaderApp.getWebPrefs.
	 */
	private static HashMap<String, SSBWebPreferences> mPrefsList;

	private WritePrefsTask mWritePrefsTask = null;
	
	/**
	 * Holds the trimmed text last entered in the custom category dialog.
	 */
	private String customCategory = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Settings");
		addPreferencesFromResource(R.xml.settings);
		
		customCategory = "";
		
		mAppPrefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		String userName = mAppPrefs.getString(APP_PREFERENCES_USERNAME, "");
		
		Log.d("PREFS", "Username: " + userName);
		
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
    		mPrefsList = extras.getParcelable("PREFS");
        } 			
        
		// Each key must name a preference in R.xml.settings, because findPreference's result is
		// cast and used without a null check.
		setListPreferenceData("uplWidth");
		setListPreferenceData("uplQuality");
		setListPreferenceData("uplApplyWmark");
		setListPreferenceData("upl_category");
	
	}
	
	/**
	 * Logs the default value and every title/value pair of the web preference stored under key;
	 * does nothing when getWebPrefs returns null.
	 */
	private void dumpPrefs(String key){
		SSBWebPreferences tmpPrefs = SSBUploaderApp.getWebPrefs(key);
		if (tmpPrefs != null) {
			List<SSBAtomicPrefs> tmpAtomics = tmpPrefs.atomicPrefsArray;
			Log.d("HASH", "key: " + key);
			Log.d("HASH", "defaultValue: " + tmpPrefs.defaultValue);
			if (tmpAtomics != null){		
				for (int i = 0; i < tmpAtomics.size(); i++) {
					SSBAtomicPrefs atomic = tmpAtomics.get(i);
			        String key1= atomic.prefsTitle;  
			        Integer value = atomic.prefsValue;
 			        Log.d("HASH" , "key: " + key1 + ", value: " + value); 			
				}
			}
		}

	}
	
	@Override
	public void onBackPressed() {
		Log.d("EVENT", "onBackPressed" );
		// A new task is made on each press because an AsyncTask instance can be executed only
		// once; super.onBackPressed does not wait for it.
		mWritePrefsTask = new WritePrefsTask();
		mWritePrefsTask.execute((Void) null); 
		super.onBackPressed();
	}
	
	/**
	 * Scans every entry and returns the title of the last one whose prefsValue equals defaultValue
	 * parsed as an int, or "Unknown" if none match; e.g. defaultValue "2" with entries
	 * (Low,1),(High,2) gives "High". A non-numeric defaultValue makes parseInt throw.
	 */
	protected String getDefaultValueString(SSBWebPreferences tmpPrefs, String prefName, String defaultValue){
		List<SSBAtomicPrefs> prefs; 
		Iterator<SSBAtomicPrefs> itr;
		String defaultValueString = "Unknown";

	    prefs = tmpPrefs.atomicPrefsArray; 
	    itr = prefs.iterator();
	    while(itr.hasNext()){
            SSBAtomicPrefs element = itr.next();
            if (element.prefsValue == Integer.parseInt(defaultValue)){
            	defaultValueString = element.prefsTitle;
            }
            System.out.printf(element +" %n");
	    }	
		return defaultValueString;
	}

	/**
	 * Sets one preference's starting state from the server default and attaches a change listener
	 * that saves each new choice; for list preferences it also builds the entries from the web
	 * preference's title/value pairs.
	 */
	protected void setListPreferenceData(String prefName) {
		List<SSBAtomicPrefs> tmpAtomics;
		SSBAtomicPrefs atomic;
		List<String> prefStrings;
		List<String> prefValues;
		
		ListPreference listPreference = null; 
		SSBWebPreferences tmpPrefs = SSBUploaderApp.getWebPrefs(prefName);
		String defaultValue = tmpPrefs.defaultValue;
		String defaultValueString = "Unknown";
		
	    // Copies the server default into the local preferences each time the screen opens, so
	    // stored values match what the screen shows.
	    setPreference(prefName, tmpPrefs.defaultValue);
	    
	    //Handle checkbox
	    if(!prefName.equals("uplApplyWmark")){
		    // Guards getDefaultValueString, whose parseInt would throw on an empty string.
		    if (defaultValue.length() != 0){
		    	defaultValueString = getDefaultValueString(tmpPrefs, prefName, defaultValue);
		    }  
		    listPreference = (ListPreference) findPreference(prefName);		   
		    listPreference.setSummary(defaultValueString);

	    }
	    else{
	    	CheckBoxPreference cbPref = (CheckBoxPreference)findPreference(prefName);
	    	// The watermark flag uses "-1" for off; any other default shows the box checked.
	    	if (defaultValue.equals("-1")){
	    		cbPref.setChecked(false);
	    	}
	    	else{
	    		cbPref.setChecked(true);
	    	}
	    	cbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    		 
	    		public boolean onPreferenceChange(Preference preference, Object o) {
	    			Log.d("CLICKED", "Preference clicked " + preference.getKey() + ", " + preference.getTitle());
	    			Log.d("Object", "Preference clicked " + o.toString());
	    			// Saves the same encoding back: checked gives "1", unchecked gives "-1".
	    			String newDefaultValueString = "-1";
	    				    			
	    			if (o.toString().equals("true")){
	    				newDefaultValueString = "1";
	    			}
	                  
    				setPreference(prefName, newDefaultValueString);
	    			
	    		    return true;
	    			}  		 
	    		});
	    }
	    
	    tmpAtomics = tmpPrefs.atomicPrefsArray; 
	    if (tmpAtomics != null){		

	    	prefStrings = new ArrayList<String>();
	    	prefValues = new ArrayList<String>();
	    	
	    	int indexOffset = 0;
	    	// Stays 0 when no entry matches the default, so the first entry is selected.
	    	int defaultValueIndex = 0;
		    // The category list gets a leading "Custom Category" entry with value 9999, shifting
		    // every later index by one; a default matching the entry at i = 2 is selected at index
		    // 3.
		    if (prefName.equals("upl_category")){
		    	prefStrings.add("Custom Category");
		    	prefValues.add("9999");
		    	indexOffset = 1;
		    }

		    for (int i = 0; i < tmpAtomics.size(); i++) {
				atomic = tmpAtomics.get(i);
		        String key= atomic.prefsTitle;  
		        String valueStr = Integer.toString(atomic.prefsValue);
		        if (valueStr.equals(defaultValue)){
		        	defaultValueIndex = i + indexOffset;		        	
		        }
		        prefStrings.add(key);
		        prefValues.add(valueStr);
		        Log.d("HASH" , "key: " + key + ", value: " + valueStr);
		    }
		    

	        CharSequence[] entries = prefStrings.toArray(new CharSequence[prefStrings.size()]);
	        CharSequence[] entryValues = prefValues.toArray(new CharSequence[prefValues.size()]);

	        // Entry values are set before setValueIndex, which reads the value at the given index
	        // from them.
	        listPreference.setEntryValues(entryValues);
	        listPreference.setValueIndex(defaultValueIndex);
	        listPreference.setEntries(entries);
		    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object o) {
					 // Choosing 9999 opens the name dialog instead of saving, so the stored
					 // category keeps its earlier value.
					 if (o.toString().equals("9999")) {
						 showCustomCategoryDialog(preference);
					 }
					 else{
						 // Any ordinary category clears a custom name set earlier.
						 SSBUploaderApp.setCustomCategory("");
		    			Log.d("CLICKED", "Preference clicked " + preference.getKey() + ", " + preference.getTitle());
		    			Log.d("Object", "Preference clicked " + o.toString());
		    			String defaultValueString = getDefaultValueString(tmpPrefs, prefName, o.toString());				    			
	    				setPreference(prefName, o.toString());
		    			preference.setSummary(defaultValueString);
					 }
					return true;
				}
		   	       
		    });
		}
	}
		    
	/**
	 * Asks for a custom category name; Ok stores it in SSBUploaderApp and shows it in the summary,
	 * Cancel clears it.
	 */
	private void showCustomCategoryDialog(final Preference preference) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		alert.setMessage("Enter the name of the custom category");		

		// Set an EditText view to get user input
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Trimmed input is used as is, so an empty name is accepted.
				customCategory = input.getText().toString().trim();
			 	SSBUploaderApp.setCustomCategory(customCategory);
				String summaryString = "Custom: " + customCategory;
				preference.setSummary(summaryString);
				Toast.makeText(getApplicationContext(), customCategory, Toast.LENGTH_SHORT).show();
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel clears the stored custom name but leaves the list value and summary as
				// they were.
				SSBUploaderApp.setCustomCategory("");
				dialog.cancel();
				return;
		  }
		});

		alert.show();
	}
		    
	/**
	 * Translates a screen key into its stored key and writes the value as a string; an unknown key
	 * writes nothing but still commits. The keys passed in all come from the string literals in
	 * onCreate.
	 */
	private void setPreference(String preferenceString, String valueString){

		mAppPrefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = mAppPrefs.edit();
		
		if (preferenceString == "uplQuality"){
			editor.putString(APP_PREFERENCES_USERQUALITY, valueString);
		}
		if (preferenceString == "uplWidth"){
			editor.putString(APP_PREFERENCES_USERWIDTH, valueString);
		}
		if (preferenceString == "uplApplyWmark"){
			editor.putString(APP_PREFERENCES_USERWATERMARK, valueString);
		}
		if (preferenceString == "upl_category"){
			editor.putString(APP_PREFERENCES_USERCATEGORY, valueString);
		}		
		Log.d("PREFS", "Key: " + preferenceString + ", val: " + valueString);
		// commit writes synchronously on the calling thread.
		editor.commit();		
	}
	
	 /**
	  * Reads the whole stream line by line, appending "\n" after each line including the last,
	  * then closes it; SSBUploaderApp.init is called first.
	  */
	 private static String readStream(InputStream is) throws IOException {
		SSBUploaderApp.init(); 
	     StringBuilder sb = new StringBuilder();
	     BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1000);
	     for (String line = reader.readLine(); line != null; line = reader.readLine()){
	       sb.append(line).append("\n");
	     }
	     Log.d("RESPONSE", sb.toString());
	     is.close();
	     return sb.toString();
	 }

	 
	 /**
	  * Sends the stored user identity and upload settings to the server as query parameters and
	  * returns the reply body.
	  */
	 public String writeUserPrefsToServer(String inURL) throws IOException {
		   String userName;
		   String userID;
		   String env;
		   String IMScript;
		   String appServer;
		   String result = "";

		   String quality;
		   String width;
		   String watermark;

		   mAppPrefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		   userName = mAppPrefs.getString(APP_PREFERENCES_USERNAME, "");
		   userID = mAppPrefs.getString(APP_PREFERENCES_USERID, "");
		   env = mAppPrefs.getString(APP_PREFERENCES_USERENV, "");
		   IMScript = mAppPrefs.getString(APP_PREFERENCES_USERIMSCRIPT, "");
		   appServer = mAppPrefs.getString(APP_PREFERENCES_USERAPPSERVER, "");
		   
		   quality = mAppPrefs.getString(APP_PREFERENCES_USERQUALITY, "");
		   width = mAppPrefs.getString(APP_PREFERENCES_USERWIDTH, "");
		   watermark = mAppPrefs.getString(APP_PREFERENCES_USERWATERMARK, "");

		   // Server, environment and script are joined with no separators, so the stored values
		   // must carry their own slashes; only the user name is URL-encoded.
		   String url = "https://" + appServer +  env + IMScript 
						+"?pagemode=iosuplSetpref&username=" + URLEncoder.encode(userName, "UTF-8") + "&userid=" + userID + "&uplQuality=" + quality + "&uplWidth=" + width + "&uplApplyWatermark=" + watermark;
				
		   Log.d("URL", url);
		   URL requestURL = new URL(url);
		   //Connect to the server over HTTPS
		   HttpURLConnection urlConnection = (HttpURLConnection) requestURL.openConnection();
		   // Read errors are logged and swallowed, leaving result empty, which WritePrefsTask
		   // counts as success because it does not start with "FAIL"; errors from building the URL
		   // or opening the connection are thrown to the caller.
		   try {
		     InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		     result = readStream(in);
		     Log.d("TAG", "Result: " + result);
		 } catch (Exception e) {
			 Log.e("log_tag", "Error in http connection "+e.toString());
		 } finally {  
		   urlConnection.disconnect();
		 }
		return result;
	  }
	 
		@Override
		protected void onPostCreate(Bundle savedInstanceState) {
			super.onPostCreate(savedInstanceState);
}


	/**
	 * Acts only on a ListPreference keyed "prefWidth", giving it two fixed entries with values "1"
	 * and "2" and default "1"; any other preference returns false.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference instanceof ListPreference) {
			if (preference.getKey().equals("prefWidth")) {
				ListPreference lp = (ListPreference) preference;
				CharSequence[] entries = { "English", "French"};
				CharSequence[] entryValues = { "1", "2"};
				lp.setEntries(entries);
				lp.setDefaultValue("1");
				lp.setEntryValues(entryValues);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs the server write off the main thread and reports only through the log.
	 */
	public class WritePrefsTask extends AsyncTask<Void, Void, Boolean> {
		
		String responseString = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Pauses one second first; if interrupted, returns false without contacting the
				// server.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return false;
			}
			try {
				responseString = writeUserPrefsToServer(null);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			// A reply starting with "FAIL" is the only server answer treated as failure.
			if (responseString.startsWith("FAIL")==true){
				return false;
			}			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			if (success) {
				Log.d("TAG", "Get prefs successful");			
			} else {
				Log.d("TAG", "Get prefs failed");				
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}

}
