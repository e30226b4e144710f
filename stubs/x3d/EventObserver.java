// Stand-in for the X3D browser applet's Java API: what the browser tells its observers.
package x3d;

public interface EventObserver {
    /** A browser event, such as 7 when a frame has finished. */
    boolean onEvent(int eventType, Object eventSrc, Object data);

    /** An AWT event that reached the browser. */
    boolean onEvent(java.awt.Event e);
}
