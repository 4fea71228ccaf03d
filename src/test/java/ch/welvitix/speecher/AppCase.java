/*
 * Gives every Robolectric test in this package a fresh start and a small set of user actions.
 * Before each test, newProcess clears the static singleton fields of the app's classes, the
 * engine's speech object, the broadcast manager and the speech record, so nothing carries over
 * from an earlier test. Tests then open the activity through SystemHost and drive it by menu
 * entries, dialog buttons and list clicks. Each action is followed by settle. Results are read
 * from the text view, its highlight span and EngineShadow's record of utterances.
 */
package ch.welvitix.speecher;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import ch.welvitix.speecher.cache.CdRepository;
import ch.welvitix.speecher.cache.DatabaseManager;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.cache.SpeechDatabaseHelper;
import ch.welvitix.speecher.layout.HighlightTextView;
import ch.welvitix.speecher.stubs.EngineShadow;
import ch.welvitix.speecher.stubs.SystemHost;
import ch.welvitix.speecher.zdbsrvc.SpeechText;
import ch.welvitix.speecher.zdbsrvc.TtsController;
import ch.welvitix.speecher.zdbsrvc.TtsEngine;
import ch.welvitix.speecher.zdbsrvc.ZdbService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Starts each test as a new process would: the app's singletons are dropped, then the app is
 * opened through the system stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Set by open; tests use it to send later intents to the same running activity.
     */
    protected ActivityController<ZdbSpeecherActivity> controller;
    protected ZdbSpeecherActivity activity;

    @Before
    public void newProcess() {
        // Each listed class keeps its singleton in a static field named instance, and nulling them
        // drops whatever an earlier test or launch built; ReadingTest and StartTest also call this
        // mid-test to check what survives a restart.
        for (Class<?> c : new Class<?>[] {SpeechText.class, TtsController.class, TtsEngine.class, DatabaseManager.class,
                SpeechDatabaseHelper.class, LanguageCache.class, ScreenRepository.class, CdRepository.class,
                ClipboardReader.class, ZdbService.class})
            setStaticField(c, "instance", null);
        // The engine holds its speech object in a separate static field, and LocalBroadcastManager
        // keeps its own singleton, which would otherwise still hold receivers registered by the
        // previous activity.
        setStaticField(TtsEngine.class, "tts", null);
        setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // spoken lists what the engine has said and speaking is the utterance in progress, null
        // when silent; both start empty.
        EngineShadow.spoken.clear();
        EngineShadow.speaking = null;
    }

    protected ZdbSpeecherActivity open(Intent intent) {
        controller = SystemHost.open(intent);
        activity = controller.get();
        return activity;
    }

    /**
     * A plain launch with no file or shared text.
     */
    protected ZdbSpeecherActivity launch() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    protected void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void settle() {
        SystemHost.settle(activity);
    }

    /** Lets the engine speak on the host's clock until it is silent. */
    protected void readToEnd() {
        settle();
        // Each pass runs one main-looper task, then settles, so the engine's timed callbacks fire
        // in order; the loop ends only when speaking becomes null.
        while (EngineShadow.speaking != null) {
            shadowOf(Looper.getMainLooper()).runToNextTask();
            settle();
        }
    }

    /** Lets the engine finish the utterance it speaks now. */
    protected void readOne() {
        settle();
        int count = EngineShadow.spoken.size();
        // Stops as soon as spoken grows by one, meaning the current utterance has finished, or
        // when the engine falls silent; if nothing is speaking it returns after the first settle.
        while (EngineShadow.speaking != null && EngineShadow.spoken.size() == count) {
            shadowOf(Looper.getMainLooper()).runToNextTask();
            settle();
        }
    }

    protected static String lastSpoken() {
        // Throws IndexOutOfBoundsException when nothing has been spoken yet.
        return EngineShadow.spoken.get(EngineShadow.spoken.size() - 1);
    }

    protected HighlightTextView textView() {
        return activity.findViewById(16);
    }

    protected SpeechText speech() {
        return SpeechText.peekInstance();
    }

    /** The highlighted text on the screen, "" when none. */
    protected String highlighted() {
        Spanned text = (Spanned) textView().getText();
        // Only the first span getSpans returns is used, so with several highlights just one is
        // reported.
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class))
            return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
        return "";
    }

    protected Menu menu() {
        // A new menu is built on every call and both create and prepare run, so enabled states and
        // titles match the activity's current state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks the menu entry at its place: 0 Restart ... 6 Settings. */
    protected void choose(int number) {
        // Settling after the choice lets the dialogs and service work the entry starts finish
        // before the test checks them.
        activity.onOptionsItemSelected(menu().getItem(number));
        settle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T dialog(String tag) {
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        settle();
    }

    protected void click(DialogFragment dialog, int position) {
        // Dialog lists are found by their view tag lv; a null item view is passed because the
        // click only needs the position and id.
        ListView list = dialog.getView().findViewWithTag("lv");
        list.performItemClick(null, position, position);
        settle();
    }

    protected void longClick(DialogFragment dialog, int position) {
        ListView list = dialog.getView().findViewWithTag("lv");
        // Calls the long-click listener directly instead of simulating a touch; a list with no
        // such listener throws NullPointerException here.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        settle();
    }

    protected static <T extends View> T field(DialogFragment dialog, String tag) {
        // Searches the dialog window's decor view rather than the fragment's getView, as click and
        // longClick do.
        return dialog.getDialog().getWindow().getDecorView().findViewWithTag(tag);
    }

    protected static File speechDir() {
        // Test files go into a Speech folder on external storage, the folder the app's file
        // browser shows.
        return new File(Environment.getExternalStorageDirectory(), "Speech");
    }

    protected static File write(String name, String text) throws IOException {
        File file = new File(speechDir(), name);
        // Parent folders are created so names like folder/inner.txt work; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }
}
