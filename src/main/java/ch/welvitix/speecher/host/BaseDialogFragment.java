/*
 * Base dialog fragment that records its hosting BaseActivity and context when attached, and
 * carries savedIndex across recreation under the bundle key "ci", as BaseActivity does; onCommand
 * is an empty hook for subclasses.
 */
package ch.welvitix.speecher.host;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class BaseDialogFragment extends DialogFragment {
    public int savedIndex;
    protected BaseActivity host;
    protected Context hostContext;  

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the framework calls the Context overload, which in turn calls this one, so
        // the SDK checks let exactly one overload assign the fields.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.hostContext = activity;
            // The host must be a BaseActivity; any other activity makes this cast throw
            // ClassCastException.
            this.host = ((BaseActivity) activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.hostContext = context;
            this.host = ((BaseActivity) context);
        }
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) { 
            savedIndex = savedInstanceState.getInt("ci");
        }   
    }

    @Override 
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle instanceStateBundle) {
        super.onSaveInstanceState(instanceStateBundle);
        instanceStateBundle.putInt("ci", savedIndex);
    }

    public void onCommand(String value, int position) {
       
    }

    static public int instances = 0;
}
