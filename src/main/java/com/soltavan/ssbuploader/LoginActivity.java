/*
 * Shows the login form. Tapping sign in stores the typed username and password in the AppPrefs
 * SharedPreferences and then starts the app-wide login through SSBUploaderApp.
 */
package com.soltavan.ssbuploader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class LoginActivity extends Activity {
	public static final String APP_PREFERENCES = "AppPrefs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		final EditText usernameView = (EditText) findViewById(R.id.username);
		final EditText passwordView = (EditText) findViewById(R.id.password);
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// tryLoggingIn reads the credentials from AppPrefs.
				SharedPreferences.Editor editor = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
				editor.putString("username", usernameView.getText().toString());
				editor.putString("password", passwordView.getText().toString());
				// commit writes before it returns, so both values are stored before tryLoggingIn
				// runs.
				editor.commit();
				SSBUploaderApp.tryLoggingIn();
			}
		});
	}
}
