/*
 * Copies a fixed set of EXIF tags (orientation, capture time, camera settings and GPS) from one
 * image file onto another. Calls must run in order: createInFile and readExifData gather values
 * from the source into exifData. Then createOutFile and writeExifData set those values on the
 * target and save it.
 */
package com.soltavan.ssbuploader;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies a photo's EXIF tags onto another image file.
 */
public class ExifHelper {
	private static final String[] TAGS = {
		ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
		ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
		ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS,
		ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
		ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
		ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
		ExifInterface.TAG_GPS_PROCESSING_METHOD
	};

	private ExifInterface inFile = null;
	private ExifInterface outFile = null;
	private HashMap<String, String> exifData = new HashMap<String, String>();

	public void createInFile(String filePath) throws IOException {
		inFile = new ExifInterface(filePath);
	}

	public void createOutFile(String filePath) throws IOException {
		outFile = new ExifInterface(filePath);
	}

	public void readExifData() {
		// Clearing first means a second source read through the same helper leaves none of the
		// first source's tags behind.
		exifData.clear();
		for (String tag : TAGS) {
			String value = inFile.getAttribute(tag);
			// Tags the source lacks are skipped, so they are never written as null and the target
			// keeps its own value for them.
			if (value != null) {
				exifData.put(tag, value);
			}
		}
	}

	public void writeExifData() throws IOException {
		for (Map.Entry<String, String> entry : exifData.entrySet()) {
			outFile.setAttribute(entry.getKey(), entry.getValue());
		}
		outFile.saveAttributes();
	}
}
