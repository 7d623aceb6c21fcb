// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.work;

import java.util.Iterator;
import java.util.List;

public final class TaskIterator implements Iterator<Task> {
    private final Iterator<Task> tasks;

    public TaskIterator(Task... tasks) {
        this.tasks = List.of(tasks).iterator();
    }

    public boolean hasNext() { return tasks.hasNext(); }

    public Task next() { return tasks.next(); }
}
