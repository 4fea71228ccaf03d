/*
 * Stand-in for the device's text-to-speech engine: a Robolectric shadow of
 * android.speech.tts.TextToSpeech, registered in robolectric.properties for the start and the
 * tests. Once created it reports onInit(SUCCESS) on the main thread, as an engine does once bound.
 * It has three voices: English (US) and German installed, French as a network voice only.
 * Utterances are spoken one after another; each reports onStart, then onDone after a time that
 * grows with its length on the host's clock. QUEUE_FLUSH and stop() drop what is still queued.
 */
package ch.welvitix.speecher.stubs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(TextToSpeech.class)
public class EngineShadow {
    static final Locale[] VOICES = {Locale.US, Locale.GERMANY, Locale.FRANCE};
    static final Locale NETWORK_ONLY = Locale.FRANCE;

    /** What was spoken, in order, and what is being spoken now (null when silent). */
    public static final List<String> spoken = new CopyOnWriteArrayList<>();
    public static volatile String speaking;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<String[]> queue = new ArrayDeque<>();
    private volatile UtteranceProgressListener progress;
    private volatile int run;
    private Locale language = Locale.US;

    /** The voices as the engine's TTS data check lists them. */
    public static ArrayList<String> voiceNames() {
        ArrayList<String> names = new ArrayList<>();
        for (Locale voice : VOICES)
            names.add(voice.toLanguageTag());
        return names;
    }

    @Implementation
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        // The engine and package arguments are ignored and onInit always reports SUCCESS, unlike
        // Android, which binds the named or default engine and can report ERROR.
        main.post(() -> listener.onInit(TextToSpeech.SUCCESS));
    }

    @Implementation
    protected int initTts() {
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected String getDefaultEngine() {
        // A fixed name, unlike Android, where this is the user's default engine.
        return "ch.welvitix.speecher.stubs.engine";
    }

    @Implementation
    protected int setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        progress = listener;
        return TextToSpeech.SUCCESS;
    }

    /** The installed voice for the locale's language, the one of its country first; null if none. */
    private static Locale findVoice(Locale locale) {
        Locale found = null;
        for (Locale voice : VOICES) {
            if (voice.getISO3Language().equals(locale.getISO3Language())
                    && (found == null || voice.getISO3Country().equals(iso3Country(locale))))
                found = voice;
        }
        return found;
    }

    /** As on Android, where a three-letter country is its own ISO3 code. */
    private static String iso3Country(Locale locale) {
        return locale.getCountry().length() == 3 ? locale.getCountry() : locale.getISO3Country();
    }

    @Implementation
    protected int isLanguageAvailable(Locale locale) {
        try {
            Locale voice = findVoice(locale);
            if (voice == null)
                return TextToSpeech.LANG_NOT_SUPPORTED;
            return voice.getISO3Country().equals(iso3Country(locale))
                    ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
        } catch (MissingResourceException e) {
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
    }

    @Implementation
    protected int setLanguage(Locale locale) {
        int result = isLanguageAvailable(locale);
        if (result >= TextToSpeech.LANG_AVAILABLE)
            language = locale;
        return result;
    }

    @Implementation
    protected Locale getLanguage() {
        return language;
    }

    @Implementation
    protected Set<String> getFeatures(Locale locale) {
        try {
            Locale voice = findVoice(locale);
            if (voice == null)
                return Collections.emptySet();
            Set<String> features = new HashSet<>();
            features.add(voice == NETWORK_ONLY ? TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS
                    : TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS);
            return features;
        } catch (MissingResourceException e) {
            return null;
        }
    }

    @Implementation
    protected synchronized int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        if (queueMode == TextToSpeech.QUEUE_FLUSH)
            stop();
        queue.add(new String[] {text.toString(), utteranceId});
        if (speaking == null)
            next();
        return TextToSpeech.SUCCESS;
    }

    private synchronized void next() {
        String[] utterance = queue.poll();
        speaking = utterance == null ? null : utterance[0];
        if (utterance == null)
            return;
        spoken.add(utterance[0]);
        int current = run;
        main.post(() -> {
            if (current == run && progress != null)
                progress.onStart(utterance[1]);
        });
        main.postDelayed(() -> done(current, utterance[1]), 200 + 40L * utterance[0].length());
    }

    private void done(int current, String utteranceId) {
        if (current == run && progress != null)
            progress.onDone(utteranceId);
        synchronized (this) {
            if (current == run)
                next();
        }
    }

    @Implementation
    protected synchronized int stop() {
        ++run;
        queue.clear();
        speaking = null;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected void shutdown() {
        // Only stops, so speak still works afterwards, unlike Android, where shutdown releases the
        // engine and later calls return ERROR.
        stop();
    }
}
