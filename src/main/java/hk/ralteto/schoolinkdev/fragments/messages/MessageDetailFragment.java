/*
 * Shows a message's reply area, with up to five reply fields, and sends the user's answers to the
 * server. Each field is either a set of radio options (multiple choice, or a range of numbers) or
 * a free-text box. updateContent builds the fields from the message's titles, types and options,
 * then locks them and shows the saved answers if the user has already replied, the message has
 * expired or the user may not reply. Clicking send reads every field the message has, stops at the
 * first one left empty, asks for confirmation (with a password when configured) and posts the
 * answers. On success the stored Messages record is updated and saved, and the reply state is
 * redrawn. message, messageType, appUser, customerInfo and messageContainer are inherited, not
 * declared here.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One listener serves the result, non-reply and send buttons; onClick tells them apart by view id
 * after giving the superclass its turn.
 */
public class MessageDetailFragment extends BaseMessageDetailFragment implements View.OnClickListener {
  /**
   * Container k holds the views for the message's k-th reply field: the replyTitle text, the
   * replyRadioGroup and the replyField edit box, found inside the container by id.
   */
  private LinearLayout replyContainer1, replyContainer2, replyContainer3, replyContainer4,
      replyContainer5;
  private TextView expiryDateText;

  /**
   * updateReplyState sets these to VISIBLE only when the user may view the reply status of this
   * message type.
   */
  protected Button viewResultButton, viewNonReplyButton;
  private Button sendReplyButton;

  @Override
  @SuppressLint("InflateParams")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without a parent, so no layout params come from the container; the SuppressLint
    // silences the lint warning about that.
    return inflater.inflate(R.layout.fragment_detail, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // All view references below are filled here, so updateContent and onClick depend on this
    // running first.
    super.onViewCreated(view, savedInstanceState);
    replyContainer1 = (LinearLayout) view.findViewById(R.id.replyContainer1);
    replyContainer2 = (LinearLayout) view.findViewById(R.id.replyContainer2);
    replyContainer3 = (LinearLayout) view.findViewById(R.id.replyContainer3);
    replyContainer4 = (LinearLayout) view.findViewById(R.id.replyContainer4);
    replyContainer5 = (LinearLayout) view.findViewById(R.id.replyContainer5);
    expiryDateText = (TextView) view.findViewById(R.id.expiryDate);
    viewResultButton = (Button) view.findViewById(R.id.viewResultButton);
    viewNonReplyButton = (Button) view.findViewById(R.id.viewNonReplyButton);
    sendReplyButton = (Button) view.findViewById(R.id.sendReplyButton);
    UIHelpers.setButtonStyle(sendReplyButton, getContext());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void updateContent() {
    // Order matters: setupReplyViews creates the radio buttons, and updateReplyState then disables
    // them and checks the saved answer; reversed, showUserReply would find no buttons to mark.
    setupReplyViews();
    updateReplyState();
    loadBodyHtml();
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    int viewId = view.getId();

    if (viewId == R.id.viewResultButton) {
      ViewResultFragment fragment = new ViewResultFragment();
      Bundle args = new Bundle();
      // The target fragment reads the message id from its arguments under the key "messageID".
      args.putInt("messageID", this.message.messageID);
      fragment.setArguments(args);
      pushFragment(fragment);
    } else if (viewId == R.id.sendReplyButton) {
      // Fields the message lacks are sent as empty strings, so the request always carries all five
      // userReply keys.
      String reply1 = "";
      if (this.message.hasReplyField1()) {
        reply1 = getReplyAnswer(replyContainer1, this.message.replyType, this.message.replyTitle);
        // A null answer means validation failed and a toast or field error is already showing;
        // returning here stops the whole submission, so no partial reply is sent.
        if (reply1 == null) return;
      }

      String reply2 = "";
      if (this.message.hasReplyField2()) {
        reply2 = getReplyAnswer(replyContainer2, this.message.reply2Type, this.message.reply2Title);
        if (reply2 == null) return;
      }

      String reply3 = "";
      if (this.message.hasReplyField3()) {
        reply3 = getReplyAnswer(replyContainer3, this.message.reply3Type, this.message.reply3Title);
        if (reply3 == null) return;
      }

      String reply4 = "";
      if (this.message.hasReplyField4()) {
        reply4 = getReplyAnswer(replyContainer4, this.message.reply4Type, this.message.reply4Title);
        if (reply4 == null) return;
      }

      String reply5 = "";
      if (this.message.hasReplyField5()) {
        reply5 = getReplyAnswer(replyContainer5, this.message.reply5Type, this.message.reply5Title);
        if (reply5 == null) return;
      }

      submitReply(reply1, reply2, reply3, reply4, reply5);
    } else if (viewId == R.id.viewNonReplyButton) {
      ViewNonReplyFragment fragment = new ViewNonReplyFragment();
      Bundle args = new Bundle();
      args.putInt("messageID", this.message.messageID);
      fragment.setArguments(args);
      pushFragment(fragment);
    }
  }

  /**
   * Returns the label of the checked radio button for multipleChoice and number fields, or the
   * typed text for freeText. It returns null after warning the user when nothing is chosen or
   * typed. For any other type, reply stays null and no warning is shown.
   */
  public String getReplyAnswer(LinearLayout viewGroup, String replyType, String replyTitle) {
    String reply = null;

    if (replyType.equals("multipleChoice") || replyType.equals("number")) {
      RadioGroup radioGroup = (RadioGroup) viewGroup.findViewById(R.id.replyRadioGroup);
      // With nothing checked the id is -1, findViewById returns null and the toast path runs.
      int radioButtonID = radioGroup.getCheckedRadioButtonId();
      RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioButtonID);
      if (radioButton != null) {
        // The button's visible label is the answer sent, so a number field on option 5 sends "5".
        reply = radioButton.getText().toString();
      } else {
        UIHelpers.showToast(getActivity(),
            getActivity().getString(R.string.message_detail_select_options) + " " + replyTitle);
        reply = null;
      }
    } else if (replyType.equals("freeText")) {
      // replyType freeText
      EditText replyField = (EditText) viewGroup.findViewById(R.id.replyField);
      // Any typed character counts, including only spaces.
      if (replyField.getText().length() > 0) {
        reply = replyField.getText().toString();
      } else {
        replyField.setError(getString(R.string.message_detail_required_field));
        reply = null;
      }
    }

    return reply;
  }

  public void setupReplyViews() {
    viewResultButton.setOnClickListener(this);
    viewNonReplyButton.setOnClickListener(this);

    // Homework messages show the expiry views even when they have no reply fields.
    if (this.message.isHomework) {
      UIHelpers.showViewsByTag(this.messageContainer, "expiry");

      // With no expiry date the date line is hidden, although the other expiry-tagged views stay
      // shown.
      if (this.message.expiryDate != null && !this.message.expiryDate.isEmpty()) {
        expiryDateText.setText(getString(R.string.message_expiry_date) + " "
            + this.message.getExpiryDate(getString(R.string.expiry_date_format)));
      } else {
        expiryDateText.setVisibility(View.GONE);
      }
    }

    // Both this branch and the homework branch can run for the same message; they set the same
    // expiry text, so running twice changes nothing.
    if (this.messageType.replyField && this.message.hasReplyFields()) {
      UIHelpers.showViewsByTag(this.messageContainer, "expiry");
      UIHelpers.showViewsByTag(this.messageContainer, "reply");

      if (this.message.expiryDate != null && !this.message.expiryDate.isEmpty()) {
        expiryDateText.setText(getString(R.string.message_expiry_date) + " "
            + this.message.getExpiryDate(getString(R.string.expiry_date_format)));
      } else {
        expiryDateText.setVisibility(View.GONE);
      }

      // Each present field is filled from its own numbered group of title, type, range and option
      // values; absent fields have their container hidden.
      if (this.message.hasReplyField1()) {
        setupReplyField(replyContainer1, this.message.replyTitle, this.message.replyType,
            this.message.replyNumberStart, this.message.replyNumberEnd, this.message.replyOption1,
            this.message.replyOption2, this.message.replyOption3, this.message.replyOption4,
            this.message.replyOption5);
      } else {
        replyContainer1.setVisibility(View.GONE);
      }

      if (this.message.hasReplyField2()) {
        setupReplyField(replyContainer2, this.message.reply2Title, this.message.reply2Type,
            this.message.reply2NumberStart, this.message.reply2NumberEnd,
            this.message.reply2Option1, this.message.reply2Option2, this.message.reply2Option3,
            this.message.reply2Option4, this.message.reply2Option5);
      } else {
        replyContainer2.setVisibility(View.GONE);
      }

      if (this.message.hasReplyField3()) {
        setupReplyField(replyContainer3, this.message.reply3Title, this.message.reply3Type,
            this.message.reply3NumberStart, this.message.reply3NumberEnd,
            this.message.reply3Option1, this.message.reply3Option2, this.message.reply3Option3,
            this.message.reply3Option4, this.message.reply3Option5);
      } else {
        replyContainer3.setVisibility(View.GONE);
      }

      if (this.message.hasReplyField4()) {
        setupReplyField(replyContainer4, this.message.reply4Title, this.message.reply4Type,
            this.message.reply4NumberStart, this.message.reply4NumberEnd,
            this.message.reply4Option1, this.message.reply4Option2, this.message.reply4Option3,
            this.message.reply4Option4, this.message.reply4Option5);
      } else {
        replyContainer4.setVisibility(View.GONE);
      }

      if (this.message.hasReplyField5()) {
        setupReplyField(replyContainer5, this.message.reply5Title, this.message.reply5Type,
            this.message.reply5NumberStart, this.message.reply5NumberEnd,
            this.message.reply5Option1, this.message.reply5Option2, this.message.reply5Option3,
            this.message.reply5Option4, this.message.reply5Option5);
      } else {
        replyContainer5.setVisibility(View.GONE);
      }
    } else {
      // Messages of a type without reply fields, or without any field set, hide every reply-tagged
      // view.
      UIHelpers.hideViewsByTag(this.messageContainer, "reply");
    }
  }

  public void setupReplyField(LinearLayout viewGroup, String title, String type, int startFrom,
      int endAt, String replyOption1, String replyOption2, String replyOption3, String replyOption4,
      String replyOption5) {
    TextView textView = (TextView) viewGroup.findViewById(R.id.replyTitle);
    textView.setText(title);
    // The send button gets its listener only while at least one field is being built;
    // updateReplyState may later remove it.
    sendReplyButton.setOnClickListener(this);

    // Each type hides the views it does not use. A type outside these three leaves both the radio
    // group and the text box visible.
    if (type.equals("multipleChoice")) {
      UIHelpers.hideViewsByTag(viewGroup, "reply_text");
      setRadioOptions(viewGroup, replyOption1, replyOption2, replyOption3, replyOption4,
          replyOption5);
    } else if (type.equals("freeText")) {
      UIHelpers.hideViewsByTag(viewGroup, "reply_radio");
    } else if (type.equals("number")) {
      UIHelpers.hideViewsByTag(viewGroup, "reply_text");
      setNumberOptions(viewGroup, startFrom, endAt);
    }
  }

  /**
   * Shows a saved answer read-only. Every radio button is disabled and the one whose label equals
   * replyContent is checked; if none matches, nothing is checked. Free-text answers are written
   * into the box, which is then disabled.
   */
  public void showUserReply(LinearLayout viewGroup, String replyType, String replyContent) {
    if (replyType.equals("multipleChoice") || replyType.equals("number")) {
      RadioGroup radioGroup = (RadioGroup) viewGroup.findViewById(R.id.replyRadioGroup);
      for (int i = 0; i < radioGroup.getChildCount(); i++) {
        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
        radioButton.setEnabled(false);
        if (radioButton.getText().toString().equals(replyContent)) {
          radioButton.setChecked(true);
        }
      }
    } else if (replyType.equals("freeText")) {
      EditText replyField = (EditText) viewGroup.findViewById(R.id.replyField);
      replyField.setText(replyContent);
      replyField.setEnabled(false);
    }
  }

  /**
   * Locks the form whenever replying is not allowed, and reveals the status buttons for users who
   * may view reply status.
   */
  public void updateReplyState() {
    if (this.messageType.replyField && this.message.hasReplyFields()) {
      // can only reply if there is no user reply, the message is not expired and the user may reply
      if (this.message.hasUserReplies() || this.message.isExpired()
          || !this.appUser.canReplyMessage(this.message.messageTypeID)) {
        if (this.message.hasReplyField1()) {
          showUserReply(replyContainer1, this.message.replyType, this.message.userReply);
        }

        if (this.message.hasReplyField2()) {
          showUserReply(replyContainer2, this.message.reply2Type, this.message.userReply2);
        }

        if (this.message.hasReplyField3()) {
          showUserReply(replyContainer3, this.message.reply3Type, this.message.userReply3);
        }

        if (this.message.hasReplyField4()) {
          showUserReply(replyContainer4, this.message.reply4Type, this.message.userReply4);
        }

        if (this.message.hasReplyField5()) {
          showUserReply(replyContainer5, this.message.reply5Type, this.message.userReply5);
        }


        // The listener is removed as well as the button being disabled, so a click that still gets
        // through has no effect.
        sendReplyButton.setOnClickListener(null);
        sendReplyButton.setEnabled(false);
        // An expired message the user has not answered, and may still answer, keeps a visible grey
        // button labelled as expired.
        if (this.message.isExpired()) {
          sendReplyButton.setText(R.string.message_expired);
          sendReplyButton.setBackgroundColor(0xFFE1E1E1);
        }

        // If the user has already replied or may not reply, the button is hidden whether or not
        // the message has expired.
        if (this.message.hasUserReplies()
            || !this.appUser.canReplyMessage(this.message.messageTypeID)) {
          sendReplyButton.setVisibility(View.GONE);
        }
      }
      // Checked only when the message has reply fields, so messages without replies never show
      // these buttons.
      if (this.appUser.canViewStatus(this.message.messageTypeID)) {
        viewResultButton.setVisibility(View.VISIBLE);
        viewNonReplyButton.setVisibility(View.VISIBLE);
      }
    }
  }

  public void addRadioOption(RadioGroup radioGroup, String option) {
    // A new button is made for every option. RadioGroup gives each added child that has no id a
    // generated one, which getCheckedRadioButtonId relies on.
    RadioButton radioButton = new RadioButton(getActivity());
    radioButton.setText(option);
    ViewGroup.LayoutParams layoutParams =
        new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    radioButton.setLayoutParams(layoutParams);
    radioGroup.addView(radioButton);
  }

  public void setRadioOptions(LinearLayout viewGroup, String replyOption1, String replyOption2,
      String replyOption3, String replyOption4, String replyOption5) {
    RadioGroup radioGroup = (RadioGroup) viewGroup.findViewById(R.id.replyRadioGroup);
    // Clearing first keeps a second updateContent from duplicating the options.
    radioGroup.removeAllViews();
    // Empty option strings are skipped, so a message with three options gets three buttons. The
    // options must not be null, as equals is called on them.
    if (!replyOption1.equals("")) {
      addRadioOption(radioGroup, replyOption1);
    }
    if (!replyOption2.equals("")) {
      addRadioOption(radioGroup, replyOption2);
    }
    if (!replyOption3.equals("")) {
      addRadioOption(radioGroup, replyOption3);
    }
    if (!replyOption4.equals("")) {
      addRadioOption(radioGroup, replyOption4);
    }
    if (!replyOption5.equals("")) {
      addRadioOption(radioGroup, replyOption5);
    }
  }

  public void setNumberOptions(LinearLayout viewGroup, int startFrom, int endAt) {
    RadioGroup radioGroup = (RadioGroup) viewGroup.findViewById(R.id.replyRadioGroup);
    radioGroup.removeAllViews();
    // The range is inclusive: start 1 and end 5 give the buttons "1" to "5". A start above the end
    // leaves the group empty.
    for (int i = startFrom; i <= endAt; i++) {
      addRadioOption(radioGroup, Integer.toString(i));
    }
  }

  public void submitReply(final String reply1, final String reply2, final String reply3,
      final String reply4, final String reply5) {
    // The plain confirm dialog calls run, which sends without a password. The password dialog
    // calls onPasswordEntered with its field, which adds the encoded password.
    UIHelpers.ConfirmPasswordInterface callback = new UIHelpers.ConfirmPasswordInterface() {
      @Override
      public void run() {
        this.onPasswordEntered(null);
      }

      @Override
      public void onPasswordEntered(EditText passwordField) {
        showProgress();

        Map<String, String> params = new WeakHashMap<String, String>();
        // The answers are sent with the message's status id, message id and the current user's id.
        params.put("statusID", Integer.toString(message.statusID));
        params.put("messageID", Integer.toString(message.messageID));
        params.put("userID", Integer.toString(appUser.userID));
        params.put("userReply", reply1);
        params.put("userReply2", reply2);
        params.put("userReply3", reply3);
        params.put("userReply4", reply4);
        params.put("userReply5", reply5);

        if (passwordField != null) {
          // The password is encoded by APIHelper before it is sent, and the keyboard opened for
          // the dialog is then dismissed.
          params.put("password", APIHelper.encodePassword(passwordField.getText().toString()));

          // hide keyboard
          InputMethodManager imm =
              (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }

        // Either callback hides the progress indicator started above through runOnUiThread.
        APIHttpClient.post("/api/replyMessage", params, new APIHttpClient.FutureCallback() {
          @Override
          public void onGetData(int statusCode, Object result) {
            handleResponse(statusCode, (JsonObject) result);
          }

          @Override
          public void onException(int statusCode, Exception e) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                hideProgress();
              }
            });

            // A dialog appears only when an exception is given. 403 shows the reply error, 400
            // shows the missing-answer message, and any other status shows the network error.
            if (e != null) {
              if (statusCode == 403) {
                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title,
                    R.string.message_reply_error_message, null);
              } else if (statusCode == 400) {
                UIHelpers.showMessageDialog(getActivity(),
                    R.string.message_reply_missing_answer_title,
                    R.string.message_reply_missing_answer_message, null);
              } else {
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title,
                    R.string.network_error_message, null);
              }

              e.printStackTrace();
            }
          }

          public void handleResponse(int statusCode, final JsonObject result) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                hideProgress();
              }
            });

            // Only a 200 status whose JSON has success set to true counts as accepted; any other
            // response shows an error dialog and leaves the form as it was.
            if (statusCode == 200) {
              if (result.get("success").getAsBoolean()) {
                // The stored record is looked up by message and user id. If none is found, message
                // keeps its old fields with no user replies, so updateReplyState leaves the form
                // editable.
                Messages replyMessage = Messages.findMessage(message.messageID, message.userID);
                if (replyMessage != null) {
                  replyMessage.userReply = reply1;
                  replyMessage.userReply2 = reply2;
                  replyMessage.userReply3 = reply3;
                  replyMessage.userReply4 = reply4;
                  replyMessage.userReply5 = reply5;
                  replyMessage.save();

                  // Swapping in the saved record lets updateReplyState see the new user replies
                  // and lock the form.
                  message = replyMessage;
                }

                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    ((MainActivity) getActivity()).fetchMessages(true);
                    updateReplyState();
                  }
                });

              } else {
                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title,
                    R.string.message_reply_error_message, null);
              }
            } else {
              UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title,
                  R.string.network_error_message, null);
            }
          }
        });
      }
    };

    // The password prompt is used only when the customer requires reply confirmation and the user
    // has it turned on; otherwise a plain confirm dialog is shown.
    if (this.customerInfo.replyMessageConfirm && this.appUser.isReplyConfirm()) {
      UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title,
          R.string.message_detail_password_confirm_message, callback);
    } else {
      UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title,
          R.string.message_detail_confirm_message, callback);
    }
  }

  /**
   * Shows the message-list password dialog once content is ready. Validation does nothing further
   * here; clearing the password dismisses the dialog and switches to MainFragment.
   */
  @Override
  public void onContentReady() {
    // check if the password is valid
    final UIHelpers.MessageListTabInputPasswordInterface callback =
        new UIHelpers.MessageListTabInputPasswordInterface() {
          @Override
          public void run() {}

          @Override
          public void onPasswordValidated(JsonElement user) {

          }

          @Override
          public void onPasswordCleared(Dialog dialog) {
            dialog.dismiss();
            switchFragment(new MainFragment());
          }
        };

    UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), callback);
  }
}
