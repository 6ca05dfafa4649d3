package fr.evvizo.android.vvm.database;

/**
 * Marker for the column definitions of a table.
 */
public interface ColumnSpec {
}
