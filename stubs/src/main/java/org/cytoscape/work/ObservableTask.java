// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.work;

import java.util.List;

public interface ObservableTask extends Task {
    <R> R getResults(Class<? extends R> type);

    default List<Class<?>> getResultClasses() { return List.of(); }
}
