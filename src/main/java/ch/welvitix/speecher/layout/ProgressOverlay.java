/*
 * Builds a centred RelativeLayout holding a ProgressBar and starts a background thread. Every 200
 * ms until activity.isStarted() returns true, that thread posts a one-step progress increment to
 * the UI thread. The thread finds the bar by id through the activity, so the returned layout has
 * to be attached to the activity's window for the bar to move.
 */
package ch.welvitix.speecher.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.cache.SpeechDatabaseHelper;

public class ProgressOverlay {
    private ZdbSpeecherActivity activity;
    private Context context;
    private final int barSize = 22;
    private int barMargin = 19;

    public ProgressOverlay(ZdbSpeecherActivity activity) {
        this.activity = activity;
        context = activity;
    }

    public ViewGroup createView() {
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(rlp);
        layout.setGravity(Gravity.CENTER);
        ProgressBar pb = new ProgressBar(context);
        pb.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pb.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        pb.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A fresh id from nextId is the only link between the thread and the bar; if no view has
        // this id, the tick does nothing.
        final int barId = SpeechDatabaseHelper.nextId();
        pb.setId(barId);
        layout.addView(pb);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!activity.isStarted()) {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressBar pb = (ProgressBar) activity.findViewById(barId);
                                if (pb != null) {
                                    int p = pb.getProgress();
                                    p++;
                                    // Wraps to 0 once past the maximum, e.g. with max 100 it
                                    // counts 0 to 100 and then restarts.
                                    if (p > pb.getMax()) {
                                        p = 0;
                                    }
                                    pb.setProgress(p);
                                }
                            }
                        });
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // An interrupt only prints its trace; the loop continues until isStarted
                        // is true.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        return layout;
    }
}
