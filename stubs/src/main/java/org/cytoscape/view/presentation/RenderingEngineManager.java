// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.presentation;

import org.cytoscape.view.model.VisualLexicon;

public interface RenderingEngineManager {
    VisualLexicon getDefaultVisualLexicon();
}
