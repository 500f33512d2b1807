/*
 * Caches server-defined portfolio pages in the SLPPages table as a tree. A page with parentPageID
 * 0 is top level, and any other value points at its parent's pageID. handleMultiplePages replaces
 * the whole cache from a JSON array by clearing the table and passing each element to handlePage,
 * which inserts or updates one row keyed on pageID. The finders read pages back ordered by
 * sortOrder, and the getters pick the localized title, content and link.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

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

@Table(name = "SLPPages")
public class PortfolioPages extends Model {

    /**
     * Values the type column is meant to hold; handlePage stores the server string as given and
     * does not check it.
     */
    public static final String TYPE_Link = "link";
    public static final String TYPE_HTML = "html";

    @Column(name = "pageID", unique = true)
    public int pageID;
    @Column(name = "parentPageID")
    public int parentPageID;
    @Column(name = "type")
    public String type;
    @Column(name = "title")
    public String title;
    @Column(name = "titleChi")
    public String titleChi;
    @Column(name = "titleSChi")
    public String titleSChi;
    @Column(name = "content")
    public String content;
    @Column(name = "contentChi")
    public String contentChi;
    @Column(name = "contentSChi")
    public String contentSChi;
    @Column(name = "link")
    public String link;
    @Column(name = "linkChi")
    public String linkChi;
    @Column(name = "linkSChi")
    public String linkSChi;
    @Column(name = "sortOrder")
    public int sortOrder;

    public static PortfolioPages findPage(int pageID) {
        return new Select().from(PortfolioPages.class).where("pageID = ?", pageID).executeSingle();
    }

    public static List<PortfolioPages> findAllPages() {
        return new Select().from(PortfolioPages.class).where("parentPageID = ? ", 0).orderBy("sortOrder ASC").execute();
    }

    public static List<PortfolioPages> findSubPages(int parentPageID) {
        return new Select().from(PortfolioPages.class).where("parentPageID = ? ", parentPageID).orderBy("sortOrder ASC").execute();
    }

    /**
     * Looks the row up by pageID first, so an existing page is updated in place and there stays
     * one row per pageID. A missing pageID key throws; every other field goes through APIHelper.
     */
    public static void handlePage(JsonObject obj) {
        int pageID = obj.get("pageID").getAsInt();
        PortfolioPages pages = findPage(pageID);
        if (pages == null) {
            pages = new PortfolioPages();
            pages.pageID = pageID;
        }
        pages.parentPageID = APIHelper.getInt(obj.get("parentPageID"));
        pages.type = APIHelper.getString(obj.get("type"));
        pages.title = APIHelper.getString(obj.get("title"));
        pages.titleChi = APIHelper.getString(obj.get("titleChi"));
        pages.titleSChi = APIHelper.getString(obj.get("titleSChi"));
        pages.content = APIHelper.getString(obj.get("content"));
        pages.contentChi = APIHelper.getString(obj.get("contentChi"));
        pages.contentSChi = APIHelper.getString(obj.get("contentSChi"));
        pages.link = APIHelper.getString(obj.get("link"));
        pages.linkChi = APIHelper.getString(obj.get("linkChi"));
        pages.linkSChi = APIHelper.getString(obj.get("linkSChi"));
        pages.sortOrder = APIHelper.getInt(obj.get("sortOrder"));
        pages.save();
    }

    public static void handleMultiplePages(JsonArray array) {
        // All deletes and saves share one transaction. If any element throws, the exception is
        // caught, setTransactionSuccessful is skipped, and endTransaction rolls back, so the
        // previous pages stay intact.
        ActiveAndroid.beginTransaction();
        try {
            // After this clear, findPage inside handlePage only sees pages saved earlier in this
            // loop. A pageID repeated in the array therefore updates that earlier row, and the
            // last copy wins.
            new Delete().from(PortfolioPages.class).execute();
            for (int i = 0; i < array.size(); i++) {
                handlePage(array.get(i).getAsJsonObject());
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public String getPageTitle() {
        return LanguageHelper.pickLocalizedText(title, titleChi, titleSChi);
    }

    public String getPageContent() {
        return LanguageHelper.pickLocalizedText(content, contentChi, contentSChi);
    }

    public String getPageLink() {
        return LanguageHelper.pickLocalizedText(link, linkChi, linkSChi);
    }
}
