/*
 * Checks the first start: a progress bar is on screen before setup finishes, then the help text is
 * shown and spoken and the service runs in the foreground. Once the stored value is set to false,
 * a restarted app starts silent with an empty text view.
 */
package ch.welvitix.speecher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.view.ViewGroup;

import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.stubs.EngineShadow;
import ch.welvitix.speecher.stubs.SystemHost;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppCase {
    @Test
    public void startShowsProgressThenReadsTheHelpTextUnlessSwitchedOff() {
        // Built with Robolectric directly instead of open, so the screen is checked before settle
        // runs the pending start work.
        activity = Robolectric.buildActivity(ZdbSpeecherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        settle();
        assertTrue(EngineShadow.spoken.get(0).startsWith("Help instructions."));
        assertTrue(textView().getText().toString().startsWith("Help instructions."));
        assertNotNull(shadowOf(SystemHost.service()).getLastForegroundNotification());

        ScreenRepository.existingInstance().setBoolValue(11, "2", false, false);
        newProcess();
        launch();
        assertTrue(EngineShadow.spoken.isEmpty());
        assertEquals("", textView().getText().toString());
    }
}
