// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.vizmap;

public interface VisualStyleFactory {
    VisualStyle createVisualStyle(String title);
}
