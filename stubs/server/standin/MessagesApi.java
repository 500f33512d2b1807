// Part of the stand-in school back-end (see SchoolServer): messages, message questions and replies, message types.
package standin;

class MessagesApi {
    static void register(SchoolServer s) {
    }
}
