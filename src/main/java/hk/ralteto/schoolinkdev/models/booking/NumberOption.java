/*
 * Pairs a display name with an int value, so a picker can show text while the code reads the
 * number.
 */
package hk.ralteto.schoolinkdev.models.booking;

import java.io.Serializable;

/**
 * A picker entry: shows name, holds an int value.
 */
public class NumberOption implements Serializable {
    public String name;
    public int value;

    public NumberOption(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The picker label is the name only; the value never appears on screen.
     */
    @Override
    public String toString() {
        return name;
    }
}
