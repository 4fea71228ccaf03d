package ch.welvitix.speecher.cache;

import android.provider.BaseColumns;

/**
 * Table "cva", created and dropped with the other tables; its columns follow the cia table.
 */
public class CvaTable implements BaseColumns
{
	/**
	 * Only code in this package reads these names; BaseColumns adds "_id" and "_count".
	 */
	static final String COLUMN_NAME_1 = "cid";
	static final String COLUMN_NAME_2 = "aky";
	static final String COLUMN_NAME_3 = "ast";
	static final String COLUMN_NAME_4 = "avt";
	static final String COLUMN_NAME_5 = "ava";

	static public String name() { return "cva"; }
}
