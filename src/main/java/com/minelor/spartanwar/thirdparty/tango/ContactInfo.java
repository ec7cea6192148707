/*
 * Declares an empty class with no members, so it holds no data.
 */
package com.minelor.spartanwar.thirdparty.tango;

public class ContactInfo 
{
}
