/*
 * Walks through the options-menu entries as a user would: restart, recent files, file browser,
 * paste, language, save or update, and settings, plus the buttons of the reading notification.
 * Helpers read a dialog's list labels and message and a file's UTF-8 contents. Every action goes
 * through AppCase's choose, click, press and field, so it is settled before asserting. The texts
 * come from ReadingTest, whose first two sentences are spoken as separate utterances.
 */
package ch.welvitix.speecher;

import static ch.welvitix.speecher.ReadingTest.FIRST;
import static ch.welvitix.speecher.ReadingTest.SECOND;
import static ch.welvitix.speecher.ReadingTest.TEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.stubs.EngineShadow;
import ch.welvitix.speecher.stubs.SystemHost;
import ch.welvitix.speecher.zdbsrvc.TtsController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MenuTest extends AppCase {
    /**
     * Reads the list tagged lv through its adapter, taking toString of each item.
     */
    private static List<String> items(DialogFragment dialog) {
        ListAdapter adapter = ((ListView) dialog.getView().findViewWithTag("lv")).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).toString());
        return items;
    }

    private static String message(DialogFragment dialog) {
        return shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
    }

    private static String read(File file) throws Exception {
        // Saved files are compared as UTF-8 text.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void restartReadsAgainFromTheTop() {
        open(IntentTest.share(TEXT));
        // After one utterance finishes, the engine is on SECOND; restart goes back to FIRST and
        // moves the highlight with it.
        readOne();
        assertEquals(SECOND, EngineShadow.speaking);
        choose(0);
        assertEquals(FIRST, EngineShadow.speaking);
        assertEquals(FIRST, highlighted());
    }

    @Test
    public void recentFilesReopenAtTheirPlaceAndDropAFileThatIsGone() throws Exception {
        grantStorage();
        // Both files exist before launch, so the browser lists ".." then a.txt then b.txt.
        File first = write("a.txt", TEXT);
        File second = write("b.txt", "Bee text.");
        launch();
        choose(2);
        // Position 0 is the parent entry "..", so position 1 is a.txt.
        click(dialog("DIALOG_FILEEXPLORE"), 1);
        readOne();
        choose(2);
        // b.txt is read to the end, so the recent list shows it above a.txt, newest first.
        click(dialog("DIALOG_FILEEXPLORE"), 2);
        readToEnd();
        choose(1);
        assertEquals(Arrays.asList(second.getPath(), first.getPath()), items(dialog("DIALOG_HISTORY_RECENT")));
        // Reopening a.txt resumes at SECOND, the place reached before switching files.
        click(dialog("DIALOG_HISTORY_RECENT"), 1);
        assertEquals(SECOND, EngineShadow.speaking);
        second.delete();
        choose(1);
        // After b.txt is deleted, reopening a.txt leaves only a.txt's path in the chunk labels, so
        // the missing file is dropped.
        click(dialog("DIALOG_HISTORY_RECENT"), 1);
        assertEquals(Arrays.asList(first.getPath()), speech().getChunkLabels());
    }

    @Test
    public void fileBrowserLoadsRenamesAndDeletesFilesAndTheRecentListFollows() throws Exception {
        grantStorage();
        File first = write("a.txt", "Aye.");
        File second = write("b.txt", "Bee.");
        write("notes.spf", "Notes here.");
        write("skip.pdf", "Not text.");
        write("folder/inner.txt", "Inner.");
        launch();
        choose(2);
        // The browser lists ".." first, then folders, then files by name; only .txt and .spf files
        // appear, so skip.pdf is left out.
        assertEquals(Arrays.asList("..", "folder", "a.txt", "b.txt", "notes.spf"), items(dialog("DIALOG_FILEEXPLORE")));
        // Position 1 enters folder, and position 0 there goes back up.
        click(dialog("DIALOG_FILEEXPLORE"), 1);
        assertEquals(Arrays.asList("..", "inner.txt"), items(dialog("DIALOG_FILEEXPLORE")));
        click(dialog("DIALOG_FILEEXPLORE"), 0);
        // Back in Speech, position 2 is a.txt.
        click(dialog("DIALOG_FILEEXPLORE"), 2);
        readToEnd();
        assertEquals("Aye.", lastSpoken());

        choose(2);
        // A long press on a file offers Load, Rename and Delete.
        longClick(dialog("DIALOG_FILEEXPLORE"), 2);
        assertEquals(Arrays.asList("Load", "Rename", "Delete"), items(dialog("DIALOG_DYNALISTVIEW")));
        click(dialog("DIALOG_DYNALISTVIEW"), 1);
        EditText name = field(dialog("ID_DIALOG_FILEEXPLORE_RENAME"), "edtxt");
        assertEquals("a.txt", name.getText().toString());
        // The name is typed without its extension; .txt is added before the check, so "b" collides
        // with the existing b.txt and the error shows that path.
        name.setText("b");
        press(dialog("ID_DIALOG_FILEEXPLORE_RENAME"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rename not possible. " + second.getPath() + " already exists.", message(dialog("ID_DIALOG_FILEEXPLORE_RENAME_EXISTS")));
        press(dialog("ID_DIALOG_FILEEXPLORE_RENAME_EXISTS"), DialogInterface.BUTTON_POSITIVE);

        // The action list is still open after the failed rename, so Rename is picked from it
        // again.
        click(dialog("DIALOG_DYNALISTVIEW"), 1);
        ((EditText) field(dialog("ID_DIALOG_FILEEXPLORE_RENAME"), "edtxt")).setText("c");
        press(dialog("ID_DIALOG_FILEEXPLORE_RENAME"), DialogInterface.BUTTON_POSITIVE);
        File renamed = new File(speechDir(), "c.txt");
        assertTrue(renamed.exists() && !first.exists());
        assertEquals(Arrays.asList("..", "folder", "b.txt", "c.txt", "notes.spf"), items(dialog("DIALOG_FILEEXPLORE")));
        // Renaming the file being read moves the current path and the chunk labels to c.txt.
        assertEquals(renamed.getPath(), speech().path);
        assertEquals(Arrays.asList(renamed.getPath()), speech().getChunkLabels());

        // c.txt now sits at position 3, and deleting it asks for confirmation first.
        longClick(dialog("DIALOG_FILEEXPLORE"), 3);
        click(dialog("DIALOG_DYNALISTVIEW"), 2);
        assertEquals("Delete c.txt?", message(dialog("ID_DIALOG_FILEEXPLORE_DELETE")));
        press(dialog("ID_DIALOG_FILEEXPLORE_DELETE"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(renamed.exists());
        assertEquals(Arrays.asList("..", "folder", "b.txt", "notes.spf"), items(dialog("DIALOG_FILEEXPLORE")));
        // Deleting the open file detaches the reading from it: fromFile turns false and no chunk
        // labels remain.
        assertFalse(speech().fromFile);
        assertTrue(speech().getChunkLabels().isEmpty());
    }

    @Test
    public void pasteIsOfferedForTextAndReadsTheClipThenEmptiesTheClipboard() {
        launch();
        // Paste is disabled while the clipboard holds no clip.
        assertFalse(menu().getItem(3).isEnabled());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Pasted words."));
        assertTrue(menu().getItem(3).isEnabled());
        choose(3);
        readToEnd();
        assertEquals("Pasted words.", lastSpoken());
        // After reading, the clip is replaced by empty text rather than removed.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void languageMenuListsTheEngineVoicesAndTheChoiceBecomesTheReadingLanguage() {
        open(IntentTest.share(TEXT));
        readOne();
        choose(4);
        // Each engine voice is labelled with its install state and its display name.
        assertEquals(Arrays.asList("(Available)/English (United States)", "(Network voice only)/French (France)",
                "(Available)/German (Germany)"), items(dialog("DIALOG_HISTORY_LANGUAGE")));
        // Position 2 picks German; the stored value becomes the tag de_DE and the engine switches
        // locale while SECOND is still the utterance in progress.
        click(dialog("DIALOG_HISTORY_LANGUAGE"), 2);
        assertEquals("de_DE", ScreenRepository.existingInstance().getStringValue(11, "13"));
        assertEquals(Locale.GERMANY, TtsController.getInstance().getTts().getCurrentLocale());
        assertEquals(SECOND, EngineShadow.speaking);
    }

    @Test
    public void saveSuggestsAFreeNameAsksBeforeOverwritingAndUpdateWritesTheNewTag() throws Exception {
        grantStorage();
        // Untitled.txt already exists, so the save dialog suggests Untitled(1).txt.
        File taken = write("Untitled.txt", "Old words.");
        open(IntentTest.share("[LANGTAG:eng_USA]Words to keep."));
        choose(5);
        EditText name = field(dialog("DIALOG_SAVEFILE"), "edtxt");
        assertEquals("Untitled(1).txt", name.getText().toString());
        // Typing the taken base name leads to an overwrite prompt that names it without extension.
        name.setText("Untitled");
        press(dialog("DIALOG_SAVEFILE"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Untitled already exists. Overwrite?", message(dialog("DIALOG_SAVEFILE_OK")));
        press(dialog("DIALOG_SAVEFILE_OK"), DialogInterface.BUTTON_POSITIVE);
        // The file gets the text with its LANGTAG prefix kept and becomes the open file.
        assertEquals("[LANGTAG:eng_USA]Words to keep.", read(taken));
        assertEquals(taken.getPath(), speech().path);
        assertTrue(speech().fromFile);

        choose(4);
        click(dialog("DIALOG_HISTORY_LANGUAGE"), 2);
        // After saving and picking German, the save entry is titled Update file, and confirming
        // rewrites the tag from eng_USA to de_DE.
        assertEquals("Update file", menu().getItem(5).getTitle().toString());
        choose(5);
        press(dialog("DIALOG_UPDATEFILE_OK"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[LANGTAG:de_DE]Words to keep.", read(taken));
    }

    @Test
    public void settingsAreStoredAndApplied() {
        open(IntentTest.share(TEXT));
        choose(6);
        View settings = dialog("DIALOG_SETTINGS").getView();
        // Settings controls are found by view tag; cb_keepact sets the window's keep-screen-on
        // flag at once.
        settings.findViewWithTag("cb_keepact").performClick();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((RadioGroup) settings.findViewWithTag("rg1")).check(settings.findViewWithTag("rg1b3").getId());
        settings.findViewWithTag("cb_usenetworktts").performClick();
        assertFalse(settings.findViewWithTag("cb_usenetworkwlanonly").isEnabled());
        settings.findViewWithTag("cb_showhelp").performClick();
        String info = ((TextView) settings.findViewWithTag("tvinfo")).getText().toString();
        // The info text starts with the version and engine package; passing info shows the full
        // text if the check fails.
        assertTrue(info, info.startsWith("Version: 1.0 (1)\nTTS Engine: ch.welvitix.speecher.stubs.engine"));
        settings.findViewWithTag("btntts").performClick();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        settings.findViewWithTag("btnhomepage").performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        settings.findViewWithTag("btndisplaylang").performClick();
        settle();
        // Position 1 of the display-language list switches the interface to German, seen in the
        // first menu entry's title.
        click(dialog("_32_btndisplaylang"), 1);
        assertEquals("Von Beginn", menu().getItem(0).getTitle().toString());
        choose(6);
        dialog("DIALOG_SETTINGS").getView().findViewWithTag("btnshowhelp").performClick();
        settle();
        // The help text is now spoken in the chosen language.
        assertTrue(lastSpoken().startsWith("Anleitung."));
        assertEquals(14f * 1.6f, textView().getTextSize(), 0.01f);

        // Every choice made above is read back from the stored repository values.
        ScreenRepository stored = ScreenRepository.existingInstance();
        assertTrue(stored.getBoolValue(11, "1"));
        assertEquals(2, stored.getIntValue(16, "5"));
        assertFalse(stored.getBoolValue(11, "3"));
        assertFalse(stored.getBoolValue(11, "2"));
        assertEquals("de", stored.getStringValue(20, "12"));
    }

    private void tapNotification(int id) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reading notification is posted under id 1000; its custom content view is inflated
        // into a throwaway FrameLayout so its buttons can be clicked.
        Notification notification = shadowOf(manager).getNotification(1000);
        View view = notification.contentView.apply(activity, new FrameLayout(activity));
        view.findViewById(id).performClick();
        settle();
    }

    @Test
    public void notificationPausesAndResumesReadingBringsTheScreenBackAndCloses() {
        open(IntentTest.share(TEXT));
        tapNotification(R.id.rmview_not_iv_img2);
        assertNull(EngineShadow.speaking);
        // The same button pauses and then resumes from FIRST.
        tapNotification(R.id.rmview_not_iv_img2);
        assertEquals(FIRST, EngineShadow.speaking);
        // img1 brings the screen back through the app's own action, and img3 finishes the activity
        // and stops the service.
        tapNotification(R.id.rmview_not_iv_img1);
        assertEquals("ch.welvitix.speecher.ACT_N2A",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        tapNotification(R.id.rmview_not_iv_img3);
        assertTrue(activity.isFinishing());
        assertNull(SystemHost.service());
    }
}
