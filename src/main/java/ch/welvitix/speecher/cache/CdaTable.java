/*
 * Names the cda table and its columns and builds the SQL that writes its rows. The update SQL sets
 * cdid, aky, ast, avt and ava, then matches on _id. The insert SQL takes the same five values and
 * leaves _id out. fillDefaults writes a fixed list of seed rows through one reused statement, and
 * each seed row uses a cd id that also appears among the cd seeds.
 */
package ch.welvitix.speecher.cache;

import android.database.sqlite.SQLiteStatement;

/**
 * Columns and statements of the cda table
 */
public class CdaTable extends TableColumns {

    public static final String[] COLUMNS = {
            _ID,        // _id
            "cdid",     // owning cd id
            "aky",      // element key
            "ast",      // state
            "avt",      // value type
            "ava"       // value of element
    };

    /**
     * Column names by position; index 0 is the _id inherited from BaseColumns through
     * TableColumns.
     */
    static final String COLUMN_NAME_1 = COLUMNS[1];
    static final String COLUMN_NAME_2 = COLUMNS[2];
    static final String COLUMN_NAME_3 = COLUMNS[3];
    static final String COLUMN_NAME_4 = COLUMNS[4];
    static final String COLUMN_NAME_5 = COLUMNS[5];

    static public String name() { return "cda"; }

    /**
     * The placeholder order must match CdaEntity.bindUpdate: five values, then the row id as the
     * sixth.
     */
    public static String getUpdateSql() {
        return "UPDATE cda SET "
            + "cdid = ?"
 + " ,aky = ?"
 + " ,ast = ?"
 + " ,avt = ?"
 + " ,ava = ?"
             + " WHERE _id = ?";
    }

    /**
     * Five placeholders, bound in this same order by CdaEntity.bindInsert.
     */
    public static String getInsertSql() {
        return "INSERT INTO cda ( "
        + "cdid"
 + ","
 + "aky"
 + ","
 + "ast"
 + ","
 + "avt"
 + ","
 + "ava"
         + " ) VALUES ( ?, ?, ?, ?, ? )";
    }

    public static void fillDefaults(CdaEntity row, SQLiteStatement statement) {
        // The same row object and statement serve every call, and update rebinds all five values
        // each time. Keys such as 7_0 to 7_6 or 11_0 to 11_19 share a prefix followed by an index,
        // and the rows in a group share their cd id and value type. For example, all twenty 11_
        // rows use cd 11, state 3 and type 14 with an empty value.
        row.update(statement, 11, "1", 3, 3, "0");
        row.update(statement, 11, "2", 3, 3, "1");
        row.update(statement, 11, "3", 3, 3, "1");
        row.update(statement, 11, "4", 3, 3, "1");
        row.update(statement, 16, "5", 3, 1, "1");
        row.update(statement, 22, "6", 1, 9, "7");
        row.update(statement, 22, "7_0", 1, 10, "txt=5;");
        row.update(statement, 22, "7_1", 1, 10, "txt=6;");
        row.update(statement, 22, "7_2", 1, 10, "txt=7;");
        row.update(statement, 22, "7_3", 1, 10, "txt=8;");
        row.update(statement, 22, "7_4", 1, 10, "txt=9;");
        row.update(statement, 22, "7_5", 1, 10, "txt=10;cond_0=(0,11,);");
        row.update(statement, 22, "7_6", 1, 10, "txt=13;");
        row.update(statement, 23, "8", 1, 11, "2");
        row.update(statement, 23, "9_0", 1, 12, "-11(lhe=-1,lwi=-1,gra=17,);");
        row.update(statement, 23, "9_1", 1, 12, "-14(lhe=-2,lwi=-2,tag=spin,);");
        row.update(statement, 11, "10", 3, 13, "20");
        row.update(statement, 11, "11_0", 3, 14, "");
        row.update(statement, 11, "11_1", 3, 14, "");
        row.update(statement, 11, "11_2", 3, 14, "");
        row.update(statement, 11, "11_3", 3, 14, "");
        row.update(statement, 11, "11_4", 3, 14, "");
        row.update(statement, 11, "11_5", 3, 14, "");
        row.update(statement, 11, "11_6", 3, 14, "");
        row.update(statement, 11, "11_7", 3, 14, "");
        row.update(statement, 11, "11_8", 3, 14, "");
        row.update(statement, 11, "11_9", 3, 14, "");
        row.update(statement, 11, "11_10", 3, 14, "");
        row.update(statement, 11, "11_11", 3, 14, "");
        row.update(statement, 11, "11_12", 3, 14, "");
        row.update(statement, 11, "11_13", 3, 14, "");
        row.update(statement, 11, "11_14", 3, 14, "");
        row.update(statement, 11, "11_15", 3, 14, "");
        row.update(statement, 11, "11_16", 3, 14, "");
        row.update(statement, 11, "11_17", 3, 14, "");
        row.update(statement, 11, "11_18", 3, 14, "");
        row.update(statement, 11, "11_19", 3, 14, "");
        row.update(statement, 20, "12", 3, 4, "");
        row.update(statement, 11, "13", 3, 4, "");
        row.update(statement, 11, "14", 3, 4, "");
    }

}
