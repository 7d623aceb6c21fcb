// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.work.json;

public interface JSONResult {
    String getJSON();
}
