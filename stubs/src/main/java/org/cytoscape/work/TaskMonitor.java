// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.work;

public interface TaskMonitor {
    enum Level { INFO, WARN, ERROR }

    void setTitle(String title);

    void setStatusMessage(String message);

    void setProgress(double progress);

    void showMessage(Level level, String message);
}
