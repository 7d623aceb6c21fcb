// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.vizmap;

import org.cytoscape.view.model.VisualProperty;

/** Registered twice, with the service property mapping.type = passthrough and = discrete. */
public interface VisualMappingFunctionFactory {
    <K, V> VisualMappingFunction<K, V> createVisualMappingFunction(String column, Class<K> type, VisualProperty<V> vp);
}
