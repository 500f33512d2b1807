/*
 * Plain data holder for one portfolio activity record, with ids, names, descriptions, dates,
 * location and a list of attachment strings.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import java.util.List;

public class PortfolioRecord {
    public int activityID;
    public int sectionID;
    public int roleID;
    public String activityName;
    public String activityNameChi;
    public String organization;
    public String activityDescription;
    public String activityDescriptionChi;
    public String prizeNameEng;
    public String prizeNameChi;
    public String endDate;
    public int startYear;
    public int endYear;
    public String location;
    public List<String> attachments;

    public String name;

    /**
     * Placeholder with activityID, startYear and endYear set to -1 and only name filled in;
     * attachments and the other strings stay null.
     */
    public static PortfolioRecord dummy(String name) {
        PortfolioRecord obj = new PortfolioRecord();
        obj.activityID = -1;
        obj.startYear = -1;
        obj.endYear = -1;
        obj.name = name;
        return obj;
    }
}
