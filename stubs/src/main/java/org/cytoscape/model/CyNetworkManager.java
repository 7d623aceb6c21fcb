// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.model;

import java.util.Set;

public interface CyNetworkManager {
    void addNetwork(CyNetwork network);

    Set<CyNetwork> getNetworkSet();
}
