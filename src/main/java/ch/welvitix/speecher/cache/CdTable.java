/*
 * Names the cd table and its columns and builds the SQL that writes its rows. The update SQL sets
 * cdid, pid and cdna, then matches on _id. The insert SQL takes the same three values and leaves
 * _id out. fillDefaults writes a fixed set of seed rows through one reused statement, and a parent
 * id of -1 marks a row with no parent.
 */
package ch.welvitix.speecher.cache;

import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

/**
 * Columns and statements of the cd table
 */
public class CdTable implements  BaseColumns {

    public static final String[] COLUMNS = {
            _ID,        // _id
            "cdid",     //  cd id
            "pid",      //  parent cd id
            "cdna"      //  cd name
    };

    /**
     * Column names by position; index 0 is the _id that comes from BaseColumns.
     */
    static final String COLUMN_NAME_1 = COLUMNS[1];
    static final String COLUMN_NAME_2 = COLUMNS[2];
    static final String COLUMN_NAME_3 = COLUMNS[3];

    static public String name() { return "cd"; }

    public static String getUpdateSql() {
        return "UPDATE cd SET "
            + "cdid = ?"
 + " ,pid = ?"
 + " ,cdna = ?"
             + " WHERE _id = ?";
    }

    public static String getInsertSql() {
        return "INSERT INTO cd ( "
        + "cdid"
 + ","
 + "pid"
 + ","
 + "cdna"
         + " ) VALUES ( ?, ?, ? )";
    }

   /**
    * Initialize tree entries
    */
    public static void fillDefaults(CdEntity row, SQLiteStatement statement) {
        // The same row object and statement serve every call, and update rebinds all values each
        // time, so the row object ends up holding the last entry. Ids 1 to 33 go out in ascending
        // order, and each parent id appears earlier as an id: 17 names 16, which in turn names 14.
        row.update(statement, 1, -1, "1");
        row.update(statement, 2, -1, "2");
        row.update(statement, 3, -1, "3");
        row.update(statement, 4, 3, "4");
        row.update(statement, 5, 3, "5");
        row.update(statement, 6, -1, "6");
        row.update(statement, 7, -1, "7");
        row.update(statement, 8, 7, "8");
        row.update(statement, 9, 7, "9");
        row.update(statement, 10, -1, "10");
        row.update(statement, 11, 10, "11");
        row.update(statement, 12, 10, "12");
        row.update(statement, 13, -1, "13");
        row.update(statement, 14, -1, "14");
        row.update(statement, 15, -1, "15");
        row.update(statement, 16, 14, "16");
        row.update(statement, 17, 16, "17");
        row.update(statement, 18, 16, "18");
        row.update(statement, 19, -1, "19");
        row.update(statement, 20, 19, "20");
        row.update(statement, 21, -1, "21");
        row.update(statement, 22, 21, "22");
        row.update(statement, 23, -1, "23");
        row.update(statement, 24, -1, "24");
        row.update(statement, 25, 24, "25");
        row.update(statement, 26, -1, "26");
        row.update(statement, 27, 26, "27");
        row.update(statement, 28, 26, "28");
        row.update(statement, 29, -1, "29");
        row.update(statement, 30, 26, "30");
        row.update(statement, 31, 26, "31");
        row.update(statement, 32, 26, "32");
        row.update(statement, 33, 26, "33");
    }


}
