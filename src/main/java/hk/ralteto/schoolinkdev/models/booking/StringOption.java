/*
 * Pairs a display name with a String value, so a picker can show text while the code reads the
 * value.
 */
package hk.ralteto.schoolinkdev.models.booking;

import java.io.Serializable;

/**
 * A picker entry: shows name, holds a String value.
 */
public class StringOption implements Serializable {
    public String name;
    public String value;

    public StringOption(String name, String value) {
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
