/*
 * Keeps the booking section's page tree in the local BookingPages table, using the same scheme as
 * Pages but without the public or banner columns. handleMultiplePages empties the table and passes
 * each array element to handlePage in a single transaction, and handlePage updates or inserts by
 * pageID. findAllPages returns rows with parentPageID 0 and findSubPages returns one level of
 * children, both by ascending sortOrder. The getters choose a language via
 * LanguageHelper.pickLocalizedText.
 */
package hk.ralteto.schoolinkdev.models.booking;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.List;

@Table(name = "BookingPages")
public class BookingPages extends Model {
    @Column(name = "pageID", unique = true) public int pageID;
    @Column(name = "parentPageID") public int parentPageID;

    @Column(name = "type") public String type;

    @Column(name = "title") public String title;
    @Column(name = "titleChi") public String titleChi;
    @Column(name = "titleSChi") public String titleSChi;

    @Column(name = "content") public String content;
    @Column(name = "contentChi") public String contentChi;
    @Column(name = "contentSChi") public String contentSChi;

    @Column(name = "link") public String link;
    @Column(name = "linkChi") public String linkChi;
    @Column(name = "linkSChi") public String linkSChi;

    @Column(name = "sortOrder") public int sortOrder;

    public final static String TYPE_HTML = "html";
    public final static String TYPE_Link = "link";

    public static BookingPages findPage(int pageID){
        return new Select().from(BookingPages.class).where("pageID = ?", pageID).executeSingle();
    }

    /**
     * There is no visibility filter here, unlike Pages.findAllPages, so every top-level booking
     * page is returned.
     */
    public static List<BookingPages> findAllPages() {
        return new Select().from(BookingPages.class)
                .where("parentPageID = ? ", 0)
                .orderBy("sortOrder ASC")
                .execute();
    }

    public static List<BookingPages> findSubPages(int parentPageID) {
        return new Select().from(BookingPages.class)
                .where("parentPageID = ? ", parentPageID)
                .orderBy("sortOrder ASC")
                .execute();
    }

    public static void handlePage(JsonObject page){
        // Read without APIHelper, so a missing or null pageID throws and, during
        // handleMultiplePages, rolls back the whole batch.
        int pageID = page.get("pageID").getAsInt();
        // Updates the existing row when one is found, so pageID stays unique. After the bulk
        // delete, a match only happens for an ID repeated within the same array, and the later
        // element's values win.
        BookingPages newPage = findPage(pageID);
        if (newPage == null){
            newPage = new BookingPages();
            newPage.pageID = pageID;
        }

        newPage.parentPageID = APIHelper.getInt(page.get("parentPageID"));
        newPage.type = APIHelper.getString(page.get("type"));

        newPage.title = APIHelper.getString(page.get("title"));
        newPage.titleChi = APIHelper.getString(page.get("titleChi"));
        newPage.titleSChi = APIHelper.getString(page.get("titleSChi"));

        newPage.content = APIHelper.getString(page.get("content"));
        newPage.contentChi = APIHelper.getString(page.get("contentChi"));
        newPage.contentSChi = APIHelper.getString(page.get("contentSChi"));

        newPage.link = APIHelper.getString(page.get("link"));
        newPage.linkChi = APIHelper.getString(page.get("linkChi"));
        newPage.linkSChi = APIHelper.getString(page.get("linkSChi"));

        newPage.sortOrder = APIHelper.getInt(page.get("sortOrder"));

        newPage.save();
    }

    public static void handleMultiplePages(JsonArray pages){
        // Because the delete and the inserts share one transaction, a failure on any element
        // leaves the previously stored pages untouched.
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(BookingPages.class).execute();
            for (int i = 0; i < pages.size(); i++){
                handlePage(pages.get(i).getAsJsonObject());
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The variants go to pickLocalizedText in base, Chi, SChi order.
     */
    public String getPageTitle(){
        return LanguageHelper.pickLocalizedText(title, titleChi, titleSChi);
    }

    public String getPageContent(){
        return LanguageHelper.pickLocalizedText(content, contentChi, contentSChi);
    }

    public String getPageLink(){
        return LanguageHelper.pickLocalizedText(link, linkChi, linkSChi);
    }
}
