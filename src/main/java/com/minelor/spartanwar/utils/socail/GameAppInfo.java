/*
 * Declares a public class whose body holds no members.
 */
package com.minelor.spartanwar.utils.socail;

public class GameAppInfo {
}
