package io.github.almelia.enrichr2cytoscape.internal.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One row of an Enrichr results table. */
public final class Term {
    public String lib, term;
    /** Raw text, e.g. "12/150". */
    public String overlap;
    /** Name of the file the row came from, and its 1-based line there. */
    public String file;
    public int line;
    /** Gene symbols, in the file's order. */
    public final List<String> genes = new ArrayList<>();
    /** NaN when missing. */
    public double p = Double.NaN, adjP = Double.NaN, oddsRatio = Double.NaN, combinedScore = Double.NaN;
    /** Every non-standard column of the file, as raw text, in column order. */
    public final Map<String, String> meta = new LinkedHashMap<>();

    public int n() {
        return genes.size();
    }

    public double metric(Metric m) {
        return m == Metric.ADJ_P ? adjP : p;
    }
}
