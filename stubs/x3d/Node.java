// Stand-in for the X3D browser applet's Java API: a DEF'd node of the world and its numeric fields.
package x3d;

import java.util.HashMap;
import java.util.Map;

public class Node {
    private final String name;
    final Map<String, Field> fields = new HashMap<>();

    Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The field of that name, or null. */
    public Field getField(String name) {
        return fields.get(name);
    }
}
