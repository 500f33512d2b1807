/*
 * Shows one course's attendance as a row holding a pie chart and a caption. The chart's data comes
 * ready-built; its centre text and the caption come from the report JSON. The row is built on
 * first use and refilled when a convertView is reused.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.google.gson.JsonObject;

/**
 * A course's attendance as a pie chart, with its current percentage in the middle and the unit
 * code and name below.
 */
public class PieChartItem extends ChartItem {

    private final PieData data;
    private final JsonObject report;

    /**
     * The Context c is not kept; getView receives its own context each time it is called.
     */
    public PieChartItem(PieData data, Context c, JsonObject report) {
        this.data = data;
        this.report = report;
    }

    /**
     * 0: the adapter has a single view type.
     */
    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, Context c) {
        // A reused row is assumed to be one that this method built, a LinearLayout holding a chart
        // and then a text view.
        LinearLayout view = (LinearLayout) convertView;
        if (view == null) {
            // The padding is 8dp, so the chart is 18 times that, or 144dp tall, whatever the
            // screen density.
            int padding = (int) (8 * c.getResources().getDisplayMetrics().density);
            view = new LinearLayout(c);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setPadding(padding, padding, padding, padding);
            view.addView(new PieChart(c), LinearLayout.LayoutParams.MATCH_PARENT, 18 * padding);
            TextView title = new TextView(c);
            title.setGravity(Gravity.CENTER);
            view.addView(title);
        }
        PieChart chart = (PieChart) view.getChildAt(0);
        // The report must contain currentPercentage, courseUnitCode and courseUnitName. A
        // percentage of 87.5 shows as "87.50%", formatted with the default locale.
        chart.setCenterText(String.format("%.2f", report.get("currentPercentage").getAsFloat()) + "%");
        chart.setData(data);
        ((TextView) view.getChildAt(1)).setText(report.get("courseUnitCode").getAsString() + "\n"
                + report.get("courseUnitName").getAsString());
        // The same view comes back whether it was reused or newly built, so the adapter can
        // recycle it.
        return view;
    }
}
