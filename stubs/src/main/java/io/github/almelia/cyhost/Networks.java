// Stand-in for Cytoscape's host (see README): networks with their tables, held in memory.
package io.github.almelia.cyhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.cytoscape.model.CyColumn;
import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNetworkFactory;
import org.cytoscape.model.CyNetworkManager;
import org.cytoscape.model.CyNode;
import org.cytoscape.model.CyRow;
import org.cytoscape.model.CyTable;

/** The network factory and manager. */
final class Networks implements CyNetworkFactory, CyNetworkManager {
    private static final AtomicLong NEXT_SUID = new AtomicLong(100);
    private final Set<CyNetwork> networks = new LinkedHashSet<>();

    public CyNetwork createNetwork() { return new Network(); }

    public synchronized void addNetwork(CyNetwork network) { networks.add(network); }

    public synchronized Set<CyNetwork> getNetworkSet() { return new LinkedHashSet<>(networks); }

    private static class Entry implements CyIdentifiable {
        private final Long suid = NEXT_SUID.incrementAndGet();

        public Long getSUID() { return suid; }
    }

    private static final class Node extends Entry implements CyNode { }

    private static final class Edge extends Entry implements CyEdge {
        private final CyNode source, target;

        Edge(CyNode source, CyNode target) {
            this.source = source;
            this.target = target;
        }

        public CyNode getSource() { return source; }

        public CyNode getTarget() { return target; }
    }

    private static final class Network extends Entry implements CyNetwork {
        private final Table networkTable = new Table(), nodeTable = new Table(), edgeTable = new Table();
        private final List<CyNode> nodes = new ArrayList<>();
        private int edgeCount;

        Network() {
            edgeTable.createColumn(CyEdge.INTERACTION, String.class, false);
        }

        public CyNode addNode() {
            CyNode n = new Node();
            nodes.add(n);
            return n;
        }

        /**
         * This stub only counts the edge: it is not stored, isDirected is ignored and the end
         * nodes are not checked to belong to this network, whereas Cytoscape keeps the edge and
         * rejects end nodes from outside the network.
         */
        public CyEdge addEdge(CyNode source, CyNode target, boolean isDirected) {
            edgeCount++;
            return new Edge(source, target);
        }

        public int getNodeCount() { return nodes.size(); }

        public int getEdgeCount() { return edgeCount; }

        public List<CyNode> getNodeList() { return new ArrayList<>(nodes); }

        public CyTable getDefaultNetworkTable() { return networkTable; }

        public CyTable getDefaultNodeTable() { return nodeTable; }

        public CyTable getDefaultEdgeTable() { return edgeTable; }

        public CyRow getRow(CyIdentifiable entry) {
            Table t = entry instanceof CyNode ? nodeTable : entry instanceof CyEdge ? edgeTable : networkTable;
            return t.rows.computeIfAbsent(entry.getSUID(), k -> t.new Row());
        }
    }

    /** Typed columns, starting with name; one row per SUID. */
    private static final class Table implements CyTable {
        private final Map<String, Class<?>> columns = new LinkedHashMap<>();
        private final Map<Long, CyRow> rows = new HashMap<>();

        Table() {
            // Only the name column exists at the start here; Cytoscape's default tables also start
            // with SUID, shared name and selected columns.
            columns.put(CyNetwork.NAME, String.class);
        }

        public CyColumn getColumn(String name) {
            Class<?> type = columns.get(name);
            return type == null ? null : new CyColumn() {
                public String getName() { return name; }

                public Class<?> getType() { return type; }
            };
        }

        public <T> void createColumn(String name, Class<? extends T> type, boolean isImmutable) {
            if (columns.putIfAbsent(name, type) != null) {
                throw new IllegalArgumentException("Column " + name + " already exists");
            }
        }

        private final class Row implements CyRow {
            private final Map<String, Object> values = new HashMap<>();

            public <T> void set(String columnName, T value) {
                Class<?> type = columns.get(columnName);
                if (type == null) throw new IllegalArgumentException("No column " + columnName);
                if (value != null && !type.isInstance(value)) {
                    throw new IllegalArgumentException("Column " + columnName + " holds " + type.getSimpleName()
                            + ", not " + value.getClass().getSimpleName());
                }
                values.put(columnName, value);
            }

            public <T> T get(String columnName, Class<? extends T> type) {
                return type.cast(values.get(columnName));
            }
        }
    }
}
