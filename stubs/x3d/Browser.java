// Stand-in for the X3D browser applet's Java API: only the members that examine calls.
package x3d;

public interface Browser {
    Object getProperty(String name);

    Node getNode(String name);

    void addAWTObserver(EventObserver observer);

    void removeAWTObserver(EventObserver observer);

    void addBrowserObserver(EventObserver observer);

    void removeBrowserObserver(EventObserver observer);
}
