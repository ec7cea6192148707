/*
 * Declares static native methods that Java callers use to pass string results to native code, in
 * success and failure pairs named for friend lists, invites, gifts, link sharing and story
 * sharing, each taking an ID or error text, plus two login calls. init logs a line, then calls
 * initJNI to bind the native side.
 */
package com.minelor.spartanwar.utils.socail;

import android.util.Log;

public class SoCailUtils {
	public static void init() {
		Log.e("devtag", "SoCailUtil sinit() ");
		initJNI();
	}

	private static native void initJNI();

	public native static void FBOnGetFriendsListSucceeded(String id);

	public native static void FBOnGetFriendsListFailed(String errorinfo);

	public native static void FBOnInviteFriendsSucceeded(String id);

	public native static void FBOnInviteFriendsFailed(String errorinfo);

	public native static void FBOnSendGiftSuccess(String giftid);

	public native static void FBOnSendGiftFailed(String errorinfo);

	public native static void FBOnShareLinkSuccess(String id);

	public native static void FBOnShareLinkFailed(String errorinfo);

	public native static void FBOnShareGraphStorySucceeded(String id);

	public native static void FBOnShareGraphStoryFailed(String errorinfo);

	public native static void FBOnLogin(boolean error, String id, String resultinfo, String expirestime,
			String username);

	public native static void onFBLoginSucess(boolean loginRet, String user_id, String token, String expirestime);

}
