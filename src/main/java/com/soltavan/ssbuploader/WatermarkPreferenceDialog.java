/*
 * Dialog preference that logs whether it was closed with the positive button and, only then, loads
 * the "AppPrefs" shared preferences into mAppPrefs; nothing is written to them.
 */
package com.soltavan.ssbuploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

public class WatermarkPreferenceDialog extends DialogPreference {
	
	LoginActivity loginActivity;
	
	Context prefContext;
	
	SharedPreferences mAppPrefs;

    public static final String APP_PREFERENCES = "AppPrefs";
    
    public WatermarkPreferenceDialog(Context oContext, AttributeSet attrs) {
        super(oContext, attrs);
        // Kept so onDialogClosed can open the shared preferences.
        this.prefContext = oContext;
    }

	@SuppressWarnings("deprecation")
	@Override
    protected void onDialogClosed(boolean positiveResult) {
        Log.d("WATERMARK", "Result: " + positiveResult);
        if (positiveResult){
        	mAppPrefs = prefContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        }
    }

}
