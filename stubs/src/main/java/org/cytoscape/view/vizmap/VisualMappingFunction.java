// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.vizmap;

import org.cytoscape.model.CyRow;
import org.cytoscape.view.model.VisualProperty;

public interface VisualMappingFunction<K, V> {
    String getMappingColumnName();

    VisualProperty<V> getVisualProperty();

    V getMappedValue(CyRow row);
}
