/*
 * Turns a finished NetworkModel into a Cytoscape network, then into a view with the shared visual
 * style and the default layout. run creates the table columns first, because a row value can only
 * be set in a column that exists, then adds the nodes and keeps each by name so that edges can be
 * wired from the model's source and target names. The network is registered with the manager
 * before its view is made and styled. The network field stays null until run reaches its end; the
 * command task calls run directly and then reads it.
 */
package io.github.almelia.enrichr2cytoscape.internal.cy;

import io.github.almelia.enrichr2cytoscape.internal.core.NetworkModel;

import java.util.HashMap;
import java.util.Map;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNetworkFactory;
import org.cytoscape.model.CyNetworkManager;
import org.cytoscape.model.CyNode;
import org.cytoscape.model.CyRow;
import org.cytoscape.model.CyTable;
import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.view.layout.CyLayoutAlgorithmManager;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewFactory;
import org.cytoscape.view.model.CyNetworkViewManager;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;

/** Writes a finished model into Cytoscape as a network with a styled, laid-out view. */
final class BuildNetworkTask extends AbstractTask {

    private final CyServiceRegistrar reg;
    private final NetworkModel model;
    private final String title, description;
    /** The network made, once run; the command reports it. */
    CyNetwork network;

    BuildNetworkTask(CyServiceRegistrar reg, NetworkModel model, String title, String description) {
        this.reg = reg;
        this.model = model;
        this.title = title;
        this.description = description;
    }

    @Override
    public void run(TaskMonitor tm) throws Exception {
        tm.setTitle("EnriCyte: " + title);
        tm.setStatusMessage("Creating " + model.nodes.size() + " nodes and " + model.edges.size() + " edges\u2026");
        CyNetwork net = reg.getService(CyNetworkFactory.class).createNetwork();
        net.getRow(net).set(CyNetwork.NAME, title);
        // The network table gets a text column "description" only if it lacks one. The model's
        // node and edge columns are created the same way, as mutable columns.
        createColumns(net.getDefaultNetworkTable(), Map.of("description", String.class));
        net.getRow(net).set("description", description);
        createColumns(net.getDefaultNodeTable(), model.nodeColumns);
        createColumns(net.getDefaultEdgeTable(), model.edgeColumns);

        // Node names are the keys that edges are looked up by, so a second node with the same name
        // would replace the first one's entry here.
        Map<String, CyNode> byName = new HashMap<>();
        for (NetworkModel.Element e : model.nodes) {
            CyNode n = net.addNode();
            CyRow row = net.getRow(n);
            row.set(CyNetwork.NAME, e.name);
            e.attrs.forEach(row::set);
            byName.put(e.name, n);
        }
        for (NetworkModel.Edge e : model.edges) {
            // Edges are directed, from the model's source to its target.
            CyEdge edge = net.addEdge(byName.get(e.source), byName.get(e.target), true);
            CyRow row = net.getRow(edge);
            row.set(CyNetwork.NAME, e.source + " (contains) " + e.target);
            // The attributes include "interaction", Cytoscape's own edge column.
            e.attrs.forEach(row::set);
        }
        reg.getService(CyNetworkManager.class).addNetwork(net);

        tm.setStatusMessage("Styling and laying out the view\u2026");
        CyNetworkView view = reg.getService(CyNetworkViewFactory.class).createNetworkView(net);
        reg.getService(CyNetworkViewManager.class).addNetworkView(view);
        VisualStyle style = StyleBuilder.getOrCreate(reg);
        reg.getService(VisualMappingManager.class).setVisualStyle(style, view);
        // setVisualStyle only ties the style to the view; apply pushes the style's values onto the
        // view's nodes and edges now, before the layout runs.
        style.apply(view);
        CyLayoutAlgorithm layout = reg.getService(CyLayoutAlgorithmManager.class).getDefaultLayout();
        // The layout's tasks run one after another on this thread with this monitor, so the view
        // is laid out when run returns. A cancel stops the loop before the next layout task
        // starts.
        TaskIterator it = layout.createTaskIterator(view, layout.getDefaultLayoutContext(),
                CyLayoutAlgorithm.ALL_NODE_VIEWS, null);
        while (it.hasNext() && !cancelled) it.next().run(tm);
        view.updateView();
        network = net;
        tm.setStatusMessage("Created " + title + ".");
    }

    /** Creates each column that the table does not hold yet. */
    private static void createColumns(CyTable table, Map<String, Class<?>> columns) {
        // A column that already exists is left alone, so a name already present in a default table
        // is not created twice.
        columns.forEach((name, type) -> {
            if (table.getColumn(name) == null) table.createColumn(name, type, false);
        });
    }
}
