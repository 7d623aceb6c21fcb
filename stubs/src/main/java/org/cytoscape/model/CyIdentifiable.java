// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.model;

public interface CyIdentifiable {
    Long getSUID();
}
