/*
 * Stand-in for the part of the Android system that Robolectric leaves out for this app. It hands
 * each intent started for ZdbService (by startForegroundService, or by a tapped notification
 * button) to one service instance, created once and destroyed when it stops itself; it answers the
 * engine's TTS data check with the engine's voices; and it runs the main and the service loopers
 * until all is quiet.
 */
package ch.welvitix.speecher.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.zdbsrvc.ZdbService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

public class SystemHost {
    private static ServiceController<ZdbService> service;
    private static int startId;

    /** Opens the app's screen with the intent, as the launcher or another app does. */
    public static ActivityController<ZdbSpeecherActivity> open(Intent intent) {
        service = null;
        ActivityController<ZdbSpeecherActivity> controller =
                Robolectric.buildActivity(ZdbSpeecherActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    public static ZdbService service() {
        return service == null ? null : service.get();
    }

    /** Runs the app until nothing is left to do at the host's present time. */
    public static void settle(Activity activity) {
        int quiet = 0;
        while (quiet < 3) {
            boolean busy = deliverServiceIntents() | answerTtsCheck(activity) | appThreadsRunning();
            busy |= idle(Looper.getMainLooper());
            if (service != null)
                busy |= idle(ReflectionHelpers.getField(service.get(), "looper"));
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The app's AsyncTasks and its own threads, such as the one that follows each spoken sentence. */
    private static boolean appThreadsRunning() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
            return true;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("ch.welvitix.speecher."))
                return true;
        }
        return false;
    }

    private static boolean idle(Looper looper) {
        ShadowLooper shadow = shadowOf(looper);
        if (shadow.isIdle())
            return false;
        shadow.idle();
        return true;
    }

    /**
     * Unlike Android, which starts the service on its own, a started intent reaches it only while
     * settle runs.
     */
    private static boolean deliverServiceIntents() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(ZdbService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
            delivered = true;
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        return delivered;
    }

    private static boolean answerTtsCheck(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request == null || !TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(request.intent.getAction()))
            return false;
        shadow.getNextStartedActivityForResult();
        Intent data = new Intent();
        data.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, EngineShadow.voiceNames());
        shadow.receiveResult(request.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, data);
        return true;
    }
}
