// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.presentation.property;

import org.cytoscape.view.presentation.property.values.ArrowShape;

public class ArrowShapeVisualProperty {
    public static final ArrowShape NONE = () -> "None";
}
