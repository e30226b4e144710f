/*
 * Stand-in for the web page that hosts applets: it reads an HTML file, creates each <applet> in page order, hands
 * each its own <param> values, the page's URL as document and code base and one shared AppletContext, lays them
 * out in one window, then calls init() and start() on each. Closing the window stops and destroys them and ends
 * the program. Start it with: java -cp target/classes AppletPage stubs/examine.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletPage {
    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        open(args[0]);
    }

    /** Opens the page's window with its applets initialised and started; returns them in page order. */
    public static List<Applet> open(String path) throws Exception {
        URL page = Path.of(path).toUri().toURL();
        List<Applet> applets = new ArrayList<>();
        AppletContext context = (AppletContext) host(AppletContext.class, (name, args) ->
                name.equals("getApplets") ? Collections.enumeration(applets) : null);
        Frame frame = new Frame(path);
        frame.setLayout(new FlowLayout());
        Matcher tag = APPLET.matcher(Files.readString(Path.of(path)));
        while (tag.find()) {
            Map<String, String> attributes = attributes(tag.group(1)), params = new HashMap<>();
            Matcher param = PARAM.matcher(tag.group(2));
            while (param.find()) {
                Map<String, String> p = attributes(param.group(1));
                params.put(p.get("name"), p.get("value"));
            }
            Applet applet = (Applet) Class.forName(attributes.get("code").replaceFirst("\\.class$", ""))
                    .getDeclaredConstructor().newInstance();
            applet.setStub((AppletStub) host(AppletStub.class, (name, args) -> switch (name) {
                case "getParameter" -> params.get(args[0]);
                case "getDocumentBase", "getCodeBase" -> page;
                case "getAppletContext" -> context;
                case "isActive" -> true;
                default -> null;
            }));
            applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")),
                    Integer.parseInt(attributes.get("height"))));
            frame.add(applet);
            applets.add(applet);
        }
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                try {
                    close(applets);
                } finally {
                    System.exit(0);
                }
            }
        });
        frame.pack();
        frame.setVisible(true);
        for (Applet applet : applets) applet.init();
        for (Applet applet : applets) applet.start();
        return applets;
    }

    /** What the page does when it is left: stop() on each applet, then destroy() on each. */
    public static void close(List<Applet> applets) {
        for (Applet applet : applets) applet.stop();
        for (Applet applet : applets) applet.destroy();
    }

    private static Object host(Class<?> type, BiFunction<String, Object[], Object> answer) {
        return Proxy.newProxyInstance(AppletPage.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer.apply(method.getName(), args));
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(tag);
        while (attribute.find()) attributes.put(attribute.group(1).toLowerCase(), attribute.group(2));
        return attributes;
    }
}
