/*
 * Follows a text as it is read: the highlight and scroll position per sentence, the locks held
 * while reading, touch gestures for pause, jump and restart, the notice for a language without an
 * offline voice, closing with back, and what survives a restart. Each sentence in these texts is
 * spoken as its own utterance, which lets readOne step through them one at a time.
 */
package ch.welvitix.speecher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;

import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.dialog.ChoiceDialog;
import ch.welvitix.speecher.dialog.ConfirmDialog;
import ch.welvitix.speecher.stubs.EngineShadow;
import ch.welvitix.speecher.stubs.SystemHost;
import ch.welvitix.speecher.zdbsrvc.TtsController;
import ch.welvitix.speecher.zdbsrvc.ZdbService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

public class ReadingTest extends AppCase {
    static final String FIRST = "The first sentence of this text runs a little longer than eighty characters, so it ends here.";
    static final String SECOND = "The second sentence is also long enough to be read as a sentence of its own by the app.";
    static final String THIRD = "Short end.";
    /**
     * Joining by newlines keeps offsets like TEXT.indexOf(SECOND) at sentence starts, which the
     * jump and restart checks use.
     */
    static final String TEXT = FIRST + "\n" + SECOND + "\n" + THIRD;

    private static String sentence(int number) {
        return "Sentence " + number + " of this long text is written to be a little longer than eighty characters.";
    }

    @Test
    public void eachSentenceIsHighlightedAndScrolledIntoViewAsTheEngineFinishesItThenReadingStops() {
        StringBuilder text = new StringBuilder(sentence(1));
        for (int n = 2; n <= 30; n++)
            text.append('\n').append(sentence(n));
        // An active Wi-Fi connection is set before opening, and the test then expects a Wi-Fi lock
        // beside the wake lock while reading.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open(IntentTest.share(text.toString()));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        ShadowWifiManager wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
        assertTrue(wakeLock.isHeld());
        assertEquals(1, wifi.getActiveLockCount());
        assertEquals(sentence(1), highlighted());
        readOne();
        assertEquals(sentence(2), highlighted());
        // The first sentences are already on screen, so the view has not scrolled.
        assertEquals(0, textView().getScrollView().getScrollY());
        // Twenty-three more steps reach sentence 25, far enough down that the view must scroll to
        // keep it in sight.
        for (int n = 3; n <= 25; n++)
            readOne();
        assertEquals(sentence(25), highlighted());
        textView().getScrollView().computeScroll(); // as a drawn frame does
        assertTrue(textView().getScrollView().getScrollY() > 0);
        readToEnd();
        assertEquals(30, EngineShadow.spoken.size());
        assertEquals(sentence(30), EngineShadow.spoken.get(29));
        // When reading ends the highlight is removed, atEnd is set and both locks are released.
        assertEquals("", highlighted());
        assertTrue(speech().atEnd);
        assertFalse(wakeLock.isHeld());
        assertEquals(0, wifi.getActiveLockCount());
    }

    @Test
    public void aSentenceLongerThanTheScreenIsCentred() {
        StringBuilder lines = new StringBuilder();
        // The 150 short lines make one sentence, ending at the final dot, that is taller than the
        // screen.
        for (int n = 0; n < 150; n++)
            lines.append("w\n");
        open(IntentTest.share(FIRST + "\n" + lines + "."));
        readOne();
        // Idling a second lets delayed work on the main looper run before the scroll is computed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        textView().getScrollView().computeScroll(); // as a drawn frame does
        Layout layout = textView().getLayout();
        // Offset FIRST.length() + 150 lies about halfway through the 300 characters of w lines,
        // near the 75th of them; its line top must fall inside the visible window.
        int middle = layout.getLineTop(layout.getLineForOffset(FIRST.length() + 150));
        int top = textView().getScrollView().getScrollY();
        assertTrue(top < middle && middle < top + textView().getScrollView().getHeight());
    }

    private void touch(int action, long downTime, long time, float y) {
        // Touches land at x 10 with no meta state; y is in the text view's own coordinates.
        textView().dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 10, y, 0));
    }

    private String tap(int taps) {
        // All times come from one base: each tap lasts 50 ms and a second tap starts 150 ms after
        // the first, and idling 400 ms afterwards lets a lone tap be recognised before the toast
        // is read.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, 5);
        touch(MotionEvent.ACTION_UP, t, t + 50, 5);
        if (taps == 2) {
            touch(MotionEvent.ACTION_DOWN, t + 150, t + 150, 5);
            touch(MotionEvent.ACTION_UP, t + 150, t + 200, 5);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void touchPausesResumesJumpsAndRestarts() {
        open(IntentTest.share(TEXT));
        // A single tap only shows a hint that changes with the state, while a double tap acts.
        assertEquals("Tap twice to pause / jump", tap(1));
        assertEquals("Paused. Press long to jump.", tap(2));
        assertNull(EngineShadow.speaking);
        assertEquals("Tap twice to resume, long press to jump", tap(1));
        assertEquals("Resume\u2026", tap(2));
        assertEquals(FIRST, EngineShadow.speaking);
        // This pause is undone by the service command instead of a tap.
        tap(2);
        ZdbService.startCommand(activity, 1103); // speak the loaded text
        settle();
        assertEquals(FIRST, EngineShadow.speaking);
        tap(2);
        Layout layout = textView().getLayout();
        // One pixel above the bottom of the line holding THIRD, shifted by the view's top padding,
        // so the press hits that line.
        float y = textView().getTotalPaddingTop() + layout.getLineBottom(layout.getLineForOffset(TEXT.indexOf(THIRD))) - 1;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, y);
        // Holding for a second makes a long press, which jumps to THIRD and resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(MotionEvent.ACTION_UP, t, t + 1000, y);
        settle();
        assertEquals("Resume\u2026", ShadowToast.getTextOfLatestToast());
        assertEquals(THIRD, EngineShadow.speaking);
        readToEnd();
        // Once reading has ended, the hints offer restart and a double tap starts again from
        // FIRST.
        assertEquals("Tap twice to restart, long press to jump", tap(1));
        assertEquals("Restart\u2026", tap(2));
        assertEquals(FIRST, EngineShadow.speaking);
    }

    @Test
    public void languageWithoutOfflineVoiceShowsANoticeInsteadOfReading() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening French text shows a notice and nothing is spoken.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(IntentTest.share("[LANGTAG:fra_FRA]Bonjour tout le monde."));
        ConfirmDialog notice = dialog("DIALOG_LANG_UNAVAIL");
        assertEquals("Offline language not installed", shadowOf((AlertDialog) notice.getDialog()).getTitle().toString());
        assertTrue(EngineShadow.spoken.isEmpty());
    }

    @Test
    public void backStopsTheServiceAndClosesTheApp() throws Exception {
        launch();
        // The service runs on its own looper thread, read by reflection from its looper field, so
        // the test can wait for it to end.
        Thread serviceThread = ((Looper) ReflectionHelpers.getField(SystemHost.service(), "looper")).getThread();
        activity.onBackPressed();
        settle();
        // Waits at most a second; the thread must have stopped by then.
        serviceThread.join(1000);
        assertFalse(serviceThread.isAlive());
        assertTrue(activity.isFinishing());
        assertNull(SystemHost.service());
        assertNull(EngineShadow.speaking);
        // The engine's speech object is released too.
        assertNull(TtsController.getInstance().getTts().getTts());
    }

    @Test
    public void settingsLanguageRecentFilesAndTheLastFileSurviveARestart() throws Exception {
        grantStorage();
        File story = write("story.txt", TEXT);
        launch();
        choose(2);
        click(dialog("DIALOG_FILEEXPLORE"), 1);
        readOne();
        choose(4);
        click(dialog("DIALOG_HISTORY_LANGUAGE"), 2);
        // A setting is written directly, and settle lets pending work finish before newProcess
        // drops every singleton.
        ScreenRepository.existingInstance().setIntValue(16, "5", 2, true);
        settle();

        // The second launch must restore the last file, the position at SECOND, the recent list,
        // German and the stored value from what the first run kept.
        newProcess();
        launch();
        assertEquals(story.getPath(), speech().path);
        assertEquals(TEXT.indexOf(SECOND), speech().speakStart);
        assertEquals(SECOND, EngineShadow.speaking);
        assertEquals(Arrays.asList(story.getPath()), speech().getChunkLabels());
        assertEquals(new Locale("de", "DE"), TtsController.getInstance().getTts().getCurrentLocale());
        assertEquals(2, ScreenRepository.existingInstance().getIntValue(16, "5"));
    }
}
