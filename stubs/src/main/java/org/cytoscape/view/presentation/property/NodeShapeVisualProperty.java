// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.presentation.property;

import org.cytoscape.view.presentation.property.values.NodeShape;

public class NodeShapeVisualProperty {
    public static final NodeShape ELLIPSE = () -> "Ellipse";
    public static final NodeShape ROUND_RECTANGLE = () -> "Round Rectangle";
}
