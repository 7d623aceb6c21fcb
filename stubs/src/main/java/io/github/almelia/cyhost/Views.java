// Stand-in for Cytoscape's host (see README): network views, visual styles, mappings and a grid layout.
// Nothing is drawn; each node view holds the values a renderer would draw.
package io.github.almelia.cyhost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.model.CyRow;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.view.layout.CyLayoutAlgorithmManager;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewFactory;
import org.cytoscape.view.model.CyNetworkViewManager;
import org.cytoscape.view.model.View;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.vizmap.VisualMappingFunction;
import org.cytoscape.view.vizmap.VisualMappingFunctionFactory;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualPropertyDependency;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.view.vizmap.VisualStyleFactory;
import org.cytoscape.view.vizmap.mappings.DiscreteMapping;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;

/** The view factory and manager, the visual mapping manager and style factory, and the default layout. */
final class Views implements CyNetworkViewFactory, CyNetworkViewManager, VisualMappingManager, VisualStyleFactory,
        CyLayoutAlgorithmManager, CyLayoutAlgorithm {
    private final List<CyNetworkView> views = new ArrayList<>();
    private final Set<VisualStyle> styles = new LinkedHashSet<>();
    private final Map<CyNetworkView, VisualStyle> styleOf = new HashMap<>();
    /** Called by updateView(), where a renderer would redraw. */
    volatile Runnable onUpdate = () -> { };

    public CyNetworkView createNetworkView(CyNetwork network) { return new NetworkView(network); }

    public synchronized void addNetworkView(CyNetworkView view) { views.add(view); }

    synchronized CyNetworkView viewOf(CyNetwork network) {
        for (CyNetworkView v : views) if (v.getModel() == network) return v;
        return null;
    }

    public synchronized Set<VisualStyle> getAllVisualStyles() { return new LinkedHashSet<>(styles); }

    public synchronized void addVisualStyle(VisualStyle style) { styles.add(style); }

    public synchronized void setVisualStyle(VisualStyle style, CyNetworkView view) { styleOf.put(view, style); }

    public synchronized VisualStyle getVisualStyle(CyNetworkView view) { return styleOf.get(view); }

    public VisualStyle createVisualStyle(String title) { return new Style(title); }

    public CyLayoutAlgorithm getDefaultLayout() { return this; }

    public Object getDefaultLayoutContext() { return null; }

    /** Places the node views on a square grid, 80 apart, in the network's node order. */
    public TaskIterator createTaskIterator(CyNetworkView view, Object context, Set<View<CyNode>> nodes, String attribute) {
        return new TaskIterator(new AbstractTask() {
            public void run(TaskMonitor tm) {
                tm.setStatusMessage("Grid layout");
                Collection<View<CyNode>> all = nodes.isEmpty() ? view.getNodeViews() : nodes;
                int side = (int) Math.ceil(Math.sqrt(all.size())), i = 0;
                for (View<CyNode> v : all) {
                    v.setVisualProperty(BasicVisualLexicon.NODE_X_LOCATION, 80.0 * (i % side));
                    v.setVisualProperty(BasicVisualLexicon.NODE_Y_LOCATION, 80.0 * (i++ / side));
                }
            }
        });
    }

    private static class PlainView<S extends CyIdentifiable> implements View<S> {
        private final S model;
        private final Map<VisualProperty<?>, Object> values = new HashMap<>();

        PlainView(S model) { this.model = model; }

        public S getModel() { return model; }

        public <T, V extends T> void setVisualProperty(VisualProperty<? extends T> vp, V value) { values.put(vp, value); }

        @SuppressWarnings("unchecked")
        public <T> T getVisualProperty(VisualProperty<T> vp) {
            return values.containsKey(vp) ? (T) values.get(vp) : vp.getDefault();
        }
    }

    private final class NetworkView extends PlainView<CyNetwork> implements CyNetworkView {
        private final Map<CyNode, View<CyNode>> nodeViews = new LinkedHashMap<>();

        NetworkView(CyNetwork network) {
            super(network);
            // Node views are made once, from the nodes the network has at this moment, so a node
            // added later has no view, unlike Cytoscape, whose network views follow nodes added to
            // their network.
            for (CyNode n : network.getNodeList()) nodeViews.put(n, new PlainView<>(n));
        }

        public View<CyNode> getNodeView(CyNode node) { return nodeViews.get(node); }

        public Collection<View<CyNode>> getNodeViews() { return nodeViews.values(); }

        public void updateView() { onUpdate.run(); }
    }

    private static final class Style implements VisualStyle {
        private final String title;
        private final Map<VisualProperty<?>, Object> defaults = new LinkedHashMap<>();
        /** One mapping per property: a later one replaces it. */
        private final Map<VisualProperty<?>, VisualMappingFunction<?, ?>> mappings = new LinkedHashMap<>();
        private final Set<VisualPropertyDependency<?>> dependencies =
                Set.of(new VisualPropertyDependency<>("nodeSizeLocked"));

        Style(String title) { this.title = title; }

        public String getTitle() { return title; }

        public <V, S extends V> void setDefaultValue(VisualProperty<V> vp, S value) { defaults.put(vp, value); }

        public void addVisualMappingFunction(VisualMappingFunction<?, ?> mapping) {
            mappings.put(mapping.getVisualProperty(), mapping);
        }

        public Set<VisualPropertyDependency<?>> getAllVisualPropertyDependencies() { return dependencies; }

        /** Defaults first, then each mapping's value for the node's row; a text value is parsed by the property. */
        public void apply(CyNetworkView view) {
            // Only node views get values in this stub; Cytoscape's apply also sets the style's
            // values on the edge views and on the network view itself.
            for (View<CyNode> nv : view.getNodeViews()) {
                defaults.forEach(nv::setVisualProperty);
                CyRow row = view.getModel().getRow(nv.getModel());
                for (VisualMappingFunction<?, ?> m : mappings.values()) {
                    VisualProperty<?> vp = m.getVisualProperty();
                    Object v = m.getMappedValue(row);
                    if (v instanceof String && !(vp.getDefault() instanceof String)) {
                        v = vp.parseSerializableString((String) v);
                    }
                    if (v != null) nv.setVisualProperty(vp, v);
                }
            }
        }
    }

    /** The passthrough (discrete == false) or the discrete mapping factory. */
    static VisualMappingFunctionFactory mappings(boolean discrete) {
        return new VisualMappingFunctionFactory() {
            public <K, V> VisualMappingFunction<K, V> createVisualMappingFunction(String column, Class<K> type,
                                                                              VisualProperty<V> vp) {
                return discrete ? new Discrete<>(column, type, vp) : new Passthrough<>(column, type, vp);
            }
        };
    }

    /** The row's value of the column, as it is. */
    private static class Passthrough<K, V> implements VisualMappingFunction<K, V> {
        private final String column;
        private final Class<K> type;
        private final VisualProperty<V> vp;

        Passthrough(String column, Class<K> type, VisualProperty<V> vp) {
            this.column = column;
            this.type = type;
            this.vp = vp;
        }

        public String getMappingColumnName() { return column; }

        public VisualProperty<V> getVisualProperty() { return vp; }

        @SuppressWarnings("unchecked")
        public V getMappedValue(CyRow row) { return (V) key(row); }

        K key(CyRow row) { return row.get(column, type); }
    }

    /** The value put for the row's value of the column; null for any other. */
    private static final class Discrete<K, V> extends Passthrough<K, V> implements DiscreteMapping<K, V> {
        private final Map<K, V> map = new HashMap<>();

        Discrete(String column, Class<K> type, VisualProperty<V> vp) { super(column, type, vp); }

        public <T extends V> void putMapValue(K key, T value) { map.put(key, value); }

        @Override
        public V getMappedValue(CyRow row) { return map.get(key(row)); }
    }
}
