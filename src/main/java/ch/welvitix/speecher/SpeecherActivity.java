/*
 * Reads text aloud with a text-to-speech engine and shows it in a scrolling text view. Text comes
 * from view/edit or send intents, a file picked in a dialog, or the clipboard; each source puts it
 * into the shared ContentState and then starts reading through startReading, startReadTask and a
 * ReadTask. The content, config, engine, locks, read task and counters are static, so they outlive
 * a recreated activity; onCreate builds each only when it is still null, then calls handleIntent.
 * stopReading stops speech, releases the power locks and clears the playing flag, and menu items
 * and tap gestures route into these same methods.
 */
package ch.welvitix.speecher;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class SpeecherActivity extends Activity {
    /**
     * Assigned in onCreate from the layout; static like the other view handles, so it points at
     * the latest activity's view.
     */
    public static ScrollView scrollView = null;

    public static boolean debugEnabled = false;

    /**
     * loadCount rises each time new content is loaded; handleIntent starts reading only when it
     * differs from lastLoadCount. The first call sees 0 against -1, so it always starts the engine
     * or reading.
     */
    public static int loadCount = 0, lastLoadCount = -1;

    /**
     * Action prefix plus URI or shared text of the last handled intent; with a matching content
     * source it makes handleIntent skip an intent it has already loaded.
     */
    public static String lastIntentKey = "";
    /**
     * False from startReadTask until stopReading; stopReading adds one to stopCount each time it
     * turns a running read idle, counting up from 1000.
     */
    public static boolean idle = true;
    public static int stopCount = 1000;

    private static SaveFileDialog saveDialog;
    static HistoryDialog historyDialog;
    static FileExplorerDialog fileExplorerDialog;
    static SettingsDialog settingsDialog;

    static TextView textView;
    /**
     * Request code sent with the voice-data check and matched again in onActivityResult.
     */
    private static int ttsCheckRequestCode = 1001;
    public final boolean ready = true;

    /**
     * Created once in onCreate and kept across recreated activities; nearly every method reads or
     * changes these three.
     */
    static ContentState content = null;
    static ConfigManager config = null;
    static TtsEngine tts = null;

    /**
     * Non-null only when a file: URI resolved to a path and its stream opened; createShortcut puts
     * it into the shortcut intent.
     */
    public static Uri fileUri = null;
    static PowerManager powerManager = null;
    /**
     * Created once by initWakeLocks; acquirePowerLock takes them, and stopReading releases them
     * through releasePowerLock.
     */
    static PowerManager.WakeLock wakeLock = null;
    static WifiManager wifiManager = null;
    static WifiManager.WifiLock wifiLock = null;
    /**
     * The running read task; cancelReading cancels it before any new one is started, so at most
     * one is tracked.
     */
    public static ReadTask readTask = null;
    /**
     * Loaded once from resources in onCreate and shown by handleIntent when there is no content
     * and the help setting is on.
     */
    public static String helpText = null;
    /**
     * Set by showUpdateFileDialog to the path the update question refers to.
     */
    static String currentFilePath;
    /**
     * Path of the last content loaded by loadContent; pasteFromClipboard resets it to null.
     */
    static String lastPath;

    /**
     * Set in onCreate; used where a context is needed in static-style calls such as toasts and
     * system services.
     */
    static SpeecherActivity instance;

    public GestureDetector gestureDetector;
    public GestureHandler gestureHandler;
    /**
     * Filled by setTtsPreferences with string values for the engine's network and embedded
     * synthesis features.
     */
    HashMap settings;

    /**
     * Returns the exclusive end index of the next chunk that starts at fromPos. It looks for '.',
     * '!' or '?' in the window from fromPos+80 up to fromPos+330 (both capped at the text length),
     * and otherwise falls back to a colon, comma, space or newline in that window. Example: length
     * 1000, fromPos 0, first '.' at 120 gives 121; a 50-character text gives 50.
     */
    public static int findSentenceEnd(String text, int fromPos) {
        int len = text.length();

        // A chunk is at least 80 characters unless the text ends first; the cap means a fromPos at
        // or past the end returns the text length.
        int minPos = fromPos + 80; // minimum
        if (minPos > len) minPos = len;
        int toPos = 0;

        // The search window spans 250 characters past the minimum, so a chunk is at most 330
        // characters long.
        int max = minPos + 250;
        if (max > len) max = len;

        // Any match yields i + 1, which is at least 1, so toPos == 0 below can only mean that
        // nothing was found.
        for (int i = minPos; i < max; i++) {
            if (text.charAt(i) == '.' || text.charAt(i) == '!' || text.charAt(i) == '?') {
                log(2, "getToPos: ", Integer.toString(i)+", char:"+text.charAt(i));
                toPos = i + 1;
                break;
            }
        }

        // if we find period, we're happy; at the end of the text take the rest
        if (toPos == 0 && max == len) toPos = max;
        // else try to not break a word
        if (toPos == 0) {
            // Fallbacks run in the order colon, comma, space, newline; each takes the first
            // occurrence from minPos and is accepted only if it lies before max.
            int curPos = text.indexOf(':', minPos);
            if (curPos >= 0 && curPos < max) toPos = curPos + 1;
        }
        if (toPos == 0) {
            int curPos = text.indexOf(',', minPos);
            if (curPos >= 0 && curPos < max) toPos = curPos + 1;
        }
        if (toPos == 0) {
            int curPos = text.indexOf(' ', minPos);
            if (curPos >= 0 && curPos < max) toPos = curPos + 1;
        }
        if (toPos == 0) {
            int curPos = text.indexOf('\n', minPos);
            if (curPos >= 0 && curPos < max) toPos = curPos + 1;
        }
        // If nothing matched, the chunk is cut hard at minPos and may split a word; e.g. 400
        // letters with no space or punctuation from fromPos 0 give 80.
        return toPos <= 0 ? minPos : toPos;
    }
    public static SpeecherActivity getInstance() {
        return instance;
    }
    public static void log(int prio, String tag, String text) {
        ConfigManager.log(prio, "MAIN_" + tag, text);
    }
    /**
     * Returns true only when network voices are enabled in the config, the connectivity service
     * reports an active network, and that network is wifi or the wifi-only setting is off; every
     * other case means the embedded voice.
     */
    private boolean useNetwork(NetworkInfo msg) {
        // network voice only if enabled, and only on wifi if restricted to it
        boolean useNet = false;
        if (config.isNetworkTtsEnabled()) {
            ConnectivityManager connMgr = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null) {
                    boolean isWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                    if (config.isWifiOnly() && !isWifi) {
                        log(Log.WARN, "useNetwork", "using embedded voice...");
                    }
                    else
                    {
                        log(Log.WARN, "useNetwork", "using network voice...");
                        useNet = true;
                    }
                }
            }
        }
        return useNet;
    }
    /**
     * Three-way toggle driven by the content flags: playing pauses, paused (not finished) resumes
     * at the current range, and finished restarts from the first chunk. It returns false only when
     * nothing is playing or paused and there is no text.
     */
    private boolean onDoubleTap(MotionEvent e) {
        boolean rv = true;
        if (content.playing) {
            stopReading();
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.speecher_gestures_paused), Toast.LENGTH_SHORT).show();
        }
        else {
            if (content.playing == false && content.finished == false) {
                content.manualStart = true;
                // Resumes through startReadTask rather than startReading, so the current range is
                // kept without a new setSelection call.
                content.refresh();
                startReadTask();
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.speecher_gestures_resume), Toast.LENGTH_SHORT).show();
            }
            else {
                if (content.text != null && content.text.length() > 0) {
                    // A restart always begins at 0 with the first chunk chosen by findSentenceEnd.
                    content.startPos = 0;
                    content.endPos = findSentenceEnd(content.text, content.startPos);
                    content.manualStart = true;
                    startReading();
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.speecher_gestures_restart), Toast.LENGTH_SHORT).show();
                } else rv = false;
            }
        }
        log(Log.INFO, "Gesture", "onDoubleTap: "+e.toString());
        return rv;
    }
    /**
     * Builds a new map on each call that asks for exactly one synthesis kind; the values are the
     * strings "true" and "false", not booleans.
     */
    private void setTtsPreferences(boolean preferNetwork) {
        settings = new HashMap<>();
        if (preferNetwork) {
            settings.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, Boolean.toString(true));
            settings.put(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, Boolean.toString(false));
        }
        else {
            settings.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, Boolean.toString(false));
            settings.put(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, Boolean.toString(true));
        }
    }
    /**
     * Only shows a toast describing the current state (playing, paused, or finished with text) and
     * returns false so the tap is not consumed; with no text and nothing running nothing is shown.
     */
    private boolean onSingleTap(MotionEvent e) {
        if (content.playing) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.speecher_gestures_singletap_playing), Toast.LENGTH_SHORT).show();
        }
        else {
            if (content.playing == false && content.finished == false) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.speecher_gestures_singletap_paused), Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (content.text != null && content.text.length() > 0) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.speecher_gestures_singletap_ended), Toast.LENGTH_SHORT).show();
                }
            }
        }
        log(Log.INFO, "Gesture", "onSingleTapConfirmed: "+e.toString());
        return false;
    }

    /**
     * Order matters here: the content is set, the engine language follows it, both counters are
     * set equal so handleIntent will not start a second reading, the intent action becomes
     * ACTION_RUN so its view/send branches ignore it later, then a history entry may replace the
     * range before display and reading.
     */
    public void loadContent(String text, ContentSource source, String fullpath)
    {
        content.setContent(source, fullpath, text, true, false);
        // re-init the tts with the language of the content
        if (tts.getTts() != null && content.language.length() > 0) {
            tts.setLanguage(content.language);
        }
        ++loadCount;
        lastLoadCount = loadCount;
        Intent i = getIntent();
        if (i != null && i.getAction() != null) getIntent().setAction(Intent.ACTION_RUN);
        //store file path, if there is one
        lastPath = fullpath;
        //check for history
        if (config.checkHistory(lastPath != null, lastPath, content.startPos, content.endPos, content.size)) {
            // if true, get history
            content.startPos = config.getStartPos();
            content.endPos = config.getEndPos();
            if (debugEnabled) Toast.makeText(instance, "CfgMgr: History found pos "+content.startPos + "-" + content.endPos, Toast.LENGTH_SHORT).show();
        }
        content.initShow();
        startReading(); //now we have something to read!
    }
    /**
     * Keeps the loaded file path in step when a file is renamed; a null newFile turns the content
     * into non-file clipboard content with no path. Only content whose path equals oldFile is
     * touched.
     */
    public void updateFileName(String oldFile, String newFile) {
        if (content.isFile && content.filePath.equals(oldFile)) {
            if (newFile == null) {
                content.source = ContentSource.clipboard_past;
                content.filePath = newFile;
                content.isFile = false;
            }
            else
                content.filePath = newFile;
        }
    }


    //Power Thingys
    public void acquirePowerLock(boolean toWifi) {
        try {
            if (!wakeLock.isHeld()) wakeLock.acquire();
            if (!wifiLock.isHeld() && toWifi) wifiLock.acquire();
        }
        catch (Exception e) {
            log(Log.ERROR, "powerLock", e.toString());
        }

    }
    /**
     * The base size is 14sp times the configured factor, e.g. 1.5 gives 21sp; refresh redraws the
     * content at the new size.
     */
    public void updateTextSize() {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * config.getTextSize());
        content.refresh();
    }
    /**
     * Overwrites the file with the content's file text encoded in the platform default charset;
     * returns true only when the write and the close both succeed.
     */
    protected boolean writeFile(String file) {
        boolean rv = false;
        try
        {
            File f = new File(file);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(content.getFileText().getBytes());
            }
            rv = true;
        }
        catch (Exception ex) {
            log(Log.ERROR, "onSaveFile", ex.getStackTrace().toString());
        }
        return rv;
    }
    /**
     * Guarded by powerManager so that a recreated activity reuses the existing locks instead of
     * creating new ones; the partial wake lock keeps the CPU running while the screen is off.
     */
    public void initWakeLocks() {
        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SPACPWR");
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock("SPACLAN");
        }
    }
    /**
     * Cancels the task, stops speech and shuts the engine down; onBackPressed calls it before the
     * activity finishes.
     */
    protected void leaveTts(String act) {
        if (debugEnabled) Toast.makeText(this, "leaveTTS due to:"+act, Toast.LENGTH_SHORT).show();

        if (readTask != null) readTask.cancel(true);
        stopReading();
        tts.shutdown();
    }
    /**
     * The null checks let this run before initWakeLocks has created the locks; releasing only held
     * locks avoids the exception that releasing an unheld lock throws.
     */
    public void releasePowerLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        catch (Exception e) {
            log(Log.ERROR, "powerUnlock", e.toString());
        }
    }
    /**
     * Called with the path chosen in the file dialog. If reading fails, the user gets a toast, the
     * path's history entry is dropped and the exception is rethrown to the outer catch, so
     * loadContent is skipped and the error is logged.
     */
    protected void onRequestFile(String retVal) {
        //from result
        if (debugEnabled) Toast.makeText(this, "onRequestFile - dialog returned:"+retVal, Toast.LENGTH_LONG).show();
        try {
            String text;
            try {
                text = readFile(retVal);
            }
            catch (Exception ex) {
                Toast.makeText(this, "Error while opening File!", Toast.LENGTH_LONG).show();
                config.removeHistory(retVal);
                throw ex;
            }
            loadContent(text, ContentSource.loaded_file, retVal);
        }
        catch (Exception e) {
            e.printStackTrace();
            log(Log.ERROR, "onRequestFile", "ERROR: Exception reading file."+retVal);
        }
    }
    /**
     * Loads content from the current intent: view/edit URIs are read through the content resolver,
     * plain-text sends use the extra text, and with neither the help text or an empty text is set.
     * If nothing new was set, the existing content is shown again. Finally, when new content
     * arrived or no engine exists, it initializes the engine or starts reading.
     */
    protected void handleIntent() {
        boolean isNew = false;
        boolean hasSetText = false;

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (debugEnabled) {
                String cat = intent.getCategories() != null ? intent.getCategories().toString() : "(none)";
                String mim = intent.getType();
                Toast.makeText(this, "Action:" + action + " - Mime:" + (mim != null ? mim : "(null/default)") + " - Cats:" + cat, Toast.LENGTH_LONG).show();
            }
            if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
                Uri uri = intent.getData();
                String finalPath = null;
                if (uri != null) {
                    String key = "ACTION_VIEW_" + uri.toString();
                    // skip the intent if it was already processed
                    if (content.source != ContentSource.intent_view || !lastIntentKey.equals(key)) {
                        if (debugEnabled) {
                            Toast.makeText(this, "intent.data:" + uri, Toast.LENGTH_LONG).show();
                        }
                        String text;
                        //process intent uri
                        try {
                            boolean isFile = false;
                            String cont = uri.toString();
                            // Only file: URIs give a path, which is needed for history, saving
                            // back and shortcuts; other schemes such as content: leave finalPath
                            // null.
                            if (cont.startsWith("file:")) {
                                finalPath = uri.getPath();
                                if (finalPath != null) {
                                    isFile = true;
                                    fileUri = uri;
                                }
                            }
                            if (finalPath == null) {
                                fileUri = null;
                                ConfigManager.fileHistory = false; //pass status for history
                            }
                            // then get by stream, either fallback here or on error below
                            try (InputStream in = getContentResolver().openInputStream(uri)) {
                                text = readStream(in);
                            } catch (Exception ex) {
                                //fallback - text value is in there!
                                if (isFile) {
                                    text = "";
                                    fileUri = null;
                                    showFileOpenError(finalPath);
                                    config.removeHistory(finalPath);
                                    ConfigManager.fileHistory = false; // pass a unknown file for history
                                    finalPath = null; // do not keep the filename on error
                                } else
                                    text = uri.toString();
                            }
                            // Only loadCount is raised, so the final check sees it differ from
                            // lastLoadCount and starts reading.
                            loadCount++;
                            lastIntentKey = key;
                            cancelReading(); //before replace..., as is filepath!

                            // The fourth argument tells the content whether an engine object
                            // already exists.
                            content.setContent(ContentSource.intent_view, finalPath, text, tts.getTts() != null, false);
                            hasSetText = true;
                            content.initShow();
                        } catch (Exception e) {
                            log(Log.ERROR, "onCreate.getIntent error:", "failed to extract data from content!");
                        }
                    }
                }

            }
            // Only text/plain sends are taken; the key holds the whole shared text, so sending the
            // same text again while it is loaded is ignored.
            if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(intent.getType())) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    String key = "ACTION_SEND_" + text;
                    if (content.source != ContentSource.intent_content || !lastIntentKey.equals(key)) {
                        loadCount++;
                        lastIntentKey = key;
                        cancelReading();

                        ConfigManager.fileHistory = false; // no file for history
                        content.setContent(ContentSource.intent_content, null, text, tts.getTts() != null, false);
                        content.initShow();
                        hasSetText = true;
                    } else {
                        log(Log.ERROR, "onCreate.getIntent error:", "no conent extracted from send intent!");
                    }
                }
            }
            // Reached when no content has been loaded at all, e.g. the app opened from the
            // launcher without data.
            if (content.text == null) {
                if (config.showHelpText())
                    content.setContent(ContentSource.none, null, helpText, tts.getTts() != null, false);
                else {
                    content.setContent(ContentSource.none, null, "", tts.getTts() != null, false);
                    // force not reading
                    content.startPos = 1;
                    content.endPos = 1;
                }
                content.initShow();
                hasSetText = true;
            }
        }
        // With no new text, the current content is only shown again; without an engine it is
        // marked not ready and fully re-initialized for display.
        if (!hasSetText) {
            if (tts.getTts() != null){
                content.show();
                log(Log.INFO ,"onCreate !Initialized, tts not null", "mContent.show");
            }
            else
            {
                content.ttsReady = false;
                content.initShow();
                log(Log.INFO ,"onCreate !Initialized, tts null", "mContent.initContent_show");
            }
        }

        // Runs on the first call (0 against -1), after new content, or whenever the engine has not
        // been created yet.
        if (loadCount != lastLoadCount || tts.getTts() == null) {
            lastLoadCount = loadCount;
            // start the whole process
            if (tts.getTts() == null) {
                // When the engine is missing, this path only starts initialization with the
                // listener and does not call startReading itself.
                Toast.makeText(instance, instance.getString(R.string.speecher_tts_initializing), Toast.LENGTH_SHORT).show();
                tts.initialize(getApplicationContext(), new TtsInitListener(this));
            } else {
                // isNew is always false here, so the ternary's else side is true: the language
                // thread runs when the content language differs from the engine locale and also
                // when either is unknown; startReading is called directly only when they match.
                if (tts.getTts() != null && content.language.length() > 0 && content.language.length() > 0 && tts.getLocale() != null
                        ? !content.language.equals(tts.getLocale().toString()) : !isNew) {
                    // the language has to be set before reading
                    ReadLanguageThread thread = new ReadLanguageThread(this);
                    thread.start();
                } else {
                    startReading();
                }
            }
        }
    }
    /**
     * The dialog button text is a static field, so it is set after newInstance and before show.
     */
    private void showFileOpenError(String filename) {
        FragmentManager fm = getFragmentManager();
        String msg = filename;
        MessageDialog messageDlg = MessageDialog.newInstance(getString(R.string.mb_dynaalert_filenotfound_title), msg, new FileOpenErrorListener(this));
        MessageDialog.positiveText = getString(R.string.messagebox_ok);
        messageDlg.show(fm, "DIALOG_FILEOPENERROR");
    }
    private void showShortcutDialog() {
        FragmentManager fm = getFragmentManager();
        MessageDialog messageDlg = MessageDialog.newInstance(getString(R.string.mb_dynaalert_shortcut_title), getString(R.string.mb_dynaalert_shortcut_message),
                new ShortcutListener(this));
        MessageDialog.positiveText = getString(R.string.messagebox_yes);
        MessageDialog.negativeText = getString(R.string.messagebox_no);
        messageDlg.show(fm, "DIALOG_SHORTCUT");
    }
    /**
     * Builds a launcher shortcut through the INSTALL_SHORTCUT broadcast whose intent reopens this
     * activity with ACTION_VIEW on fileUri, so handleIntent loads the file again.
     */
    final void createShortcut() {
        Intent shortcutIntent = new Intent(getApplicationContext(), SpeecherActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        shortcutIntent.setData(fileUri);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        // Sets the name for the shortcut,
        // visible to user
        String shortcutName = "Speecher";

        // The name is the file name without its last extension, e.g. "/sdcard/book.txt" gives
        // "book"; pos > 0 keeps a name like ".notes" whole. The menu enables this action only for
        // file content.
        if (content.isFile) {
            File f = new File(content.filePath);
            if (f != null) {
                shortcutName = f.getName();
            }
            int pos = shortcutName.lastIndexOf('.');
            if (pos > 0) shortcutName = shortcutName.substring(0, pos);
        }
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

        // Set the icon for the shortcut
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
                getApplicationContext(), R.drawable.ic_speecher);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(addIntent);
    }
    private void showFileExplorer() {
        FragmentManager fm = getFragmentManager();

        // A new dialog is created on each call and stored in the static field; FileSelectListener
        // receives the user's choice.
        fileExplorerDialog = new FileExplorerDialog(new FileSelectListener(this));
        fileExplorerDialog.show(fm, "DIALOG_FILEEXPLORE");
    }

    /**
     * After a successful write, the history entry is recorded for the new name with the current
     * range, and the content is set again as a loaded file with that path, so later saves offer an
     * update instead.
     */
    protected void saveToFile(String filename) {
        if (writeFile(filename)) {
            config.checkHistory(true, filename, content.startPos, content.endPos, content.size);
            content.setContent(ContentSource.loaded_file, filename, content.getFileText(), content.ttsReady, false);
        }
    }

    /**
     * Cancels the task first and then stops speech, so a cancelled task cannot keep speaking the
     * old text.
     */
    protected void cancelReading() {
        if (readTask != null) readTask.cancel(true);
        stopReading();
    }
    /**
     * Clears the finished flag and selects the current range before the task starts, so display
     * and reading begin at the same place.
     */
    protected void startReading() {
        if (!idle) stopReading();
        content.finished = false;
        content.setSelection(true, content.startPos, content.endPos);
        startReadTask();
    }
    /**
     * Cancels any earlier task so only one runs; playing must be set after cancelReading, since
     * stopReading inside it clears the flag. The task gets the whole text and reads from the
     * content positions.
     */
    protected void startReadTask() {
        cancelReading();
        content.playing = true;
        readTask = new ReadTask(this, this);
        idle = false;
        readTask.execute(content.text);
    }
    /**
     * Does not cancel the read task, so callers that replace the text use cancelReading instead;
     * the engine stop is skipped when no engine object exists.
     */
    protected void stopReading() {
        if (!idle) {
            idle = true;
            stopCount = stopCount + 1;
        }
        if (tts.getTts() != null) tts.getTts().stop();
        releasePowerLock();
        content.playing = false;
    }
    final void setUtteranceListener() {
        // Needs an engine object; with none, getTts() returns null and this call would throw.
        if (tts.getTts().setOnUtteranceProgressListener(new UtteranceListener(this)) != TextToSpeech.SUCCESS) {
            log(Log.ERROR, "setTtsListener", "failed to add utterance progress listener");
        }
    }
    /**
     * pos indexes the sorted voice list built in onActivityResult. The language menu stops reading
     * before the check, so a paused text restarts here in the new language, while finished text
     * only changes language.
     */
    protected void selectLanguage(int pos) {
        Locale l = TtsEngine.voices.get(pos);
        tts.setLocale(l);
        Toast.makeText(instance, tts.getDisplayName(tts.getLocale()), Toast.LENGTH_SHORT).show();
        content.language = tts.getLocale().toString();
        if (!(content.playing || content.finished))
        {
            // restart the reading with new language
            content.refresh();
            startReadTask();
        }
    }

    /**
     * The check intent is bound to the current engine's package when an engine exists; its result
     * arrives in onActivityResult under ttsCheckRequestCode.
     */
    protected void checkTtsData() {
        Intent checkIntent;// ACTION_CHECK_TTS_DATA
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            checkIntent = new Intent("android.speech.tts.engine.CHECK_TTS_DATA");
        else
            checkIntent = new Intent("android.speech.tts.engine.CHECK_TTS_DATA");

        if (tts.getTts() != null) checkIntent.setPackage(tts.getEngineName());
        startActivityForResult(checkIntent, ttsCheckRequestCode);
    }
    protected void showRecentHistory() {
        FragmentManager fm = getFragmentManager();
        historyDialog = new HistoryDialog(getString(R.string.mb_histdialog_recent_title), new RecentHistoryListener(this));
        // The adapter is a static field of the dialog, so it must be assigned before show.
        HistoryDialog.adapter = config.getHistoryAdapter();
        historyDialog.show(fm, "DIALOG_HISTORY_RECENT");
    }
    //Activity stuff
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a passing voice-data check with the matching request code is handled; other results
        // are ignored. Each voice string becomes a Locale, the list is sorted, and a language
        // dialog is shown whose choice ends in selectLanguage.
        if (requestCode == ttsCheckRequestCode && resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            ArrayList<String> sampleText;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                sampleText = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
            else
                sampleText = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
            log(Log.VERBOSE, "TTS engine installed", "Available voices: "+sampleText.toString());
            TtsEngine.voices = new ArrayList<>();
            for(String s:sampleText){TtsEngine.voices.add(tts.toLocale(s));}
            Collections.sort(TtsEngine.voices, new VoiceComparator(this));
            LanguageHistoryAdapter adapter = new LanguageHistoryAdapter(this);
            FragmentManager fm = getFragmentManager();
            historyDialog = new HistoryDialog(getString(R.string.mb_histdialog_language_title), new LanguageHistoryListener(this));
            HistoryDialog.adapter = adapter;
            historyDialog.show(fm, "DIALOG_HISTORY_LANGUAGE");
        }
    }

    @Override
    public void onBackPressed() {
        // The engine is shut down before the activity finishes, so speech does not go on after
        // leaving.
        leaveTts("back");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static objects are built only once, while instance is reassigned on every creation;
        // handleIntent runs last because it uses the content, engine and text view set up here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speecher);
        instance = this;
        if (content == null) content = new ContentState(this);
        if (config == null) config = ConfigManager.getInstance(instance);
        if (tts == null) tts = TtsEngine.getInstance(instance, config);
        tts.prepare();

        textView = (TextView)findViewById(R.id.speecher_textview);
        scrollView = (ScrollView)findViewById(R.id.speecher_scrollview);
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setSelected(true);
        if (helpText == null) helpText = getString(R.string.speecher_helptext);
        if (config.isKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Same 14sp base times the configured factor as updateTextSize.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * config.getTextSize());
        // Hardware volume keys then control the music stream during reading.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initWakeLocks();
        gestureHandler = new GestureHandler(this);
        gestureDetector = new GestureDetector(this, gestureHandler);
        gestureDetector.setOnDoubleTapListener(gestureHandler);
        textView.setOnTouchListener(new TextTouchListener(this));

        handleIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.speecher, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Without setIntent, getIntent would still return the original intent and handleIntent
        // would ignore the new data.
        super.onNewIntent(intent);

        // keep the new intent, getIntent() would return the old one
        setIntent(intent);
        if (debugEnabled) Toast.makeText(this, "newIntent", Toast.LENGTH_SHORT).show();
        handleIntent(); // process intent data
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean ret = true;
        int id = item.getItemId();
        if (id == R.id.action_speecher_restart) {
            content.startPos = 0;
            content.endPos = findSentenceEnd(content.text, content.startPos);
            content.ttsReady = false;
            startReading();
        }
        else
        if (id == R.id.action_speecher_history) {
            stopReading();
            showRecentHistory();
        }
        else
        if (id == R.id.action_speecher_loadfile) {
            stopReading();
            showFileExplorer();
        }
        else
        if (id == R.id.action_speecher_clipboardpaste) {
            stopReading();
            pasteFromClipboard();
        }
        else
        if (id == R.id.action_speecher_language) {
            stopReading();
            checkTtsData();
        }
        else
        if (id == R.id.action_speecher_savefile) {
            if (content.isFile) // a loaded file gets updated, else save as new file
                showUpdateFileDialog();
            else
                showSaveDialog();
        }
        else
        if (id == R.id.action_speecher_shortcut) {
            showShortcutDialog();
        }
        else
        if (id == R.id.action_speecher_settings) {
            stopReading();
            showSettingsDialog();
        }
        else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)    {
        boolean modified = super.onPrepareOptionsMenu(menu);
        MenuItem restart = menu.findItem(R.id.action_speecher_restart);
        boolean currentState = restart.isEnabled();
        boolean newState = false;
        if (content.text != null && content.text.length()>0) newState = true;
        if (currentState != newState) {
            restart.setEnabled(newState);
            modified = true;
        }
        MenuItem history = menu.findItem(R.id.action_speecher_history);
        currentState = history.isEnabled();
        newState = false;
        if (SpeecherActivity.config.getHistoryCount() > 0) newState = true;
        if (currentState != newState) {
            history.setEnabled(newState);
            modified = true;
        }

        MenuItem paste = menu.findItem(R.id.action_speecher_clipboardpaste);
        currentState = paste.isEnabled();
        newState = false;
        ClipboardManager clipManager = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipManager.hasPrimaryClip()) {
            ClipDescription clipDescription = clipManager.getPrimaryClipDescription();
            if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                    || clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
                    || clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT)
                    || clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
                newState = true;
            }
        }
        if (currentState != newState) {
            paste.setEnabled(newState);
            modified = true;
        }

        MenuItem file = menu.findItem(R.id.action_speecher_savefile);
        currentState = file.isEnabled();
        newState = false;
        // For file content the item is titled as an update and is enabled only when the language
        // differs from the file's original language; other content is enabled when its size
        // exceeds 1.
        if (content.isFile) {
            if (content.language.compareTo(content.originalLanguage) != 0) newState = true;
            if (!file.getTitle().equals(getString(R.string.action_speecher_updatefile))) {
                 file.setTitle(getString(R.string.action_speecher_updatefile));
                 modified = true;
            }
        }
        else {
            if (content != null && content.size > 1) newState = true;
            if (!file.getTitle().equals(getString(R.string.action_speecher_savefile))) {
                file.setTitle(getString(R.string.action_speecher_savefile));
                modified = true;
            }
        }
        if (currentState != newState) {
            file.setEnabled(newState);
            modified = true;
        }

        MenuItem shortcut = menu.findItem(R.id.action_speecher_shortcut);
        currentState = shortcut.isEnabled();
        newState = content.isFile;
        if (currentState != newState) {
            shortcut.setEnabled(newState);
            modified = true;
        }
        return modified;
    }



    /**
     * Does nothing for a missing or empty clip. Otherwise it sets the text, raises both counters
     * together and changes the intent action to ACTION_RUN, so a later handleIntent neither
     * reloads the old intent nor starts a second reading.
     */
    protected void pasteFromClipboard() {
        String clip = ClipboardHelper.getInstance().getText(instance);
        if (clip != null && clip.length() > 0) {
            content.setContent(ContentSource.clipboard_past, null, clip, true, false);
            // When the clip brings no language, originalLanguage is set equal to language;
            // otherwise the engine is switched to the clip's language.
            if (content.language != null && content.language.length() == 0) {
                if (tts.getTts() != null && content.language.length() > 0) {
                    content.language = tts.getLocale().toString(); //string
                }
                content.originalLanguage = content.language;
            }
            else {
                if (tts.getTts() != null && content.language.length() > 0) {
                    tts.setLanguage(content.language);
                }
            }
            ++loadCount;
            lastLoadCount = loadCount;
            Intent i = getIntent();
            if (i != null && i.getAction() != null) getIntent().setAction(Intent.ACTION_RUN);
            lastPath = null;
            // pass no file for history
            ConfigManager.fileHistory = false;
            content.initShow();
            startReading(); //now we have something to read!
        }
    }
    public void showSaveDialog() {
        FragmentManager fm = getFragmentManager();
        // The name field starts empty; SaveFileListener receives the entered name.
        saveDialog = SaveFileDialog.newInstance(getString(R.string.mb_savefile_title), "", new SaveFileListener(this));
        saveDialog.show(fm, "DIALOG_SAVEFILE");
    }
    /**
     * Does nothing without a path. The stored currentFilePath and the question naming the file and
     * current voice are handed to UpdateFileListener through the dialog.
     */
    public void showUpdateFileDialog() {
        if (content.filePath != null) {
            currentFilePath = content.filePath;
            // only save to file, if we know it
            FragmentManager fm = getFragmentManager();
            File f = new File(currentFilePath);
            String text = String.format(getString(R.string.mb_updatefile_question), f.getName());
            text += "\n" + String.format(getString(R.string.mb_updatefile_lang), tts.getDisplayName(tts.getLocale()));
            MessageDialog messageDlg = MessageDialog.newInstance(getString(R.string.mb_updatefile_title), text, new UpdateFileListener(this));
            MessageDialog.positiveText = getString(R.string.messagebox_yes);
            MessageDialog.negativeText = getString(R.string.messagebox_no);
            messageDlg.show(fm, "DIALOG_UPDATEFILE_OK");
        }
    }
    public void showSettingsDialog() {
        FragmentManager fm = getFragmentManager();
        String info = "Version: ";
        // If the package lookup fails, the text stays "Version: " with no number and the dialog
        // still opens.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            info += pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (tts.getEngineName() != null) {
            info += "\nTTS Engine: " + tts.getEngineName();
        }
        if (tts.getTts() != null && tts.getTts().getLanguage() != null) {
            info += "\nLanguage: " + tts.getTts().getLanguage();
        }

        settingsDialog = new SettingsDialog(info, new SettingsListener(this));
        settingsDialog.show(fm, "DIALOG_SETTINGS");
    }
}
