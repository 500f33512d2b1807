package hk.ralteto.schoolinkdev.fragments.messages;

/**
 * The message lists of one message type opened from the app menu, which passes no "USER": they
 * show the default user's messages (with related users' copies in list-display mode).
 */
public class MessageTabFragment extends MessageListTabFragment {
}
