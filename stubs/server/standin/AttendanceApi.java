// Part of the stand-in school back-end (see SchoolServer): attendance, courses and schedules.
package standin;

class AttendanceApi {
    static void register(SchoolServer s) {
    }
}
