// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.model;

public interface CyNetworkViewManager {
    void addNetworkView(CyNetworkView view);
}
