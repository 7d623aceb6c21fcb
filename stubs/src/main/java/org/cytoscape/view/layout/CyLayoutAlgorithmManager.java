// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.layout;

public interface CyLayoutAlgorithmManager {
    CyLayoutAlgorithm getDefaultLayout();
}
