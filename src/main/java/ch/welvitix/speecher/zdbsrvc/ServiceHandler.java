/*
 * Dispatches client messages on the service's looper by the command code in arg2, drives the
 * service's player and text state, and answers through local broadcasts with action "ZdbBraodcast"
 * whose "zbc_msg" extra carries a reply code. The speak requests, codes 1102 and 1103, share one
 * path: first make sure the speech engine exists, then check that a voice can be used, then start
 * playback and refresh the notification. Content-update replies forward the message's data bundle,
 * or a default bundle naming "contentupd" when the message has none. An exception in any branch is
 * printed and the thread's interrupt flag is set.
 */
package ch.welvitix.speecher.zdbsrvc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import ch.welvitix.speecher.cache.DatabaseManager;

/**
 * Handler of incoming messages from clients.
 */
final class ServiceHandler extends Handler {
  /**
   * Owning service whose player, text and lifecycle every branch reads and changes.
   */
  private ZdbService service;

  ServiceHandler(ZdbService service, Looper looper) {
    super(looper);
    this.service = service;
  }

  /**
   * A bundle with any entry comes back unchanged, even if it lacks propName; a null or empty one
   * is replaced, e.g. (null, "cmd", "contentupd") yields {cmd=contentupd}.
   */
  private Bundle bundleOrDefault(Bundle b, String propName, String propVal){
    if (b==null || b.isEmpty()) {
      b = new Bundle();
      b.putString(propName, propVal);
    }
    return b;
  }

  private void handleSpeakRequest(Message msg){
    // With no engine yet, initTts starts creating one and this request ends; the engine's onInit
    // later posts code 1103, which reenters this method.
    if (service.player.getTts().getTts()==null) {
      service.player.initTts();
      return;
    }
    if (!service.player.isOfflineVoiceAvailable()){
      Intent intent = new Intent("ZdbBraodcast");
      intent.putExtra("zbc_msg", 3001);
      LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(intent);
      return;
    }
    else if (service.player.updateLanguage()) {
      // updateLanguage returns true only when the language already matches the text revision;
      // otherwise it restarts reading itself, so playback starts here only in that case.
      service.player.startPlayback();
    }
    Intent intent = new Intent("ZdbBraodcast");
    intent.putExtra("zbc_msg", 3000);
    intent.putExtra("bundle", bundleOrDefault(msg.getData(), "cmd", "contentupd"));
    LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(intent);
    service.text.getNotifier().showNotification(false, service.text.highlighting, true, false);
  }

  @Override
  public void handleMessage(Message msg) {
    try {
      Intent intent;
      // Code 2000 starts speech only once: the reply is 2001 when this call started it and 2002
      // when it was already running.
      if (msg.arg2 == 2000) {
        intent = new Intent("ZdbBraodcast");
        if (!service.started) {
          service.startSpeech();
          intent.putExtra("zbc_msg", 2001);
        } else // service.started
          intent.putExtra("zbc_msg", 2002);
        DatabaseManager.getExistingInstance().serviceStarted = true;
        LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(intent);
      } else if (msg.arg2 == 2003) {
        // Code 2003 tears the player down and bumps the text revision, so cursor updates still
        // carrying the old revision are dropped, before the service stops.
        service.player.destroy("onExitNotification received");
        intent = new Intent("ZdbBraodcast");
        intent.putExtra("zbc_msg", 2003);
        LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(intent);
        service.text.revision++;
        service.text.pending = false;
        service.text.stopped = false;
        DatabaseManager.getExistingInstance().serviceStarted = false;
        service.stopSelf();
      } else if (msg.arg2==1103 ) {
        handleSpeakRequest(msg);
      } else if (msg.arg2 == 1102) {
        // Code 1102 reloads a non-empty text first, then takes the 1103 path.
        if (service.text.body!=null && service.text.body.length()>0){
          service.text.reload();
        }
        handleSpeakRequest(msg);
      } else if (msg.arg2 == 1100) {
        // Code 1100, which selectLanguage sends, plays without the language check done by
        // handleSpeakRequest.
        if (service.player.getTts().getTts()==null) {
          service.player.initTts();
          return;
        }
        if (service.player.isOfflineVoiceAvailable()){
          service.player.startPlayback();
          intent = new Intent("ZdbBraodcast");
          intent.putExtra("zbc_msg", 3000);
          Bundle b = bundleOrDefault(msg.getData(), "cmd", "contentupd");
          intent.putExtra("bundle", b);
          LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(intent);
          service.text.getNotifier().showNotification(false, service.text.highlighting, true, false);
        }
        else {
          intent = new Intent("ZdbBraodcast");
          intent.putExtra("zbc_msg", 3001);
          LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(intent);
        }
      } else if (msg.arg2 == 1101) {
        service.player.stopSpeaking();
        intent = new Intent("ZdbBraodcast");
        intent.putExtra("zbc_msg", 3000);
        Bundle b = bundleOrDefault(msg.getData(), "cmd", "contentupd");
        intent.putExtra("bundle", b);
        LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(intent);
        // The third notification flag is false after a stop and true after a start.
        service.text.getNotifier().showNotification(false, service.text.highlighting, false, false);
      } else if (msg.arg2 == 3000) {
        // TtsController sends code 3000 after a speak run and after each cursor move; the
        // end-of-text notification shows only when the text is finished and no run is pending.
        if (service.text.atEnd && !service.text.pending) {
          service.text.getNotifier().showNotification(false, service.text.highlighting, false, true);
        }
        intent = new Intent("ZdbBraodcast");
        intent.putExtra("zbc_msg", 3000);
        intent.putExtra("bundle", bundleOrDefault(msg.getData(), "cmd", "contentupd"));
        LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(intent);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
  }
}
