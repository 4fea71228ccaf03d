/*
 * Shows an AlertDialog with a title, a message and up to three buttons, and forwards the pressed
 * button to one receiver's onCommand together with the caller's tag. The caller calls configure,
 * sets whichever public label fields it wants as buttons, and then shows the dialog. All six
 * strings survive recreation through the Bundle.
 */
package ch.welvitix.speecher.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.welvitix.speecher.host.BaseDialogFragment;
import ch.welvitix.speecher.host.BaseFragment;

public class ConfirmDialog extends BaseDialogFragment {
	private String tag;
	private String title;
	private String message;
	/**
	 * Public so the caller can set them after configure. A null label leaves that button out of
	 * the dialog.
	 */
	public String positiveLabel;
	public String neutralLabel;
	public String negativeLabel;
	private DialogInterface.OnClickListener clickListener;

	private DialogInterface.OnClickListener createClickListener() {
		return new DialogInterface.OnClickListener() {	// anonymer Listener
            @Override public void onClick(DialogInterface dialog, int which) {
                if ((which == Dialog.BUTTON_POSITIVE) || (which == Dialog.BUTTON_NEGATIVE) || (which == Dialog.BUTTON_NEUTRAL)) {
                    // With no target fragment, the hosting activity receives the command. A
                    // BaseFragment or BaseDialogFragment target receives it instead, and a target
                    // of any other type gets nothing, though the dialog is still dismissed.
                    Fragment target = getTargetFragment();
                    if (target == null ) {	// access to base class for received events
                    	host.onCommand(tag, which);	// -1 positive, -2 negative, -3 neutral
                    } else {
                    	// knows about BaseFragment (sources and targets) and their base methods
                    	if (target instanceof BaseFragment) {
                    		BaseFragment contextFrag = (BaseFragment) target;
                    		contextFrag.onCommand(tag, which);	// -1 positive, -2 negative, -3 neutral
                    	} else if (target instanceof BaseDialogFragment) {
                    		BaseDialogFragment contextFrag = (BaseDialogFragment) target;
                    		contextFrag.onCommand(tag, which);	// -1 positive, -2 negative, -3 neutral
                    	}
                    }
                    dismiss();
                }
            }
        };
	}

	public void configure(int screenId, String tag, String title, String message) {
		this.savedIndex = screenId;
		this.tag = tag;
		this.title = title;
		this.message = message;
	}

	/**
	 * Cancelling, for example with the back key, is reported as BUTTON_NEGATIVE even when no
	 * negative button was configured. clickListener is only set in onCreateDialog, so this relies
	 * on the dialog having been created.
	 */
	@Override public void onCancel(DialogInterface dialog) {
		if (dialog != null) {
			clickListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);	// als wenn, egal, negativ gedrückt
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	tag = savedInstanceState.getString("ftag");
        	title = savedInstanceState.getString("tit");
        	message = savedInstanceState.getString("mes");
        	positiveLabel = savedInstanceState.getString("bpos");
        	neutralLabel = savedInstanceState.getString("bneu");
        	negativeLabel = savedInstanceState.getString("bneg");
        }
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
		builder.setTitle(title);
		builder.setMessage(message);
        // One listener is shared by all three buttons and tells them apart by its which argument.
        clickListener = createClickListener();	// anonymer Listener
		if (positiveLabel != null) builder.setPositiveButton(positiveLabel, clickListener);
		if (neutralLabel != null) builder.setNeutralButton(neutralLabel, clickListener);
		if (negativeLabel != null) builder.setNegativeButton(negativeLabel, clickListener);
		return builder.create();
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("ftag", tag);
		savedInstanceState.putString("tit", title);
		savedInstanceState.putString("mes", message);
		savedInstanceState.putString("bpos", positiveLabel);
		savedInstanceState.putString("bneu", neutralLabel);
		savedInstanceState.putString("bneg", negativeLabel);
	}

}
