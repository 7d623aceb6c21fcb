// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.model;

import org.cytoscape.model.CyNetwork;

public interface CyNetworkViewFactory {
    CyNetworkView createNetworkView(CyNetwork network);
}
