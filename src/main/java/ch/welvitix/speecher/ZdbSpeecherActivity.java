/*
 * Hosts the speech text screen and decides which text the shared SpeechText holds. onCreate
 * registers a local broadcast receiver. If the database manager reports that setup is done and the
 * service has started, it calls initialize at once; otherwise it shows a progress overlay and
 * sends service command 2000. initialize places a CdFragment in a frame built in code, then
 * processIntent loads text from a VIEW, EDIT or SEND intent, the last opened file, or the help or
 * empty text, and sends command 1103. Dialog results return through onCommand,
 * onHistoryItemSelected, onActivityResult and onRequestPermissionsResult, all acting on the shared
 * SpeechText and TtsController.
 */
package ch.welvitix.speecher;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ch.welvitix.speecher.dialog.ChoiceDialog;
import ch.welvitix.speecher.dialog.ConfirmDialog;
import ch.welvitix.speecher.dialog.FileBrowserDialog;
import ch.welvitix.speecher.dialog.SaveFileDialog;
import ch.welvitix.speecher.dialog.SettingsDialog;
import ch.welvitix.speecher.cache.DatabaseManager;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.cache.ScreenRow;
import ch.welvitix.speecher.host.BaseActivity;
import ch.welvitix.speecher.layout.MenuManager;
import ch.welvitix.speecher.layout.ProgressOverlay;
import ch.welvitix.speecher.ui.CdFragment;
import ch.welvitix.speecher.zdbsrvc.ZdbReceiver;
import ch.welvitix.speecher.zdbsrvc.ZdbService;
import ch.welvitix.speecher.zdbsrvc.SpeechText;
import ch.welvitix.speecher.zdbsrvc.TtsController;
import ch.welvitix.speecher.zdbsrvc.TtsEngine;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class ZdbSpeecherActivity extends BaseActivity {

    /**
     * Sent with the TTS data check and matched in onActivityResult; other results are ignored.
     */
    private static int ttsCheckRequestCode = 1001;
    /**
     * File URI of the last view intent read from a file; createShortcut uses it as the data of the
     * shortcut intent.
     */
    public static Uri pendingUri;

    /**
     * Holds this activity; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new ZdbReceiver(this);
    LocalBroadcastManager localBroadcast;

    IntentFilter intentFilter;
    private DatabaseManager databaseManager;
    /**
     * Set only by initialize; onPrepareOptionsMenu touches optionsMenu only once it is true.
     */
    private boolean started = false;
    private boolean resumed;
    public SpeechText speechState;
    private TtsController ttsManager;
    MenuManager optionsMenu = null;
    CdFragment speechFragment;

    // when set, no default text is loaded unless the intent action is ACT_N2A
    private boolean needsStartupCheck;

    private ViewGroup rootView;
    /**
     * Id given to the code-built root frame, so the fragment transaction in initialize can find
     * its container.
     */
    private int containerId = 19;
    {
        // Sets inherited fields; savedIndex is the screen-repository row that carries the choice
        // lists for the history dialogs.
        instances = 20;
        savedIndex = 20;
    }

    private boolean handleViewIntent(Intent intent, ValueHolder<String> fileName, ValueHolder<String> rawText, ValueHolder<SpeechText.LoadSource> loadSource) {

        Uri uri = intent.getData();
        if (uri != null) {
            String intentTitle = "ACTION_VIEW_"+uri.toString();
            if (speechState.source != SpeechText.LoadSource.intent_view || !intentTitle.equals(speechState.getTitle())) {
                try {
                    boolean haveFileName = false;
                    String fName = null;
                    if (uri.toString().startsWith("file:")) {
                        fName = uri.getPath();
                        if (fName != null) {
                            haveFileName = true;
                            pendingUri = uri;
                        }
                    }
                    if (fName == null) {
                        pendingUri = null;
                        speechState.fromFile = false;
                    }
                    String content;
                    // If reading fails, a file URI shows an error dialog, drops the file from the
                    // chunk history and loads empty text; any other URI loads its own string as
                    // text.
                    try (InputStream stream = this.getContentResolver().openInputStream(uri)) {
                        content = TextFileReader.readStream(stream);
                    } catch (Exception ex) {
                        if (haveFileName) {
                            content = "";
                            pendingUri = null;
                            showFileOpenError(fName);
                            speechState.removeChunk(fName);
                            speechState.fromFile = false;
                            fName = null;
                        } else {
                            content = uri.toString();
                        }
                    }
                    fileName.set(fName);
                    rawText.set(content);
                    loadSource.set(SpeechText.LoadSource.intent_view);
                    speechState.setTitle(intentTitle);
                    // Any other failure falls through to false, so processIntent uses its default
                    // sources.
                    return true;
                } catch (Exception ex) {
                }
            }
        }
        return false;
    }

    /**
     * VIEW and EDIT are handled alike; any other action, or a missing intent, returns false so
     * processIntent falls back to the stored file or help text.
     */
    private boolean dispatchIntent(ValueHolder<String> fileName, ValueHolder<String> rawText, ValueHolder<SpeechText.LoadSource> loadSource) {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if ("android.intent.action.VIEW".equals(action) || "android.intent.action.EDIT".equals(action)) {
                return handleViewIntent(intent, fileName, rawText, loadSource);
            } else if (Intent.ACTION_SEND.equals(action)) {
                return handleSendIntent(intent, fileName, rawText, loadSource);
            }
        }
        return false;
    }
    
    private void showFileOpenError(String fName) {
        ConfirmDialog dialog = new ConfirmDialog();
        // The dialog code equals the fragment tag; onCommand receives it and takes no action.
        dialog.configure(0, "DIALOG_FILEOPENERROR", LanguageCache.getInstance().findEntry(45).text, fName);
        dialog.positiveLabel = LanguageCache.getInstance().findEntry(22).text;
        dialog.negativeLabel = LanguageCache.getInstance().findEntry(23).text;
        dialog.show(getFragmentManager(), "DIALOG_FILEOPENERROR");
    }
    
    /**
     * Accepts only text/plain with EXTRA_TEXT. The whole text goes into the title marker
     * "ACTION_SEND_" plus the text, so sharing the same text again is not reloaded, and the file
     * name is cleared because the text has no file.
     */
    private boolean handleSendIntent(Intent intent, ValueHolder<String> fileName, ValueHolder<String> rawText, ValueHolder<SpeechText.LoadSource> loadSource) {
        String mimeType = intent.getType();
        if ("text/plain".equals(mimeType)) {
            String content = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (content != null) {
                String intentTitle = "ACTION_SEND_"+content;
                if (speechState.source != SpeechText.LoadSource.intent_content || !intentTitle.equals(speechState.getTitle())) {
                    fileName.set(null);
                    rawText.set(content);
                    loadSource.set(SpeechText.LoadSource.intent_content);
                    speechState.setTitle(intentTitle);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the launcher, through the legacy INSTALL_SHORTCUT broadcast, for a shortcut that
     * reopens this activity with a VIEW intent on pendingUri. When pendingUri is null the intent
     * has no data, so handleViewIntent later returns false.
     */
    private void createShortcut() {
        Intent shortCutIntent = new Intent(getApplicationContext(), ZdbSpeecherActivity.class);
        shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortCutIntent.setAction(Intent.ACTION_VIEW);
        shortCutIntent.setData(pendingUri);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
        String title = "Speecher";
        if (speechState.fromFile) {
            File file = new File(speechState.path);
            if (file != null)
                title = file.getName();
            // Strips the extension, so /sdcard/notes.txt becomes "notes"; pos > 0 keeps a name
            // like ".profile" whole.
            int pos = title.lastIndexOf('.');
            if (pos > 0)
                title = title.substring(0, pos);
        }
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_speecher));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(addIntent);
    }

    public TtsController getTtsManager() {
        return ttsManager;
    }

    protected void onLanguageSelected(int reqNr) {
        ttsManager.selectLanguage(reqNr);
    }

    /**
     * If the file cannot be read, it is removed from the chunk history and the method returns
     * silently; the rethrow is caught at once by the inner catch.
     */
    public void loadFile(String fileName) {
        String content = "";
        try {
            content = TextFileReader.readFile(fileName);
        } catch (Exception ex) {
            try {
                speechState.removeChunk(fileName);
                throw ex;
            } catch (Exception ex2) {
                return;
            }
        }
        Intent intent;
        try {
            intent = getIntent();
            if (intent != null && intent.getAction() != null) {
                // Once the action is RUN, the current intent no longer matches VIEW, EDIT, SEND or
                // ACT_N2A in dispatchIntent or processIntent.
                intent.setAction("android.intent.action.RUN");
            }
            speechState.load(SpeechText.LoadSource.loaded_file, fileName, content, false);
            ZdbService.startCommand(this, 1103);
        } catch (Exception ex) {
        }
    }

    /**
     * Codes equal the tags of the confirm dialogs; only the positive button acts.
     */
    @Override
    public void onCommand(String code, int reqNr) {
        if ("DIALOG_SHORTCUT".equals(code)) {
            if (reqNr == DialogInterface.BUTTON_POSITIVE) {
                createShortcut();
            }
        } else if ("DIALOG_UPDATEFILE_OK".equals(code)) {
            if (reqNr == DialogInterface.BUTTON_POSITIVE) {
                // Stores the current TTS locale in langTag before writing, so the saved file
                // carries the language in use.
                speechState.langTag = ttsManager.getTts().getCurrentLocale().toString();
                speechState.writeFile(speechState.path);
            }
        } else if ("DIALOG_FILEOPENERROR".equals(code)) {
            // nothing special to do
        } else if ("DIALOG_LANG_UNAVAIL".equals(code)) {
            // nothing special to do
        }
    }

    /**
     * The choice list stored on the row by showRecentHistory or onActivityResult is removed first,
     * so a later dialog does not reuse it. For the language dialog reqNum goes to the TTS
     * controller; for the recent list the selected label is loaded as a file path.
     */
    public void onHistoryItemSelected(String code, int reqNum, String selectedEntry, int rowNr, String selAttrib) {
        ScreenRepository.existingInstance().findById(rowNr).setAttribute(selAttrib, null); // remove the history items for the next time
        if ("DIALOG_HISTORY_LANGUAGE".equals(code)) {
            onLanguageSelected(reqNum);
        } else if ("DIALOG_HISTORY_RECENT".equals(code)) {
            loadFile(selectedEntry);
        }
    }

    /**
     * Acts only when the current text came from oldPath. A null newPath means the file is gone:
     * the text stays, marked as clipboard text with no path.
     */
    public void updateFilePath(String oldPath, String newPath) {
        if (speechState.fromFile && speechState.path.equals(oldPath)) {
            if (newPath == null) {
                speechState.source = SpeechText.LoadSource.clipboard_past;
                speechState.path = newPath;
                speechState.fromFile = false;
            }
            else
                speechState.path = newPath;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void showLanguageUnavailable() {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.configure(0, "DIALOG_LANG_UNAVAIL", LanguageCache.getInstance().findEntry(66).text, LanguageCache.getInstance().findEntry(67).text);
        dialog.positiveLabel = LanguageCache.getInstance().findEntry(20).text;
        dialog.show(getFragmentManager(), "DIALOG_LANG_UNAVAIL");
    }

    public CdFragment getSpeechFragment() {
        return speechFragment;
    }

    public void initialize()  {
        speechState = SpeechText.getInstance();
        // started must be true before invalidateOptionsMenu, so the rebuilt menu goes through
        // optionsMenu.
        started = true;
        invalidateOptionsMenu();
        ttsManager = TtsController.getInstance();

        // Language setting in row 11, key "13"; when empty it is filled with the device's ISO
        // 639-2 code, for example "deu" for a German locale, and saved.
        String lang = ScreenRepository.existingInstance().getStringValue(11, "13");
        if (lang == null || lang.length() == 0) {
            lang = Locale.getDefault().getISO3Language();
            ScreenRepository.existingInstance().setStringValue(11, "13", lang, true);
        }

        // Row 11, key "1" switches keep-screen-on.
        if (ScreenRepository.existingInstance().getBoolValue(11, "1")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // always keep the screen awake for this app
        }

        rootView = new FrameLayout(this);
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(parms);
        rootView.setId(containerId);
        setContentView(rootView);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        speechFragment = new CdFragment();
        // The fragment shares the same SpeechText and TtsController as this activity.
        speechFragment.configure(23, speechState, ttsManager);
        transaction.replace(containerId, speechFragment);
        transaction.commit();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Runs last so speechState, ttsManager and speechFragment are already set.
        processIntent();

    }

    public boolean hasStoragePermission() {
        // Before API 23, permissions are granted at install time. On later versions, any value
        // other than PERMISSION_DENIED counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED)
            return true;
        else
            return false;
    }

    /**
     * Decides which text to load. In order, it tries intent content, then the last file, then the
     * help text or an empty text. If nothing is to be loaded, it only refreshes the view.
     */
    protected void processIntent() {
        boolean haveSource = false;
        ValueHolder<String> fileName  = new ValueHolder<String>(null);
        ValueHolder<String> rawText   = new ValueHolder<String>(null);
        ValueHolder<SpeechText.LoadSource> loadSource = new ValueHolder<SpeechText.LoadSource>(SpeechText.LoadSource.none);
        boolean doIt = dispatchIntent(fileName, rawText, loadSource);
        if (!doIt) {
            // ACT_N2A moves on only while highlighting is on and speech is neither pending nor at
            // the end.
            boolean goNext = "ch.welvitix.speecher.ACT_N2A".equals(getIntent().getAction())
                    && speechState.highlighting && !speechState.pending && !speechState.atEnd;
            // Without a startup check, or when goNext holds, the default text is loaded. Otherwise
            // nothing is loaded and the view is only refreshed.
            doIt = !needsStartupCheck || goNext;
            if (doIt) {
                // Row 11, key "14" holds the last opened file; without storage permission it is
                // treated as empty.
                String fName = ScreenRepository.existingInstance().getStringValue(11, "14");
                if (!hasStoragePermission())
                    fName = "";
                if (fName != null && fName.length() > 0) {
                    if (new File(fName).exists())
                        try {
                            String content = TextFileReader.readFile(fName);
                            fileName.set(fName);
                            loadSource.set(SpeechText.LoadSource.loaded_file);
                            rawText.set(content);
                            haveSource = true;
                        } catch (Exception ex) {
                        }
                    // A missing or unreadable file is dropped from the history and the setting is
                    // cleared, so the next start does not try it again.
                    if (!haveSource) {
                        speechState.removeChunk(fName);
                        ScreenRepository.existingInstance().setStringValue(11, "14", "", true);
                    }
                }
                if (!haveSource) {
                    fileName.set(null);
                    loadSource.set(SpeechText.LoadSource.none);
                    // Row 11, key "2" chooses between the help text and the empty text.
                    boolean showHelp = ScreenRepository.existingInstance().getBoolValue(11, "2");
                    rawText.set( showHelp ? speechState.getHelpText() : speechState.getEmptyText());
                }
                doIt = true;
            }
        }
        if (doIt) {
            // revision is raised before every load.
            speechState.revision++;
            speechState.load(loadSource.get(), fileName.get(), rawText.get(), false);
            ZdbService.startCommand(this, 1103);
        }
        else {
            // FragmentTransaction.commit is asynchronous, so just after initialize the fragment's
            // view may not exist yet.
            if (speechFragment.getTextView() != null)
                speechFragment.getTextView().refresh();
            else {
                // the view is not created yet, retry on the main loop
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                speechFragment.getTextView().refresh();
                            } });

            }
        }
    }

    public void showUpdateFileDialog() {
        // The dialog needs a path for the file name and for the positive answer, which writes back
        // to speechState.path.
        if (speechState.path == null)
            return;// no file-based text loaded
        String file = speechState.path;
        FragmentManager fm = getFragmentManager();
        File f = new File(file);
        String title = LanguageCache.getInstance().findEntry(25).text;
        String txt = String.format(LanguageCache.getInstance().findEntry(26).text, f.getName());
        // The message names the file and the current TTS locale; the positive answer is handled in
        // onCommand.
        String currentLocaleName = ttsManager.getTts().getLocaleName(ttsManager.getTts().getCurrentLocale());
        txt += "\n" + String.format(LanguageCache.getInstance().findEntry(27).text, currentLocaleName);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.configure(0, "DIALOG_UPDATEFILE_OK", title, txt);
        dialog.positiveLabel = LanguageCache.getInstance().findEntry(22).text;
        dialog.negativeLabel = LanguageCache.getInstance().findEntry(23).text;
        dialog.show(fm, "DIALOG_UPDATEFILE_OK");
    }

    public void pasteFromClipboard() {
        ClipboardReader clipReader = ClipboardReader.getInstance();
        // readClipboard also empties the clipboard. When the result is null or empty, nothing is
        // loaded, though a present clip is still cleared.
        String rawText = clipReader.readClipboard(this.hostContext);
        if (rawText != null && rawText.length() > 0) {
            Intent intent = getIntent();
            if (intent != null && intent.getAction() != null) {
                // Same action reset as in loadFile, so the old view or send intent no longer
                // matches.
                intent.setAction("android.intent.action.RUN");
            }
            speechState.load(SpeechText.LoadSource.clipboard_past, null, rawText, false);
            ZdbService.startCommand(this, 1103);
        }
    }

    public void showSaveFileDialog() {
        FragmentManager fm = getFragmentManager();
        SaveFileDialog dialog = new SaveFileDialog();
        // The save dialog opens in the directory of the current text.
        dialog.initFile(29, speechState.getDirPath(true));
        dialog.show(fm, "DIALOG_SAVEFILE");
    }

    public void showSettingsDialog() {
        FragmentManager fm = getFragmentManager();
        SettingsDialog dialog = new SettingsDialog();
        dialog.setCallerId(32);
        dialog.show(fm, "DIALOG_SETTINGS");
    }

    public void refreshTextView() {
        speechFragment.getTextView().refresh();
    }

    public void closeActivity() {
        finish();
    }

    public void checkTtsData() {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Targets the current engine's package when a TTS instance exists; the result arrives in
        // onActivityResult.
        if (ttsManager.getTts().getTts() != null)
            intent.setPackage(ttsManager.getTts().getEngineName());
        startActivityForResult(intent, ttsCheckRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than CHECK_VOICE_DATA_PASS, or another request code, is ignored.
        if (requestCode == ttsCheckRequestCode && resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            ArrayList<String> locales;
            locales = intent.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
            // Rebuilds the static TtsEngine.locales from the voices the engine reports, each voice
            // string parsed to a Locale.
            TtsEngine.locales = new ArrayList<Locale>();
            Iterator detectLang = locales.iterator();
            while(detectLang.hasNext()) {
                TtsEngine.locales.add(ttsManager.getTts().parseLocale((String)detectLang.next()));
            }

            // Sorted by display language, then by locale string; for example en_GB comes before
            // en_US, since both show as English and "en_GB" < "en_US".
            Collections.sort(TtsEngine.locales, new Comparator() {
                public int compareLocales(Locale lhs, Locale rhs) {
                    int result = lhs.getDisplayLanguage().compareTo(rhs.getDisplayLanguage());
                    if (result != 0)
                        return result;
                    return (lhs.toString().compareTo(rhs.toString()));
                }
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareLocales((Locale)lhs, (Locale)rhs);
                }
            });

            // One label per sorted locale, in the same order as TtsEngine.locales. The
            // embedded-voice label is the prefix when embeddedTts is present, even if networkTts
            // is present too; the network label is used when only networkTts appears; with neither
            // feature there is no prefix.
            ArrayList<String> availableLanguages = new ArrayList<String>(){{
                for(Locale voice : TtsEngine.locales) {
                    boolean foundNW = false;
                    boolean foundE = false;
                    Set<String> features = ttsManager.getTts().getTts().getFeatures(voice);
                    for(Iterator i = features.iterator(); i.hasNext();) {
                        String feature = (String)i.next();
                        if(feature.equals("networkTts")){
                            foundNW = true;
                        }
                        else if(feature.equals("embeddedTts")){
                            foundE = true;
                        }
                    }
                    String result = "";
                    if (foundNW || foundE ){
                        result = "(" + (foundE ?  LanguageCache.getInstance().findEntry(64).text : LanguageCache.getInstance().findEntry(65).text ) + ")";
                    }
                    result += ttsManager.getTts().formatLocale(voice);
                    add(result);
                }

                }
            };

            FragmentManager fmanager = getFragmentManager();
            ChoiceDialog dialog = new ChoiceDialog();

            // The list goes on the savedIndex row under "_20_30" ("_" + 20 + "_30"). ChoiceDialog
            // gets the row and field name, and onHistoryItemSelected removes the attribute after a
            // choice.
            ScreenRow row = ScreenRepository.existingInstance().findById(savedIndex);
            String histField = "_" + savedIndex + "_30";
            row.setAttribute(histField, availableLanguages);

            dialog.configure(30, "DIALOG_HISTORY_LANGUAGE", LanguageCache.getInstance().findEntry(46).text, savedIndex, histField);
            dialog.show(fmanager, "DIALOG_HISTORY_LANGUAGE");
    }
}

    @Override
    public void onBackPressed() {
        // Service command 2003 is sent before the default back handling finishes the activity.
        ZdbService.startCommand(this, 2003);
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseManager = DatabaseManager.getInstance(getApplicationContext());

        // The check is set when the service already runs, when the activity is recreated, or for
        // an ACT_N2A start. processIntent then loads no default text unless the ACT_N2A conditions
        // hold, so only a cold first start loads the last file or the help text.
        needsStartupCheck = databaseManager.isInitialized() && databaseManager.serviceStarted;
        needsStartupCheck = needsStartupCheck || savedInstanceState != null;
        needsStartupCheck = needsStartupCheck || "ch.welvitix.speecher.ACT_N2A".equals(getIntent().getAction());

        localBroadcast = LocalBroadcastManager.getInstance(this);
        // The action string must match, as spelled, the one used by the broadcast senders.
        intentFilter = new IntentFilter("ZdbBraodcast");
        localBroadcast.registerReceiver(broadcastReceiver, intentFilter);

        if (databaseManager.isInitialized() && databaseManager.serviceStarted)
            initialize();
        else {
            ProgressOverlay progress = new ProgressOverlay(this);
            View container = progress.createView();
            setContentView(container);
            // Only the overlay is shown here; initialize is not called on this path.
            ZdbService.startCommand(this, 2000);
      }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        // Returning false shows no menu, and optionsMenu stays null until the database is
        // initialized.
        if (databaseManager.isInitialized()) { // no menu before the initial setup is done
            this.optionsMenu = new MenuManager(this, 21);
            optionsMenu.loadItems();
            result = optionsMenu.addToMenu(menu);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        localBroadcast.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // processIntent reads getIntent, so the new intent must be set first.
        setIntent(intent);

        // Past the start, a new intent loads the default text only as ACT_N2A.
        needsStartupCheck = databaseManager.isInitialized() && databaseManager.serviceStarted;

        processIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = optionsMenu.onItemSelected(item);
        if (!result)
            result = super.onOptionsItemSelected(item);
       return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        boolean baseVal;
        // Before initialize only the base behaviour runs; afterwards the menu is shown if either
        // the base or optionsMenu reports it.
        if (this.started) {
            baseVal = super.onPrepareOptionsMenu(menu);
            result = optionsMenu.updateMenu(menu);
            result = result || baseVal;
        }
        else
            result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. Codes 1, 2 and 5 resume the action that needed
        // storage access: recent history, the file browser, or updating a file-based text versus
        // saving a new file.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    showRecentHistory();
                    break;
                case 2:
                    showFileExplorer();
                    break;
                case 5:
                    if (speechState.fromFile)
                        showUpdateFileDialog();
                    else
                        showSaveFileDialog();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
    }

    public void showRecentHistory() {
        FragmentManager fmanager = getFragmentManager();
        ChoiceDialog dialog = new ChoiceDialog();

        ScreenRow row = ScreenRepository.existingInstance().findById(savedIndex);
        String histField = "_" + savedIndex + "_30";
        // Chunk labels go into the same row field as the language list; a selection returns to
        // onHistoryItemSelected, which loads the chosen entry.
        row.setAttribute(histField, speechState.getChunkLabels());

        dialog.configure(30, "DIALOG_HISTORY_RECENT", LanguageCache.getInstance().findEntry(47).text, savedIndex, histField);
        dialog.show(fmanager, "DIALOG_HISTORY_RECENT");
    }

    public void showFileExplorer() {
        FragmentManager fmanager = getFragmentManager();
        FileBrowserDialog dialog = new FileBrowserDialog();
        // The browser starts in the directory of the current text.
        dialog.configure(26, speechState.getDir());
        dialog.show(fmanager, "DIALOG_FILEEXPLORE");
    }
}
