package ch.welvitix.speecher.cache;

import android.provider.BaseColumns;

/**
 *  Logical columns for database table entries
 */
public class TableColumns implements BaseColumns {
}
