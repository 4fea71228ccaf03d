/*
 * The start: opens the app under Robolectric, its host here, as a user does, with the engine and
 * system stand-ins beside it, lets the engine read on the host's clock to the end of the text and
 * prints each sentence as it is spoken with the highlighted range, then the screen's text.
 *   mvn -q test -Dtest=Start                        from the launcher
 *   mvn -q test -Dtest=Start -Dopen=notes.txt       a text file opened with the app (VIEW)
 *   mvn -q test -Dtest=Start -Dshare="Some text."   text shared to the app (SEND text/plain)
 */
package ch.welvitix.speecher.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import ch.welvitix.speecher.ZdbSpeecherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        // granted earlier at the app's prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String open = System.getProperty("open", "");
        String share = System.getProperty("share", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!open.isEmpty())
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(open).getAbsoluteFile()), "text/plain");
        else if (!share.isEmpty())
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        ZdbSpeecherActivity activity = SystemHost.open(intent).get();
        TextView view = activity.findViewById(16);
        int printed = 0;
        while (true) {
            for (; printed < EngineShadow.spoken.size(); printed++) {
                System.out.println(highlight(view) + " " + EngineShadow.spoken.get(printed));
            }
            if (EngineShadow.speaking == null)
                break;
            shadowOf(Looper.getMainLooper()).runToNextTask();
            SystemHost.settle(activity);
        }
        System.out.println("--- screen ---\n" + (view == null ? "" : view.getText()));
    }

    private static String highlight(TextView view) {
        if (view == null || !(view.getText() instanceof Spanned))
            return "[-]";
        Spanned text = (Spanned) view.getText();
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class))
            return "[" + text.getSpanStart(span) + "-" + text.getSpanEnd(span) + "]";
        return "[-]";
    }
}
