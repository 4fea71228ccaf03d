package ch.welvitix.speecher.zdbsrvc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import ch.welvitix.speecher.cache.DatabaseManager;
import ch.welvitix.speecher.cache.ScreenRepository;

import java.util.Locale;

/** Foreground Service for reliable media playback */
public class ZdbService extends Service {

    public SpeechText text;
    public TtsController player;

    public boolean started = false;
    private DatabaseManager databaseManager;
    private Looper looper;
    private ServiceHandler handler;

    /**
     * Set in onStartCommand, not onCreate, and cleared in onDestroy. PlayerNotification reads it,
     * so it is null before the first start request.
     */
    private static ZdbService instance;
    public static ZdbService getInstance() {
        return instance;
    }

    public ZdbService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On O and later a service started this way must call startForeground soon after;
     * showNotification with activate true does that.
     */
    public static void startCommand(Context context, int cmd) {
        Intent intent = new Intent(context, ZdbService.class);
        intent.putExtra("SP_CMD", cmd);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.getApplicationContext().startService(intent);
        } else {
            context.getApplicationContext().startForegroundService(intent);
        }
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service. Note that
        // we create a separate thread because the service
        // normally runs in the process's main thread, which
        // we don't want to block. We also make it background
        // priority so CPU-intensive work doesn't disrupt our
        // UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our
        // Handler
        looper = thread.getLooper();
        handler = new ServiceHandler(this, looper);
    }

    @Override
    public void onDestroy() {
        // Cleanup service before destruction
        DatabaseManager.getExistingInstance().serviceStarted = false;
        instance = null;
        // quitSafely lets messages that are already due run, then ends the worker thread.
        looper.quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = handler.obtainMessage();
        // arg1 holds the start id; sendCommand uses 0 for commands raised inside the process.
        msg.arg1 = startId;
        // a restarted sticky service receives no intent
        msg.arg2 = intent != null ? intent.getIntExtra("SP_CMD", 0) : 0;
        handler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Queues cmd on the worker thread, in order with start requests.
     */
    public void sendCommand(int cmd, Bundle data) {
        Message msg = handler.obtainMessage();
        msg.arg1 = 0;
        msg.arg2 = cmd;
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Database and text setup run once per service instance, but the player is initialized again
     * and its engine reset on every call. The stored UI language (20, "12") wins; otherwise a
     * German system locale gives German and anything else English.
     */
    public void startSpeech() {

        if(databaseManager==null) {

            databaseManager = DatabaseManager.getInstance(getApplicationContext());
            if (!databaseManager.isInitialized()) {
                databaseManager.initialize();
            }

            Locale locale;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                locale = getResources().getConfiguration().getLocales().get(0);
            } else{
                //noinspection deprecation
                locale = getResources().getConfiguration().locale;
            }

            String sysLang = ScreenRepository.existingInstance().getStringValue(20, "12");
            if(sysLang==null || sysLang.length()<=0) {
                if (locale.getLanguage().equals("de") || locale.getISO3Language().equals("deu")) {
                    databaseManager.languageCache.setLanguage("de");
                } else {
                    databaseManager.languageCache.setLanguage("en");
                }
            } else {
                databaseManager.languageCache.setLanguage(sysLang);
            }

        }

        if(text==null) {
            text = SpeechText.getInstance();
            if(!text.isInitialized()) {
                text.init();
            }
        }
        // Always called with activate true, which promotes the service to the foreground.
        text.getNotifier().showNotification(true, false, false, false);

        player = TtsController.getInstance();
        player.init();
        player.getTts().resetEngine();

        started = true;
    }
}
