/*
 * Browses the file system in a dialog list, starting at the directory given to configure, and
 * loads a picked file into the hosting ZdbSpeecherActivity. loadEntries builds the entries array
 * for currentDir, setupAdapter wires it into the ListView on creation, and refreshList reloads it
 * after each navigation or file change. A tap on a directory moves into it, a tap on the parent
 * entry moves up, and a tap on a file dismisses the dialog and opens the file. A long press on a
 * file opens a FileOptionsDialog targeted at this dialog, which answers through onOptionSelected.
 * Only the current path and the selected name are kept across recreation.
 */
package ch.welvitix.speecher.dialog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.welvitix.speecher.R;
import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.host.BaseDialogFragment;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.layout.LayoutBuilder;
import ch.welvitix.speecher.layout.LayoutSpec;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class FileBrowserDialog extends BaseDialogFragment {
	private final boolean multiSelect;
	/**
	 * Kept in the same order as the adapter's contents, so getView and the click listeners can
	 * index it with the list position.
	 */
	private FileEntry[] entries;
	private ListView listView;
	private TextView pathView;
	private ArrayAdapter<FileEntry> adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	private File currentDir = null;
	private String selectedName = null;
	private FilenameFilter fileFilter = null;
    /**
     * Scaled icons keyed by drawable resource id, so each icon is scaled only once, to the text
     * size of the first row that shows it.
     */
    private HashMap<Integer, Drawable> iconCache = new HashMap<Integer, Drawable>();

	private FileOptionsDialog optionsDialog;
	
	private LayoutSpec layoutHolder;
	private LayoutSpec rowLayoutHolder;
	private int selectedIndex;

	public FileBrowserDialog() {
		multiSelect = false;
		instances = 28;
	}

	/**
	 * The drawable must be a BitmapDrawable, because the cast fails otherwise. filter false scales
	 * without bilinear filtering.
	 */
	private	Drawable scaleDrawable(Resources res, Drawable drawable, int newWidth, int newHeight) {
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, /*filter*/false);
		return new BitmapDrawable(res, bitmap);
	} // scaleDrawable()

	private View inflateView(ViewGroup container, boolean attachToRoot) {
        LayoutBuilder viewBuilder = new LayoutBuilder(host, container);
        layoutHolder = viewBuilder.loadLayout(savedIndex);
        return viewBuilder.build(layoutHolder, attachToRoot);
	}

	private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                selectedName = entries[index].name;
                File selected = new File(String.valueOf(currentDir) + "/" + selectedName);
                // The parent entry is recognised by its label and by position 0, where loadEntries
                // inserts it. Moving up cuts the path at its last '/': "/sdcard/texts" becomes
                // "/sdcard". For "/sdcard", ix is 0 and is raised to 1, so the result is "/"
                // rather than an empty path.
                if (selectedName.equalsIgnoreCase(LanguageCache.peekInstance().findEntry(36).text) && index == 0) {
                    int ix = currentDir.toString().lastIndexOf('/');
                    if (ix == 0) ++ix; // if dir is '/' then don't remove it
                    currentDir = new File(currentDir.toString().substring(0, ix));
                } else if (!selected.isDirectory()) {
                    // openSelected reads only currentDir, selectedName and host, which the dismiss
                    // leaves as they are.
                    dismiss();
                    openSelected(getDialog(), index);
                    return; // file
                } else {
                    File sel = new File("" + selected);
                    // An unreadable directory shows a localized message and keeps the current
                    // directory and the list unchanged.
                    if (!sel.canRead()) {
                        String denied = LanguageCache.peekInstance().findEntry(35).text;
                        Toast.makeText(hostContext, denied, Toast.LENGTH_SHORT).show();
                        return; // unreadable dir
                    }
                    currentDir = sel;
                }
                refreshList();
            }
        };
	}

	// onItemLongClick()
	private AdapterView.OnItemLongClickListener createItemLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                selectedName = entries[index].name;
                File selected = new File(String.valueOf(currentDir) + "/" + selectedName);
                String upEntry = LanguageCache.peekInstance().findEntry(36).text;
                // Returning false for the parent entry and for directories leaves the press
                // unhandled, so only files get the options dialog.
                if (selectedName.equalsIgnoreCase(upEntry) && index == 0) return false;
                if (selected.isDirectory()) return false;

                FileBrowserDialog.this.showOptionsDialog(index, selected);  // long press on a file, send index
                return true;
            }
        };
	}

    private View inflateRowView(ViewGroup container, boolean attachToRoot) {
        if (container == null  &&  !attachToRoot) {
            container = new ListView(host);
        }
        LayoutBuilder viewBuilder = new LayoutBuilder(host, container);
        rowLayoutHolder = viewBuilder.loadLayout(27);
        return viewBuilder.build(rowLayoutHolder, attachToRoot);
    }

    private class FileEntry {
        public String name;
        public int iconRes;
        public FileEntry(String entryName, Integer resId) {
            name = entryName;
            iconRes = resId;
        }
        @Override public String toString() {
            return name;
        }
    }

	private void applyIcon(TextView sender, Integer iconRes) {
        Drawable icon = iconCache.get(iconRes);
        if (icon == null) {
            // The icon edge is 1.5 times the text size, rounded: a 32 px text size gives 48 px.
            // The padding is 5 dp converted to pixels, for example 10 px at density 2.0.
            int iconHeight = (int) (1.5*sender.getTextSize()+0.5);
            icon = scaleDrawable(getResources(), getResources().getDrawable(iconRes), iconHeight, iconHeight);
            iconCache.put(iconRes, icon);
        }
        sender.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        final float scale = getResources().getDisplayMetrics().density;
        int pixelsPad = (int) (5 * scale + 0.5f);
        sender.setCompoundDrawablePadding(pixelsPad);
        // The three icons used here (directory, file, parent) keep the cache below this limit.
        if (iconCache.size() > 5) throw new IllegalStateException("too many objects in hashmap");
    }

    private void openSelected(DialogInterface dialog, int which) {
        // Uses the selectedName field set by the last click or long press, joined to the absolute
        // path of currentDir.
        String selectedName = currentDir.getAbsolutePath() + "/" + this.selectedName;
        if (host != null) ((ZdbSpeecherActivity) host).loadFile(selectedName);
    }

	private boolean isRootDir(File dir) {
        // True when the absolute path of currentDir is "/" (length 1). In that case loadEntries
        // adds no parent entry.
        return currentDir.getAbsolutePath().length() <= 1;
    }

	private void loadEntries() {
        if (currentDir.exists()) {
            // list() returns null for an unreadable directory, which then lists no entries. If
            // currentDir does not exist, entries keeps its old value.
            String[] names = currentDir.list(fileFilter);
            if (names == null) names = new String[0];
            entries = new FileBrowserDialog.FileEntry[names.length];
            for (int ix=0; ix < names.length; ++ix) {
                // Each entry gets either the directory icon or the file icon here. The comparator
                // below uses that icon id to put directories first.
                Integer icon  = (new File(currentDir, names[ix])).isDirectory() ? R.drawable.directory_icon : R.drawable.file_icon;
                entries[ix] = new FileEntry(names[ix], icon);
            }
            // directories first, then by name ignoring case
            Arrays.sort(entries, new Comparator() {
                public int compare(Object o1, Object o2) {
                    FileEntry entry1 = (FileEntry)o1;
                    FileEntry entry2 = (FileEntry)o2;
                    // Example order: folders "b" and "A" with files "z.txt" and "c.txt" sort to A,
                    // b, c.txt, z.txt.
                    if (entry1.iconRes != entry2.iconRes) {
                        if (entry1.iconRes == R.drawable.directory_icon) {
                            return -1;
                        }
                        return 1;
                    }
                    return entry1.name.compareToIgnoreCase(entry2.name);
                }
            });

            // if not the highest directory, insert the parent entry at index 0
            if (!isRootDir(currentDir)) {
                // Inserting after sorting keeps the parent entry at index 0, which both click
                // listeners check for.
                FileEntry[] intermed = new FileEntry[entries.length + 1];
                for (int ix = 0; ix < entries.length; ++ix) {
                    intermed[ix + 1] = entries[ix];
                }
                intermed[0] = new FileEntry(LanguageCache.peekInstance().findEntry(36).text, R.drawable.directory_up);
                entries = intermed;
            }
        }
    }

	private void refreshList() {
        loadEntries();
        // The adapter's list is refilled in the new order, so its positions match the entries
        // array again.
        adapter.clear();
        for (int i = 0; i < entries.length; i++) {
            adapter.insert(entries[i], adapter.getCount());
        }
        adapter.notifyDataSetChanged();
    }

	private void showOptionsDialog(int which, File file) {
        // Remembered so onOptionSelected can pass it on when the open option is chosen.
        selectedIndex = which;
        FragmentManager fm = getFragmentManager();
        optionsDialog = new FileOptionsDialog();
        optionsDialog.configure(24, file);
        optionsDialog.show(fm, "DIALOG_DYNALISTVIEW");
        Fragment target = FileBrowserDialog.this;
        // With this dialog as its target, FileOptionsDialog reaches onOptionSelected through
        // getTargetFragment.
        optionsDialog.setTargetFragment(target, 0);
    }

	public void setupAdapter() {
		loadEntries();
		// The adapter gets its own list built from the entries. refreshList later replaces that
		// list's contents item by item.
		ArrayList<FileEntry> fileSelection = new ArrayList<FileEntry>(Arrays.asList(entries));

		adapter = new ArrayAdapter<FileEntry>(hostContext, 0, fileSelection) {
			@Override public View getView(int position, View convertView, ViewGroup parent) { // position = index
				View rowView = convertView;
				if (rowView == null) rowView = inflateRowView(null, false);
				TextView textField = (TextView) rowView.findViewWithTag("adaptv");
				textField.setText(getItem(position).name);

				applyIcon(textField, entries[position].iconRes);
				return rowView;
			}
		};
		listView.setAdapter(adapter);
		String fileExplore = LanguageCache.peekInstance().findEntry(33).text;
    	getDialog().setTitle(fileExplore);
    	// Called from onCreateView after listView and pathView have been looked up, so both are
    	// already set here.
    	pathView.setText(currentDir.toString());
	}

	/**
	 * Callback from FileOptionsDialog. 0 opens the long-pressed file and closes the browser; 1 and
	 * 2 reload the list after a rename or delete; other values do nothing.
	 */
	public void onOptionSelected(int index) {
        if (index == 0) {   // open
            openSelected(getDialog(), selectedIndex);
            dismiss();
        }
        if (index == 1       // rename
            || index == 2) { // delete
            // reload the entries
            FileBrowserDialog.this.refreshList();
        }
    }

	public void configure(int screenId, File targetDir) {
		this.savedIndex = screenId;
		this.currentDir = targetDir;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String pathString = savedInstanceState.getString("pa");
            // Restoring the path here, before onCreateView, lets setupAdapter list the same
            // directory after recreation.
            currentDir = new File(pathString);
            selectedName = savedInstanceState.getString("cfi");
        }
        // Das FileNameFilter schliesst alles aus, ausser '*.sptf', '*.spf' und '*.txt' Dateien
        fileFilter = new FilenameFilter() {
            // Directories always pass so they can be browsed. Files pass only with a .txt, .spf or
            // .sptf ending in any letter case: "Notes.TXT" passes and "a.pdf" does not.
            @Override public boolean accept(File dir, String name) {
                File sel = new File(dir, name);
                if (sel.isFile() &&
                    !(name.toLowerCase().endsWith(".txt")  ||
                      name.toLowerCase().endsWith(".spf")  ||
                      name.toLowerCase().endsWith(".sptf"))) {
                    return false;   // accept only *.txt, *.spf and *.sptf files
                }
                return true;
            }
        };
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateView(container, false);
        pathView = (TextView) rootView.findViewWithTag("pathtxt");
        listView = (ListView) rootView.findViewWithTag("lv");
        itemClickListener = createItemClickListener();
        listView.setOnItemClickListener(itemClickListener);
        itemLongClickListener = createItemLongClickListener();
        listView.setOnItemLongClickListener(itemLongClickListener);

        setupAdapter();
        return rootView;
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("pa", currentDir.getAbsolutePath());
        savedInstanceState.putString("cfi", selectedName);
	}

}
