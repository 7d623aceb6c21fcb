/*
 * Finds the visual style titled TITLE among those the VisualMappingManager holds, or creates it,
 * and applies the same defaults and mappings on each call. Only a newly created style is
 * registered. Node colour, size, label and label size copy the node_color, node_size, label and
 * label_size columns through passthrough mappings, and node shape comes from a discrete mapping on
 * the type column.
 */
package io.github.almelia.enrichr2cytoscape.internal.cy;

import java.awt.Color;

import org.cytoscape.model.CyNode;
import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.view.model.VisualLexicon;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.RenderingEngineManager;
import org.cytoscape.view.presentation.property.ArrowShapeVisualProperty;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.presentation.property.NodeShapeVisualProperty;
import org.cytoscape.view.vizmap.VisualMappingFunctionFactory;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualPropertyDependency;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.view.vizmap.VisualStyleFactory;
import org.cytoscape.view.vizmap.mappings.DiscreteMapping;

/**
 * The EnriCyte bipartite visual style, registered once and reused.
 *
 * Terms are rounded rectangles, genes are ellipses.
 */
final class StyleBuilder {

    /**
     * Used as the lookup key, so any existing style with this exact title is reused and
     * reconfigured.
     */
    static final String TITLE = "EnriCyte bipartite";

    private StyleBuilder() { }

    /**
     * configure runs on every call, so existing styles receive the current settings too. A new
     * style is configured before it is added to the manager.
     */
    static VisualStyle getOrCreate(CyServiceRegistrar reg) {
        VisualMappingManager vmm = reg.getService(VisualMappingManager.class);
        VisualStyle style = null;
        for (VisualStyle s : vmm.getAllVisualStyles()) {
            if (TITLE.equals(s.getTitle())) {
                style = s;
                break;
            }
        }
        boolean isNew = style == null;
        if (isNew) style = reg.getService(VisualStyleFactory.class).createVisualStyle(TITLE);
        configure(style, reg);
        if (isNew) vmm.addVisualStyle(style);
        return style;
    }

    private static void configure(VisualStyle style, CyServiceRegistrar reg) {
        // The two mapping factories are told apart by the mapping.type service property.
        VisualMappingFunctionFactory pass = reg.getService(VisualMappingFunctionFactory.class,
                "(mapping.type=passthrough)");
        VisualMappingFunctionFactory disc = reg.getService(VisualMappingFunctionFactory.class,
                "(mapping.type=discrete)");

        style.setDefaultValue(BasicVisualLexicon.NETWORK_BACKGROUND_PAINT, Color.WHITE);

        // Defaults.
        style.setDefaultValue(BasicVisualLexicon.NODE_FILL_COLOR, new Color(0xCC, 0xCC, 0xCC));
        // These defaults apply wherever a mapping yields no value for a node or edge.
        style.setDefaultValue(BasicVisualLexicon.NODE_SIZE, 25.0);
        style.setDefaultValue(BasicVisualLexicon.NODE_SHAPE, NodeShapeVisualProperty.ELLIPSE);
        style.setDefaultValue(BasicVisualLexicon.NODE_LABEL_COLOR, new Color(0x1D, 0x23, 0x30));
        style.setDefaultValue(BasicVisualLexicon.NODE_BORDER_WIDTH, 0.0);
        // Transparency runs from 0 to 255. Nodes are fully opaque, and edges at 200 are slightly
        // see-through.
        style.setDefaultValue(BasicVisualLexicon.NODE_TRANSPARENCY, 255);
        style.setDefaultValue(BasicVisualLexicon.NODE_LABEL_FONT_SIZE, 10);
        style.setDefaultValue(BasicVisualLexicon.EDGE_STROKE_UNSELECTED_PAINT, new Color(0xB4, 0xBC, 0xC8));
        style.setDefaultValue(BasicVisualLexicon.EDGE_UNSELECTED_PAINT, new Color(0xB4, 0xBC, 0xC8));
        style.setDefaultValue(BasicVisualLexicon.EDGE_WIDTH, 1.5);
        style.setDefaultValue(BasicVisualLexicon.EDGE_TRANSPARENCY, 200);
        style.setDefaultValue(BasicVisualLexicon.EDGE_TARGET_ARROW_SHAPE, ArrowShapeVisualProperty.NONE);

        // Passthrough mappings copy a column's value straight to the property, so each column must
        // hold the type declared here.
        style.addVisualMappingFunction(
                pass.createVisualMappingFunction("node_color", String.class, BasicVisualLexicon.NODE_FILL_COLOR));
        style.addVisualMappingFunction(
                pass.createVisualMappingFunction("node_size", Double.class, BasicVisualLexicon.NODE_SIZE));
        style.addVisualMappingFunction(
                pass.createVisualMappingFunction("label", String.class, BasicVisualLexicon.NODE_LABEL));
        style.addVisualMappingFunction(
                pass.createVisualMappingFunction("label_size", Integer.class, BasicVisualLexicon.NODE_LABEL_FONT_SIZE));

        // The "term" type maps to a rounded rectangle and "gene" to an ellipse. Any other type
        // value falls back to the ELLIPSE default.
        DiscreteMapping shape = (DiscreteMapping) disc.createVisualMappingFunction(
                "type", String.class, BasicVisualLexicon.NODE_SHAPE);
        shape.putMapValue("term", NodeShapeVisualProperty.ROUND_RECTANGLE);
        shape.putMapValue("gene", NodeShapeVisualProperty.ELLIPSE);
        style.addVisualMappingFunction(shape);

        // Lock node width and height together so the NODE_SIZE mapping applies.
        for (VisualPropertyDependency<?> d : style.getAllVisualPropertyDependencies()) {
            // Only a dependency with this id is switched on. If the style has none, sizes still
            // map but width and height stay unlocked.
            if ("nodeSizeLocked".equals(d.getIdString())) {
                d.setDependency(true);
            }
        }

        // Labels below the node, where the lexicon supports label positions.
        try {
            // Looked up by name because the basic lexicon has no constant for it. The property is
            // null when the renderer lacks it, and a RuntimeException from the lookup or the parse
            // is swallowed, leaving the default label position.
            VisualLexicon lex = reg.getService(RenderingEngineManager.class).getDefaultVisualLexicon();
            VisualProperty vp = lex.lookup(CyNode.class, "NODE_LABEL_POSITION");
            if (vp != null) style.setDefaultValue(vp,
                    vp.parseSerializableString("S,N,c,0.00,3.00"));
        } catch (RuntimeException ignored) { }
    }
}
