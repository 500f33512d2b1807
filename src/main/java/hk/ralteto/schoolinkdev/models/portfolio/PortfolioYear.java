/*
 * Holds a school year as two integer years; getName joins them into a label.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import java.io.Serializable;

/**
 * A school year that has portfolio records, parsed from getPortfolioYears; passed in a Bundle.
 */
public class PortfolioYear implements Serializable {
    public int startYear;
    public int endYear;

    public String getName() {
        // The two years are joined with " - ", so 1 and 2 give "1 - 2".
        return String.format("%d - %d", startYear, endYear);
    }
}
