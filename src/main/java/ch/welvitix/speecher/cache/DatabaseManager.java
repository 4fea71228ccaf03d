/*
 * Owns the single manager that loads the language cache and the cd and screen repositories from
 * the app database. getInstance builds it once, and initialize then opens a readable database,
 * fills each cache in turn, closes the database and marks the manager initialized. The cache
 * fields stay null until initialize has run.
 */
package ch.welvitix.speecher.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

    private static volatile DatabaseManager instance;
    private static final Object lock = new Object();

    private static SpeechDatabaseHelper helper;

    private boolean initialized = false;
    public boolean serviceStarted;
    private final Context appContext;

    public LanguageCache languageCache;
    CdRepository cdRepository;
    ScreenRepository screenRepository;

    private DatabaseManager(Context context) {
        appContext = context;
        serviceStarted = false;
    }

    public static DatabaseManager getInstance(Context context) {
        // Reading the volatile field into a local keeps the common path to one read. The second
        // check inside the lock stops two threads from creating two managers.
        DatabaseManager local = instance;
        if (local == null) {
            synchronized (lock) {
                local = instance;
                if (local == null) {
                    local = new DatabaseManager(context);
                    instance = local;
                }
            }
        }
        return local;
    }

    public static DatabaseManager getExistingInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Context getContext() {
        return appContext;
    }

    SpeechDatabaseHelper getHelper() {
        return helper;
    }

    public void initialize() {
        helper = SpeechDatabaseHelper.getInstance(appContext);

        SQLiteDatabase db = helper.getReadableDatabase();

        languageCache = LanguageCache.getInstance();
        languageCache.loadEntries(db);

        cdRepository = CdRepository.getInstance();
        cdRepository.loadAll(db);

        screenRepository = ScreenRepository.getInstance();
        screenRepository.loadAll(db);

        db.close();

        initialized = true;
    }
}
