/*
 * Tests Loader and Selection on small tables built in memory. They cover header and row parsing
 * for tab- and comma-separated files, refused headers, skipped rows and Excel dates, duplicate
 * files and rows, and the selection rules for cutoff, gene count, library and top N. Each test
 * starts with a fresh Loader.
 */
package io.github.almelia.enrichr2cytoscape.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LoaderTest {

    /**
     * Joins the lines with "\n" and ends with a newline, as a saved file would.
     */
    private static byte[] table(String... lines) {
        return (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static Issue issue(Loader l, String file, String code) {
        // Returns the first issue with that code for that file; orElseThrow fails the test when
        // there is none.
        return l.issues.get(file).stream().filter(i -> i.code.equals(code)).findFirst().orElseThrow();
    }

    @Test
    void enrichrExportAndGseapyCsvLoad() {
        Loader l = new Loader();
        // The input has a byte order mark, CRLF line ends and spaces around the genes. It has no
        // Gene_set column, so the library comes from the file name: "KEGG_2021_Human_table.txt"
        // loses ".txt" and then "_table". "Old P-value" is not a standard column, so it lands in
        // meta.
        assertTrue(l.add(("\uFEFFTerm\tOverlap\tP-value\tAdjusted P-value\tOld P-value\tOdds Ratio\tCombined Score\tGenes\r\n"
                + "Apoptosis\t3/50\t1e-4\t0.001\t0.0002\t5.2\t48.1\tTP53; BAX;CASP3\r\n").getBytes(StandardCharsets.UTF_8),
                "KEGG_2021_Human_table.txt"));
        // The empty first header field is a saved index column and is ignored, so meta stays
        // empty. The quoted term holds a comma and doubled quotes.
        assertTrue(l.add(table(",Gene_set,Term,P-value,Adjusted P-value,Genes",
                "0,GO_BP_2023,\"Apoptosis, \"\"positive\"\" (GO:1)\",0.01,NA,TP53;BAX"), "go.csv"));

        Term k = l.terms.get(0), g = l.terms.get(1);
        assertEquals("KEGG_2021_Human", k.lib);
        assertEquals(List.of("TP53", "BAX", "CASP3"), k.genes);
        assertEquals(1e-4, k.p);
        assertEquals(0.001, k.adjP);
        assertEquals(48.1, k.combinedScore);
        assertEquals(2, k.line);
        assertEquals(Map.of("Old P-value", "0.0002"), k.meta);
        assertEquals(Issue.Level.INFO, issue(l, "KEGG_2021_Human_table.txt", "library").level);

        assertEquals("GO_BP_2023", g.lib);
        assertEquals("Apoptosis, \"positive\" (GO:1)", g.term);
        assertTrue(Double.isNaN(g.adjP));
        assertTrue(g.meta.isEmpty());
        assertFalse(l.hasErrors());
    }

    @Test
    void refusesTableWithoutGenes() {
        Loader l = new Loader();
        assertFalse(l.add(table("Term\tP-value", "Apoptosis\t0.01"), "x.txt"));
        assertTrue(l.hasErrors());
        assertTrue(issue(l, "x.txt", "header").message.contains("Genes"));
        assertTrue(l.terms.isEmpty());
    }

    @Test
    void reportsSkippedRowsAndExcelDates() {
        Loader l = new Loader();
        assertTrue(l.add(table("Term\tP-value\tAdjusted P-value\tGenes",
                "A\t0.01\t0.02\tTP53;1-Mar",
                "B\t0,05\t0.1\tTP53",
                "C\t0.01\tTP53",
                "",
                "D\t0.01\t-\t ; "), "lib.txt"));
        assertEquals(List.of("line 3: P-value \"0,05\" is not a number",
                "line 4: 3 fields where the header has 4", "line 6: no genes"), issue(l, "lib.txt", "skipped").items);
        assertEquals(List.of("1-Mar"), issue(l, "lib.txt", "excel").items);
        assertEquals(1, l.terms.size());
    }

    @Test
    void skipsSameBytesAndRepeatedRows() {
        Loader l = new Loader();
        byte[] a = table("Term\tP-value\tGenes", "A\t0.01\tTP53;BAX");
        assertTrue(l.add(a, "KEGG_table.txt"));
        // The same bytes under another file name are refused and reported as "samefile".
        assertFalse(l.add(a, "copy.txt"));
        assertEquals(Issue.Level.INFO, issue(l, "copy.txt", "samefile").level);

        assertTrue(l.add(table("Term\tP-value\tGenes", "A\t0.01\tTP53;BAX", "A\t0.01\tTP53", "A\t0.01\tTP53"), "KEGG.txt"));
        assertEquals(List.of("line 2: A", "line 4: A"), issue(l, "KEGG.txt", "repeat").items);
        assertEquals(List.of("line 3: A (KEGG)"), issue(l, "KEGG.txt", "sameterm").items);
        assertEquals(2, l.terms.size());
    }

    @Test
    void selectionKeepsInclusiveCutoffMinGenesAndLibrariesAndWarnsOnTopNTie() {
        Loader l = new Loader();
        // With minGenes 2 and library A, "cut" at 0.05 passes because the cutoff is inclusive.
        // "few" has one gene, "above" exceeds 0.05, "missing" is NaN and "other" belongs to
        // library B, so none of these pass.
        l.add(table("Gene_set\tTerm\tAdjusted P-value\tGenes",
                "A\tcut\t0.05\tG1;G2",
                "A\tfew\t0.01\tG1",
                "A\tfirst\t0.02\tG1;G2;G3",
                "A\tsecond\t0.02\tG1;G2",
                "A\tabove\t0.06\tG1;G2",
                "A\tmissing\tNA\tG1;G2",
                "B\tother\t0.001\tG1;G2"), "t.tsv");
        Selection.Options o = new Selection.Options();
        o.minGenes = 2;
        o.libs = Set.of("A");
        Selection all = Selection.select(l.terms, o);
        assertEquals(List.of("first", "second", "cut"), all.pass.stream().map(t -> t.term).toList());
        assertNull(all.tie);

        // Top 1 cuts between "first" and "second", both at 0.02, so a tie warning appears. Top 2
        // cuts between 0.02 and 0.05, so there is none.
        o.topN = 1;
        Selection tied = Selection.select(l.terms, o);
        assertEquals(List.of("first"), tied.pass.stream().map(t -> t.term).toList());
        assertTrue(tied.tie.contains("same Adjusted P-value (FDR) (0.02)"));
        o.topN = 2;
        assertNull(Selection.select(l.terms, o).tie);
    }
}
