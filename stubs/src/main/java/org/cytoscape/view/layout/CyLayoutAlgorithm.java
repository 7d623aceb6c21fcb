// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.layout;

import java.util.Collections;
import java.util.Set;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;

public interface CyLayoutAlgorithm {
    /** Empty: all node views. */
    Set<View<CyNode>> ALL_NODE_VIEWS = Collections.emptySet();

    Object getDefaultLayoutContext();

    TaskIterator createTaskIterator(CyNetworkView view, Object context, Set<View<CyNode>> nodes, String attribute);
}
