// Stand-in for MPAndroidChart's PieDataSet (not served by any registry): a small working replacement,
// written from its callers: the slices, their colours (used in turn) and the gap between slices
// (labels are not drawn).
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {

    private final List<PieEntry> values;
    private int[] colors;
    private float sliceSpace;

    public PieDataSet(List<PieEntry> values, String label) {
        this.values = values;
    }

    public List<PieEntry> getValues() {
        return values;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    /**
     * Without setColors this throws, where MPAndroidChart falls back to its default colour.
     */
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public void setSliceSpace(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }
}
