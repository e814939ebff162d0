/*
 * Holds string fields for one user, all null on creation; only username has a getter.
 */
package com.soltavan.ssbuploader;

public class UserData {
	String username = null;
	String userID = null;
	String uploadbutton = null;
	String pagemode = null;
	String IMGpicker = null;
	String uplQuality = null;
	String uplWidth = null;
	String upl_category = null;
	String uplNewCat = null;
	String uplApplyWmark = null;
	String appURL = null;
	String appServer = null;
	String appEnv = null;
	String IMscript = null;
	
	public UserData() {
	}

	public String getusername() {
		return username;
	}
}
