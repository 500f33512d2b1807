/*
 * Shows one message and lets the user answer it, either through a list of questions or through a
 * single simple-reply button, and then posts the reply to the server. updateContent picks the
 * path. A message that is not a flexible reply goes to MessageDetailFragment. A message with reply
 * fields loads its questions (with retries), then the user's earlier replies, and then builds the
 * QuestionAdapter on the UI thread. Any other flexible message only gets the status buttons and
 * the simple-reply button. Button clicks lead through a confirm or password dialog to a POST to
 * /api/replyMessage, and a successful reply reloads the message. The questions, replies and
 * savedState fields carry data between these asynchronous steps.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewNonReplyFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewResultFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Fields such as message, messageType, appUser, customerInfo, application, tracker and
 * messageContainer are not declared here, so they come from BaseMessageDetailFragment or its
 * parents; every method below assumes message and messageType are already set when updateContent
 * runs.
 */
public class FlexibleMessageDetailFragment extends BaseMessageDetailFragment {
    /**
     * Set in onActivityCreated and read only in the submit paths, where the "messagePassword"
     * entry decides whether a stored password can be sent instead of asking for one.
     */
    protected SharedPreferences preferences;
    protected TextView expiryDateText, readExpiryDateText;
    protected LinearListView questionListView;
    protected Button sendReplyButton, viewResultButton, viewNonReplyButton, readButton;
    /**
     * Filled by loadReplies and handed to QuestionAdapter together with questions; it becomes an
     * empty list, never null, when the server gives no array.
     */
    protected ArrayList<MessageReplies> replies;
    /**
     * Replaced as a whole list on each successful loadQuestions; onClick walks it to check that
     * every question has an answer before sending.
     */
    protected ArrayList<MessageQuestions> questions;
    /**
     * Stays null until loadReplies has both lists, which is why onSaveInstanceState checks it;
     * onClick for the send button relies on it existing because that button only gets a listener
     * after the adapter path has run.
     */
    protected QuestionAdapter questionAdapter;
    /**
     * Keeps the restored bundle past onActivityCreated because the answers can only be put back
     * once the asynchronous loadReplies has built the adapter.
     */
    protected Bundle savedState = null;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root view's layout params are not
        // resolved against container; the SuppressLint annotation silences the lint warning for
        // exactly this call.
        View view = inflater.inflate(R.layout.fragment_flexible_detail, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        expiryDateText = (TextView) view.findViewById(R.id.expiryDate);
        readExpiryDateText = (TextView) view.findViewById(R.id.readExpiryDate);

        questionListView = (LinearListView) view.findViewById(R.id.questionListView);
        sendReplyButton = (Button) view.findViewById(R.id.sendReplyButton);
        viewNonReplyButton = (Button) view.findViewById(R.id.viewNonReplyButton);
        viewResultButton = (Button) view.findViewById(R.id.viewResultButton);
        readButton = (Button) view.findViewById(R.id.readButton);
        // Only the send and simple-reply buttons get the shared style; the two status buttons keep
        // the look from the layout.
        UIHelpers.setButtonStyle(sendReplyButton, getContext());
        UIHelpers.setButtonStyle(readButton, getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle is null on a fresh start, which makes loadReplies skip restoring answers.
        savedState = savedInstanceState;
        preferences = PreferenceHelper.getSharedPreferences(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's answer map is saved under "replyValues", the key loadReplies reads back;
        // nothing is saved if the adapter was never built.
        if (questionAdapter != null) outState.putSerializable("replyValues", questionAdapter.getAnswers());
        // The message type is saved under "messageTypeID"; this class never reads that key back
        // itself.
        if (message != null) outState.putInt("messageTypeID", message.messageTypeID);
    }

    @Override
    public void updateContent() {
        // The three cases are: a flexible message with reply fields goes to the question path; a
        // flexible message without reply fields shows only the status and simple-reply buttons;
        // any other message is handed to the plain detail fragment.
        if (message.isFlexibleReply) {
            updateReplyState();
            if (message.hasReplyFields()) {
                startLoadingQuestions();
                showStatusButtons();
            } else {
                showStatusButtons();
                showSimpleReplyButton();
            }
        } else {
            // The same arguments are passed on so the replacement fragment is told about the same
            // message this one was given.
            MessageDetailFragment fragment = new MessageDetailFragment();
            fragment.setArguments(getArguments());
            switchFragment(fragment);
        }
    }


    /**
     * Shows the message body and hides the reply views until loadReplies has decided how they
     * show.
     */
    public void updateReplyState() {
        loadBodyHtml();
        UIHelpers.hideViewsByTag(messageContainer, "reply");
    }

    /**
     * Called only from loadReplies once both lists are in. If the user may not reply for this
     * message type, the list is disabled and the method returns before the send button is touched,
     * so that button keeps whatever state the layout gave it.
     */
    public void setupReplyViews() {
        UIHelpers.showViewsByTag(messageContainer, "reply");
        if ((message.expiryDate == null || message.expiryDate.isEmpty())) {
            expiryDateText.setVisibility(View.GONE);
        } else {
            expiryDateText.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
        }
        if (!appUser.canReplyMessage(message.messageTypeID)) {
            questionListView.setEnabled(false);
            return;
        }

        // Replying is allowed when the deadline has not passed and either the user has not replied
        // yet or the message is editable. For example, a message already answered, not editable
        // and still open gives canReply false and leads to the dimmed "replied" label.
        boolean canReply = false;
        if (!message.hasUserReplies()) {
            // has no user replies
            if (!message.isActualExpired()) canReply = true; // reply time not expired
        } else {
            // has user replies
            if (message.isEditable() && !message.isActualExpired()) canReply = true; // editable to user and reply time not expired
        }

        // Every path starts from the disabled state with no listener, so a second call cannot
        // leave an old listener attached; only canReply turns the list and button back on.
        questionListView.setEnabled(false);
        sendReplyButton.setVisibility(View.VISIBLE);
        sendReplyButton.setEnabled(false);
        sendReplyButton.setOnClickListener(null);

        if (canReply) {
            questionListView.setEnabled(true);
            sendReplyButton.setEnabled(true);
            sendReplyButton.setOnClickListener(this);
        } else {
            // Reply no longer possible
            if (message.hasUserReplies()) {
                sendReplyButton.setText(R.string.message_item_replied);
                sendReplyButton.setAlpha(0.3F);
            } else {
                sendReplyButton.setText(R.string.message_expired);
                sendReplyButton.setBackgroundColor(0xFFE1E1E1);
            }
        }
    }


    /**
     * Both status buttons are shown only when the user may view the status for this message type;
     * otherwise they keep their layout visibility and have no listener.
     */
    public void showStatusButtons() {
        if(appUser.canViewStatus(message.messageTypeID)) {
            viewResultButton.setVisibility(View.VISIBLE);
            viewResultButton.setOnClickListener(this);
            viewNonReplyButton.setOnClickListener(this);
            viewNonReplyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the user may reply to this type and the message is a simple reply. The
     * expiry line shows only when an expiry date string is present.
     */
    public void showSimpleReplyButton() {
        if (!appUser.canReplyMessage(message.messageTypeID) || !message.isSimpleReply) return;
        if ((message.expiryDate == null || message.expiryDate.isEmpty())) {
            readExpiryDateText.setVisibility(View.GONE);
        } else {
            readExpiryDateText.setVisibility(View.VISIBLE);
            readExpiryDateText.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
        }
        // The button appears as active or dimmed whenever the user has already replied or the
        // deadline is still open. For example, replied and expired takes this first branch and
        // shows "replied", while not replied and expired falls to the grey expired state.
        if (message.hasSimpleReplied() || !message.isActualExpired()) {
            readButton.setEnabled(true);
            readButton.setVisibility(View.VISIBLE);
            // The label from the message type is set first and is then overwritten with the
            // "replied" text when a reply already exists.
            readButton.setText(messageType.getSimpleReplyName());
            if (!message.hasSimpleReplied()) {
                readButton.setOnClickListener(this);
            } else {
                readButton.setText(R.string.message_item_replied);
                readButton.setAlpha(0.3F);
                readButton.setOnClickListener(null);
            }
        } else {
            readButton.setText(R.string.message_expired);
            readButton.setBackgroundColor(0xFFE1E1E1);
            readButton.setVisibility(View.VISIBLE);
            readButton.setEnabled(false);
            readButton.setOnClickListener(null);
        }
    }

    /**
     * Always starts the retry counter at 0, so a retry chosen from the dialog gets a fresh set of
     * attempts.
     */
    public void startLoadingQuestions() {
        loadQuestions(0);
    }

    /**
     * Without an application object or network the retry dialog is shown at once and no request is
     * made. The progress view stays up across retries and across the hand-off to loadReplies,
     * which is where it is hidden on success.
     */
    public void loadQuestions(final int attempt) {
        if (application == null || !application.isNetworkAvailable()) {
            showRetryDialog();
            return;
        }
        showProgress(false);
        AppManager.fetchMessageQuestions(message.messageID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                // Attempts run from 0 to 5, so up to six requests are made, 500 ms apart. For
                // example, if attempt 5 fails too, progress is hidden and the user is asked to
                // retry.
                if (attempt < 5) {
                    application.getExecutor().schedule(new Runnable() {
                        @Override
                        public void run() {
                            loadQuestions(attempt + 1);
                        }
                    }, 500, TimeUnit.MILLISECONDS);
                } else {
                    hideProgress();
                    showRetryDialog();
                }
            }

            @Override
            public void onResult(JsonElement jsonElement) {
                // A response that is not a JSON array counts as a failure and goes to the retry
                // dialog without further attempts.
                if(jsonElement.isJsonArray()) {
                    questions = new ArrayList<MessageQuestions>();
                    JsonArray array = jsonElement.getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        // Each element is parsed into one MessageQuestions in server order;
                        // loadReplies starts only after the whole array has been read.
                        MessageQuestions question = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), MessageQuestions.class);
                        questions.add(question);
                    }
                    loadReplies();
                } else {
                    hideProgress();
                    showRetryDialog();
                }
            }
        });
    }

    /**
     * Confirming restarts the question loading from attempt 0; declining leaves this screen by
     * popping the fragment.
     */
    public void showRetryDialog() {
        UIHelpers.showConfirmDialog(getActivity(), R.string.network_retry_title, R.string.network_retry_message, new Runnable() {
            @Override
            public void run() {
                startLoadingQuestions();
            }
        }, new Runnable() {
            @Override
            public void run() {
                popFragment();
            }
        });
    }

    /**
     * Progress shown in loadQuestions is hidden here, on either outcome. On error the adapter is
     * not built and the retry dialog is shown, as for the questions.
     */
    public void loadReplies() {
        // Replies are looked up by the message's statusID, not its messageID.
        AppManager.fetchMessageReplies(message.statusID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                hideProgress();
                showRetryDialog();
            }

            @Override
            public void onResult(JsonElement jsonElement) {
                // The list is reset on each call, so a null or non-array response still gives the
                // adapter an empty list and the questions show without earlier answers.
                replies = new ArrayList<>();
                if((jsonElement != null) && jsonElement.isJsonArray()) {
                    JsonArray array = jsonElement.getAsJsonArray();
                    for(int i = 0; i < array.size(); i++) {
                        MessageReplies reply = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), MessageReplies.class);
                        replies.add(reply);
                    }
                }
                // All view changes, including building the adapter, are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reply views are set up before the adapter is attached, so the list's
                        // enabled state is decided by setupReplyViews and not by the adapter.
                        setupReplyViews();
                        questionAdapter = new QuestionAdapter(
                                getActivity(), questionListView, questions, replies);

                        // Answers typed before a configuration change replace those built from the
                        // server replies. The bundle is then cleared so a later reload, for
                        // example after a successful reply, shows the fresh server data.
                        if(savedState != null && savedState.containsKey("replyValues")) {
                            questionAdapter.setAnswers((HashMap<Integer, String>)savedState.getSerializable("replyValues"));
                            savedState = null;
                        }
                        questionListView.setAdapter(questionAdapter);
                        hideProgress();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The base class gets the click first; the branches below handle only this screen's four
        // buttons.
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.viewResultButton) {
            ViewResultFragment fragment = new ViewResultFragment();
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            fragment.setArguments(args);
            pushFragment(fragment);
        } else if (id == R.id.sendReplyButton) {
            // Answers are looked up by each question's questionNumber. The first question with an
            // empty answer shows a toast naming it and stops, so nothing is sent until every
            // question is answered.
            HashMap<Integer, String> answers = questionAdapter.getAnswers();
            for (MessageQuestions question : questions) {
                if (answers.get(question.questionNumber).isEmpty()) {
                    // not completed
                    if (question.getQuestionType() == MessageQuestions.QuestionType.singleChoice ||
                            question.getQuestionType() == MessageQuestions.QuestionType.multipleChoice)
                        UIHelpers.showToast(getActivity(),
                                getActivity().getString(R.string.message_detail_select_options) + " \"" + question.questionTitle + "\"");
                    else
                        UIHelpers.showToast(getActivity(),
                                getActivity().getString(R.string.message_detail_answer_question) + " \"" + question.questionTitle + "\"");
                    return;
                }
            }

            // Only reached after every question passed the check; the full answer map is sent, not
            // just the changed entries.
            submitReply(answers);
        } else if (id == R.id.viewNonReplyButton) {
            ViewNonReplyFragment fragment = new ViewNonReplyFragment();
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            fragment.setArguments(args);
            pushFragment(fragment);
        } else if (id == R.id.readButton) {
            submitSimpleReply();
        }
    }

    /**
     * Builds the callback that does the actual send, then picks the dialog that will call it.
     * run() means no password was typed and maps to onPasswordEntered(null).
     */
    public void submitReply(final HashMap<Integer, String> answers) {
        UIHelpers.ConfirmPasswordInterface confirm = new UIHelpers.ConfirmPasswordInterface() {
            @Override
            public void run() {
                onPasswordEntered(null);
            }

            @Override
            public void onPasswordEntered(EditText editText) {
                showProgress(false);

                // Besides the IDs, this full reply sends userReply "1" and the messageReplies
                // array, neither of which the simple reply sends.
                final Map<String, String> map = new WeakHashMap<>();
                map.put("statusID", Integer.toString(message.statusID));
                map.put("messageID", Integer.toString(message.messageID));
                map.put("userID", Integer.toString(appUser.userID));
                map.put("userReply", "1");
                // Each answer becomes one object with the adapter's question ID and the answer
                // text. For example, answers {1:"A"} give [{"questionID": id of question 1,
                // "replyValue": "A"}].
                JsonArray jsonArray = new JsonArray();
                for (Map.Entry entry : answers.entrySet()) {
                    JsonObject object = new JsonObject();
                    object.addProperty("questionID", questionAdapter.getQuestionId((int) entry.getKey()));
                    object.addProperty("replyValue", (String) entry.getValue());
                    jsonArray.add(object);
                }
                map.put("messageReplies", jsonArray.toString());

                // A typed password is encoded and the keyboard is hidden. With no typed password,
                // the stored value is sent as stored only when the type has password validation
                // and the value is non-empty; otherwise no password field is sent.
                String savedPassword = preferences.getString("messagePassword", "");
                if (editText != null) {
                    map.put("password", APIHelper.encodePassword(editText.getText().toString()));
                    UIHelpers.hideKeyboard(getContext(), editText.getWindowToken());
                } else if (messageType.enablePasswordValidation && !savedPassword.equals("")) {
                    map.put("password", savedPassword);
                }

                APIHttpClient.post("/api/replyMessage", map, new APIHttpClient.FutureCallback() {
                    @Override
                    public void onGetData(int status, Object data) {
                        // Every response with data, whatever its status code, goes to
                        // handleReplyResponse.
                        handleReplyResponse(status, (JsonObject) data);
                    }

                    @Override
                    public void onException(int status, Exception e) {
                        runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              hideProgress();
                                          }
                                      }
                        );

                        // Dialogs appear only when an exception is given: 403 shows the reply
                        // error, 400 the missing-answer message, and any other status the network
                        // error. The "Reply" event with value 0 is sent in every case.
                        if (e != null) {
                            if (status == 403) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            } else if (status == 400) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                            } else {
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                            }
                            e.printStackTrace();
                        }
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Message")
                                .setAction("Reply")
                                .setValue(0L) // Value of event
                                .build());
                    }

                    public void handleReplyResponse(int status, JsonObject jsonObject) {
                        runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              hideProgress();
                                          }
                                      }
                        );
                        // A non-200 status is reported as a network error. A 200 is judged by the
                        // boolean "success" field, and the event value is 1 only for a successful
                        // reply.
                        if (status != 200) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Message")
                                    .setAction("ReplyResult")
                                    .setValue(0L) // Value of event
                                    .build());
                            UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                        } else {
                            if (jsonObject.get("success").getAsBoolean()) {
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Message")
                                        .setAction("ReplyResult")
                                        .setValue(1L) // Value of event
                                        .build());
                                // The success text depends on modifyBeforeDeadline. Closing the
                                // dialog reloads the message, which runs the whole load path again
                                // with the new replies.
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title,
                                        message.modifyBeforeDeadline ? R.string.message_reply_success_message2 : R.string.message_reply_success_message,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                loadMessage();
                                            }
                                        });
                            } else {
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Message")
                                        .setAction("ReplyResult")
                                        .setValue(0L) // Value of event
                                        .build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            }
                        }
                    }
                });
            }
        };

        // When both the customer and the user have reply confirmation on, a stored password with
        // validation enabled only needs a plain confirm, because the callback then sends the
        // stored value. Otherwise the password dialog is shown. With confirmation off, a plain
        // confirm is shown, and the callback may still send a stored password.
        if (customerInfo.replyMessageConfirm && appUser.isReplyConfirm()) {
            String savedPassword = preferences.getString("messagePassword", "");
            if (messageType.enablePasswordValidation && !savedPassword.equals(""))
                UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirm);
            else
                UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_password_confirm_message, confirm);
        } else {
            UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirm);
        }
    }

    /**
     * Same flow as submitReply, but only the IDs and an optional password are posted, and the
     * success dialog always uses the plain success text.
     */
    public void submitSimpleReply() {
        UIHelpers.ConfirmPasswordInterface confirm = new UIHelpers.ConfirmPasswordInterface() {
            @Override
            public void run() {
                onPasswordEntered(null);
            }

            @Override
            public void onPasswordEntered(EditText editText) {
                showProgress(false);

                final Map<String, String> map = new WeakHashMap<>();
                map.put("statusID", Integer.toString(message.statusID));
                map.put("messageID", Integer.toString(message.messageID));
                map.put("userID", Integer.toString(appUser.userID));
                // The stored password is read only when validation is enabled. The else-if below
                // checks validation before comparing, so the null value is never compared.
                String savedPassword = null;
                if (messageType.enablePasswordValidation) {
                    savedPassword = preferences.getString("messagePassword", "");
                }
                if (editText != null) {
                    map.put("password", APIHelper.encodePassword(editText.getText().toString()));
                    // The keyboard is closed here through the system InputMethodManager directly,
                    // using the password field's window token.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                } else if (messageType.enablePasswordValidation && !savedPassword.equals("")) {
                    map.put("password", savedPassword);
                }

                APIHttpClient.post("/api/replyMessage", map, new APIHttpClient.FutureCallback() {
                    @Override
                    public void onGetData(int status, Object data) {
                        handleReplyResponse(status, (JsonObject) data);
                    }

                    @Override
                    public void onException(int status, Exception e) {
                        runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              hideProgress();
                                          }
                                      }
                        );

                        if (e != null) {
                            if (status == 403) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            } else if (status == 400) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                            } else {
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                            }
                            e.printStackTrace();
                        }
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Message")
                                .setAction("Reply")
                                .setValue(0L) // Value of event
                                .build());
                    }

                    public void handleReplyResponse(int status, JsonObject jsonObject) {
                        runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              hideProgress();
                                          }
                                      }
                        );
                        if (status != 200) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Message")
                                    .setAction("ReplyResult")
                                    .setValue(0L) // Value of event
                                    .build());
                            UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                        } else {
                            if (jsonObject.get("success").getAsBoolean()) {
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Message")
                                        .setAction("ReplyResult")
                                        .setValue(1L) // Value of event
                                        .build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title, R.string.message_reply_success_message, new Runnable() {
                                    @Override
                                    public void run() {
                                        loadMessage();
                                    }
                                });
                            } else {
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Message")
                                        .setAction("ReplyResult")
                                        .setValue(0L) // Value of event
                                        .build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            }
                        }
                    }
                });
            }
        };

        if (customerInfo.replyMessageConfirm && appUser.isReplyConfirm()) {
            String savedPassword = preferences.getString("messagePassword", "");
            if (messageType.enablePasswordValidation && !savedPassword.equals(""))
                UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirm);
            else
                UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_password_confirm_message, confirm);
        } else {
            UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirm);
        }
    }

    @Override
    public void onContentReady() {
        UIHelpers.MessageListTabInputPasswordInterface confirm = new UIHelpers.MessageListTabInputPasswordInterface() {
            @Override
            public void onPasswordValidated(JsonElement jsonElement) {

            }

            @Override
            public void run() {

            }

            @Override
            public void onPasswordCleared(Dialog dialog) {
                dialog.dismiss();
                switchFragment(new MainFragment());
            }
        };
        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), confirm);

    }
}
