/*
 * Keeps the text being spoken as one process-wide instance. A loaded text is split into an
 * optional byte-order mark, a "[LANGTAG:...]" prefix, the body and trailing whitespace. The
 * current sentence range [speakStart, speakEnd) in body is highlighted in displayText. load parses
 * the text, bumps revision and picks the first sentence with findSentenceEnd and skipSeparators;
 * for files it restores or records the reading position. Positions are kept per file key in a
 * fixed-size, most-recent-first chunk array, and each slot is serialized to settings row
 * "11_<index>" of screen 11. init must run before load or any chunk call, since it sets app, the
 * notifier and the chunk array.
 */
package ch.welvitix.speecher.zdbsrvc;

import android.graphics.Color;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import ch.welvitix.speecher.cache.DatabaseManager;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.cache.ScreenRow;
import ch.welvitix.speecher.cache.SettingRow;
import ch.welvitix.speecher.cache.SettingRowSet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class SpeechText {

    /**
     * volatile makes the double-checked locking in getInstance hand other threads only a fully
     * constructed instance.
     */
    private static volatile SpeechText instance;
    private static final Object lock = new Object();
    /**
     * Never creates the instance, so it returns null until getInstance has run once.
     */
    public static SpeechText peekInstance() {
        return instance;
    }
    /**
     * Reads the volatile field once on the fast path and again under the lock, so at most one
     * instance is created.
     */
    public static SpeechText getInstance() {
        SpeechText theInstance = instance;
        if (theInstance == null) {
            synchronized (lock) {
                theInstance = instance;
                if (theInstance == null) {
                    instance = theInstance = new SpeechText();
                }
            }
        }
        return theInstance;
    }

    public String path;

    public LoadSource source;

    private final String empty = "";

    /**
     * Raw text as passed to load, with mark, tag and trailing whitespace, so reload can parse it
     * again.
     */
    public String content;
    /**
     * Reset to "" on every parse; langTagRaw is assigned only when a tag is found.
     */
    public String langTag = "";
    public String langTagRaw = "";
    /**
     * Length of body, after mark, tag and trailing whitespace are removed.
     */
    public int length;

    private String trailing = "";

    private File speechDir;
    private DatabaseManager app;
    private boolean initialized = false;

    private String title = "";
    private Chunk[] chunks;
    /**
     * load negates a positive value, so after the first load it reads -1000 until set elsewhere.
     */
    public int speakRevision = 1000;
    /**
     * Incremented on every load.
     */
    public int revision = 0;
    public int languageRevision = -1;

    private PlayerNotification notifier;

    /**
     * One span object is reused, so removeSpan in applyHighlight clears the previous range and at
     * most one range is highlighted.
     */
    private final BackgroundColorSpan highlight = new BackgroundColorSpan(Color.LTGRAY);
    private final String langTagPrefix = "[LANGTAG:";
    public int speakStart;
    public int speakEnd;
    public boolean fromFile;

    /**
     * Both are built from body on each load; only displayText gets the highlight span from this
     * class.
     */
    public Spannable displayText = null;
    public Spannable shadowText = null;
    public boolean pending;
    public boolean highlighting;

    public boolean stopped;
    public boolean atEnd;

    private String bom = "";

    private SpeechText() {
        // constructor
        initialized = false;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) {
        this.title = title;
    }

    public final String getEmptyText() { return empty; }

    public PlayerNotification getNotifier() { return notifier; }

    /**
     * Returns false without changes when pos equals speakStart. Otherwise the end is computed from
     * pos, the start is moved past separators, the range is highlighted and, for files, stored.
     * Example: pos 10 on a space gives speakStart 11, so a second setCursor(10) runs again.
     */
    public boolean setCursor(int pos) {
        if(speakStart != pos) {
            speakStart = pos;
            speakEnd = findSentenceEnd(body, speakStart);
            speakStart = skipSeparators(body, speakStart, speakEnd);
            applyHighlight();
            updateChunk(fromFile, path, speakStart, speakEnd, length);
            return true;
        }
        return false;
    }

    public boolean isInitialized() {
        return initialized;
    }
    /**
     * Order matters: the PlayerNotification constructor reads getApp, and loadChunks needs the
     * settings repository.
     */
    public void init() {
        app = DatabaseManager.getExistingInstance();
        notifier = new PlayerNotification(this);
        loadChunks();
        initialized = true;
    }

    public enum LoadSource { none, intent_view, intent_content, clipboard_past, loaded_file };

    /**
     * Passes force true, so the text restarts at its first sentence and, for a file, that position
     * overwrites the stored one.
     */
    public void reload() {
        load(source, path, content, true);
    }

    /**
     * Parses text into body and rebuilds both spannables before choosing the range; force true
     * keeps the fresh first sentence instead of a stored position.
     */
    public void load(LoadSource loadSource, String location, String text, boolean force) {

        revision++;

        if (speakRevision > 0) speakRevision = -speakRevision;
        source = loadSource;
        if (source==LoadSource.loaded_file) { fromFile = true; } else {
            fromFile = false;
        }
        path = location;
        content = text;

        parseContent(text);

        displayText = new SpannableString(body);
        shadowText = new SpannableString(body);

        // Empty text gets the range 1..1 with no highlight; since length is 0, atEnd becomes true
        // below.
        if("".equals(text)) {
            speakStart = 1;
            speakEnd = 1;
            highlighting = false;
            stopped = false;
        } else {

            // Only file loads store their path under setting "14" of screen 11; other sources
            // store "", and the row is written only when the value differs.
            String path2save = "";
            if(fromFile) {
                path2save = path;
            }
            if(!ScreenRepository.existingInstance().getStringValue(11, "14").equals(path2save)) {
                ScreenRepository.existingInstance().setStringValue(11, "14", path2save, true);
            }

            speakStart = 0;
            speakEnd = findSentenceEnd(body, speakStart);
            speakStart = skipSeparators(body, speakStart, speakEnd);
            // addChunk returns true only for files and has moved this file's chunk to slot 0.
            // Without force, slot 0 holds the stored position of an unfinished file, or the fresh
            // first sentence.
            if(addChunk(fromFile, path, speakStart, speakEnd, length, force)) {
                if(!force) {
                    speakStart = getChunkStart(0);
                    speakEnd = getChunkEnd(0);
                }
            }

            highlighting = true;
            stopped = false;

            applyHighlight();
        }
        pending = false;
        // atEnd holds once the range starts at or past the body's end.
        if(speakStart < length) {
            atEnd = false;
        } else {
            atEnd = true;
        }
    }

    /**
     * Updates in place, without reordering, every chunk whose key matches, and saves each of them;
     * non-file texts pass false and change nothing.
     */
    public void updateChunk(boolean canUpdate, String key, int start, int end, int total) {
        if(canUpdate) {
            for (int n = 0; n < chunks.length; ++n) {
                if (chunks[n] != null) {
                    if (chunks[n].key.equals(key)) {
                        chunks[n].start = start;
                        chunks[n].end = end;
                        chunks[n].total = total;
                        saveChunk(n);
                    }
                }
            }
        }
    }

    /**
     * Moves the chunk for key to slot 0, shifting the slots before it down by one. A found chunk
     * takes the new range only when noUpdate is set or its stored start has reached its total. A
     * new chunk starts the shift from the last slot, which drops that slot. Example with [A,B,C]:
     * adding B gives [B,A,C], and adding D gives [D,A,B]. The continue skips ++n, so n stays on
     * the match.
     */
    public boolean addChunk(boolean canAdd, String key, int start, int end, int total, boolean noUpdate) {
        boolean result = true;
        if(canAdd) {
            boolean found = false;
            int n = 0;
            while (found == false && n < chunks.length) {
                if (chunks[n] != null) {
                    if (chunks[n].key.equals(key)) {
                        found = true;
                        continue;
                    }
                }
                ++n;
            }
            Chunk chunk;
            if (found) {
                chunk = chunks[n];
                if (noUpdate || chunk.start >= chunk.total) {
                    chunk.start = start;
                    chunk.end = end;
                    chunk.total = total;
                }
            } else {
                chunk = new Chunk(key, start, end, total);
                n = chunks.length - 1;
            }
            while (n > 0) {
                chunks[n] = chunks[n - 1];
                --n;
            }
            chunks[n] = chunk;
            saveChunks();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Renames only the first match, keeps its slot and saves only that slot.
     */
    public boolean renameChunk(String oldKey, String newKey) {
        for (int n = 0; n < chunks.length; ++n) {
            if (chunks[n] != null) {
                if (chunks[n].key.equals(oldKey)) {
                    chunks[n].key = newKey;
                    saveChunk(n);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the removed slot index, or -1. The for loop still increments n after a match, so n
     * is index+1, and the later slots shift left. Example: removing A from [A,B,C] gives
     * [B,C,null] and returns 0.
     */
    public int removeChunk(String key) {
        boolean found = false;
        int index = -1;
        int n;
        for(n=0; found==false && n<chunks.length; ++n) {
            if(chunks[n]!=null) {
                if(chunks[n].key.equals(key)) {
                    index = n;
                    found = true;
                }
            }
        }
        while(found==true && n<chunks.length) {
            chunks[n-1] = chunks[n];
            ++n;
        }
        if(found==true && n==chunks.length) {
            chunks[n-1] = null;
        }

        if(found==true) {
            saveChunks();
        }
        return index;
    }

    /**
     * The caller must ensure that the slot holds a chunk.
     */
    public int getChunkStart(int index) {
        return chunks[index].start;
    }
    public int getChunkEnd(int index) {
        return chunks[index].end;
    }

    /**
     * One remembered reading position: the key, the sentence range, and the body length when it
     * was saved.
     */
    private class Chunk {
        private String key;
        private int start;
        private int end;
        private int total;

        /**
         * Example: "120;205;3400;a.txt". The key goes last, so the parser takes everything after
         * the third ';' and a key that itself holds ';' survives.
         */
        public String serialize() {
            return Integer.toString(start) + ";" + Integer.toString(end) + ";" + Integer.toString(total) + ";" + key;
        }

        /**
         * A field without its separator stays 0; a non-numeric field throws NumberFormatException,
         * which loadChunks catches to skip the entry.
         */
        Chunk(String data) {
            int pos = data.indexOf(';');
            if(pos >= 0) {
                start = Integer.parseInt(data.substring(0, pos));
            }
            int pos2 = pos + 1;
            pos = data.indexOf(';', pos2);
            if(pos >= 0) {
                end = Integer.parseInt(data.substring(pos2,pos));
            }
            pos2 = pos + 1;
            pos = data.indexOf(';', pos2);
            if(pos >= 0) {
                total = Integer.parseInt(data.substring(pos2,pos));
            }
            pos2 = pos + 1;
            key = data.substring(pos2, data.length());
        }
        Chunk(String key0, int start0, int end0, int total) {
            key = key0;
            start = start0;
            end = end0;
            this.total = total;
        }
    }

    /**
     * Empty slots are stored as "". Only rows whose value changed are marked dirty, then the whole
     * set is persisted. Rows "11_0" up to one less than the array size must exist.
     */
    private void saveChunks() {
        SettingRowSet settingSet = ScreenRepository.existingInstance().findById(11).rowSet;

        String value;
        SettingRow settingRow;

        for(int n=0; n<chunks.length; ++n) {
            if (chunks[n] != null) {
                value = chunks[n].serialize();
            } else { value = empty; }
            settingRow = settingSet.findByKey("11_"+n);
            if(!value.equals(settingRow.value)) {
                settingRow.value = value;
                settingRow.dirty = true;
            }
        }
        settingSet.persistAsync();
    }

    /**
     * Writes one slot without comparing values and persists only that row.
     */
    private void saveChunk(int pos) {
        ScreenRow screenRow = ScreenRepository.existingInstance().findById(11);
        String value;
        if(chunks[pos]!=null) {
            value = chunks[pos].serialize();
        } else { value = empty; }
        SettingRow settingRow = screenRow.rowSet.findByKey("11_"+pos);
        settingRow.value = value;
        settingRow.dirty = true;
        settingRow.persistAsync();
    }

    /**
     * Returns an exclusive end about 80 to 330 characters after start. It first looks for '.', '!'
     * or '?' from start+80 over the next 250 characters, skipping a '.' between digits, so "3.5"
     * stays whole. If nothing is found and the window reaches the text end, it returns the text
     * end. Otherwise it tries the first ':', then ',', then ' ', then '\n' inside the window, and
     * finally cuts at start+80. Example: start 0 in 1000 characters with '.' at 150 returns 151.
     * With start+80 past the text end, the loop does not run and the text length is returned.
     */
    public int findSentenceEnd(String text, int start) {
        int result = 0;
        int m = text.length();
        int n = start + 80;
        if (n > m) { n = m; }
        int len = n;
        int max = len + 250;
        if (max > m) {
            max = m;
        }
        while (n < max) {
            if (text.charAt(n) == '.' || text.charAt(n) == '!' || text.charAt(n) == '?') {
                // exclude digits separator
                if(text.charAt(n) != '.' || n<=0 || !Character.isDigit(text.charAt(n-1)) || n+1>=m || !Character.isDigit(text.charAt(n+1))) {
                    result = n + 1;
                    break;
                }
            }
            ++n;
        }
        if(result==0 && max==m) {
            result = max;
        }
        if (result == 0) {
            n = text.indexOf(':', len);
            if(n>=0 && n<max) {
                result = n + 1;
            }
        }
        if (result == 0) {
            n = text.indexOf(',', len);
            if(n>=0 && n<max) {
                result = n + 1;
            }
        }
        if (result == 0) {
            n = text.indexOf(' ', len);
            if(n>=0 && n<max) {
                result = n + 1;
            }
        }
        if (result == 0) {
            n = text.indexOf('\n', len);
            if(n>=0 && n<max) {
                result = n + 1;
            }
        }
        if (result <= 0) {
            result = len;
        }
        return result;
    }

    /**
     * Skips ':', '.', ',', spaces, CR, tab and LF but stops at end-1, so a non-empty range stays
     * non-empty. Example: ". Next" with end 10 returns 2.
     */
    public int skipSeparators(String text, int start, int end) {
        int result = start;
        int max = end - 1;
        boolean hit = true;
        while (result < max && hit) {
            if (text.charAt(result) == ':' || text.charAt(result) == '.' || text.charAt(result) == ',' ||
                    text.charAt(result) == ' ' || text.charAt(result) == '\r' || text.charAt(result) == '\t' || text.charAt(result) == '\n') {
                ++result;
            } else {
                hit = false;
            }
        }
        return result;
    }

    public DatabaseManager getApp() { return app; }

    /**
     * Setting "5" of screen 16: 0 gives 1.0, 1 gives 1.3, and any other value gives 1.6.
     */
    public float getFontScale() {
        int val = ScreenRepository.existingInstance().getIntValue(16, "5");
        if(val==0) {
            return 1.0f;
        } else if(val==1) {
            return 1.3f;
        } else {
            return 1.6f;
        }
    }

    public Boolean getUseNetworkTts() {
        return ScreenRepository.existingInstance().getBoolValue(11, "3");
    }

    public Boolean getUseNetworkWlanOnly() {
        return ScreenRepository.existingInstance().getBoolValue(11, "4");
    }

    public int countChunks() {
        int result = 0;
        for (int n = 0; n < chunks.length; ++n) {
            if (chunks[n] != null) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Assigned only by parseContent, so it is null before the first load.
     */
    public String body = null;

    /**
     * The mark is removed first. A tag counts only if its prefix starts within the first four
     * characters of what remains and a ']' follows. Space, CR, tab and LF are then cut from the
     * end into trailing. Example: "[LANGTAG:en]Hi.\n" gives langTag "en", body "Hi." and trailing
     * "\n".
     */
    private void parseContent(String text) {
        int offset = 0;
        bom = "";
        langTag = "";
        trailing = "";

        if(text.startsWith("\uFEFF")) {
            bom = "\uFEFF";
            text = text.substring(1);
        }

        int pos = text.indexOf(langTagPrefix);
        if (pos>=0 && pos<=3) {
            int pos2 = pos + langTagPrefix.length();
            int pos3 = text.indexOf(']', pos2);
            if(pos3 >= pos2) {
                langTag = text.substring(pos2, pos3);
                langTagRaw = text.substring(pos2, pos3);
                offset = pos3 + 1;
                text = text.substring(offset);
            }
        }

        int len = text.length();
        int n = len -1;
        boolean hit = true;
        while (n >= 0 && hit) {
            if (text.charAt(n) == ' '  || text.charAt(n) == '\r' || text.charAt(n) == '\t' || text.charAt(n) == '\n') {
                --n;
            } else {
                hit = false;
            }
        }
        if(n != len-1) {
            trailing = text.substring(n+1, len);
            text = text.substring(0, n+1);
        }
        body = text;
        length = text.length();
    }

    /**
     * Needs displayText from load. A range that is empty or outside body leaves no highlight at
     * all.
     */
    private void applyHighlight() {
        if(highlighting) {
            displayText.removeSpan(highlight);
            if (speakStart >= 0 && speakEnd<=length && speakEnd>speakStart) {
                displayText.setSpan(highlight, speakStart, speakEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Skips the added "/" for a one-character path such as "/", which avoids "//".
     */
    public String getDirPath(boolean backslash) {
        String result = getDir().toString();
        if(backslash && result.length()>1) {
            result += "/";
        }
        return result;
    }

    /**
     * Cached after the first call. It tries "Speech" under external storage; if mkdir fails, it
     * tries "Speech" under the app files directory. An exception falls back to the files directory
     * or the external storage root.
     */
    public File getDir() {
        if(speechDir==null) {
            String path;
            String dirStr = Environment.getExternalStorageDirectory().toString();
            if(dirStr.length()>1) {  // not the root
                dirStr = dirStr + "/";
            }
            try {
                path = dirStr + "Speech";
                speechDir = new File(path);
                if (!speechDir.exists()) {
                    if (speechDir.mkdir()) {
                        speechDir.setReadable(true, false);
                        speechDir.setWritable(true, false);
                    } else {
                        // second attempt
                        dirStr = app.getContext().getFilesDir().toString();
                        if(dirStr.length()>1) {
                            dirStr = dirStr + "/";
                        }
                        try {
                            path = dirStr + "Speech";
                            speechDir = new File(path);
                            if (!speechDir.exists()) {
                                if (speechDir.mkdir()) {
                                    speechDir.setReadable(true, false);
                                    speechDir.setWritable(true, false);
                                }
                            }
                        } catch (Exception e) {
                            // save at root directory in private self-data
                            dirStr = app.getContext().getFilesDir().toString();
                            speechDir = new File(dirStr);
                        }
                    }
                }
            } catch (Exception e) {
                // save at the external storage root
                dirStr = Environment.getExternalStorageDirectory().toString();
                speechDir = new File(dirStr);
            }
        }
        return speechDir;
    }

    /**
     * Inverts parseContent; the prefix is written only for a non-empty langTag.
     */
    public String toText() {
        String prefix = "";
        if(langTag.length()>0) {
            prefix = langTagPrefix + langTag + "]";
        }
        return bom + prefix + body + trailing;
    }

    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android. Any exception returns
     * false.
     */
    public boolean writeFile(String filename) {
        try {
            File file = new File(filename);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                String text = toText();
                outputStream.write(text.getBytes());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The current range is stored under the new name with overwrite first, so the following load,
     * with force false, reads it back from slot 0 and the cursor stays in place.
     */
    public void saveAs(String filename) {
        if(writeFile(filename)) {
            addChunk(true, filename, speakStart, speakEnd, length, true);
            load(LoadSource.loaded_file, filename, toText(), false);
        };
    }

    /**
     * Keys in most-recent-first order, skipping empty slots.
     */
    public ArrayList<String> getChunkLabels() {
        return new ArrayList<String>() {
            {
                for(int n=0; n<chunks.length; ++n) {
                    if(chunks[n]!=null) {
                        add(chunks[n].key);
                    }
                }
            }
        };
    }

    /**
     * The array size comes from row "10". Non-empty rows are parsed and packed toward slot 0, and
     * unparsable ones are skipped.
     */
    public void loadChunks() {
        SettingRowSet rowSet = ScreenRepository.existingInstance().findById(11).rowSet;
        int size = rowSet.findByKey("10").getIntValue();
        chunks = new Chunk[size];

        int pos = 0;
        String value;
        SettingRow settingRow;

        for(int n=0; n<size; ++n) {
            settingRow = rowSet.findByKey("11_"+String.valueOf(n));
            value = settingRow.value;

            if(value !=null && value.length() > 0) {
                try {
                    Chunk chunk = new Chunk(value);
                    chunks[pos] = chunk;
                    ++pos;
                } catch (Exception e) {
                }
            }
        }
        for(int n=pos; n<size; ++n) {
            chunks[pos] = null;
        }
    }

    /**
     * Prefers the text's tag, then setting "13" of screen 11, then the default locale as ISO3
     * language plus "_" plus country, for example "eng_US".
     */
    public String getLangTag() {
        String langTag = this.langTag;
        if(this.langTag == null || this.langTag.length() == 0) {
            langTag = ScreenRepository.existingInstance().getStringValue(11, "13");
            if(langTag!=null && langTag.length()>0) {
                return langTag;
            }
            Locale locale = Locale.getDefault();
            langTag = locale.getISO3Language() + "_" + locale.getCountry();
        }
        return langTag;
    }

    /**
     * LanguageCache must already exist, since peekInstance does not create it.
     */
    public String getHelpText() {
        return LanguageCache.peekInstance().findEntry(61).text;
    }

}
