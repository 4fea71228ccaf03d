/*
 * Passes broadcasts on to the activity, keyed by the int "zbc_msg". 2003 closes the activity in
 * any state. The other messages act only while the activity is resumed: 2001 and 2002 initialize
 * it, 3000 carries a bundle command for the text view, and 3001 reports an unavailable language. A
 * missing extra reads as -1 and is ignored.
 */
package ch.welvitix.speecher.zdbsrvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.welvitix.speecher.ZdbSpeecherActivity;

public class ZdbReceiver extends BroadcastReceiver {

    ZdbSpeecherActivity activity;

    public ZdbReceiver(ZdbSpeecherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int msg = intent.getIntExtra("zbc_msg", -1);

        if (msg == 2003) { // happens also while not resumed
            activity.closeActivity();
            return;
        }
        if (activity.isResumed()) {
            if (msg == 2001 || msg == 2002) {  // initialize
                activity.initialize();
            } else if (msg == 3000) {
                Bundle bundle = intent.getBundleExtra("bundle");
                if(bundle!=null) {
                    String cmd = bundle.getString("cmd");
                    if(cmd!=null) {
                        if (cmd.equals("playerstat")) {
                            // getInt returns a primitive, 0 for a missing key, so these boxed
                            // values are never null.
                            Integer version = bundle.getInt("version");
                            Integer pos = bundle.getInt("frompos");
                            if(version!=null && pos!=null) {
                                activity.getSpeechFragment().getTextView().onPositionChanged(version, pos);
                            }
                            return;
                        }
                        if (cmd.equals("contentupd")) {
                            Integer revision = bundle.getInt("version");
                            // For "contentupd" the "frompos" entry carries the length, passed on
                            // together with the revision.
                            Integer length = bundle.getInt("frompos");
                            activity.getSpeechFragment().getTextView().onStateChanged(revision, length, null, null, null);
                            return;
                        }
                    }
                }
            } else if (msg == 3001) { // language not available
                activity.showLanguageUnavailable();
            }
        }
    }
}
