// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.vizmap;

import java.util.Set;

import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.VisualProperty;

public interface VisualStyle {
    String getTitle();

    <V, S extends V> void setDefaultValue(VisualProperty<V> vp, S value);

    void addVisualMappingFunction(VisualMappingFunction<?, ?> mapping);

    Set<VisualPropertyDependency<?>> getAllVisualPropertyDependencies();

    void apply(CyNetworkView view);
}
