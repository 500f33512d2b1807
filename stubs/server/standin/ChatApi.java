// Part of the stand-in school back-end (see SchoolServer): chat, albums, calendar and the web modules.
package standin;

class ChatApi {
    static void register(SchoolServer s) {
    }
}
