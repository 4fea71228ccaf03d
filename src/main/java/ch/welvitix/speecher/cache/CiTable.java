/*
 * Names the ci table and its columns and builds the SQL that writes its rows. The update SQL sets
 * ciid, cdid and cina, then matches on _id. The insert SQL takes those three values and leaves _id
 * out. fillDefaults passes a fixed list of seed values through a ScreenRow and one reused
 * statement.
 */
package ch.welvitix.speecher.cache;

import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

/**
 * Columns and statements of the ci table
 */
public class CiTable implements BaseColumns {

    public static final String[] COLUMNS = {
            _ID,        // _id
            "ciid",     //  ci id
            "cdid",     //  cd id
            "cina"      //  ci name
    };

    /**
     * Column names by position; _ID from BaseColumns fills slot 0.
     */
    static final String COLUMN_NAME_1 = COLUMNS[1];
    static final String COLUMN_NAME_2 = COLUMNS[2];
    static final String COLUMN_NAME_3 = COLUMNS[3];

    static public String name() { return "ci"; }

    public static String getUpdateSql() {
        return "UPDATE ci SET "
            + "ciid = ?"
 + " ,cdid = ?"
 + " ,cina = ?"
             + " WHERE _id = ?";
    }

    public static String getInsertSql() {
        return "INSERT INTO ci ( "
        + "ciid"
 + ","
 + "cdid"
 + ","
 + "cina"
         + " ) VALUES ( ?, ?, ? )";
    }

	public static void fillDefaults(ScreenRow row, SQLiteStatement statement) {
        // In every call the third value is the first one as text. The first two values are equal
        // up to 20 and differ from 21 on: 21 pairs with 22 and 23 with 25, and 29 appears as the
        // second value four times.
        row.setFields(statement, 1, 1, "1");
        row.setFields(statement, 2, 2, "2");
        row.setFields(statement, 4, 4, "4");
        row.setFields(statement, 6, 6, "6");
        row.setFields(statement, 8, 8, "8");
        row.setFields(statement, 11, 11, "11");
        row.setFields(statement, 13, 13, "13");
        row.setFields(statement, 15, 15, "15");
        row.setFields(statement, 16, 16, "16");
        row.setFields(statement, 17, 17, "17");
        row.setFields(statement, 19, 19, "19");
        row.setFields(statement, 20, 20, "20");
        row.setFields(statement, 21, 22, "21");
        row.setFields(statement, 22, 23, "22");
        row.setFields(statement, 23, 25, "23");
        row.setFields(statement, 24, 27, "24");
        row.setFields(statement, 25, 29, "25");
        row.setFields(statement, 26, 28, "26");
        row.setFields(statement, 27, 29, "27");
        row.setFields(statement, 28, 30, "28");
        row.setFields(statement, 29, 31, "29");
        row.setFields(statement, 30, 32, "30");
        row.setFields(statement, 31, 29, "31");
        row.setFields(statement, 32, 29, "32");
	}

}
