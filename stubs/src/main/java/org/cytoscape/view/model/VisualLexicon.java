// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.model;

public interface VisualLexicon {
    /** Null when the lexicon has no such property. */
    VisualProperty<?> lookup(Class<?> type, String identifier);
}
