// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.presentation.property.values;

public interface NodeShape {
    String getDisplayName();
}
