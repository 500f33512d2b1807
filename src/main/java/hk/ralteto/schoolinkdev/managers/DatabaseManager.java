/*
 * Builds the ActiveAndroid configuration for the app's local SQLite database: a fixed file name,
 * schema version 1 and an explicit list of model classes. The one static method is a pure factory
 * with no state of its own. It hands back a Configuration for the caller to pass to the library's
 * initialisation. Every stored model must appear in the list, because only the listed classes are
 * registered through this configuration.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;

import com.activeandroid.Configuration;

import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.LeaveApplications;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.models.course.CourseGroups;
import hk.ralteto.schoolinkdev.models.course.CourseRooms;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.CourseUnits;
import hk.ralteto.schoolinkdev.models.course.Courses;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;
import hk.ralteto.schoolinkdev.models.eca.ECASettings;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;

/**
 * The database and every model class it stores, named here so no class scanning is needed.
 */
public class DatabaseManager {
    /**
     * Needs a Context because the builder resolves the database file against the app's storage.
     * Each call returns a new Configuration, so calling it twice registers nothing extra by
     * itself.
     */
    public static Configuration buildDatabaseConfiguration(Context context) {
        // The database name and version together identify the stored file. A changed table layout
        // keeps the old tables unless the version is raised as well, since ActiveAndroid only
        // upgrades the schema when the number grows.
        return new Configuration.Builder(context)
                .setDatabaseName("SchooLink.db")
                .setDatabaseVersion(1)
                .addModelClasses(AppMenuItems.class, AppSetting.class, AppUser.class, AppUserTypes.class,
                        ContactRecords.class, CustomerInfo.class, LeaveApplications.class, Pages.class,
                        BookingPages.class, ChatGroups.class, ChatMessages.class, ChatUsers.class,
                        LocalChatMessages.class, CourseGroups.class, CourseRooms.class, CourseSchedules.class,
                        CourseSemesters.class, CourseUnits.class, Courses.class, SemesterCalendars.class,
                        TimetableDays.class, TimetablePeriods.class, Timetables.class, ECASettings.class,
                        MessageMarked.class, MessageTypes.class, Messages.class, ParentingSetting.class,
                        PortfolioPages.class, PortfolioSettings.class, SPESettings.class, StampSettings.class)
                .create();
    }
}
