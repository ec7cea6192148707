/*
 * Groups two static string constants, an app id and an app secret, under the nested Const class.
 */
package com.minelor.spartanwar.thirdparty.facebook;

public class FacebookUtils 
{
	public static class Const {
		public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
		public static final String APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";
	}
}
