// Stand-in for the X3D browser applet's Java API: a field holding floats.
package x3d;

import java.util.Arrays;

public class Field {
    private final float[] value;

    Field(float[] value) {
        this.value = value;
    }

    /** A copy of count values from first on; a count of -1 takes them all to the end. */
    public synchronized float[] getValueFloatArray(int first, int count) {
        return Arrays.copyOfRange(value, first, count < 0 ? value.length : first + count);
    }

    /** Writes count of the given values from first on; a count of -1 writes them all. */
    public synchronized void setValueFloatArray(int first, int count, float[] values) {
        System.arraycopy(values, 0, value, first, count < 0 ? values.length : count);
    }
}
