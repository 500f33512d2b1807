/*
 * Mirrors the API's page tree in the local Pages table: each row is a page, parentPageID links it
 * to its parent, and parentPageID 0 marks a top-level page. handleMultiplePages clears the table
 * and feeds every array element to handlePage inside one transaction. handlePage updates or
 * inserts by pageID. The finders order pages by sortOrder, and the getters pick the display
 * language through LanguageHelper.pickLocalizedText.
 */
package hk.ralteto.schoolinkdev.models;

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

@Table(name = "Pages")
public class Pages extends Model {
	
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

    @Column(name = "openInApp") public boolean openInApp;
    @Column(name = "appIconImage") public String appIconImage;

    @Column(name = "isPublic") public boolean isPublic;
    @Column(name = "showListBanner") public boolean showListBanner;
    @Column(name = "listBannerImageEng") public String listBannerImageEng;
    @Column(name = "listBannerImageTChi") public String listBannerImageTChi;
    @Column(name = "listBannerImageSChi") public String listBannerImageSChi;
	
	public final static String TYPE_HTML = "html";
	public final static String TYPE_Link = "link";
	
	public static Pages findPage(int pageID){
		return new Select().from(Pages.class).where("pageID = ?", pageID).executeSingle();
	}

	/**
	 * Returns top-level pages only (parentPageID 0). The boolean is bound as 1 or 0, so public and
	 * non-public menus are fetched by separate calls.
	 */
	public static List<Pages> findAllPages(boolean isPublic) {
		return new Select().from(Pages.class)
				.where("parentPageID = ? AND isPublic = ?", 0, isPublic ? 1 : 0)
				.orderBy("sortOrder ASC")
				.execute();
	}

	/**
	 * Returns direct children only; deeper levels need another call for each child.
	 */
	public static List<Pages> findSubPages(int parentPageID) {
		return new Select().from(Pages.class)
				.where("parentPageID = ? ", parentPageID)
		        .orderBy("sortOrder ASC")
				.execute();
	}
	
	public static void handlePage(JsonObject page){
		// Read directly rather than through APIHelper, so a missing or null pageID throws. Inside
		// handleMultiplePages that rolls back the whole refresh.
		int pageID = page.get("pageID").getAsInt();
		// Updating the row that is found keeps pageID unique. After handleMultiplePages's delete,
		// a match only happens for a pageID repeated earlier in the same array, and the later
		// element's values win.
		Pages newPage = findPage(pageID);
		if (newPage == null){
			newPage = new Pages();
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
		// openInApp, isPublic and showListBanner arrive as integers. Only exactly 1 becomes true;
		// every other value becomes false.
		newPage.openInApp = APIHelper.getInt(page.get("openInApp")) == 1;

		newPage.appIconImage = APIHelper.getString(page.get("appIconImage"));

		newPage.isPublic = APIHelper.getInt(page.get("isPublic")) == 1;
		newPage.showListBanner = APIHelper.getInt(page.get("showListBanner")) == 1;
		newPage.listBannerImageEng = APIHelper.getString(page.get("listBannerImageEng"));
		newPage.listBannerImageTChi = APIHelper.getString(page.get("listBannerImageTChi"));
		newPage.listBannerImageSChi = APIHelper.getString(page.get("listBannerImageSChi"));

		newPage.save();
	}
	
	public static void handleMultiplePages(JsonArray pages){
		// The delete and the reload are all-or-nothing: on any exception the transaction is not
		// marked successful, so endTransaction restores the previous pages.
		ActiveAndroid.beginTransaction();
		try {
			new Delete().from(Pages.class).execute();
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
	 * Each getter passes the base, Chi and SChi variants in that order. getListBanner puts its
	 * Eng, TChi and SChi fields in the same three slots.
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

	public String getListBanner() {
		return LanguageHelper.pickLocalizedText(listBannerImageEng, listBannerImageTChi, listBannerImageSChi);
	}
}
