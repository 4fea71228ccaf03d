/*
 * Singleton wrapper around one TextToSpeech instance, kept in static fields together with the last
 * applied locale, that apply's result and the default engine name seen at creation. initEngine
 * creates the engine once; applyLanguage calls setLanguage only when the requested locale differs
 * from the current one. parseLocale turns tags split by '-' or '_' into Locale objects, and
 * resetEngine drops the engine when the system default engine has changed, so the next initEngine
 * builds a fresh one. Display names are built in the device's default locale.
 */
package ch.welvitix.speecher.zdbsrvc;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Locale;

public class TtsEngine {
  private static volatile TtsEngine instance=null;
  private static TextToSpeech tts;
  public static ArrayList<Locale> locales;
  private static final Object lock = new Object(); // lock object for TtsEngine
  private static Locale currentLocale;
  private static String defaultEngine;
  /**
   * The value -1000 means no language has been applied yet; initEngine and resetEngine restore it.
   */
  private int languageResult = -1000;


  private TtsEngine() {}

  static TtsEngine getInstance(){
    TtsEngine localInstance = instance;
    if (localInstance == null) {
      synchronized (lock) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new TtsEngine();
        }
      }
    }
    return localInstance;
  }

  public TextToSpeech getTts(){
    return tts;
  }
  public String getLocaleName(Locale loc) {
    String ret;
    ret = loc.getDisplayLanguage(Locale.getDefault()) + " (" + loc.getDisplayCountry(Locale.getDefault());
    String variant = loc.getDisplayVariant(Locale.getDefault());
    if (variant!=null && variant.length()>0)
      ret += ", " + loc.getDisplayVariant(Locale.getDefault());
    ret += ")";
    return ret;
  }

  /**
   * Same text as getLocaleName with a leading slash, e.g. "/German (Switzerland)" for de_CH under
   * an English default locale.
   */
  public String formatLocale(Locale loc) {
    String ret = "/";
    ret += loc.getDisplayLanguage(Locale.getDefault()) + " (" + loc.getDisplayCountry(Locale.getDefault());
    String variant = loc.getDisplayVariant(Locale.getDefault());
    if (variant!=null && variant.length()>0)
      ret += ", " + loc.getDisplayVariant(Locale.getDefault());
    ret += ")";
    return ret;
  }

  /**
   * Splits at the first '-', or at the first '_' if there is no '-', and again at the next
   * separator: "en-US" gives en/US, "de_CH_x" gives de/CH/x, and "fr" gives a language only.
   */
  public Locale parseLocale(String langSpec) {
    Locale locale = null;
    int pos0 = langSpec.indexOf('-');
    if (pos0<0)
      pos0 = langSpec.indexOf('_');
    if (pos0<0)
      locale = new Locale(langSpec);
    else {
      String language = langSpec.substring(0, pos0);
      pos0 += 1;
      int pos1 = langSpec.indexOf('-', pos0);
      if (pos1 < 0)
        pos1 = langSpec.indexOf('_', pos0);
      if (pos1 < 0) {
        String country = langSpec.substring(pos0);
        locale = new Locale(language, country);
      } else {
        String country = langSpec.substring(pos0, pos1);
        pos1 += 1;
        String variant = langSpec.substring(pos1);
        locale = new Locale(language, country, variant);
      }
    }
    return locale;
  }
  public void initEngine(Context ctx, TextToSpeech.OnInitListener onInitListener) {
    // While an engine exists, calls do nothing and the new listener is never called, so its onInit
    // will not run.
    if (tts==null) {
      tts = new TextToSpeech(ctx, onInitListener);
      currentLocale = null;
      languageResult = -1000;
      defaultEngine = tts.getDefaultEngine();
    }
  }
  /**
   * Only the three LANG_*_AVAILABLE codes count as success; ERROR, missing data, unsupported and
   * the -1000 sentinel do not.
   */
  private boolean isSuccessCode(int lastResult) {
    if (lastResult != TextToSpeech.ERROR) {
      switch (lastResult) {
        case TextToSpeech.LANG_AVAILABLE:
          return true;
        case TextToSpeech.LANG_COUNTRY_AVAILABLE:
          return true;
        case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
          return true;
      }
    }
    return false;
  }

  private int applyLanguage(Locale locale) {
    // For the locale already current, no engine call is made and the last stored result is
    // returned.
    int ret = languageResult;
    if (currentLocale == null || !currentLocale.equals(locale)) {
      ret = tts.setLanguage(locale);
    }
    return ret;
  }
  public int setLanguageByTag(String tag) {
    Locale locale = null;
    int res = -1000;
    if (tag != null) {
      try {
        locale = parseLocale(tag);
      } catch (Exception ex) {
        ;
      }
      if(locale != null) {
        res = applyLanguage(locale);
      }
    }
    // On failure, a null locale or no change, the stored result becomes SUCCESS and currentLocale
    // is reread from the engine; otherwise the new locale and its result are kept. The raw result
    // is returned, -1000 for a null or unparseable tag.
    if (!isSuccessCode(res) || locale==null || locale.equals(currentLocale)) {
      languageResult = TextToSpeech.SUCCESS;
      currentLocale = tts.getLanguage();
    }
    else {
      languageResult = res;
      currentLocale = locale;
    }
    return res;
  }

  public String getEngineName() {
    return defaultEngine;
  }

  public Locale getCurrentLocale() {
    return currentLocale;
  }

  /**
   * Unlike setLanguageByTag, the locale is stored even when setLanguage fails.
   */
  public void setLocale(Locale locale) {
    int ret = applyLanguage(locale);
    languageResult = ret;
    currentLocale = locale;
  }

  public void resetEngine() {
    // Acts only when the system default engine differs from the recorded one; the engine is shut
    // down and nulled, so initEngine builds a new one.
    if(tts != null && defaultEngine != null && defaultEngine.compareTo(tts.getDefaultEngine()) != 0){
      tts.stop();
      tts.shutdown();
      defaultEngine = tts.getDefaultEngine();
      tts = null;
      currentLocale = null;
      languageResult = -1000;
    }
  }
  public void shutdown(){
    if (tts!=null) {
      tts.shutdown();
      tts = null;
    }
  }

}
