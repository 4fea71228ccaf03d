/*
 * Declares the column layout and SQL text for the "cia" settings table and fills it with a fixed
 * set of rows. seedRows reuses one SettingRow and one compiled statement for every row. Each
 * setFields call overwrites the row's fields and runs SettingRow.executeUpdate, which clears the
 * bindings, binds the five insert values and executes the statement. The caller therefore has to
 * pass a statement compiled from insertSql, such as the one SettingRow.insertStatement returns.
 * updateSql and name() give the other parts of the table contract that SettingRow and
 * ScreenRepository rely on.
 */
package ch.welvitix.speecher.cache;

import android.database.sqlite.SQLiteStatement;

public class LayoutSeed extends TableColumns {
    /**
     * Index 0 is the row id and indices 1 to 5 are the stored fields. SettingRow's cursor
     * constructor reads positions 0 to 5 in exactly this order, and insertSql and updateSql list
     * the columns in the same order, so a reorder here has to be repeated in all of them.
     */
    public static final String[] columnNames = new String[]{"_id", "cid","aky","ast","avt","ava"};
    /**
     * Named aliases for the five stored columns, taken from the array so the names cannot drift
     * from it.
     */
    static final String COLUMN_NAME_1 = columnNames[1];
    static final String COLUMN_NAME_2 = columnNames[2];
    static final String COLUMN_NAME_3 = columnNames[3];
    static final String COLUMN_NAME_4 = columnNames[4];
    static final String COLUMN_NAME_5 = columnNames[5];

    /**
     * Table name that is also written literally in updateSql and insertSql and passed as "cia" to
     * queryTable in ScreenRepository, so renaming the table means changing every one of these.
     */
    static public String name() { return "cia"; }

    /**
     * The statement must have the five insert placeholders, because executeUpdate always binds
     * insert values. When this returns, settingRow still holds the fields of the last seeded row,
     * and its rowId has not been changed.
     */
    public static void seedRows(SettingRow settingRow, SQLiteStatement stmt) {
        // Rows come in groups per parent id. Each group starts with key "8", value type 11, whose
        // value equals the number of "9_n" rows that follow with value type 12. For example,
        // parent 24 stores "3" and has keys 9_0, 9_1 and 9_2. All rows use state 1, and the value
        // strings are stored as given text without being parsed here.
        settingRow.setFields(stmt, 22, "8", 1, 11, "2");
        settingRow.setFields(stmt, 22, "9_0", 1, 12, "-11(lhe=-1,lwi=-1,gra=17,);");
        settingRow.setFields(stmt, 22, "9_1", 1, 12, "-14(lhe=-2,lwi=-2,tag=spin,);");
        settingRow.setFields(stmt, 23, "8", 1, 11, "2");
        settingRow.setFields(stmt, 23, "9_0", 1, 12, "15(lhe=-1,lwi=-1,padl=10dp,padr=0dp,padt=10dp,padb=5dp,);");
        settingRow.setFields(stmt, 23, "9_1", 1, 12, "16(par=0,lhe=-2,lwi=-1,padl=0dp,padr=10dp,padt=0dp,padb=0dp,);");
        settingRow.setFields(stmt, 24, "8", 1, 11, "3");
        settingRow.setFields(stmt, 24, "9_0", 1, 12, "-10(tag=lltg,lhe=-1,lwi=-1,orie=1,);");
        settingRow.setFields(stmt, 24, "9_1", 1, 12, "-17(par=0,lhe=1dp,lwi=-1,lmargl=16dp,lmargr=16dp,bgcol=#e5e5e5,);");
        settingRow.setFields(stmt, 24, "9_2", 1, 12, "-18(par=0,tag=lv,lhe=-2,lwi=-1,padt=3dp,);");
        settingRow.setFields(stmt, 26, "8", 1, 11, "5");
        settingRow.setFields(stmt, 26, "9_0", 1, 12, "-10(lhe=-1,lwi=-1,orie=1,);");
        settingRow.setFields(stmt, 26, "9_1", 1, 12, "-15(par=0,tag=helptxt,lhe=-2,lwi=-1,padl=16dp,padr=0dp,padt=2dp,padb=3dp,txtsize=14sp,txtsty=2,txtstr=34,);");
        settingRow.setFields(stmt, 26, "9_2", 1, 12, "-15(par=0,tag=pathtxt,lhe=-2,lwi=-1,padl=16dp,padr=0dp,padt=3dp,padb=5dp,txtsize=16sp,txtsty=1,);");
        settingRow.setFields(stmt, 26, "9_3", 1, 12, "-17(par=0,lhe=1dp,lwi=-1,lmargl=16dp,lmargr=16dp,bgcol=#e5e5e5,);");
        settingRow.setFields(stmt, 26, "9_4", 1, 12, "-18(par=0,tag=lv,lhe=-2,lwi=-1,padt=3dp,);");
        settingRow.setFields(stmt, 25, "8", 1, 11, "2");
        settingRow.setFields(stmt, 25, "9_0", 1, 12, "-10(lhe=-2,lwi=-1,padl=16dp,padr=0dp,padt=10dp,padb=10dp,orie=1,);");
        settingRow.setFields(stmt, 25, "9_1", 1, 12, "-15(par=0,tag=adaptv,lhe=-2,lwi=-1,txtsize=20sp,gra=16,);");
        settingRow.setFields(stmt, 27, "8", 1, 11, "2");
        settingRow.setFields(stmt, 27, "9_0", 1, 12, "-10(lhe=-2,lwi=-1,padl=16dp,padr=0dp,padt=10dp,padb=10dp,orie=1,);");
        settingRow.setFields(stmt, 27, "9_1", 1, 12, "-15(par=0,tag=adaptv,lhe=-2,lwi=-1,txtsize=20sp,gra=16,);");
        settingRow.setFields(stmt, 28, "8", 1, 11, "2");
        settingRow.setFields(stmt, 28, "9_0", 1, 12, "-10(lhe=-2,lwi=-1,orie=1,);");
        settingRow.setFields(stmt, 28, "9_1", 1, 12, "-19(par=0,tag=edtxt,lhe=-2,lwi=-1,lmargl=16dp,lmargr=16dp,lmargt=16dp,lmargb=16dp,padl=2dp,padr=2dp,padt=5dp,padb=5dp,inpty=1,txtsize=20sp,gra=16,);");
        settingRow.setFields(stmt, 29, "8", 1, 11, "2");
        settingRow.setFields(stmt, 29, "9_0", 1, 12, "-10(lhe=-2,lwi=-1,orie=1,);");
        settingRow.setFields(stmt, 29, "9_1", 1, 12, "-19(par=0,tag=edtxt,lhe=-2,lwi=-1,lmargl=16dp,lmargr=16dp,lmargt=16dp,lmargb=16dp,padl=2dp,padr=2dp,padt=5dp,padb=5dp,inpty=1,txtsize=20sp,gra=16,);");
        settingRow.setFields(stmt, 30, "8", 1, 11, "2");
        settingRow.setFields(stmt, 30, "9_0", 1, 12, "-10(lhe=-2,lwi=-1,orie=1,);");
        settingRow.setFields(stmt, 30, "9_1", 1, 12, "-18(par=0,tag=lv,lhe=-2,lwi=-1,padl=0dp,padt=5dp,padr=0dp,padb=5dp,);");
        settingRow.setFields(stmt, 31, "8", 1, 11, "3");
        settingRow.setFields(stmt, 31, "9_0", 1, 12, "-10(lhe=-2,lwi=-1,padl=16dp,padr=0dp,padt=5dp,padb=5dp,orie=1,);");
        settingRow.setFields(stmt, 31, "9_1", 1, 12, "-15(par=0,tag=adaptv1,lhe=-2,lwi=-1,txtsize=18sp,txtsty=1,);");
        settingRow.setFields(stmt, 31, "9_2", 1, 12, "-15(par=0,tag=adaptv2,lhe=-2,lwi=-1,txtsize=12sp,);");
        // Parent 32 stores "21", which matches its keys 9_0 through 9_20. Adding or removing a
        // "9_n" row here means updating this count as well.
        settingRow.setFields(stmt, 32, "8", 1, 11, "21");
        settingRow.setFields(stmt, 32, "9_0", 1, 12, "-16(lhe=-1,lwi=-1,);");
        settingRow.setFields(stmt, 32, "9_1", 1, 12, "-10(par=0,lhe=-2,lwi=-1,padl=16dp,padr=16dp,padt=5dp,padb=5dp,orie=1,);");
        settingRow.setFields(stmt, 32, "9_2", 1, 12, "-20(par=1,tag=cb_keepact,lhe=-2,lwi=-2,lmargt=5dp,lmargb=10dp,txtsize=18sp,txtstr=49,);");
        settingRow.setFields(stmt, 32, "9_3", 1, 12, "-17(par=1,lhe=1dp,lwi=-1,bgcol=#e5e5e5,);");
        settingRow.setFields(stmt, 32, "9_4", 1, 12, "-15(par=1,tag=rg1_header,lhe=-2,lwi=-2,txtsize=18sp,txtsty=0,txtstr=50,);");
        settingRow.setFields(stmt, 32, "9_5", 1, 12, "-21(par=1,tag=rg1,lhe=-2,lwi=-1,padl=0dp,padr=0dp,padt=2dp,padb=0dp,lmargt=5dp,lmargb=5dp,orie=1,);");
        settingRow.setFields(stmt, 32, "9_6", 1, 12, "-22(par=5,tag=rg1b1,lhe=-2,lwi=-2,txtsize=16sp,txtsty=0,txtstr=51,);");
        settingRow.setFields(stmt, 32, "9_7", 1, 12, "-22(par=5,tag=rg1b2,lhe=-2,lwi=-2,txtsize=16sp,txtsty=0,txtstr=52,);");
        settingRow.setFields(stmt, 32, "9_8", 1, 12, "-22(par=5,tag=rg1b3,lhe=-2,lwi=-2,txtsize=16sp,txtsty=0,txtstr=53,);");
        settingRow.setFields(stmt, 32, "9_9", 1, 12, "-17(par=1,lhe=1dp,lwi=-1,bgcol=#e5e5e5,);");
        settingRow.setFields(stmt, 32, "9_10", 1, 12, "-20(par=1,tag=cb_usenetworktts,lhe=-2,lwi=-2,lmargt=10dp,lmargb=0dp,txtsize=18sp,txtstr=55,);");
        settingRow.setFields(stmt, 32, "9_11", 1, 12, "-20(par=1,tag=cb_usenetworkwlanonly,lhe=-2,lwi=-2,lmargt=0dp,lmargb=5dp,lmargl=36dp,txtsize=18sp,txtstr=56,);");
        settingRow.setFields(stmt, 32, "9_12", 1, 12, "-17(par=1,lhe=1dp,lwi=-1,bgcol=#e5e5e5,);");
        settingRow.setFields(stmt, 32, "9_13", 1, 12, "-20(par=1,tag=cb_showhelp,lhe=-2,lwi=-2,lmargt=10dp,lmargb=10dp,txtsize=18sp,txtstr=54,);");
        settingRow.setFields(stmt, 32, "9_14", 1, 12, "-17(par=1,lhe=1dp,lwi=-1,bgcol=#e5e5e5,);");
        settingRow.setFields(stmt, 32, "9_15", 1, 12, "-23(par=1,tag=btnshowhelp,lhe=-2,lwi=-1,lmargt=15dp,lmargb=15dp,txtstr=57,);");
        settingRow.setFields(stmt, 32, "9_16", 1, 12, "-23(par=1,tag=btntts,lhe=-2,lwi=-1,lmargt=15dp,lmargb=15dp,txtstr=59,);");
        settingRow.setFields(stmt, 32, "9_17", 1, 12, "-23(par=1,tag=btnhomepage,lhe=-2,lwi=-1,lmargt=15dp,lmargb=15dp,txtstr=58,);");
        settingRow.setFields(stmt, 32, "9_18", 1, 12, "-23(par=1,tag=btndisplaylang,lhe=-2,lwi=-1,lmargt=15dp,lmargb=15dp,txtstr=60,);");
        settingRow.setFields(stmt, 32, "9_19", 1, 12, "-17(par=1,lhe=1dp,lwi=-1,bgcol=#e5e5e5,);");
        settingRow.setFields(stmt, 32, "9_20", 1, 12, "-15(par=1,tag=tvinfo,lhe=-2,lwi=-1,txtsize=14sp,txtsty=0,lmargt=15dp,lmargb=5dp,);");
    }

    /**
     * Six placeholders: the first five follow the column order, and the sixth is the _id that
     * SettingRow.bindUpdate binds last for the WHERE clause.
     */
    public static String updateSql() {
        return "UPDATE cia SET cid = ? ,aky = ? ,ast = ? ,avt = ? ,ava = ? WHERE _id = ?";
    }

    /**
     * _id is left out so the database assigns it. The five placeholders are filled by
     * SettingRow.bindInsert in cid, aky, ast, avt, ava order.
     */
    public static String insertSql() {
        return "INSERT INTO cia ( cid,aky,ast,avt,ava ) VALUES ( ?, ?, ?, ?, ? )";
    }
}
