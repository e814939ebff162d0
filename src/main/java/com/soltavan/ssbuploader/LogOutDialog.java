/*
 * Preference dialog that, once confirmed, erases the app's saved settings and opens the login
 * screen. A cancelled dialog changes nothing.
 */
package com.soltavan.ssbuploader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

public class LogOutDialog extends DialogPreference {
	SharedPreferences mAppPrefs;
	Context prefContext;
	public static final String APP_PREFERENCES = "AppPrefs";
	LoginActivity loginActivity;

	public LogOutDialog(Context oContext, AttributeSet attrs) {
		super(oContext, attrs);
	    prefContext = oContext;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		Log.d("LOGOUT", "Result: " + positiveResult);
		
		if (positiveResult) {

			mAppPrefs = prefContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mAppPrefs.edit();
			// Removes every entry in the "AppPrefs" file, which also holds the saved username,
			// password, category and watermark choice.
			editor.clear();
			// commit() writes synchronously, so the login screen started next already sees the
			// cleared values.
			editor.commit();
			
			// Log out
			
			loginActivity = new LoginActivity();
			Intent myIntent = new Intent(prefContext, LoginActivity.class);
	        prefContext.startActivity(myIntent);
		}
		
	
	}

}
