package io.github.almelia.enrichr2cytoscape.internal.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The terms that the current settings keep. */
public final class Selection {

    /** The settings, starting as the import dialog starts. */
    public static final class Options {
        public Metric metric = Metric.ADJ_P;
        public double cutoff = 0.05;
        public int minGenes = 1;
        /** 0 keeps every passing term. */
        public int topN = 0;
        public Set<String> libs = new LinkedHashSet<>();
        public boolean copyGenesPerTerm = false;
    }

    /** Kept terms, by ascending metric; equal values stay in load order. */
    public final List<Term> pass;
    /** A warning when top-N cuts between terms of equal metric, else null. */
    public final String tie;

    private Selection(List<Term> pass, String tie) {
        this.pass = pass;
        this.tie = tie;
    }

    public static Selection select(List<Term> terms, Options o) {
        List<Term> pass = new ArrayList<>();
        for (Term t : terms) {
            // The cutoff is inclusive; a missing (NaN) metric fails the comparison and never passes.
            if (o.libs.contains(t.lib) && t.metric(o.metric) <= o.cutoff && t.n() >= o.minGenes) pass.add(t);
        }
        // List.sort is stable, so equal values keep their load order.
        pass.sort(Comparator.comparingDouble(t -> t.metric(o.metric)));
        String tie = null;
        if (o.topN > 0 && pass.size() > o.topN) {
            double last = pass.get(o.topN - 1).metric(o.metric);
            if (pass.get(o.topN).metric(o.metric) == last) {
                tie = "The top-" + o.topN + " cut falls among terms with the same " + o.metric.label + " (" + last
                        + "), so which of the tied terms stay follows load order.";
            }
            pass = new ArrayList<>(pass.subList(0, o.topN));
        }
        return new Selection(pass, tie);
    }
}
