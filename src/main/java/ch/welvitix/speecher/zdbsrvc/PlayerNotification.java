/*
 * Builds and posts the speech player's notification from a custom remote layout with three image
 * buttons. The logo opens the activity, and the play/pause and close buttons send an int command
 * under "SP_CMD" to ZdbService. The whole notification is rebuilt on every call from the four
 * flags, so callers must pass the complete current state each time. On Android O and later it
 * first creates a quiet, low-importance channel if none exists under that id. It then either hands
 * the result to the service's startForeground or replaces the posted notification, both under id
 * 1000.
 */
package ch.welvitix.speecher.zdbsrvc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import ch.welvitix.speecher.R;
import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.cache.DatabaseManager;

/** Android OS Foreground Notification */
public class PlayerNotification {

    private SpeechText speech;
    private DatabaseManager app;
    /**
     * The DatabaseManager is read from the SpeechText here, so the SpeechText must already have
     * its app set; SpeechText.init assigns app before constructing this.
     */
    PlayerNotification(SpeechText speech) {
        this.speech = speech;
        this.app = speech.getApp();
    }

    /**
     * activate picks startForeground over notify, highlighting together with !activate makes
     * play/pause usable, playing picks the icon and command, and atEnd picks the command when not
     * playing.
     */
    void showNotification(boolean activate, boolean highlighting, boolean playing, boolean atEnd) {

        Context context = app.getContext();

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.remview_not);

        // logo
        remoteView.setInt(R.id.rmview_imageview_container, "setBackgroundColor", 0xFFF0F0F0);
        remoteView.setImageViewResource(R.id.rmview_not_iv_img1, R.drawable.ic_speecher);

        // play/pause
        if(playing) {
            remoteView.setImageViewResource(R.id.rmview_not_iv_img2, android.R.drawable.ic_media_pause);
        } else {
            remoteView.setImageViewResource(R.id.rmview_not_iv_img2, android.R.drawable.ic_media_play);
        }

        // dim the play/pause button unless it is usable
        remoteView.setInt(R.id.rmview_not_iv_img2, "setImageAlpha", ((highlighting && !activate ? 255 : 128)));

        // close action button
        remoteView.setImageViewResource(R.id.rmview_not_iv_img3, R.drawable.ic_action_cancel);

        // logo callback, to activity
        Intent appIntent = new Intent(app.getContext(), ZdbSpeecherActivity.class);
        appIntent.setAction("ch.welvitix.speecher.ACT_N2A");
        // Request codes 1002, 1004 and 1006 keep the three PendingIntents apart.
        int request = 2+1000;
        remoteView.setOnClickPendingIntent(R.id.rmview_not_iv_img1, PendingIntent.getActivity(context, request, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The button gets a click handler only when it is drawn at full alpha; the dimmed button
        // is left without one.
        if (highlighting && !activate) {
            // play/pause button callback methods, to service
            Intent nextControlIntent = new Intent(app.getContext(), ZdbService.class);
            nextControlIntent.setAction("ch.welvitix.speecher.ACT_N2S");
            int cmd;
            // Worked cases: playing sends 1101; paused at the end sends 1102; paused mid-text
            // sends 1100.
            if (playing) {
                cmd = 1101;
            } else if (atEnd) {
                cmd = 1102;
            } else {
                cmd = 1100;
            }
            nextControlIntent.putExtra("SP_CMD", cmd);
            // The play/pause and close intents share component and action and differ only in
            // extras, which do not count for PendingIntent matching, so distinct request codes
            // stop FLAG_UPDATE_CURRENT from overwriting one command with the other.
            request = 4 + 1000;
            remoteView.setOnClickPendingIntent(R.id.rmview_not_iv_img2, PendingIntent.getService(context, request, nextControlIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // close button callback methods: to service
        Intent  closeControlIntent = new Intent(app.getContext(), ZdbService.class);
        closeControlIntent.setAction("ch.welvitix.speecher.ACT_N2S");
        int cmd = 2003;
        closeControlIntent.putExtra("SP_CMD", cmd);
        request = 6 + 1000;
        remoteView.setOnClickPendingIntent(R.id.rmview_not_iv_img3, PendingIntent.getService(context, request, closeControlIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // notification builder
        NotificationManager manager = (NotificationManager)ZdbService.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // define channel
            NotificationChannel notificationChannel = manager!=null?manager.getNotificationChannel("ZDB_CHANNEL"):null;
            // The channel is created only once, and Android keeps a channel's alert settings after
            // creation, so the settings below take effect only on the first run.
            if(notificationChannel==null) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                notificationChannel = new NotificationChannel("ZDB_CHANNEL", "Example Tools Speecher", importance);
                notificationChannel.setDescription("ZDB_CHANNEL");
                // deactivate
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                // With vibration, lights, badge and sound all off and low importance, the frequent
                // rebuilds stay silent; setOnlyAlertOnce below adds to this.
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationChannel.setShowBadge(false);
                notificationChannel.setSound(null, null);

                manager.createNotificationChannel(notificationChannel);
            }

            builder = new Notification.Builder(app.getContext(), "ZDB_CHANNEL");

        } else {

            builder = new Notification.Builder(app.getContext());
        }
        builder.setContentTitle("Example Notification")  // title for notification
                .setContentText("Speech Player")  // message for notification
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContent(remoteView)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true);
        // setVisibility exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        Notification notification = builder.build();


        // When the service was started through startForegroundService, it has to call
        // startForeground; later state changes only replace the posted notification.
        if (activate) {
            ZdbService.getInstance().startForeground(1000, notification);
        } else {
            manager.notify(1000, notification);
        }
    }
}
