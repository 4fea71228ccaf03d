/*
 * Asks for the file name under which the current speech text is saved. initFile first proposes a
 * name in the given base folder that no file uses yet, and the dialog shows only that name for
 * editing. On the positive button, getEnteredName rebuilds a full path in the same folder and
 * stores it in the file field. A new path is saved at once through the activity's
 * speechState.saveAs, while an existing one opens a ConfirmDialog whose positive answer reaches
 * onCommand, which saves to that same file field. The path in file is kept across recreation under
 * the bundle key "pa".
 */
package ch.welvitix.speecher.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.host.BaseDialogFragment;
import ch.welvitix.speecher.layout.LayoutBuilder;
import ch.welvitix.speecher.layout.LayoutSpec;

import java.io.File;

/**
 * Popup-Dialog fuer das Speichern von Dateien.
 */
public class SaveFileDialog
  extends BaseDialogFragment
{
  private File                file;
  private EditText            nameField;
  private LayoutSpec          layoutHolder;
  private DialogInterface.OnClickListener     clickListener;

  public SaveFileDialog()
  {
    instances                   = 31;
    return;
  }

  private DialogInterface.OnClickListener createClickListener()
  {
    return new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        if (which == Dialog.BUTTON_POSITIVE)
        {
          String path;
          path = getEnteredName();  // this may a created name relative to
                                    // existing path + user entered name
          file = new File(path);
          // file now holds the chosen path, which onCommand saves to if the user confirms the
          // overwrite.
          if (file.exists())
          {
            ConfirmDialog     dlg;
            String            msg;

            msg                 = String.format(LanguageCache.peekInstance().findEntry(29).text, nameField.getText());
            dlg                 = new ConfirmDialog();
            // The confirmation answers this dialog's onCommand under the tag "DIALOG_SAVEFILE_OK".
            dlg.configure(0, "DIALOG_SAVEFILE_OK", LanguageCache.peekInstance().findEntry(28).text, msg);
            dlg.positiveLabel   = LanguageCache.peekInstance().findEntry(22).text;
            dlg.negativeLabel   = LanguageCache.peekInstance().findEntry(23).text;
            dlg.show(getFragmentManager(), "DIALOG_SAVEFILE_OK");
            dlg.setTargetFragment(SaveFileDialog.this, 0);
          }
          else
          {
            saveFile(file.getAbsolutePath());
          }
        }
        // This dialog closes on either button, even right after the overwrite confirmation opens;
        // the later save then rests on onCommand and the file field set above.
        if (which == Dialog.BUTTON_POSITIVE || which == Dialog.BUTTON_NEGATIVE)
        {
          dismiss();
        }
        return;
      }
    };
  }

  private View createContentView(ViewGroup container, boolean attach)
  {
    LayoutBuilder     bld;

    host                        = (ZdbSpeecherActivity) getActivity();
    bld                         = new LayoutBuilder(host, container);

    layoutHolder                = bld.loadLayout(savedIndex);
    return bld.build(layoutHolder, attach);
  }

  private void saveFile(String fullPath)
  {
    sendSaveRequest(fullPath);
    return;
  }

  /**
   * The inherited host is cast to ZdbSpeecherActivity, and the save itself is left to its
   * speechState, given the full absolute path.
   */
  private void sendSaveRequest(String fullPath)
  {
    ZdbSpeecherActivity            host;
    host                        = (ZdbSpeecherActivity) this.host;
    host.speechState.saveAs(fullPath);  
    return;
  }

  /**
   * Format: base path + language-dependant name + counter in parentheses
   * (only if the file already exists) + txt extension
   */
  private String uniqueFilePath(String path)
  {
    String        text;
    String        numName;
    boolean       again;
    int           counter;

    // counter starts at -1 so the first pass uses 0, which adds no suffix.
    counter                     = -1;
    numName                     = "";
    text                        = LanguageCache.peekInstance().findEntry(24).text;
    again                       = true;

    while (again == true)
    {
      counter++;

      if (counter > 0)
      {
        numName                 = "(" + counter + ")";
      }
      // Example: for the path "/sdcard/speecher/" and a stored name "Text", the tries are
      // Text.txt, Text(1).txt, Text(2).txt and so on, stopping at the first name with no existing
      // file. path must end in a separator, because nothing is inserted between it and the name.
      again                     = new File(path + text + numName + ".txt").exists();
    }
    path                        = path + text + numName + ".txt";

    return path;                             
  }


  /**
   * Uses the same extension rule as the rename dialog: a name ending in .txt, .spf or .sptf in any
   * case is kept, and any other gets .txt appended, so "Memo" becomes "Memo.txt". The folder comes
   * from the proposed file and is always joined with "/".
   */
  public String getEnteredName()
  {
    String        name;
    String        ext;
    boolean       fext;
    String        parent;
    String        newPath;

    name                        = nameField.getText().toString();
    fext                        = false;
    int nlp                     = name.lastIndexOf('.');

    if (nlp >= 0)
    {
      ext                       = name.substring(nlp, name.length());
      fext                      = ext.equalsIgnoreCase(".txt");
      if (ext.equalsIgnoreCase(".spf"))   fext = true;
      if (ext.equalsIgnoreCase(".sptf"))  fext = true;
    }
    
    if (fext == false)
    {
      name = name + ".txt";
    }

    parent                      = file.getParent();
    newPath                     = parent + "/" + name; 
    return newPath;
  }

  /**
   * Setzen der benoetigten Attribute.
   */
  public void initFile(int callerItemIndex, final String baseFilePath)
  {
    String                      path;

    // Must run before the dialog is shown: savedIndex selects the layout, and the proposed unique
    // path becomes the starting file.
    savedIndex                  = callerItemIndex;
    path                        = uniqueFilePath(baseFilePath);
    file                        = new File(path);
    return;
  }

  @Override
  public void onCommand(String callerEntityName, int button)
  {
    // Only a positive answer to this dialog's own confirmation saves; any other answer leaves the
    // file unsaved.
    if ("DIALOG_SAVEFILE_OK".equals(callerEntityName))
    {
      if (button == Dialog.BUTTON_POSITIVE)
      {
        sendSaveRequest(file.getAbsolutePath());
      }
    }
    return;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null)
    {
      String                    pfile;

      // Restores the last chosen or proposed path after recreation.
      pfile                     = savedInstanceState.getString("pa");
      file                      = new File(pfile);
    }
    
    return;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder         bld;
    String                      title;
    View                        view;

    title                       = LanguageCache.peekInstance().findEntry(28).text;

    bld                         = new AlertDialog.Builder(hostContext);
    bld.setTitle(title);

    view                        = createContentView(null, false);
    nameField                   = (EditText) view.findViewWithTag("edtxt");
    // Only the name, such as "Text(1).txt", is editable; the folder stays that of the proposed
    // file.
    nameField.setText(file.getName());

    clickListener               = createClickListener();
    
    // Set the controls ###
    bld.setView(view);

    // Add action buttons
    bld.setPositiveButton(LanguageCache.peekInstance().findEntry(20).text, clickListener);
    bld.setNegativeButton(LanguageCache.peekInstance().findEntry(21).text, clickListener);

    return bld.create();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Read back under the same key in onCreate.
    savedInstanceState.putString("pa", file.getAbsolutePath());
    return;
  }
}
