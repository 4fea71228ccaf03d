/*
 * Lets the user rename one file in place through an alert dialog whose text field starts with the
 * current file name. initFile must run before the dialog is shown, because it sets both the file
 * and savedIndex, the index from which createContentView loads the layout. On the positive button,
 * buildNewPath forms a path in the same folder. If that path exists, only a warning ConfirmDialog
 * is shown; otherwise the file is renamed and the old and new absolute paths go to the target
 * fragment, which must be a FileOptionsDialog. The file path survives recreation under the bundle
 * key "pa".
 */
package ch.welvitix.speecher.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.host.BaseDialogFragment;
import ch.welvitix.speecher.layout.LayoutBuilder;
import ch.welvitix.speecher.layout.LayoutSpec;

import java.io.File;

/**
 * Popup-Dialog fuer das Umbenennen von Dateien.
 */
public class RenameFileDialog
  extends BaseDialogFragment
{
  private final boolean       renameLocked = false;
  private EditText            nameField;
  private File                file;
  private LayoutSpec          layoutHolder;
  private DialogInterface.OnClickListener     clickListener;

  public RenameFileDialog()
  {
    instances                   = 30;
    return;
  }

  /**
   * One listener serves both buttons, but only BUTTON_POSITIVE does any work; a negative click
   * just lets the AlertDialog close itself.
   */
  private DialogInterface.OnClickListener createClickListener()
  {
    return new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        if (which == Dialog.BUTTON_POSITIVE)
        {
          String          newPath;
          String          oldPath;
          File            fnew;

          // Example: for the file /sdcard/notes/a.txt and the entry "b", newPath is
          // /sdcard/notes/b.txt.
          newPath                 = buildNewPath();
          
          fnew                    = new File(newPath);
          if (fnew != null)
          {
            // An existing target is never overwritten: the rename is skipped, and the warning
            // names the current file in its title and the target path in its message.
            if (fnew.exists())
            {
              ConfirmDialog     dlg;
              String            msg;
              String            title;

              // Alert dialog to warn the user that the new file already exists ###
              title               = String.format(LanguageCache.peekInstance().findEntry(30).text, file.getName());
              msg                 = String.format(LanguageCache.peekInstance().findEntry(31).text, newPath);
              dlg                 = new ConfirmDialog();
              dlg.configure(0, "ID_DIALOG_FILEEXPLORE_RENAME_EXISTS", title, msg);
              dlg.positiveLabel   = LanguageCache.peekInstance().findEntry(20).text;
              dlg.show(getFragmentManager(), "ID_DIALOG_FILEEXPLORE_RENAME_EXISTS");
            }
            else
            {
              // Taken before renameTo so the target fragment receives the path the file was found
              // under.
              oldPath               = file.getAbsolutePath();              
              // renameTo does not throw on failure but returns false, so its result decides
              // between notifying the target fragment and showing the toast.
              if (fnew != null && file.renameTo(fnew) == true)
              {
                dismiss();
                notifyRenamed(oldPath, fnew.getAbsolutePath());
              }
              else
              {
                Toast.makeText(hostContext, "RENAME FAILED.", Toast.LENGTH_SHORT).show();
                dismiss();
              }
            }
          }
        }
        return;
      }
    };
  }

  private View createContentView(ViewGroup container, boolean attach)
  {
    LayoutBuilder     bld;

    // The activity must be a ZdbSpeecherActivity or the cast fails; it is also kept in the
    // inherited host field.
    host                        = (ZdbSpeecherActivity) getActivity();
    bld                         = new LayoutBuilder(host, container);

    layoutHolder                = bld.loadLayout(savedIndex);
    return bld.build(layoutHolder, attach);
  }

  private void notifyRenamed(String oldPath, String newPath)
  {
    FileOptionsDialog       host;

    host                        = (FileOptionsDialog) getTargetFragment();
    host.onFileRenamed(oldPath, newPath);
    return;
  }

  /**
   * Keeps the entered name if it ends in .txt, .spf or .sptf in any letter case, and otherwise
   * appends .txt. So "notes.md" becomes "notes.md.txt" and "Story.TXT" stays as it is. Only the
   * last dot counts: "a.b.txt" gives the extension ".txt".
   */
  private String buildNewPath()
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
      name                      = name + ".txt";
    }

    parent                      = file.getParent();
    // A separator is added only when the parent is longer than one character, so the root "/" with
    // the name "x" gives "/x.txt" and not "//x.txt".
    if (parent.length() > 1)
    {
      parent                    += "/";
    }

    newPath                     = parent + name; 
    return newPath;
  }


  /**
   * Setzen der benoetigten Attribute.
   */
  public void initFile(int callerItemIndex, final String filePath)
  {
    // callerItemIndex becomes savedIndex, the layout index that createContentView loads; the path
    // is not checked here.
    savedIndex                  = callerItemIndex;
    file                        = new File(filePath);
    return;
  }

  @Override
  public void onCommand(String callerEntityName, int button)
  {
    if ("ID_DIALOG_FILEEXPLORE_RENAME_EXISTS".equals(callerEntityName))
    {

    }
    return;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Runs only after recreation: the file is rebuilt from the path that onSaveInstanceState
    // stored under "pa".
    if (savedInstanceState != null)
    {
      String                    pfile;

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

    title                       = String.format(LanguageCache.peekInstance().findEntry(30).text, file.getName());
    bld                         = new AlertDialog.Builder(hostContext);
    bld.setTitle(title);

    view                        = createContentView(null, false);
    // The layout must hold a view tagged "edtxt" that is an EditText; it is prefilled with the
    // full name, extension included.
    nameField                   = (EditText) view.findViewWithTag("edtxt");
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

    savedInstanceState.putString("pa", file.getAbsolutePath());
    return;
  }
}
