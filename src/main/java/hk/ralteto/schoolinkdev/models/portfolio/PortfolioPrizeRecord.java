/*
 * Mutable holder pairing a prize name with a file path, set in the constructor and changed through
 * setters. Neither value is checked, so either may be null.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

public class PortfolioPrizeRecord {
    private String prizeName;
    private String filePath;

    public PortfolioPrizeRecord(String prizeName, String filePath) {
        this.prizeName = prizeName;
        this.filePath = filePath;
    }

    public void setPrizeName(String prizeName) {
        this.prizeName = prizeName;
    }

    public String getPrizeName() {
        return prizeName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
