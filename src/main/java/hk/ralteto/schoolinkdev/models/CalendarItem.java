/*
 * Parses the server's calendar events into plain objects that are not stored in the database,
 * grouped by month. Each JSON object becomes one CalendarItem, and the map key is the first seven
 * characters of its date. The map is a HashMap, so months come back in no particular order. Items
 * within one month keep the order of the array.
 */
package hk.ralteto.schoolinkdev.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarItem {
    public String calendarDate;
    public String calendarEvent;

    public CalendarItem() {
        super();
    }

    public static HashMap<String, List<CalendarItem>> handlJsonArray(JsonArray array) {
        HashMap<String, List<CalendarItem>> result = new HashMap<String, List<CalendarItem>>();
        for (int i = 0; i < array.size(); i++) {
            JsonObject itemObject = array.get(i).getAsJsonObject();
            CalendarItem item = new CalendarItem();
            item.calendarDate = itemObject.get("calendarDate").getAsString();
            item.calendarEvent = itemObject.get("calendarEvent").getAsString();
            // Group items by their "yyyy-MM" month prefix
            String monthKey = item.calendarDate.substring(0, 7);
            // substring(0, 7) throws when calendarDate is shorter than seven characters. The first
            // item for a month creates that month's list, and later items append to it.
            if (result.containsKey(monthKey)) {
                result.get(monthKey).add(item);
            } else {
                List<CalendarItem> items = new ArrayList<>();
                items.add(item);
                result.put(monthKey, items);
            }
        }
        return result;
    }
}
