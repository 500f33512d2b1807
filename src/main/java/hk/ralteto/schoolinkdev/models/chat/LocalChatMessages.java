/*
 * Holds messages created on this device in a table of their own, apart from the server-synced
 * ChatMessages. createMessage fills a row from its arguments, takes the attachment type from the
 * file path through ChatManager.getMimeType, stamps the current time, and saves it.
 * getGroupMessages returns a group's rows by insertion id, newest first.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

@Table(name = "LocalChatMessages")
public class LocalChatMessages extends Model implements Serializable {

  @Column(name = "content")
  public String content;

  @Column(name = "userID")
  public int userID;

  @Column(name = "userName")
  public String userName;

  @Column(name = "attachmentName")
  public String attachmentName;

  @Column(name = "attachmentPath")
  public String attachmentPath;

  @Column(name = "attachmentType")
  public String attachmentType;

  @Column(name = "groupID")
  public int groupID;

  @Column(name = "sendTime")
  public String sendTime;

  @Column(name = "status")
  public String status;

  public LocalChatMessages() {
    super();
  }

  /**
   * No orderBy, so the rows come back in whatever order the database returns them.
   */
  public static List<LocalChatMessages> getAllMessages() {
    return new Select().from(LocalChatMessages.class).execute();
  }

  /**
   * Newest first, in the order the rows were created; the sendTime text does not sort by date.
   */
  public static List<LocalChatMessages> getGroupMessages(int groupID) {
    return new Select().from(LocalChatMessages.class).where("groupID = ?", groupID).orderBy("Id DESC").execute();
  }

  /**
   * Saves immediately and returns the saved row. The status is whatever the caller passes.
   */
  public static LocalChatMessages createMessage(int userID, String userName, int groupID, String content, String attachmentPath, String attachmentName, String status) {
    LocalChatMessages message = new LocalChatMessages();
    message.groupID = groupID;
    message.userID = userID;
    message.userName = userName;
    message.content = content;
    message.attachmentPath = attachmentPath;
    message.attachmentName = attachmentName;
    // attachmentType stays null when the path is null or empty, so these rows hold no attachment
    // type.
    if (attachmentPath != null && !attachmentPath.isEmpty()) {
      message.attachmentType = ChatManager.getMimeType(attachmentPath);
    }

    // Uses Date.toString in the default time zone, a different text form from the "yyyy-MM-dd
    // HH:mm:ss" timestamps of ChatMessages.
    message.sendTime = Calendar.getInstance().getTime().toString();
    message.status = status;
    message.save();
    return message;
  }

  public static void handleJSONArray(AppUser user, JsonArray array) {
    ActiveAndroid.beginTransaction();
    try {
      for (int i = 0; i < array.size(); i++) {
      }

      ActiveAndroid.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }
}
