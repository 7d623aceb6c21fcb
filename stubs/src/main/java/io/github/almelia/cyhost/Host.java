// Stand-in for Cytoscape's host (see README): starts an embedded Apache Felix framework, registers plain
// implementations of the services an app asks for, installs and starts the app's bundle jar, then opens a
// window with the app's menu actions and the networks, or runs one command.
package io.github.almelia.cyhost;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.cytoscape.application.swing.CyAction;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNetworkFactory;
import org.cytoscape.model.CyNetworkManager;
import org.cytoscape.model.CyNode;
import org.cytoscape.model.CyRow;
import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.util.swing.FileChooserFilter;
import org.cytoscape.util.swing.FileUtil;
import org.cytoscape.view.layout.CyLayoutAlgorithmManager;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewFactory;
import org.cytoscape.view.model.CyNetworkViewManager;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.RenderingEngineManager;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.vizmap.VisualMappingFunctionFactory;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.view.vizmap.VisualStyleFactory;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskFactory;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.cytoscape.work.json.JSONResult;
import org.cytoscape.work.swing.DialogTaskManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** The host: the service registrar, main window, file chooser and task manager, and the start. */
public final class Host implements CyServiceRegistrar, CySwingApplication, FileUtil, DialogTaskManager, TaskMonitor {

    /** The API packages the framework exports to bundles, as Cytoscape does. */
    private static final String API_PACKAGES = String.join(",", "org.cytoscape.service.util",
            "org.cytoscape.application.swing", "org.cytoscape.util.swing", "org.cytoscape.work",
            "org.cytoscape.work.json", "org.cytoscape.work.swing", "org.cytoscape.model", "org.cytoscape.view.model",
            "org.cytoscape.view.presentation", "org.cytoscape.view.presentation.property",
            "org.cytoscape.view.presentation.property.values", "org.cytoscape.view.vizmap",
            "org.cytoscape.view.vizmap.mappings", "org.cytoscape.view.layout");

    public final Framework framework;
    public final BundleContext bc;
    private final Networks networks = new Networks();
    private final Views views = new Views();
    private JFrame frame;

    private Host(Framework framework) {
        this.framework = framework;
        this.bc = framework.getBundleContext();
    }

    /** Starts the framework and registers the host's services in it. */
    public static Host launch() throws Exception {
        Map<String, String> cfg = new HashMap<>();
        cfg.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, API_PACKAGES);
        cfg.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("cyhost").toString());
        cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(cfg);
        fw.start();
        Host h = new Host(fw);
        h.register(h, null, CyServiceRegistrar.class, CySwingApplication.class, FileUtil.class,
                DialogTaskManager.class);
        h.register(h.networks, null, CyNetworkFactory.class, CyNetworkManager.class);
        h.register(h.views, null, CyNetworkViewFactory.class, CyNetworkViewManager.class, VisualMappingManager.class,
                VisualStyleFactory.class, CyLayoutAlgorithmManager.class);
        h.register(Views.mappings(false), "passthrough", VisualMappingFunctionFactory.class);
        h.register(Views.mappings(true), "discrete", VisualMappingFunctionFactory.class);
        // The default lexicon has no NODE_LABEL_POSITION, nor any other property to look up.
        h.register((RenderingEngineManager) () -> (type, id) -> null, null, RenderingEngineManager.class);
        return h;
    }

    private void register(Object service, String mappingType, Class<?>... types) {
        Hashtable<String, Object> props = new Hashtable<>();
        if (mappingType != null) props.put("mapping.type", mappingType);
        for (Class<?> t : types) bc.registerService(t.getName(), service, props);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length < 3) {
            System.err.println("Usage: java -jar cytoscape-stubs-1.0.0-host.jar APP.jar [NAMESPACE COMMAND key=value ...]");
            System.exit(2);
        }
        Host h = launch();
        h.bc.installBundle(new File(args[0]).toURI().toString()).start();
        if (args.length == 1) {
            SwingUtilities.invokeLater(h::showWindow);
            return;
        }
        try {
            System.out.println(h.runCommand(args[1], args[2], Arrays.copyOfRange(args, 3, args.length)));
            System.out.println(h.listing());
            System.exit(0);
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /* ---- CyServiceRegistrar: answers from the framework, the highest ranking service first ---- */

    public <S> S getService(Class<S> serviceClass) { return getService(serviceClass, null); }

    public <S> S getService(Class<S> serviceClass, String search) {
        List<S> all = services(serviceClass, search);
        if (all.isEmpty()) throw new IllegalStateException("No service " + serviceClass.getName() + " " + search);
        return all.get(0);
    }

    private <S> List<S> services(Class<S> serviceClass, String search) {
        try {
            List<ServiceReference<S>> refs = new ArrayList<>(bc.getServiceReferences(serviceClass, search));
            refs.sort(Collections.reverseOrder());
            List<S> out = new ArrayList<>();
            for (ServiceReference<S> r : refs) out.add(bc.getService(r));
            return out;
        } catch (org.osgi.framework.InvalidSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /* ---- CySwingApplication, FileUtil ---- */

    public synchronized JFrame getJFrame() {
        if (frame == null) frame = new JFrame("Cytoscape stand-in");
        return frame;
    }

    /** Only loading is asked for, so this always opens files. */
    public File[] getFiles(Component parent, String title, int loadSaveCustom, Collection<FileChooserFilter> filters) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(title);
        fc.setMultiSelectionEnabled(true);
        filters.forEach(fc::addChoosableFileFilter);
        if (!filters.isEmpty()) fc.setFileFilter(filters.iterator().next());
        return fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFiles() : null;
    }

    /* ---- DialogTaskManager and its TaskMonitor, which prints ---- */

    public void execute(TaskIterator iterator) {
        // Runs each task on the calling thread, one after another, and stops at the first
        // exception; Cytoscape's DialogTaskManager runs the tasks on a thread of its own and shows
        // their progress in a dialog.
        try {
            while (iterator.hasNext()) iterator.next().run(this);
        } catch (Exception e) {
            System.err.println("Task failed: " + e.getMessage());
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(frame, e.getMessage(), "Task failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The title and status messages go to standard output in this stub, where Cytoscape shows them
     * in the task dialog.
     */
    public void setTitle(String title) { System.out.println("== " + title); }

    public void setStatusMessage(String message) { System.out.println("   " + message); }

    /**
     * The progress value is dropped here, while Cytoscape's task dialog shows it as a progress
     * bar.
     */
    public void setProgress(double progress) { }

    public void showMessage(TaskMonitor.Level level, String message) { System.out.println(level + ": " + message); }

    /* ---- the command line ---- */

    /**
     * Runs the task factory registered with these commandNamespace and command properties; each
     * key=value pair sets the task's @Tunable field of that name. Returns the JSON result, if any.
     */
    public String runCommand(String namespace, String command, String... pairs) throws Exception {
        Map<String, String> args = new LinkedHashMap<>();
        for (String p : pairs) {
            int eq = p.indexOf('=');
            if (eq < 1) throw new IllegalArgumentException("Expected key=value, not " + p);
            args.put(p.substring(0, eq), p.substring(eq + 1));
        }
        List<TaskFactory> found = services(TaskFactory.class,
                "(&(commandNamespace=" + namespace + ")(command=" + command + "))");
        if (found.isEmpty()) throw new IllegalArgumentException("No command " + namespace + " " + command);
        String json = null;
        for (TaskIterator it = found.get(0).createTaskIterator(); it.hasNext(); ) {
            Task t = it.next();
            for (Field f : t.getClass().getFields()) {
                Tunable tu = f.getAnnotation(Tunable.class);
                String v = tu == null ? null : args.remove(f.getName());
                if (v != null) f.set(t, value(f.getType(), v));
                else if (tu != null && tu.required() && f.get(t) == null) {
                    throw new IllegalArgumentException("Missing required argument " + f.getName());
                }
            }
            if (!args.isEmpty()) throw new IllegalArgumentException("Unknown argument(s) " + args.keySet());
            t.run(this);
            if (t instanceof ObservableTask) {
                JSONResult r = ((ObservableTask) t).getResults(JSONResult.class);
                if (r != null) json = r.getJSON();
            }
        }
        return json;
    }

    private static Object value(Class<?> type, String v) {
        if (type == File.class) return new File(v);
        if (type == String.class) return v;
        if (type == double.class || type == Double.class) return Double.parseDouble(v);
        if (type == int.class || type == Integer.class) return Integer.parseInt(v);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(v);
        throw new IllegalArgumentException("Cannot set a " + type.getSimpleName() + " from the command line");
    }

    /* ---- the window and the network listing ---- */

    /** Each network: its name, counts, style and description, then a line a node with what its view holds. */
    public String listing() {
        StringBuilder sb = new StringBuilder();
        for (CyNetwork n : networks.getNetworkSet()) {
            CyRow row = n.getRow(n);
            CyNetworkView view = views.viewOf(n);
            VisualStyle style = view == null ? null : views.getVisualStyle(view);
            sb.append("Network \"").append(row.get(CyNetwork.NAME, String.class)).append("\": ")
                    .append(n.getNodeCount()).append(" nodes, ").append(n.getEdgeCount()).append(" edges, style ")
                    .append(style == null ? "none" : "\"" + style.getTitle() + "\"").append('\n')
                    .append("  description: ").append(row.get("description", String.class)).append('\n');
            for (CyNode node : n.getNodeList()) {
                CyRow r = n.getRow(node);
                sb.append("  ").append(r.get(CyNetwork.NAME, String.class))
                        .append("  type=").append(r.get("type", String.class));
                if (view != null) {
                    View<CyNode> v = view.getNodeView(node);
                    Paint fill = v.getVisualProperty(BasicVisualLexicon.NODE_FILL_COLOR);
                    sb.append("  fill=").append(fill instanceof Color
                                    ? String.format("#%06x", ((Color) fill).getRGB() & 0xffffff) : fill)
                            .append("  size=").append(v.getVisualProperty(BasicVisualLexicon.NODE_SIZE))
                            .append("  shape=").append(v.getVisualProperty(BasicVisualLexicon.NODE_SHAPE).getDisplayName());
                }
                sb.append('\n');
            }
        }
        return sb.length() == 0 ? "No networks yet." : sb.toString();
    }

    /** The main window: the registered actions under their menu paths, ordered by gravity, and the listing. */
    private void showWindow() {
        JFrame f = getJFrame();
        JMenuBar bar = new JMenuBar();
        List<CyAction> actions = services(CyAction.class, null);
        actions.sort(Comparator.comparingDouble(CyAction::getMenuGravity));
        for (CyAction a : actions) {
            Container menu = bar;
            for (String part : a.getPreferredMenu().split("\\.")) menu = submenu(menu, part);
            ((JMenu) menu).add(new JMenuItem(a));
        }
        JTextArea text = new JTextArea(listing(), 30, 100);
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        views.onUpdate = () -> SwingUtilities.invokeLater(() -> text.setText(listing()));
        f.setJMenuBar(bar);
        f.add(new JScrollPane(text));
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.pack();
        f.setVisible(true);
    }

    private static JMenu submenu(Container parent, String name) {
        Component[] items = parent instanceof JMenu ? ((JMenu) parent).getMenuComponents() : parent.getComponents();
        for (Component c : items) if (c instanceof JMenu && name.equals(((JMenu) c).getText())) return (JMenu) c;
        JMenu m = new JMenu(name);
        parent.add(m);
        return m;
    }
}
