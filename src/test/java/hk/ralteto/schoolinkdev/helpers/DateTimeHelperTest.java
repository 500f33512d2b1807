/*
 * Checks that DateTimeHelper.formattedDate drops the seconds and follows the default locale: month
 * names for English, and 年月日 markers for Traditional Chinese.
 */
package hk.ralteto.schoolinkdev.helpers;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeHelperTest {
    /**
     * The locale is captured when the instance is built, before the test changes it, so
     * restoreLocale can put it back for later tests.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void formattedDateFollowsTheLanguage() {
        // The zone is fixed so that the expected 14:07 does not depend on the zone of the machine
        // running the test.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("05 Mar 2024 14:07", DateTimeHelper.formattedDate("2024-03-05 14:07:09"));
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("2024年03月05日 14:07", DateTimeHelper.formattedDate("2024-03-05 14:07:09"));
    }
}
