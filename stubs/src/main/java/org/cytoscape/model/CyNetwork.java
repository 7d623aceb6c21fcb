// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.model;

import java.util.List;

/** The default tables start with the column name (String); the edge table also with interaction. */
public interface CyNetwork extends CyIdentifiable {
    String NAME = "name";

    CyNode addNode();

    CyEdge addEdge(CyNode source, CyNode target, boolean isDirected);

    int getNodeCount();

    int getEdgeCount();

    List<CyNode> getNodeList();

    CyTable getDefaultNetworkTable();

    CyTable getDefaultNodeTable();

    CyTable getDefaultEdgeTable();

    CyRow getRow(CyIdentifiable entry);
}
