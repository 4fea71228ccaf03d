/*
 * Offers open, rename and delete for one file long-pressed in a FileBrowserDialog, which must be
 * this dialog's target fragment. Open is handed straight back to the browser. Rename starts a
 * RenameFileDialog and delete starts a ConfirmDialog, each with this dialog as target. After a
 * successful delete or rename, the hosting activity's speech state and stored file path are
 * updated, this dialog closes, and the browser reloads its list through onOptionSelected. Only the
 * file path is kept across recreation.
 */
package ch.welvitix.speecher.dialog;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.host.BaseDialogFragment;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.layout.LayoutBuilder;
import ch.welvitix.speecher.layout.LayoutSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileOptionsDialog extends BaseDialogFragment {
    /**
     * These values are both the indices into options and the list positions the click listener
     * compares against.
     */
    public static int OPTION_OPEN = 0;
	public static int OPTION_RENAME = 1;
	public static int OPTION_DELETE = 2;

	private final boolean multiSelect;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private File file = null;
	private LayoutSpec layoutHolder;
	private LayoutSpec rowLayoutHolder;
	private String[] options = null;

	public FileOptionsDialog() {
		multiSelect = false;
		instances = 27;
	}

	private View inflateView(ViewGroup container, boolean attachToRoot) {
        // host is set here because inflateRowView and onFileDeleted use it later.
        host = (ZdbSpeecherActivity) getActivity();
        LayoutBuilder viewBuilder = new LayoutBuilder(host, container);
        layoutHolder = viewBuilder.loadLayout(savedIndex);
        return viewBuilder.build(layoutHolder, attachToRoot);
	}

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                Fragment target;

                if (index == OPTION_OPEN) {
                    // This dialog is dismissed before the browser is told; the browser then opens
                    // the file and dismisses itself.
                    dismiss();	// dialog closed
                    target = getTargetFragment();
                    ((FileBrowserDialog) target).onOptionSelected(index);
                } else if (index == OPTION_RENAME) { // Rename
                    RenameFileDialog dialog = new RenameFileDialog();
                    dialog.initFile(28, file.getAbsolutePath());
                    dialog.show(getFragmentManager(), "ID_DIALOG_FILEEXPLORE_RENAME");
                    target = FileOptionsDialog.this;
                    dialog.setTargetFragment(target, 0);
                } else if (index == OPTION_DELETE) { // Delete
                    // confirm delete
                    ConfirmDialog dialog = new ConfirmDialog();
                    // The tag is what onCommand checks when the confirmation answers. The
                    // localized text of entry 41 is used as a format string with the file name as
                    // its argument.
                    dialog.configure(0, "ID_DIALOG_FILEEXPLORE_DELETE", LanguageCache.peekInstance().findEntry(40).text,
                                     String.format(LanguageCache.peekInstance().findEntry(41).text, file.getName()));
                    // Only positive and negative labels are set, so the confirmation has no
                    // neutral button.
                    dialog.positiveLabel = LanguageCache.peekInstance().findEntry(22).text;
                    dialog.negativeLabel = LanguageCache.peekInstance().findEntry(23).text;
                    dialog.show(getFragmentManager(), "ID_DIALOG_FILEEXPLORE_DELETE");
                    target = FileOptionsDialog.this;
                    dialog.setTargetFragment(target, 0);
                }
            }
        };
    }

	private View inflateRowView(ViewGroup container, boolean attachToRoot) {
        if (container == null  &&  !attachToRoot) {
            container = new ListView(host);
        }
        LayoutBuilder viewBuilder = new LayoutBuilder(host, container);
        rowLayoutHolder = viewBuilder.loadLayout(25);
        return viewBuilder.build(rowLayoutHolder, attachToRoot);
	}

	private void populateOptions() {
		// Slot order follows the OPTION constants, so row positions 0, 1 and 2 map to open, rename
		// and delete.
		options = new String[3];
        options[OPTION_OPEN] = LanguageCache.peekInstance().findEntry(37).text;
        options[OPTION_RENAME] =  LanguageCache.peekInstance().findEntry(38).text;
        options[OPTION_DELETE] =  LanguageCache.peekInstance().findEntry(39).text;
        ArrayList<String> optionList = new ArrayList<String>(Arrays.asList(options));
		adapter = new ArrayAdapter<String>(hostContext, 0, optionList) {
			@Override public View getView(int position, View convertView, ViewGroup parent) { // position = index
				View rowView = convertView;
				if (rowView == null) rowView = inflateRowView(parent, false);
				TextView textField = (TextView) rowView.findViewWithTag("adaptv");
				textField.setText(getItem(position));    // = 'this.options[position]'
				return rowView;
			}
		};
		listView.setAdapter(adapter);
		// The title is the bare file name, so file must be set by configure or onCreate before
		// this runs.
		getDialog().setTitle(this.file.getName());
	}

	public void configure(int screenId, File file) {
		this.savedIndex = screenId;
		this.file = file;
	}

	/**
	 * Removes the file's chunk from the activity's speech state and passes null as the new path to
	 * updateFilePath. The target is read before dismiss, and the browser is then told to reload.
	 */
	public void onFileDeleted(String fileName) {
        ZdbSpeecherActivity activity = (ZdbSpeecherActivity) host;
        activity.speechState.removeChunk(fileName);
        activity.updateFilePath(fileName, null);
        FileBrowserDialog target = (FileBrowserDialog) getTargetFragment();
        dismiss();
        target.onOptionSelected(OPTION_DELETE);
    }

	@Override public void onCommand(String tag, int which) {
		// ConfirmDialog delivers here because this dialog is its target. Only the positive button
		// of the delete confirmation deletes the file; any other button, or a cancel, does
		// nothing.
		if ("ID_DIALOG_FILEEXPLORE_DELETE".equals(tag)) {
	        if (which == Dialog.BUTTON_POSITIVE) {
	        	// A failed delete shows a localized message and leaves this dialog open, with the
	        	// browser list unchanged.
	        	if (!file.delete()) {
                    Toast.makeText(hostContext, LanguageCache.peekInstance().findEntry(42).text, Toast.LENGTH_SHORT).show();
                    return;
                }
                onFileDeleted(file.getAbsolutePath());
	        }
		}
	}

	/**
	 * Follows the same flow as onFileDeleted, but moves the chunk and the stored path from the old
	 * name to the new one.
	 */
	public void onFileRenamed(String oldFileName, String newFileName) {
        ((ZdbSpeecherActivity) host).speechState.renameChunk(oldFileName, newFileName);
        ((ZdbSpeecherActivity) host).updateFilePath(oldFileName, newFileName);
        FileBrowserDialog target = (FileBrowserDialog) getTargetFragment();
        dismiss();
        target.onOptionSelected(OPTION_RENAME);
    }

	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String namePath = savedInstanceState.getString("fi");  // filename with path, substitute for 'this.file'
            file = new File(namePath);
        }
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateView(container, false);
        listView = (ListView) rootView.findViewWithTag("lv");
        itemClickListener = createItemClickListener();
        listView.setOnItemClickListener(itemClickListener);
        populateOptions();
        return rootView;
	}

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the absolute path is saved, and onCreate rebuilds file from it.
        savedInstanceState.putString("fi", file.getAbsolutePath());
	}

}
