package io.github.almelia.enrichr2cytoscape.internal.core;

/** The P-value metric EnriCyte filters and scales by. */
public enum Metric {
    /**
     * The label is also what toString returns, so it is the text shown wherever a Metric is
     * displayed.
     */
    ADJ_P("Adjusted P-value (FDR)"), P("P-value");

    public final String label;

    Metric(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
