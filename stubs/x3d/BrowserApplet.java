/*
 * Stand-in for the X3D browser applet, not a renderer: it draws nothing of the world, only a plain background.
 * It loads the world named by its "world" parameter, serves the DEF'd nodes and the bound viewpoint, hands the
 * AWT events that reach it to its AWT observers, and tells its browser observers of a finished frame (event 7)
 * about every 30 ms from start() to stop().
 */
package x3d;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class BrowserApplet extends Applet implements Browser {
    private final Map<String, Node> nodes = new HashMap<>();
    private final List<EventObserver> awtObservers = new CopyOnWriteArrayList<>();
    private final List<EventObserver> browserObservers = new CopyOnWriteArrayList<>();
    private final Timer frames = new Timer(30, tick -> {
        for (EventObserver observer : browserObservers) observer.onEvent(7, this, null);
    });
    private Node viewpoint;

    public void init() {
        setBackground(Color.DARK_GRAY);
        String world = getParameter("world");
        try (InputStream in = new URL(getDocumentBase(), world).openStream()) {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                Node node = new Node(element.getAttribute("DEF"));
                NamedNodeMap attributes = element.getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    Attr attribute = (Attr) attributes.item(j);
                    float[] value = numbers(attribute.getValue());
                    if (value != null) node.fields.put(attribute.getName(), new Field(value));
                }
                if (element.hasAttribute("DEF")) nodes.put(node.getName(), node);
                if (viewpoint == null && element.getTagName().equals("Viewpoint")) viewpoint = node;
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the world " + world, e);
        }
    }

    private static float[] numbers(String text) {
        String[] parts = text.trim().split("[\\s,]+");
        float[] values = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) values[i] = Float.parseFloat(parts[i]);
            return values;
        } catch (NumberFormatException notNumbers) {
            return null;
        }
    }

    public void start() {
        frames.start();
    }

    public void stop() {
        frames.stop();
    }

    public Object getProperty(String name) {
        switch (name) {
            case "description": return "X3D browser stand-in: it draws nothing of the world";
            case "viewpoint": return viewpoint;
            default: return null;
        }
    }

    public Node getNode(String name) {
        return nodes.get(name);
    }

    public boolean handleEvent(Event e) {
        if (e.id == Event.MOUSE_DOWN) requestFocus();
        for (EventObserver observer : awtObservers) observer.onEvent(e);
        return super.handleEvent(e);
    }

    public void addAWTObserver(EventObserver observer) {
        awtObservers.add(observer);
    }

    public void removeAWTObserver(EventObserver observer) {
        awtObservers.remove(observer);
    }

    public void addBrowserObserver(EventObserver observer) {
        browserObservers.add(observer);
    }

    public void removeBrowserObserver(EventObserver observer) {
        browserObservers.remove(observer);
    }
}
