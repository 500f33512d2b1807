/*
 * Pairs a question ID with the reply text given to it.
 */
package hk.ralteto.schoolinkdev.models.message;

/**
 * One earlier answer to a flexible message question, as read from /rest/messageReplies.
 */
public class MessageReplies {

    public int questionID;

    public String replyValue;

    /**
     * The empty constructor lets a parser create the object and then fill its public fields.
     */
    public MessageReplies() {
    }
}
