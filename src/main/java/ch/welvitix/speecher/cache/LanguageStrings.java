/*
 * Defines the layout and SQL of the localized-string table and seeds its rows. The column names
 * and the columns array give the layout that LanguageEntry reads and binds by position. insertSql
 * and updateSql build the parameterized statements that LanguageEntry compiles. seedStrings drives
 * one reused LanguageEntry through setFields to write the English and German texts under the same
 * numeric ids, so a lookup by id and locale finds the matching translation.
 */
package ch.welvitix.speecher.cache;

import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

public class LanguageStrings implements BaseColumns
{
	/**
	 * lsid holds the numeric string id, locid the locale code such as "en" or "de", and lstxt the
	 * text. SpeechDatabaseHelper.onCreate types them INTEGER, TEXT and TEXT.
	 */
	static final String COLUMN_NAME_1 = "lsid";
	static final String COLUMN_NAME_2 = "locid";
	static final String COLUMN_NAME_3 = "lstxt";

	/**
	 * The order is _ID, lsid, locid, lstxt, which matches the positions 0 to 3 that the
	 * LanguageEntry cursor constructor reads.
	 */
	static public final String[] columns =
	{
		android.provider.BaseColumns._ID,
		COLUMN_NAME_1,
		COLUMN_NAME_2,
		COLUMN_NAME_3
	};
	/**
	 * The name "ls" is used by table creation, the drop in onUpgrade, both SQL builders and
	 * LanguageCache.loadEntries, so changing it here changes all of them at once.
	 */
	static public String name() { return "ls"; }
	/**
	 * Produces INSERT INTO ls ( lsid,locid,lstxt ) VALUES ( ?, ?, ? ). _ID is left out so SQLite
	 * assigns the INTEGER PRIMARY KEY, and LanguageEntry.bindInsert binds the three placeholders
	 * in this column order.
	 */
	static public String insertSql() { return "INSERT INTO " + name() + " ( " + COLUMN_NAME_1 + "," + COLUMN_NAME_2 + "," + COLUMN_NAME_3 + " ) VALUES ( ?, ?, ? )"; }
	/**
	 * Produces UPDATE ls SET lsid = ? ,locid = ? ,lstxt = ? WHERE _id = ?. Because the WHERE
	 * placeholder comes last, bindUpdate binds the row id as parameter 4.
	 */
	static public String updateSql() { return "UPDATE " + name() + " SET " + COLUMN_NAME_1 + " = ? ," + COLUMN_NAME_2 + " = ? ," + COLUMN_NAME_3 + " = ? WHERE " + BaseColumns._ID + " = ?"; }
	/**
	 * Expects a statement compiled for this table and an entry whose current values may be
	 * discarded. Every call below replaces lsId, locale and text and then passes the statement to
	 * executeUpdate. When the method returns, the entry holds the values of the last call (id 61,
	 * "de"). No transaction is opened here; SpeechDatabaseHelper wraps this call in one.
	 */
	static public void seedStrings (LanguageEntry entry, SQLiteStatement statement)
	{
		// english texts
		entry.setFields(statement, 1, "en", "Speech - Sample Soft"); 
		// All calls share one statement, so rows are written strictly in call order.
		entry.setFields(statement, 2, "en", "Settings"); 
		entry.setFields(statement, 3, "en", "Stop"); 
		entry.setFields(statement, 4, "en", "Resume"); 
		entry.setFields(statement, 5, "en", "Restart"); 
		entry.setFields(statement, 6, "en", "Recent files\u2026");
		entry.setFields(statement, 7, "en", "Select file\u2026");
		entry.setFields(statement, 8, "en", "Paste text"); 
		entry.setFields(statement, 9, "en", "Language\u2026");
		entry.setFields(statement, 10, "en", "Save to file"); 
		entry.setFields(statement, 11, "en", "Update file");
		entry.setFields(statement, 12, "en", "Create shortcut");
		entry.setFields(statement, 13, "en", "Settings\u2026");
		entry.setFields(statement, 14, "en", "Paused. Press long to jump.");
		entry.setFields(statement, 15, "en", "Resume\u2026");
		entry.setFields(statement, 16, "en", "Restart\u2026");
		entry.setFields(statement, 17, "en", "Tap twice to pause / jump");
		entry.setFields(statement, 18, "en", "Tap twice to resume, long press to jump");
		entry.setFields(statement, 19, "en", "Tap twice to restart, long press to jump");
		entry.setFields(statement, 20, "en", "OK");
		entry.setFields(statement, 21, "en", "Cancel" );
		entry.setFields(statement, 22, "en", "Yes");
		entry.setFields(statement, 23, "en", "No");
		entry.setFields(statement, 24, "en", "Untitled");
		// Id 25 repeats the text of id 11. Lookups go by id, so equal texts under different ids
		// are still separate rows.
		entry.setFields(statement, 25, "en", "Update file"); 
		// Texts containing %s are format patterns that take one string argument. Ids 26, 27, 29,
		// 30, 31 and 41 each hold exactly one %s in both locales.
		entry.setFields(statement, 26, "en", "Update language tag in file %s?");
		entry.setFields(statement, 27, "en", "New language tag: %s");
		entry.setFields(statement, 28, "en", "Save content as");
		entry.setFields(statement, 29, "en", "%s already exists. Overwrite?"); 
		entry.setFields(statement, 30, "en", "Rename %s");
		entry.setFields(statement, 31, "en", "Rename not possible. %s already exists."); 
		entry.setFields(statement, 32, "en", "RENAME FAILED.");
		entry.setFields(statement, 33, "en", "Choose your file"); 
		entry.setFields(statement, 34, "en", "Long press on file for rename / delete"); 
		entry.setFields(statement, 35, "en", "NO ACCESS.");
		entry.setFields(statement, 36, "en", "..");
        entry.setFields(statement, 37, "en", "Load");
		entry.setFields(statement, 38, "en", "Rename");
        entry.setFields(statement, 39, "en", "Delete");
		entry.setFields(statement, 40, "en", "Delete file");
		entry.setFields(statement, 41, "en", "Delete %s?");
		entry.setFields(statement, 42, "en", "DELETION FAILED.");
		entry.setFields(statement, 43, "en", "File Shortcut");
        entry.setFields(statement, 44, "en", "Add a shortcut to your Home Screen?");
        entry.setFields(statement, 45, "en", "File can not be opened");
		entry.setFields(statement, 46, "en", "Select language");
		entry.setFields(statement, 47, "en", "Recent files");
		// Id 48 has the same text as id 2. Id 13 differs from both only by its trailing ellipsis.
		entry.setFields(statement, 48, "en", "Settings");
		entry.setFields(statement, 49, "en", "Keep Display Active");
		entry.setFields(statement, 50, "en", "Font Size");
		entry.setFields(statement, 51, "en", "Normal");
		entry.setFields(statement, 52, "en", "Large");
		entry.setFields(statement, 53, "en", "Very large");
		entry.setFields(statement, 54, "en", "Show Help at Start");
		entry.setFields(statement, 55, "en", "Use Network Voices");
		entry.setFields(statement, 56, "en", "WLAN connections only");
        entry.setFields(statement, 57, "en", "Display Help");
		entry.setFields(statement, 58, "en", "Sample Soft Home Page");
		entry.setFields(statement, 59, "en", "Text to Speech Settings");
		entry.setFields(statement, 60, "en", "Change Display Language");
		// Ids 62 and 63 name the languages themselves. Each locale adds the other language's own
		// name in parentheses, for example "German (Deutsch)" here.
		entry.setFields(statement, 62, "en", "English");
		entry.setFields(statement, 63, "en", "German (Deutsch)");
		entry.setFields(statement, 64, "en", "Available");
		entry.setFields(statement, 65, "en", "Network voice only");
		entry.setFields(statement, 66, "en", "Offline language not installed");
		// The embedded \n is stored as a real line break in lstxt, so the text keeps its two lines
		// when it is read back.
		entry.setFields(statement, 67, "en", "Language not available offline.\nAdjust settings to use network voices or install the offline language pack in the TTS Settings.");
		// german texts
		entry.setFields(statement, 1, "de", "Speech - Sample Soft");
		entry.setFields(statement, 2, "de", "Einstellungen");
		entry.setFields(statement, 3, "de", "Stopp");
		entry.setFields(statement, 4, "de", "Fortfahren");
		entry.setFields(statement, 5, "de", "Von Beginn");
		entry.setFields(statement, 6, "de", "Zuletzt verwendet\u2026");
		entry.setFields(statement, 7, "de", "Datei w\u00e4hlen\u2026");
		entry.setFields(statement, 8, "de", "Text einf\u00fcgen");
		entry.setFields(statement, 9, "de", "Sprache w\u00e4hlen\u2026");
		entry.setFields(statement, 10, "de", "Als Datei speichern");
		entry.setFields(statement, 11, "de", "Datei aktualisieren");
		entry.setFields(statement, 12, "de", "Verkn\u00fcpfung erstellen");
		entry.setFields(statement, 13, "de", "Einstellungen\u2026");
		entry.setFields(statement, 14, "de", "Pause. Zum Springen lange dr\u00fccken.");
		entry.setFields(statement, 15, "de", "Fortsetzen\u2026");
		entry.setFields(statement, 16, "de", "Von Beginn\u2026");
		entry.setFields(statement, 17, "de", "Zweimal tippen f\u00fcr Pause / Springen");
        entry.setFields(statement, 18, "de", "Zweimal tippen f\u00fcr Fortsetzen, lange dr\u00fccken f\u00fcr Springen");
        entry.setFields(statement, 19, "de", "Zweimal tippen f\u00fcr von Beginn, lange dr\u00fccken f\u00fcr Springen");
        // Some texts, such as ids 1, 20, 36, 51 and 58, are identical in both locales. They are
        // still written once per locale, because findEntry matches on id and locale together.
        entry.setFields(statement, 20, "de", "OK");
        entry.setFields(statement, 21, "de", "Abbrechen");
        entry.setFields(statement, 22, "de", "Ja");
        entry.setFields(statement, 23, "de", "Nein");
		entry.setFields(statement, 24, "de", "Unbenannt");
		entry.setFields(statement, 25, "de", "Datei aktualisieren");
        entry.setFields(statement, 26, "de", "Sprache in Datei %s aktualisieren?");
        entry.setFields(statement, 27, "de", "Neue Sprache: %s");
        entry.setFields(statement, 28, "de", "Inhalt speichern als");
        entry.setFields(statement, 29, "de", "%s exisitert bereits. \u00dcberschreiben?");
        entry.setFields(statement, 30, "de", "%s umbenennen");
        entry.setFields(statement, 31, "de", "Umbenennen nicht m\u00f6glich. %s existiert bereits.");
        entry.setFields(statement, 32, "de", "FEHLER BEI UMBENENNEN.");
        entry.setFields(statement, 33, "de", "Datei w\u00e4hlen");
        entry.setFields(statement, 34, "de", "Auf Datei lange Dr\u00fccken f\u00fcr Umbenennen / L\u00f6schen");
        entry.setFields(statement, 35, "de", "KEIN ZUGRIFF.");
        entry.setFields(statement, 36, "de", "..");
        entry.setFields(statement, 37, "de", "Laden");
        entry.setFields(statement, 38, "de", "Umbenennen");
        entry.setFields(statement, 39, "de", "L\u00f6schen");
        entry.setFields(statement, 40, "de", "Datei L\u00f6schen");
        entry.setFields(statement, 41, "de", "%s l\u00f6schen?");
        entry.setFields(statement, 42, "de", "FEHLER BEI L\u00d6SCHEN.");
        entry.setFields(statement, 43, "de", "Verkn\u00fcpfung");
        entry.setFields(statement, 44, "de", "Verkn\u00fcpfung zum Home Screen hinzuf\u00fcgen?");
        entry.setFields(statement, 45, "de", "Datei kann nicht ge\u00f6ffnet werden");
        entry.setFields(statement, 46, "de", "Sprache w\u00e4hlen");
		entry.setFields(statement, 47, "de", "Zuletzt verwendete Dateien");
		entry.setFields(statement, 48, "de", "Einstellungen");
		entry.setFields(statement, 49, "de", "Bildschirm aktiv lassen");
		entry.setFields(statement, 50, "de", "Schriftgr\u00f6\u00dfe");
		entry.setFields(statement, 51, "de", "Normal");
		entry.setFields(statement, 52, "de", "Gro\u00df");
		entry.setFields(statement, 53, "de", "Sehr gro\u00df");
		entry.setFields(statement, 54, "de", "Bei Start Hilfe anzeigen");
		entry.setFields(statement, 55, "de", "Netzwerk-Stimmen verwenden");
		entry.setFields(statement, 56, "de", "Nur bei WLAN Verbindungen");
        entry.setFields(statement, 57, "de", "Hilfe anzeigen");
        entry.setFields(statement, 58, "de", "Sample Soft Home Page");
        entry.setFields(statement, 59, "de", "Text-in-Sprache Einstellungen");
        entry.setFields(statement, 60, "de", "Anzeigesprache \u00e4ndern");
		entry.setFields(statement, 62, "de", "Englisch (English)");
		entry.setFields(statement, 63, "de", "Deutsch");
		entry.setFields(statement, 64, "de", "Verf\u00fcgbar");
		entry.setFields(statement, 65, "de", "Nur Netzwerkstimme");
		entry.setFields(statement, 66, "de", "Offline Sprache nicht installiert");
		entry.setFields(statement, 67, "de", "Sprache ist offline nicht verf\u00fcgbar.\nEinstellungen f\u00fcr den Gebrauch von Netzwerkstimmen anpassen oder Offline-Sprachpaket in den TTS-Einstellungen installieren.");
		// Id 61 is the long help text and is written last for both locales. It starts with a
		// [LANGTAG:...] prefix that differs per locale, and the prefix is stored unchanged as part
		// of lstxt.
		entry.setFields(statement, 61, "en", "[LANGTAG:eng_USA]Help instructions.\n\nThis application is reading the loaded text content. Tap on the displayed text twice to stop the play and do this again to resume. While paused, you have the option to long press on a text section to jump over there. When the play is finished, double tapping restarts the play again. This also can be done at any time by selecting \"Restart\" from the menu.\n\nTo load any text there are several options. Load a text file by choosing \"Select file\" from the menu. Also, many applications let you choose some text by long pressing on it. The marked text then can be transferred by executing \"Share\" or \"Copy\". In case of \"Copy\", the content has to be read from the clipboard - this is done by picking \"Paste Text\" from the menu.\n\nUnder menu item \"Settings\" you will find options to adjust font size, keep screen active, use high-quality network voices if supported by the Text-To-Speech engine as Google TTS does. From there you can go to the Text-To-Speech settings page, e.g. to install new languages or voices, request this help text to be displayed again or be passed to our homepage for additional information, feedback or support.\n\nSave content to a file to be able to hear it again at any time you would like to. Menu item \"Select language\" displays a list of available languages and voices you can choose from. Press on menu item \"Update file\" to preserve the language selected to be used the next time you load this file.\n\nTo quickly find files you listened to earlier, select \"Recent files\"." );
		// Like the English help text, it consists of six blocks separated by blank lines (\n\n).
		entry.setFields(statement, 61, "de", "[LANGTAG:deu_DEU]Anleitung.\n\nDiese Applikation liest den geladenen Textinhalt vor. Zweimaliges Tippen auf den angezeigten Text stoppt die Wiedergabe und zum Fortsetzen wird erneut zweimal getippt. Bei gestoppter Wiedergabe kann durch langes Dr\u00fccken auf eine Textstelle dorthin gesprungen werden. Nach beendeter Wiedergabe bewirkt ein zweimaliges Tippen eine Wiederholung von Textbeginn an. Dies kann jederzeit auch durch die Auswahl \"Von Beginn\" im Men\u00fc getan werden.\n\nUm einen Text zu Laden gibt es mehrere M\u00f6glichkeiten. Laden Sie eine Textdatei durch Auswahl von \"Datei w\u00e4hlen\" im Men\u00fc. Au\u00dferdem erlauben es viele Applikationen durch langes Dr\u00fccken auf eine Textstelle diese auszuw\u00e4hlen. Der markierte Text kann dann mit \"Teilen\", \"Freigeben\" oder \"Kopieren\" \u00fcbernommen werden. Falls \"Kopieren\" gew\u00e4hlt wurde, muss der Inhalt aus der Zwischenablage gelesen werden - dies geschieht \u00fcber den Men\u00fceintrag \"Text einf\u00fcgen\".\n\nUnter dem Men\u00fceintrag \"Einstellungen\" befinden sich Optionen wie Anpassen der Schrittgr\u00f6\u00dfe, Bildschirm aktiv lassen, Benutzen von qualitativ hochwertigen Netzwerk-Stimmen wie sie beispielsweise vom Google Text-in-Sprache Modul unterst\u00fctz wird. Von dort gelangen Sie auch zu den Text-in-Sprache Einstellungen um beispielsweise neue Sprachen oder Stimmen zu installieren, Sie k\u00f6nnen diese Hilfeanleitung erneut anzeigen lassen oder k\u00f6nnen f\u00fcr zus\u00e4tzliche Informationen, Feedback oder Unterst\u00fctzung zu unserer Homepage gelangen.\n\nSpeichern Sie Inhalte in eine Datei um sie jederzeit wieder h\u00f6ren zu k\u00f6nnen. Men\u00fceintrag \"Sprache w\u00e4hlen\" zeigt ihnen die verf\u00fcgbaren Sprachen und Stimmen an, die Sie zur Wiedergabe ausw\u00e4hlen k\u00f6nnen. Dr\u00fccken Sie im Men\u00fc auf \"Datei aktualisieren\" um die gew\u00e4hlte Sprache abzuspeichern damit diese beim n\u00e4chsten Laden der Datei wieder verwendet wird.\n\nUm k\u00fcrzlich verwendete Dateien rasch wiederzufinden, selektieren Sie \"Zuletzt verwendet\" aus dem Men\u00fc." );
	}
}
