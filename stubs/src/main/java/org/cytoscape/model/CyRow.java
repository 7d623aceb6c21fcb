// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.model;

public interface CyRow {
    /** Refuses (IllegalArgumentException) an unknown column and a value not of the column's type. */
    <T> void set(String columnName, T value);

    <T> T get(String columnName, Class<? extends T> type);
}
