// Part of the stand-in school back-end (see SchoolServer): booking, emergency, leave, contact records and stamps.
package standin;

class BookingApi {
    static void register(SchoolServer s) {
    }
}
