/*
 * Holds only the ID of one category that an activity belongs to.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * One category an activity belongs to, parsed from SLPCategoryMap; not a database table.
 */
public class PortfolioCategoryRecord {
    public int categoryID;
}
