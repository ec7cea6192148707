/*
 * Lists the platform channels; GameConfig fixes its own to gp_android.
 */
package com.minelor.spartanwar.consts;

public enum PlatformChannel {
	gp_android,
    Other
}
