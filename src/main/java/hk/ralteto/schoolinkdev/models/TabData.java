/*
 * Serializable value that holds two int IDs for a tab's text and image plus a badge count; only
 * the badge count has a setter.
 */
package hk.ralteto.schoolinkdev.models;

import java.io.Serializable;

public class TabData implements Serializable {

    protected int textID;
    protected int imageResID;
    protected int badgeCount;

    public TabData(int textID, int imageResID, int badgeCount) {
        this.textID = textID;
        this.imageResID = imageResID;
        this.badgeCount = badgeCount;
    }

    public int getText() {
        return textID;
    }

    public int getImage() {
        return imageResID;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

}
