// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.model;

public interface CyTable {
    CyColumn getColumn(String name);

    <T> void createColumn(String name, Class<? extends T> type, boolean isImmutable);
}
