/*
 * Covers how file names are finished. The save dialog keeps names ending in txt, spf or sptf in
 * any letter case and appends ".txt" to any other name. Renaming a file from the file explorer
 * keeps an upper-case extension and renames the file on disk.
 */
package ch.welvitix.speecher.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import ch.welvitix.speecher.AppCase;

import org.junit.Test;

import java.io.File;

public class FileNameTest extends AppCase {
    @Test
    public void textExtensionsAreKeptInAnyCaseAndOtherNamesGetTxt() throws Exception {
        grantStorage();
        File notes = write("notes.txt", "Notes.");
        launch();
        SaveFileDialog save = new SaveFileDialog();
        save.initFile(29, speech().getDirPath(true));
        save.show(activity.getFragmentManager(), "DIALOG_SAVEFILE");
        settle();
        EditText name = field(save, "edtxt");
        // The three endings are upper, lower and mixed case, so case must not matter.
        // getEnteredName prefixes the speech directory and a slash.
        for (String kept : new String[] {"a.TXT", "b.spf", "c.Sptf"}) {
            name.setText(kept);
            assertEquals(speechDir() + "/" + kept, save.getEnteredName());
        }
        name.setText("d.doc");
        // The unknown ending is kept and ".txt" is added after it, not put in its place.
        assertEquals(speechDir() + "/d.doc.txt", save.getEnteredName());
        save.dismiss();

        // Menu item 2 opens the file explorer dialog that is looked up next.
        activity.onOptionsItemSelected(menu().getItem(2));
        settle();
        // The long click opens a list dialog, and its row 1 leads to the rename dialog.
        longClick(dialog("DIALOG_FILEEXPLORE"), 1);
        click(dialog("DIALOG_DYNALISTVIEW"), 1);
        RenameFileDialog rename = dialog("ID_DIALOG_FILEEXPLORE_RENAME");
        ((EditText) field(rename, "edtxt")).setText("Notes.SPF");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        // The new name keeps its upper-case ".SPF"; the check looks at the real file in the speech
        // directory.
        assertTrue(new File(speechDir(), "Notes.SPF").exists());
    }
}
