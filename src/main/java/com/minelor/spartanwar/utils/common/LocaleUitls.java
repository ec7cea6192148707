/*
 * Converts between three language-code schemes: the short codes sent from Lua, such as "cn" or
 * "ger"; iOS-style codes, such as "zh_Hans" or "de"; and Java Locale values or language strings.
 * getIOSLanguageCodeFromLua feeds CommonUtils.setLocale, and getLocaleByIOSLanguageCode turns an
 * iOS code into a Locale. Every comparison is exact and case-sensitive except the one in
 * getIOSLanguageCodeFromJava, and every method throws on a null argument.
 */
package com.minelor.spartanwar.utils.common;

import com.facebook.R;
import com.minelor.spartanwar.GameActivity;

import java.util.Locale;

public class LocaleUitls {
   private static final String TAG = "LocaleUitls";
   private static final boolean DEBUG = false;

   /**
    * Both Chinese variants collapse to "zh", so the simplified and traditional distinction is
    * lost; other codes are returned unchanged.
    */
   public static String getJavaLanguageCodeFromIOS(String iosLanguageCode) {
      if (iosLanguageCode.equals("zh_Hans")) {
         iosLanguageCode = Locale.CHINESE.getLanguage();
      }
      else if (iosLanguageCode.equals("zh_Hant")) {
         iosLanguageCode = Locale.CHINESE.getLanguage();
      }
      return iosLanguageCode;
   }

   public static String getIOSLanguageCodeFromJava(String javaCode) {
      // "zh" in any letter case is replaced by the app's language string resource; any other code
      // is returned as given.
      if (javaCode.compareToIgnoreCase(Locale.CHINESE.getLanguage()) == 0) {
         return GameActivity.gameActivity.getString(R.string.language);
      }
      return javaCode;
   }
   
   /**
    * Codes with no match, including "en", fall back to Locale.US; "pt", "es" and "ru" get
    * language-only locales with no country.
    */
   public static Locale getLocaleByIOSLanguageCode(String iosLanguageCode) {
      if (iosLanguageCode.equals("zh_Hans")) {
         return Locale.SIMPLIFIED_CHINESE;
      }
      if (iosLanguageCode.equals("zh_Hant")) {
         return Locale.TRADITIONAL_CHINESE;
      }
      if (iosLanguageCode.equals("ja")) {
         return Locale.JAPAN;
      }
      if (iosLanguageCode.equals("de")) {
         return Locale.GERMANY;
      }
      if (iosLanguageCode.equals("fr")) {
         return Locale.FRANCE;
      }
      if (iosLanguageCode.equals("ko")) {
         return Locale.KOREA;
      }
      if (iosLanguageCode.equals("it")) {
         return Locale.ITALY;
      }
      if (iosLanguageCode.equals("pt")) {
         return new Locale("pt");
      }
      if (iosLanguageCode.equals("es")) {
         return new Locale("es");
      }
      if (iosLanguageCode.equals("ru")) {
         return new Locale("ru");
      }
      return Locale.US;
   }

   /**
    * Unknown or empty codes yield "en"; for example, "po" gives "pt" and "sp" gives "es".
    */
   public static String getIOSLanguageCodeFromLua(String languageCode) {
      String ret = "en";

      if (languageCode.equals("cn"))
         ret = "zh_Hans";
      else if (languageCode.equals("zh")) {
         ret = "zh_Hant";
      }
      else if (languageCode.equals("jp")) {
         ret = "ja";
      }
      else if (languageCode.equals("ger")) {
         ret = "de";
      }
      else if (languageCode.equals("fr")) {
         ret = "fr";
      }
      else if (languageCode.equals("kr")) {
         ret = "ko";
      }
      else if (languageCode.equals("it")) {
         ret = "it";
      }
      else if (languageCode.equals("po")) {
         ret = "pt";
      }
      else if (languageCode.equals("sp")) {
         ret = "es";
      }
      else if (languageCode.equals("ru")) {
         ret = "ru";
      }

      return ret;
   }
}
