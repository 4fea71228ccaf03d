/*
 * Shows a single-choice list of strings as a dialog and reports the tapped row to either the
 * hosting activity or a SettingsDialog target. The caller passes screen id, tag, title, instance
 * id and token through configure before showing it. onCreateView then inflates the layout, wires
 * the click listener and fills the list. The strings are not owned by the dialog: they are read
 * from a ScreenRow attribute named by token, which is looked up by instance id in
 * ScreenRepository. On a state save they are copied into the Bundle, and on recreation they are
 * written back to that attribute before the list is rebuilt.
 */
package ch.welvitix.speecher.dialog;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.host.BaseDialogFragment;
import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.cache.ScreenRow;
import ch.welvitix.speecher.layout.LayoutBuilder;
import ch.welvitix.speecher.layout.LayoutSpec;

import java.util.ArrayList;

public class ChoiceDialog extends BaseDialogFragment {
	private final boolean multiSelect;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private ArrayList<String> items;

	private LayoutSpec layoutHolder;
	private LayoutSpec rowLayoutHolder;
	
	/**
	 * Set by configure or restored in onCreate. Tag and token are passed back unchanged in the
	 * selection callback, and token is also the attribute key of the item list.
	 */
	private String tag;	// command parameters
	private String title;
	private int instanceId;
	private String token;

	public ChoiceDialog() {
		multiSelect = false;
		instances = 28;
	}

	private View inflateView(ViewGroup container, boolean attachToRoot) {
        LayoutBuilder viewBuilder = new LayoutBuilder(host, container);
        layoutHolder = viewBuilder.loadLayout(savedIndex);
        return viewBuilder.build(layoutHolder, attachToRoot);
	}

    /**
     * Routing depends on the target fragment. With none, the selection goes to the hosting
     * ZdbSpeecherActivity; with a SettingsDialog target it goes to that dialog; any other target
     * gets nothing. In every case the dialog is dismissed afterwards.
     */
    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                Fragment target = getTargetFragment();
                if (target == null) {
                	((ZdbSpeecherActivity) host).onHistoryItemSelected(tag, index, items.get(index), instanceId, token); // tag, index, item, instance
                } else if (target instanceof SettingsDialog) {
                	((SettingsDialog) target).onLanguageSelected(tag, index, items.get(index), instanceId, token); //tag, index, item, instance
                }
                dismiss();
            }
        };
    }

	private View inflateRowView(ViewGroup container, boolean attachToRoot) {
        if (container == null  &&  !attachToRoot) {
            container = new ListView(host);
        }
        LayoutBuilder viewBuilder = new LayoutBuilder(host, container);
        rowLayoutHolder = viewBuilder.loadLayout(31);
        return viewBuilder.build(rowLayoutHolder, attachToRoot);
	}

	private void populateList() {
    	// items is the same list the adapter displays, so the click listener's items.get(index)
    	// returns the text of the tapped row.
    	ScreenRow screenInstance = ScreenRepository.existingInstance().findById(instanceId);
    	items = (ArrayList<String>) screenInstance.getAttribute(token);
    	screenInstance.reset();
    	adapter = new ArrayAdapter<String>(hostContext, 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) { // position = index
				View rowView = convertView;
				// A null container makes inflateRowView create a ListView as the layout parent.
				if (rowView == null) rowView = inflateRowView(null, false);
				TextView primary = (TextView) rowView.findViewWithTag("adaptv1");
				TextView secondary = (TextView) rowView.findViewWithTag("adaptv2");
				
				// name after the last '/' on the first line, the leading path on the second
				String fullName = getItem(position);
				// Example: "/sdcard/texts/a.txt" gives "a.txt" on the first line and
				// "/sdcard/texts" on the second. "a.txt" with no slash gives "a.txt" over an empty
				// line, and "/a.txt" has sep 0, so it also gives "a.txt" over an empty line.
				int sep = fullName.lastIndexOf('/');
				String secondName;
				if (sep < 0) {
					primary.setText(fullName);
					secondName = "";
				} else {
					primary.setText(fullName.substring(sep+1));
					secondName = fullName.substring(0, sep);
				}
                secondary.setText(secondName);
				return rowView;
			}
    	};
    	listView.setAdapter(adapter);
    	getDialog().setTitle(title);
	}
	
	/**
	 * Must be called before the dialog is shown. screenId becomes the inherited savedIndex that
	 * inflateView loads the layout from, and instance and token locate the item list in
	 * ScreenRepository.
	 */
	public void configure(int screenId, String tag, String title, int instance, String token) {
		this.savedIndex = screenId;
		this.tag = tag;
		this.title = title;
		this.instanceId = instance;
		this.token = token;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so putting the saved list back into the ScreenRow
        // attribute here lets populateList find it again after the dialog is recreated.
        if (savedInstanceState != null) {
        	tag = savedInstanceState.getString("ftag");
        	title = savedInstanceState.getString("ti");
        	instanceId = savedInstanceState.getInt("cinst");
        	token = savedInstanceState.getString("tok");
        	
        	items = savedInstanceState.getStringArrayList("too");
        	ScreenRow screenInstance = ScreenRepository.existingInstance().findById(instanceId);
        	screenInstance.setAttribute(token, items);	// save as map attribute
        }
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateView(container, false);
        listView = (ListView) rootView.findViewWithTag("lv");
        itemClickListener = createItemClickListener();
        listView.setOnItemClickListener(itemClickListener);
        populateList();
        return rootView;
	}

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("ftag", tag);
        savedInstanceState.putString("ti", title);
        savedInstanceState.putInt("cinst", instanceId);
        savedInstanceState.putString("tok", token);
    	// The list is read from the repository rather than from the items field, so the Bundle
    	// gets whatever the attribute holds at save time.
    	ScreenRow screenInstance = ScreenRepository.existingInstance().findById(instanceId);
        items = (ArrayList<String>) screenInstance.getAttribute(token);	// lese map-Attribute
        savedInstanceState.putStringArrayList("too", items);
	}

}
