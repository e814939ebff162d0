/*
 * Queries the MediaStore for the file path of every external image and shows the paths as a
 * multiple-choice list. The upload button collects the ticked rows, in list order, into the result
 * and finishes with RESULT_OK.
 */
package com.soltavan.ssbuploader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the gallery's image files and returns the ticked paths in "MULTIPLEFILENAMES".
 */
public class MultiImageChooserActivity extends Activity {
	/**
	 * Filled once in onCreate; row i of the list is imagePaths.get(i) because the adapter is built
	 * on this same list.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>();
	private ListView imageList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_image_chooser);

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		// A null cursor leaves the list empty.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is DATA, the only column in the projection.
				imagePaths.add(cursor.getString(0));
			}
			cursor.close();
		}

		imageList = (ListView) findViewById(R.id.image_list);
		imageList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		imageList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, imagePaths));

		findViewById(R.id.upload_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> selected = new ArrayList<String>();
				SparseBooleanArray checked = imageList.getCheckedItemPositions();
				// Rows never ticked read as false, so an empty selection still returns RESULT_OK
				// with an empty list; leaving with Back never gets here, so the caller gets
				// RESULT_CANCELED instead.
				for (int i = 0; i < imagePaths.size(); i++) {
					if (checked.get(i)) {
						selected.add(imagePaths.get(i));
					}
				}
				Intent data = new Intent();
				data.putStringArrayListExtra("MULTIPLEFILENAMES", selected);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
