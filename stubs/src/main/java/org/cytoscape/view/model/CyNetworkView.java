// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.model;

import java.util.Collection;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

public interface CyNetworkView extends View<CyNetwork> {
    View<CyNode> getNodeView(CyNode node);

    Collection<View<CyNode>> getNodeViews();

    void updateView();
}
