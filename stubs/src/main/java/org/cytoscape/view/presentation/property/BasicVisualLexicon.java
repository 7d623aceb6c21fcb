// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.presentation.property;

import java.awt.Color;
import java.awt.Paint;
import java.util.function.Function;

import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.values.ArrowShape;
import org.cytoscape.view.presentation.property.values.NodeShape;

public class BasicVisualLexicon {
    public static final VisualProperty<Paint> NETWORK_BACKGROUND_PAINT = paint("NETWORK_BACKGROUND_PAINT", Color.WHITE);
    public static final VisualProperty<Paint> NODE_FILL_COLOR = paint("NODE_FILL_COLOR", Color.GRAY);
    public static final VisualProperty<Paint> NODE_LABEL_COLOR = paint("NODE_LABEL_COLOR", Color.BLACK);
    public static final VisualProperty<Paint> EDGE_STROKE_UNSELECTED_PAINT = paint("EDGE_STROKE_UNSELECTED_PAINT", Color.GRAY);
    public static final VisualProperty<Paint> EDGE_UNSELECTED_PAINT = paint("EDGE_UNSELECTED_PAINT", Color.GRAY);
    public static final VisualProperty<Double> NODE_SIZE = num("NODE_SIZE", 35.0);
    public static final VisualProperty<Double> NODE_BORDER_WIDTH = num("NODE_BORDER_WIDTH", 0.0);
    public static final VisualProperty<Double> EDGE_WIDTH = num("EDGE_WIDTH", 1.0);
    public static final VisualProperty<Double> NODE_X_LOCATION = num("NODE_X_LOCATION", 0.0);
    public static final VisualProperty<Double> NODE_Y_LOCATION = num("NODE_Y_LOCATION", 0.0);
    public static final VisualProperty<Integer> NODE_TRANSPARENCY = whole("NODE_TRANSPARENCY", 255);
    public static final VisualProperty<Integer> NODE_LABEL_FONT_SIZE = whole("NODE_LABEL_FONT_SIZE", 12);
    public static final VisualProperty<Integer> EDGE_TRANSPARENCY = whole("EDGE_TRANSPARENCY", 255);
    public static final VisualProperty<String> NODE_LABEL = new Prop<>("NODE_LABEL", "", s -> s);
    public static final VisualProperty<NodeShape> NODE_SHAPE =
            new Prop<>("NODE_SHAPE", NodeShapeVisualProperty.ELLIPSE, null);
    public static final VisualProperty<ArrowShape> EDGE_TARGET_ARROW_SHAPE =
            new Prop<>("EDGE_TARGET_ARROW_SHAPE", ArrowShapeVisualProperty.NONE, null);

    private static VisualProperty<Paint> paint(String id, Color def) { return new Prop<>(id, def, Color::decode); }

    private static VisualProperty<Double> num(String id, double def) { return new Prop<>(id, def, Double::valueOf); }

    private static VisualProperty<Integer> whole(String id, int def) { return new Prop<>(id, def, Integer::valueOf); }

    /** A property with its default and the parser of its text form (none for the shapes). */
    private static final class Prop<T> implements VisualProperty<T> {
        private final String id;
        private final T def;
        private final Function<String, T> parse;

        Prop(String id, T def, Function<String, T> parse) {
            this.id = id;
            this.def = def;
            this.parse = parse;
        }

        public String getIdString() { return id; }

        public T getDefault() { return def; }

        /**
         * The two shape properties get a null parser, so calling this on NODE_SHAPE or
         * EDGE_TARGET_ARROW_SHAPE throws NullPointerException in this stub, whereas Cytoscape's
         * own shape properties parse a shape from its text name.
         */
        public T parseSerializableString(String value) { return parse.apply(value.trim()); }
    }
}
