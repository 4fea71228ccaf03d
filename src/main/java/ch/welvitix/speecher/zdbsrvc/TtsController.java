/*
 * Singleton that turns the shared SpeechText into TextToSpeech utterances and keeps its cursor in
 * step with what has been spoken. startPlayback cancels any earlier run and starts a SpeakTask,
 * which chooses network or embedded synthesis and takes power locks on the UI thread, then queues
 * the text sentence by sentence in the background. Each utterance id encodes the run's revision,
 * the sentence end and the text length; onDone parses it to move the cursor, mark the end of text
 * and release the locks. init must be called before the other methods, since state and tts stay
 * null until then.
 */
package ch.welvitix.speecher.zdbsrvc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import ch.welvitix.speecher.ValueHolder;
import ch.welvitix.speecher.cache.DatabaseManager;
import ch.welvitix.speecher.cache.ScreenRepository;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class TtsController {
  /**
   * Shared text state whose cursor, flags and revisions every run reads and writes.
   */
  private SpeechText state;
  /**
   * Current speak run; each startPlayback cancels it before creating the next.
   */
  private SpeakTask task;
  private static volatile TtsController instance = null;
  private static final Object lock = new Object(); // lock object for TtsController
  private TtsEngine tts;
  /**
   * Engine flags merged into every utterance's params; setTtsMode rebuilds them before each run.
   */
  private HashMap<String, String> ttsParams;
  private PowerManager pm = null;
  private PowerManager.WakeLock wakelock=null;
  private WifiManager wm = null;
  private WifiManager.WifiLock wifilock=null;
  /**
   * True while no run is active; it makes stopSpeaking negate speakRevision only once per run,
   * since a second negation would restore the old value.
   */
  public boolean stopped = true;


  /**
   * Exactly one of the two flags is "true": network when usable, embedded otherwise.
   */
  private void setTtsMode(boolean network) {
    ttsParams =new HashMap<String, String>();
    if (network) {
      ttsParams.put("networkTts", Boolean.toString(true));
      ttsParams.put("embeddedTts", Boolean.toString(false));
    } else {
      ttsParams.put("networkTts", Boolean.toString(false));
      ttsParams.put("embeddedTts", Boolean.toString(true));
    }
  }

  private TtsController() { }

  /**
   * Double-checked locking: the volatile field lets the unlocked read see a fully built instance,
   * and the second check under the lock keeps two threads from each creating one.
   */
  public static TtsController getInstance(){
    TtsController localInstance = instance;
    if (localInstance == null) {
      synchronized (lock) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new TtsController();
        }
      }
    }
    return localInstance;
  }

  public TtsEngine getTts(){
    return tts;
  }



  /**
   * Creates fresh lock objects on every call and acquires them, the wifi lock only when asked for;
   * releaseLocks() releases them.
   */
  private void acquireLocks(boolean wifi) {
    if (pm == null)
      pm = (PowerManager)ZdbService.getInstance().getApplicationContext().getSystemService(Context.POWER_SERVICE);
    wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SPACPWR");
    wakelock.acquire();
    if (wm == null)
      wm = (WifiManager)ZdbService.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // Without wifi, wifilock keeps its earlier object; releaseLocks checks isHeld, so a lock
    // released before is not released again.
    if (wifi) {
      wifilock = wm.createWifiLock("SPACLAN");
      wifilock.acquire();
    }
  }

  private void releaseLocks() {
    // Release failures are swallowed, so stopping or finishing speech never throws from here.
    try {
      if (wakelock!=null && wakelock.isHeld())
        wakelock.release();
      if (wifilock!=null && wifilock.isHeld())
        wifilock.release();
    } catch (Exception e) {
      ;
    }
  }

  public void selectLanguage(int position) {
    tts.setLocale(TtsEngine.locales.get(position));
    this.state.langTag = tts.getCurrentLocale().toString();
    // the stored locale is put in effect later, when reading of the content starts
    ScreenRepository.existingInstance().setStringValue(11, "13", this.state.langTag, true);
    // The menu pauses reading before the list shows, so a reader stopped within the text restarts
    // at its current position; a finished reader just keeps the new locale.
    if (!this.state.pending && !this.state.atEnd) {
      ZdbService.getInstance().sendCommand(1100, null); // restart playback from the current position
    }
  }
  /**
   * Cancels the run, stops speech and shuts the engine down; TtsEngine then drops its engine, so a
   * later initTts creates a new one.
   */
  public void destroy(String msg) {
    if (task != null)
      task.cancel(true);
    stopSpeaking();
    tts.shutdown();
  }
  /**
   * Raw AsyncTask: onPreExecute runs on the UI thread and speakChunks in the background; a
   * cancelled task skips onPostExecute, so it sends no 3000 update.
   */
  class SpeakTask extends AsyncTask {
    SpeechText st;

    SpeakTask(TtsController parent) {
      this.st = parent.state;
    }

    /**
     * Queues sentences from speakStart onward: the first speak flushes the engine queue, later
     * ones append. Ids read "revision:end:length", e.g. revision 4 and a 120-character text whose
     * first sentence ends at 35 give "4:35:120". Returns the characters covered, end minus start.
     */
    protected Long speakChunks(String... texts) {
      String content = texts[0];
      int textLength = content.length();
      int start = st.speakStart;
      // A start at or past the end marks the text finished; the loop then runs zero times and the
      // result is 0.
      if (start >= textLength) {
        st.atEnd = true;
        st.pending = false;
      }
      int len = textLength;
      int queueMode = TextToSpeech.QUEUE_FLUSH;
      // Every id of this run carries this value, so once stopSpeaking negates it, onDone ignores
      // the run's late callbacks.
      st.speakRevision = st.revision;
      int end = start;
      for (int idx = start; !isCancelled() && idx < len; idx = end) {
        // The spoken text is content[idx, end), with idx taken from skipSeparators, and the next
        // pass resumes at end.
        end = st.findSentenceEnd(content, idx);
        idx = st.skipSeparators(content, idx, end);
        String utteranceId= Integer.toString(st.speakRevision) + ':' +  Integer.toString(end) + ':' + Integer.toString(textLength);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        map.putAll(ttsParams);
        // Cancellation is checked again just before speaking, so a run cancelled mid-loop queues
        // nothing more.
        if (!isCancelled() && tts.getTts()!=null)
          tts.getTts().speak(content.substring(idx, end), queueMode, map);
        queueMode = TextToSpeech.QUEUE_ADD;
      }
      return (long) (end-start);
    }
    protected void notifyContentUpdated(Long result) {
      // Marks the state stopped and posts code 3000 with cmd contentupd to the service.
      st.stopped = true;
      Bundle ret = new Bundle();
      ret.putString("cmd", "contentupd");
      int cmd = 3000; // contentupd
      ZdbService.getInstance().sendCommand(cmd, ret);
    }
    @Override
    protected Long doInBackground(Object[] texts) {
      return this.speakChunks((String [])texts);
    }
    @Override
    protected void onPostExecute(Object result) {
      this.notifyContentUpdated((Long)result);
    }

    @Override
    protected void onPreExecute() {
      ValueHolder<ConnectivityManager> cvh = new ValueHolder<ConnectivityManager>();
      boolean network = isNetworkUsable(cvh);
      setTtsMode(network);
      // The Wi-Fi lock is taken only when network synthesis is usable and the active connection is
      // Wi-Fi.
      boolean wifi = network && cvh.get()!=null && (cvh.get().getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
      // Locks taken here are released by stopSpeaking, or by onDone once the last sentence
      // finishes.
      acquireLocks(wifi);
    }
    }
  /**
   * Reports whether network synthesis may be used: only with network TTS on, an active network,
   * and, with WLAN only on, only over Wi-Fi. Stores the ConnectivityManager in out for the
   * caller.
   */
  protected boolean isNetworkUsable(ValueHolder<ConnectivityManager> out) {
    boolean available = false;
    boolean wifi = false;
    if (state.getUseNetworkTts()) {
      ConnectivityManager cm = (ConnectivityManager)DatabaseManager.getExistingInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      out.set(cm);
      NetworkInfo activeNetwork = cm!=null? cm.getActiveNetworkInfo(): null;
      if (activeNetwork!=null) {
        wifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        // E.g. network TTS on, WLAN-only on and mobile data active: wifi is false, so the result
        // is false, while out still holds the manager.
        if (state.getUseNetworkWlanOnly() && !wifi) {
          available = false;
        }
        else
          available = true;
      }
    }
    return available;
  }

  /**
   * Binds the shared text state and the engine singleton.
   */
  public void init() {
    this.state = SpeechText.getInstance();
    tts = TtsEngine.getInstance();
  }

  /**
   * Does nothing until the engine exists; both onInit callbacks in this class call it once the
   * engine is created.
   */
  public void setProgressListener() {
    if (tts.getTts()==null)
      return;
    tts.getTts().setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override
      public void onStart(String utteranceId) {
      }
      @Override
      public void onError(String utteranceId) {
      }
      @Override
      public void onDone(final String utteranceId) {
        try {
          int pos1 = utteranceId.indexOf(':');
          final int currentRevision = state.revision;
          // Acts only on ids whose revision part equals speakRevision, so callbacks from a stopped
          // or older run do nothing. Malformed ids throw in parseInt and are swallowed below.
          if (pos1 > 0 && Integer.parseInt(utteranceId.substring(0, pos1)) == state.speakRevision) {
            int pos2 = utteranceId.indexOf(':', pos1 + 1);
            if (pos2 > pos1) {
              final int position = Integer.parseInt(utteranceId.substring(pos1 + 1, pos2));
              int length = Integer.parseInt(utteranceId.substring(pos2 + 1, utteranceId.length()));
              // E.g. "4:120:120" means the last sentence finished, so the end is marked and the
              // locks dropped; "4:35:120" only moves the cursor.
              if (position >= length) {
                state.atEnd = true;
                state.pending = false;
                releaseLocks();
              }
              // The cursor moves on a new thread, off the TTS callback thread; nothing happens if
              // the text revision changed in the meantime, and playerstat is sent only when
              // setCursor returns true.
              new Thread() {
                @Override
                public void run() {
                  try {
                    if (currentRevision == state.revision && state.setCursor(position)) {
                      Bundle ret = new Bundle();
                      ret.putString("cmd", "playerstat");
                      ret.putInt("version", currentRevision);
                      ret.putInt("frompos", position);
                      int cmd = 3000; // playerstat
                      ZdbService.getInstance().sendCommand(cmd, ret);
                    }
                  } catch (Exception e1) {
                    e1.printStackTrace();
                  }
                }
              }.start();

            }
          }
        } catch (Exception ex) {
          ;
        }
      }
    });
  }

  /**
   * Cancels the background run and silences the engine; startPlayback calls it first, so an
   * earlier run stops queuing before a new one starts.
   */
  public void stopTask() {
    if (task != null)
      task.cancel(true);
    stopSpeaking();
  }
  /**
   * Negating speakRevision makes every pending onDone id mismatch, so late callbacks from the
   * stopped run cannot move the cursor.
   */
  public void stopSpeaking() {
    if (!stopped) {
      stopped = true;
      state.speakRevision = -state.speakRevision;
    }
    // stop() clears the engine's queue; pending is cleared even when no engine exists.
    if (tts.getTts()!=null)
      tts.getTts().stop();
    releaseLocks();
    state.pending = false;
  }
  public void startPlayback() {
    stopTask();
    // pending is set before the task starts, so handlers see a run in progress; stopped is reset
    // only after stopTask, so the next stopSpeaking negates this run's revision.
    state.pending = true;
    task = new SpeakTask(TtsController.this);
    stopped = false;
    task.execute(new String[]{state.body});
  }
  /**
   * Tag choice, in order: langTag when set and the engine has a locale, then the persisted tag,
   * then the engine's locale. Usable network synthesis counts as available; otherwise the engine
   * must list embedded synthesis for the full locale or, failing that, for its ISO3 language
   * alone, e.g. "de_CH" then "deu".
   */
  public boolean isOfflineVoiceAvailable(){
    String langTag;
    if (state.langTag.length()>0 && tts.getCurrentLocale()!= null)
      langTag = state.langTag;
    else if ((langTag=ScreenRepository.existingInstance().getStringValue(11, "13")) != null && langTag.length() > 0)
      ;
    else
      langTag = tts.getCurrentLocale().toString();
    boolean offl = false;
    boolean net = isNetworkUsable(new ValueHolder<ConnectivityManager>());
    if (!net) {
      Set<String> s = tts.getTts().getFeatures(tts.parseLocale(langTag));
      for (String f : s) {
        if (f.equals(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)) {
          offl = true;
        }
      }
      if (!offl) {
        Locale l = tts.parseLocale(langTag);
        String lng = l.getISO3Language();
        s = tts.getTts().getFeatures(new Locale(lng));
        for (String f : s) {
          if (f.equals(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)) {
            offl = true;
          }
        }
      }
    }
    else
      offl = true;
    return offl;
  }
  /**
   * Creates the engine only when none exists; onInit applies the stored language, attaches the
   * progress listener and posts code 1103 to retry the deferred speak request. Returns true in
   * every case.
   */
  public boolean initTts(){
    if (tts.getTts()==null) {
      tts.initEngine(DatabaseManager.getExistingInstance().getContext(), new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
          tts.setLanguageByTag(state.getLangTag());
          setProgressListener();
          ZdbService.startCommand(DatabaseManager.getExistingInstance().getContext(), 1103);
        }
      });
    }
    return true;
  }

  /**
   * Otherwise it records the revision, applies langTag or the persisted tag when it differs from
   * the engine's locale, and restarts reading, at once or from onInit when the engine must be
   * created first; both paths return false.
   */
  public boolean updateLanguage(){
    // if language is changed by user and text is loaded - we need to put language in effect.
    if (state.revision == state.languageRevision)
      return true;
    state.languageRevision = state.revision;
    if (tts.getTts()==null) {
      tts.initEngine(DatabaseManager.getExistingInstance().getContext(), new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
          tts.setLanguageByTag(state.getLangTag());
          setProgressListener();
          resumeSpeech();
        }
      });
      return false;
    } else {
      if (state.langTag.length()>0 && tts.getCurrentLocale()!= null) {
        if (!state.langTag.equals(tts.getCurrentLocale().toString()))
          tts.setLanguageByTag(state.langTag);
      } else {
        String def = ScreenRepository.existingInstance().getStringValue(11, "13");
        if (def != null && def.length() > 0 && !def.equals(tts.getCurrentLocale().toString()))
          tts.setLanguageByTag(def);
      }
    }
    resumeSpeech();
    return false;
  }
  private void resumeSpeech() {
    // restart reading from the current position
    stopSpeaking();
    // atEnd is cleared before the new run; speakChunks sets it again if speakStart is already past
    // the text.
    state.atEnd = false;
    startPlayback();
  }

}
