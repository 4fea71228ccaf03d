/*
 * Drives the activity with the intents other apps send: viewing a file, editing a content URI and
 * sharing text. view and share build those intents. Each test opens the app with one, lets the
 * engine read, then checks what was spoken, the locale chosen, the text shown or the error dialog
 * for a file that cannot be read.
 */
package ch.welvitix.speecher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ch.welvitix.speecher.dialog.ConfirmDialog;
import ch.welvitix.speecher.stubs.EngineShadow;
import ch.welvitix.speecher.zdbsrvc.TtsController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class IntentTest extends AppCase {
    static Intent view(File file) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
    }

    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void fileFromAnotherAppIsReadInItsTaggedLanguage() throws Exception {
        // The LANGTAG prefix sets the reading language and is neither spoken nor shown; deu_DEU
        // turns into Locale("deu", "DEU").
        File file = write("gruss.txt", "[LANGTAG:deu_DEU]Guten Tag.\n");
        open(view(file));
        readToEnd();
        assertEquals(Arrays.asList("Guten Tag."), EngineShadow.spoken);
        assertEquals(new Locale("deu", "DEU"), TtsController.getInstance().getTts().getCurrentLocale());
        assertEquals("Guten Tag.", textView().getText().toString());
        Uri content = Uri.parse("content://notes/words");
        // Robolectric's content resolver serves the registered bytes for this URI, so an
        // ACTION_EDIT intent sent to the running activity reads them like a file.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new ByteArrayInputStream("From a provider.".getBytes()));
        controller.newIntent(new Intent(Intent.ACTION_EDIT).setDataAndType(content, "text/plain"));
        readToEnd();
        assertEquals("From a provider.", lastSpoken());
    }

    @Test
    public void fileThatCannotBeReadShowsItsPath() {
        open(view(new File("/nowhere/gone.txt")));
        ConfirmDialog dialog = dialog("DIALOG_FILEOPENERROR");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals("File can not be opened", shadowOf(alert).getTitle().toString());
        assertEquals("/nowhere/gone.txt", shadowOf(alert).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming the error dialog sends no broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void sharedTextIsReadAndTheSameTextTwiceIsNotReloaded() {
        open(share("Shared words."));
        readToEnd();
        // The same shared text a second time is not reloaded, so spoken keeps one entry, while
        // different text is read.
        controller.newIntent(share("Shared words."));
        readToEnd();
        assertEquals(Arrays.asList("Shared words."), EngineShadow.spoken);
        assertEquals("Shared words.", textView().getText().toString());
        controller.newIntent(share("Other words."));
        readToEnd();
        assertEquals(Arrays.asList("Shared words.", "Other words."), EngineShadow.spoken);
    }
}
