/*
 * Serializable resource type that holds localized names and string constants for its schedule,
 * category and repeat values. It also has helpers for display and for the destination flag.
 */
package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class BookingResourceTypes implements Serializable {
    public int resourceTypeID;
    public String resourceTypeName;
    public String resourceTypeNameChi;
    public String resourceTypeNameSChi;
    public String scheduleType;
    public String resourceCategory;
    public int destinationField;
    public int remarksField;
    public String remarks;
    public String repeatMode;

    public final static String SCHEDULE_BY_PERIOD = "byPeriod";
    public final static String SCHEDULE_BY_TIME = "byTime";
    public final static String SCHEDULE_BOTH = "both";

    public final static String CATEGORY_GENERAL = "general";
    public final static String CATEGORY_VENUE = "venue";

    public final static String REPEAT_SINGLE = "singleDate";
    public final static String REPEAT_CONSECUTIVE = "consecutive";
    public final static String REPEAT_RECURRING = "recurring";

    /**
     * Builds an entry with ID -1 and only the base name set, so the Chi and SChi names are null
     * when getName picks a variant.
     */
    public static BookingResourceTypes dummy(String resourceTypeName) {
        BookingResourceTypes r = new BookingResourceTypes();
        r.resourceTypeID = -1;
        r.resourceTypeName = resourceTypeName;
        return r;
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(resourceTypeName, resourceTypeNameChi, resourceTypeNameSChi);
    }

    /**
     * Returns the localized name, so anything that renders this object as text shows getName().
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Only the value 1 counts as having the field; 0 or any other number does not.
     */
    public boolean hasDestinationField() {
        return destinationField == 1;
    }
}
