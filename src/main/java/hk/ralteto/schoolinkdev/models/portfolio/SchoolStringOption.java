/*
 * Pairs a shown label with an int value; the picker text comes from toString.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A picker choice: the label is shown, the value is sent.
 */
public class SchoolStringOption {
    public String label;
    public int value;

    public SchoolStringOption(String label, int value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Returning the label is what makes a picker show it instead of the object's default text.
     */
    @Override
    public String toString() {
        return label;
    }
}
