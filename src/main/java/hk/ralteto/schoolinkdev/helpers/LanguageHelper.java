package hk.ralteto.schoolinkdev.helpers;

import java.util.Locale;

public class LanguageHelper {

    public static boolean isChineseLanguage() {
        // The language code is upper-cased before matching, so "zh" matches.
        return Locale.getDefault().getLanguage().toUpperCase().contains("ZH");
    }

    public static boolean isChinaRegion() {
        // Only region CN picks Simplified. Other Chinese regions fall through to Traditional.
        return Locale.getDefault().getCountry().toUpperCase().equals("CN");
    }

    public static boolean isNonEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Picks a localized value based on current language and region.
     * - Non-Chinese: English
     * - ZH + CN: Simplified (fallback to Traditional, then English)
     * - ZH + other: Traditional (fallback to English)
     */
    public static String pickLocalizedText(String english, String traditional, String simplified) {
        if (isChineseLanguage()) {
            // A null or empty Simplified value falls through to Traditional.
            if (isChinaRegion() && isNonEmpty(simplified)) {
                return simplified;
            }
            if (isNonEmpty(traditional)) {
                return traditional;
            }
        }
        // English is returned as is, even when null or empty.
        return english;
    }
}
