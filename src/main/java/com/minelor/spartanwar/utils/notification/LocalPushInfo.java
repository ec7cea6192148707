/*
 * Pairs a push's ID with its text; NotificationUtils stores these by fire time.
 */
package com.minelor.spartanwar.utils.notification;

class LocalPushInfo {
	public Long ntfID;
	public String alertBody;
}
