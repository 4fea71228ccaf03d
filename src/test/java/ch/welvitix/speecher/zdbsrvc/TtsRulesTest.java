/*
 * Covers two TtsEngine and TtsController rules. parseLocale splits a tag at dashes or underscores
 * into language, country and variant. isNetworkUsable depends on the active connection type and
 * two boolean keys under 11, with a Robolectric-shadowed ConnectivityManager standing in for the
 * device's network state.
 */
package ch.welvitix.speecher.zdbsrvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.welvitix.speecher.AppCase;
import ch.welvitix.speecher.ValueHolder;
import ch.welvitix.speecher.cache.ScreenRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

public class TtsRulesTest extends AppCase {
    @Test
    public void languageTagsSplitAtDashOrUnderscoreIntoLanguageCountryAndVariant() {
        TtsEngine engine = TtsEngine.getInstance();
        assertEquals(new Locale("de", "CH"), engine.parseLocale("de-CH"));
        // Three-letter codes pass through unchanged.
        assertEquals(new Locale("eng", "USA"), engine.parseLocale("eng_USA"));
        assertEquals(new Locale("fr"), engine.parseLocale("fr"));
        // Dash and underscore may be mixed, and a third part becomes the variant.
        assertEquals(new Locale("en", "US", "POSIX"), engine.parseLocale("en-US_POSIX"));
    }

    private boolean usable(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type sets no active network at all. Otherwise it sets a connected network of
        // that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        return TtsController.getInstance().isNetworkUsable(new ValueHolder<ConnectivityManager>());
    }

    @Test
    public void networkVoicesAreUsableWhenOnAndConnectedAndOverWlanWhenWlanOnly() {
        launch();
        ScreenRepository settings = ScreenRepository.existingInstance();
        // With the default settings, Wi-Fi is usable, while mobile data and no network are not.
        assertTrue(usable(ConnectivityManager.TYPE_WIFI));
        assertFalse(usable(ConnectivityManager.TYPE_MOBILE));
        assertFalse(usable(-1));
        // Turning key "4" off makes a mobile connection usable.
        settings.setBoolValue(11, "4", false, true);
        assertTrue(usable(ConnectivityManager.TYPE_MOBILE));
        // Turning key "3" off makes even Wi-Fi unusable.
        settings.setBoolValue(11, "3", false, true);
        assertFalse(usable(ConnectivityManager.TYPE_WIFI));
    }
}
