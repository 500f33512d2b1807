/*
 * Builds the views of a questionnaire and keeps the answers in maps keyed by question number,
 * which also serves as the 1-based position in the questions list. The constructor seeds the
 * answers and enabled flags from earlier replies. getView then draws each question from those maps
 * as radio buttons, a multiple-choice list or a text field. Radio and choice edits end in
 * saveAnswer, which stores the value, applies the unique-answer rules among siblings, re-evaluates
 * which dependent questions are enabled and redraws the list. A dependent question that is
 * switched off holds the answer "NA", and the host list's enabled state decides whether any
 * question can be edited.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions.QuestionType;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.ui.MultipleChoiceListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.XMLReader;

public class QuestionAdapter extends BaseAdapter implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, MultipleChoiceListView.MultipleChoiceListener {

    /**
     * Writes the field's full text into answers after each change, reading the question from the
     * EditText's tag; it bypasses saveAnswer, so typing triggers no dependency pass or redraw.
     */
    public class QuestionTextWatcher implements TextWatcher {
        private EditText editText;

        public QuestionTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            MessageQuestions question = (MessageQuestions) editText.getTag();
            answers.put(question.questionNumber, arg0.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    private Context context;

    private List<MessageQuestions> questions;
    /**
     * Maps question number to whether its inputs are editable; getView unboxes these values, so
     * every question needs an entry, and the constructor puts one for each.
     */
    private HashMap<Integer, Boolean> enabledMap = new HashMap<Integer, Boolean>();
    /**
     * Maps question number to answer text; multiple-choice answers are joined with "--;;--", an
     * empty string means unanswered, and "NA" marks a disabled dependent question.
     */
    private HashMap<Integer, String> answers = new HashMap<Integer, String>();
    /**
     * Keyed by questionID, not by question number.
     */
    private HashMap<Integer, MessageReplies> replies;
    /**
     * Maps question number to its questionID for getQuestionId.
     */
    private HashMap<Integer, Integer> questionIds;

    private LinearListView listView;
    private LayoutInflater inflater;
    /**
     * For unique-answer questions, holds the answers already taken by siblings in the same
     * uniqueIdentifier group; getView disables radio buttons whose text is listed here.
     */
    private HashMap<Integer, ArrayList<String>> selectedOptions = new HashMap<Integer, ArrayList<String>>();

    public QuestionAdapter(Context context, LinearListView listView, List<MessageQuestions> questions, List<MessageReplies> messageReplies) {
        this.context = context;
        this.listView = listView;

        inflater = LayoutInflater.from(this.context);

        // Create lookup tables for the relationship between question number
        // and questionID, as well as a lookup table for the provided replies
        this.questions = questions;
        this.questionIds = new HashMap<Integer, Integer>();
        this.replies = new HashMap<Integer, MessageReplies>();

        // Replies are indexed first so that each question below can look up its reply by
        // questionID.
        for (MessageReplies r : messageReplies)
            replies.put(r.questionID, r);

        // Questions are handled in list order, so a parent's enabled flag and answer must be set
        // before its dependants are reached; dependQuestion is read as a 1-based position, e.g.
        // dependQuestion 2 refers to questions.get(1).
        for (MessageQuestions question : questions) {
            questionIds.put(question.questionNumber, question.questionID);

            if (replies.containsKey(question.questionID)) {
                answers.put(question.questionNumber, replies.get(question.questionID).replyValue);

                if (question.hasDependency()) {
                    int dependQuestion = question.getDependQuestion();
                    String dependValue = question.getDependValue();
                    // As in saveAnswer: with no dependValue the child follows its parent, and a
                    // multiple-choice parent matches when any of its choices is the dependValue.
                    List<String> parentAnswers = questions.get(dependQuestion - 1).getQuestionType() == QuestionType.multipleChoice
                            ? Arrays.asList(answers.get(dependQuestion).split("--;;--")) : Arrays.asList(answers.get(dependQuestion));
                    if (enabledMap.get(dependQuestion) && (dependValue == null || parentAnswers.contains(dependValue))) {
                        enabledMap.put(question.questionNumber, isListEnabled());
                    } else {
                        enabledMap.put(question.questionNumber, false);
                    }
                } else {
                    // Going through isListEnabled makes every question read-only whenever the host
                    // list is disabled.
                    enabledMap.put(question.questionNumber, isListEnabled());
                }
            } else {
                // A dependent question without a reply starts disabled with the answer "NA";
                // saveAnswer on its parent can enable it later.
                if (question.hasDependency()) {
                    enabledMap.put(question.questionNumber, false);
                    answers.put(question.questionNumber, "NA");
                } else {
                    enabledMap.put(question.questionNumber, isListEnabled());
                    answers.put(question.questionNumber, "");
                }
            }

            // Every question gets an empty list, so saveAnswer and getView can fetch it without
            // null checks.
            selectedOptions.put(question.questionNumber, new ArrayList<String>());
        }
    }


    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int i) {
        return questions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View retView;

        MessageQuestions question = (MessageQuestions) getItem(i);

        QuestionType questionType = question.getQuestionType();
        // A fresh view is inflated on every call and convertView is not reused, so the radio
        // buttons and listeners below are created anew each time.
        retView = inflateQuestionView(questionType, viewGroup);
        TextView titleView = (TextView) retView.findViewById(R.id.questionTitle);

        // Heading tags become strong tags, and the pattern matches opening and closing forms
        // alike, e.g. <h2>Title</h2> becomes <strong>Title</strong>.
        String questionTitle = question.questionTitle
                .replaceAll("h[1-6]>", "strong>");

        Spanned titleHtmlText;
        // The overload that takes flags exists from API 24; older versions use the form without
        // flags, and both pass the same tag handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            titleHtmlText = Html.fromHtml(questionTitle, Html.FROM_HTML_MODE_LEGACY, null, new TitleTagHandler());
        else
            titleHtmlText = Html.fromHtml(questionTitle, null, new TitleTagHandler());
        titleView.setText(titleHtmlText);

        if (enabledMap.get(question.questionNumber))
            titleView.setTextColor(Color.BLACK);
        else
            titleView.setTextColor(Color.GRAY);

        switch (questionType) {
            case singleChoice:
                RadioGroup singleSelect = retView.findViewById(R.id.singleSelect);
                singleSelect.setTag(question);
                // The group's change listener is cleared, so radio selections are saved only
                // through onClick on each button.
                singleSelect.setOnCheckedChangeListener(null);

                String[] questionData = question.getQuestionData();

                ArrayList<String> selectedAnswers = selectedOptions.get(question.questionNumber);

                for (String item : questionData) {
                    AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
                    radioButton.setText(item);

                    RadioGroup.LayoutParams rltLayout = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    radioButton.setLayoutParams(rltLayout);

                    radioButton.setOnClickListener(this);

                    singleSelect.addView(radioButton);
                }

                // A button is checked when its text equals the stored answer, and a button whose
                // text a sibling already holds is disabled even when the question is enabled.
                for (int j = 0; j < singleSelect.getChildCount(); j++) {
                    AppCompatRadioButton childButton = (AppCompatRadioButton) singleSelect.getChildAt(j);
                    childButton.setEnabled(enabledMap.get(question.questionNumber));
                    if (childButton.getText().toString().equals(answers.get(question.questionNumber)))
                        singleSelect.check(childButton.getId());

                    if (selectedAnswers.contains(childButton.getText().toString()))
                        childButton.setEnabled(false);
                }

                singleSelect.setEnabled(enabledMap.get(question.questionNumber));

                break;
            case multipleChoice:
                MultipleChoiceListView multipleSelect = (MultipleChoiceListView)
                        retView.findViewById(R.id.multipleChoiceListView);

                // Splitting the stored answer gives the checked choices; an empty answer yields a
                // single empty string, which matches no non-empty choice.
                List<String> checkedList = Arrays
                        .asList(answers.get(question.questionNumber).split("--;;--"));

                List<String> listData = Arrays.asList(question.getQuestionData());

                // The listener is detached while setChoices restores the saved choices, so the
                // restore never reaches saveAnswer, and it is attached again afterwards.
                multipleSelect.setMultipleChoiceListener(null);
                multipleSelect.setTag(question);
                multipleSelect.setEnabled(enabledMap.get(question.questionNumber));
                multipleSelect.setChoices(listData, checkedList);
                multipleSelect.setMultipleChoiceListener(this);

                break;
            case textArea:
            case freeText:
            case dateInput:
            case timeInput:
                // Date and time questions go through the same plain text field handling.
                EditText textAnswer = (EditText) retView.findViewById(R.id.textField);
                textAnswer.setTag(question);
                // The text is set before the watcher is added, so filling in the stored answer
                // does not write back into answers.
                textAnswer.setText(answers.get(question.questionNumber));
                textAnswer.setEnabled(enabledMap.get(question.questionNumber));
                textAnswer.addTextChangedListener(new QuestionTextWatcher(textAnswer));
                break;
        }
        return retView;
    }

    /**
     * Saves the checked button's text as the answer of the question held in the group's tag.
     */
    @Override
    @Deprecated
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        MessageQuestions parent = (MessageQuestions) group.getTag();
        AppCompatRadioButton selectedButton = group.findViewById(checkedId);
        String selectedText = selectedButton.getText().toString();

        saveAnswer(parent, selectedText);
    }

    @Override
    public void onClick(View view) {
        // Saves the text of the clicked radio button as the answer of its group's question
        AppCompatRadioButton clickedButton = (AppCompatRadioButton) view;
        RadioGroup parentOfButton = (RadioGroup) clickedButton.getParent();
        MessageQuestions parent = (MessageQuestions) parentOfButton.getTag();

        String selectedText = clickedButton.getText().toString();

        saveAnswer(parent, selectedText);
    }

    @Override
    public void onChoicesChanged(MultipleChoiceListView parent, List<String> answerArray) {
        MessageQuestions question = (MessageQuestions) parent.getTag();

        // Join the answers array using "--;;--" as a delimiter
        String answerText = TextUtils.join("--;;--", answerArray);
        // For example, ["A", "C"] is saved as "A--;;--C".
        saveAnswer(question, answerText);
    }

    /**
     * Only single choice, multiple choice and text area have their own layouts; free text, date,
     * time and any other type use view_question_freetext.
     */
    public View inflateQuestionView(QuestionType questionType, ViewGroup parent) {
        switch (questionType) {
            case singleChoice:
                return inflater.inflate(R.layout.view_question_single_choice, parent, false);
            case multipleChoice:
                return inflater.inflate(R.layout.view_question_multiple_choice, parent, false);
            case textArea:
                return inflater.inflate(R.layout.view_question_textarea, parent, false);
            case freeText:
                return inflater.inflate(R.layout.view_question_freetext, parent, false);
            case dateInput:
                return inflater.inflate(R.layout.view_question_freetext, parent, false);
            case timeInput:
                return inflater.inflate(R.layout.view_question_freetext, parent, false);
            default:
                return inflater.inflate(R.layout.view_question_freetext, parent, false);
        }
    }

    /**
     * Saves answer text for a given Question. If the question has any children, their corresponding
     * listview values will be set up or deleted here.
     */
    public void saveAnswer(MessageQuestions question, String text) {

        // If the unique answer checking value has been set, selecting the current non-empty answer
        // again clears it. The new answer is added to the selectedOptions list of every other question
        // with that uniqueIdentifier, the old answer is removed, and equal sibling answers are cleared
        if (question.isUniqueAnswerChecking()) {
            String oldValue = answers.get(question.questionNumber);
            if (oldValue.equals(text) && !oldValue.equals("")) {
                text = "";
            }

            if (text != null) {
                for (int i = 0; i < getCount(); i++) {
                    MessageQuestions sibling = (MessageQuestions) getItem(i);
                    if (sibling.questionNumber != question.questionNumber && sibling.isUniqueAnswerChecking()) {
                        if (question.uniqueIdentifier.equals(sibling.uniqueIdentifier)) {
                            if (text.equals(answers.get(sibling.questionNumber))) {
                                answers.put(sibling.questionNumber, "");
                            }

                            ArrayList<String> selectedSiblingAnswers = selectedOptions.get(sibling.questionNumber);
                            // Removing the old value first frees it for the siblings again; when a
                            // repeated pick clears the answer, an empty string is what gets added.
                            selectedSiblingAnswers.remove(oldValue);
                            if (!selectedSiblingAnswers.contains(text)) {
                                selectedSiblingAnswers.add(text);
                            }
                        }
                    }
                }
            }
        }

        answers.put(question.questionNumber, text);

        // Only choice questions are treated as parents whose answers can switch dependants on or
        // off.
        boolean questionHasChildren = (question.getQuestionType() == QuestionType.singleChoice
                || question.getQuestionType() == QuestionType.multipleChoice);
        if (questionHasChildren) {
            // The scan starts at index questionNumber, which is the question right after this one,
            // and runs to the end, so dependants must come after their parent. Because it goes in
            // order, a child switched off here is already seen as off when its own children are
            // checked later in the same pass.
            for (int i = question.questionNumber; i < getCount(); i++) {
                MessageQuestions currentQuestion = (MessageQuestions) getItem(i);
                if (currentQuestion.hasDependency()) {
                    MessageQuestions parentQuestion = questions.get(currentQuestion.getDependQuestion() - 1);
                    // A child of a disabled parent stays disabled whatever the parent's answer.
                    boolean isEnabled = enabledMap.get(currentQuestion.getDependQuestion());
                    if (isEnabled) {
                        String parentValue = answers.get(currentQuestion.getDependQuestion());
                        String dependValue = currentQuestion.getDependValue();
                        // With no dependValue, the child follows its parent's enabled state alone.
                        if (dependValue == null) {
                            isEnabled &= true;
                        } else {
                            // A multiple-choice parent enables the child when any checked choice
                            // equals dependValue, e.g. "A--;;--B" with dependValue "B"; other
                            // parents need an exact match.
                            if (parentQuestion.getQuestionType() == QuestionType.multipleChoice) {
                                List<String> checkedAnswers = Arrays.asList(parentValue.split("--;;--"));
                                isEnabled &= checkedAnswers.contains(dependValue);
                            } else {
                                isEnabled &= parentValue.equals(dependValue);
                            }
                        }
                    }

                    if (isEnabled) {
                        enabledMap.put(currentQuestion.questionNumber, isListEnabled());
                        // A re-enabled child drops the "NA" marker but keeps any real answer.
                        if (answers.get(currentQuestion.questionNumber).equals("NA")) {
                            answers.put(currentQuestion.questionNumber, "");
                        }
                    } else {
                        enabledMap.put(currentQuestion.questionNumber, false);
                        // Disabling overwrites the child's answer with "NA".
                        answers.put(currentQuestion.questionNumber, "NA");
                    }
                }
            }
        }

        // Redraws the list so title colors, checked choices and disabled sibling options match the
        // new state.
        this.notifyDataSetChanged();
    }

    /**
     * Each enabled flag takes the host list's state at the moment the flag is set.
     */
    public boolean isListEnabled() {
        return listView.isEnabled();
    }

    /**
     * The given map itself replaces answers, so later edits are written into the caller's map.
     */
    public void setAnswers(HashMap<Integer, String> answers) {
        this.answers = answers;

        // Re-saves the answers up to the first choice question, whose dependency pass then runs
        // down the rest of the list, where every dependent question is. Each entry is blanked
        // first, so re-saving a unique answer is not taken as picking it again.
        for (MessageQuestions question : questions) {
            // put returns the entry's prior value, and that value becomes the text that saveAnswer
            // stores.
            saveAnswer(question, this.answers.put(question.questionNumber, ""));
            if (question.getQuestionType() == QuestionType.singleChoice || question.getQuestionType() == QuestionType.multipleChoice) {
                break;
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller reach the adapter.
     */
    public HashMap<Integer, String> getAnswers() {
        return this.answers;
    }

    /**
     * Unboxes the stored id, so the question number must belong to a question from the
     * constructor's list.
     */
    public int getQuestionId(int question) {
        return questionIds.get(question);
    }

    private class TitleTagHandler implements Html.TagHandler {
        // Internal stack to store the type of list being built
        private ArrayList<String> tagStack = new ArrayList<String>();
        // An internal counter for numbered lists
        private int olCounter = 0;

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Whenever the handler is called for strong, whether opening or closing, a line break
            // is appended.
            if (tag.equals("strong")) {
                output.append("\n");
            }

            // Track the list type when a <ul> or <ol> tag opens or closes
            if (tag.equals("ul") || tag.equals("ol")) {
                // Opening a ul or ol pushes it and restarts numbering at 1; closing pops the top
                // entry and sets the counter to 0.
                if (opening) {
                    tagStack.add(tag);
                    olCounter = 1;
                } else {
                    tagStack.remove(tagStack.size() - 1);
                    olCounter = 0;
                }
            }

            // Insert bullet or number depending on the top of the stack
            if (tag.equals("li") && opening) {
                // The innermost list decides the marker: in an ol the items read "1. ", "2. " and
                // so on after a newline and two tabs, while in a ul each item gets a bullet.
                if (tagStack.get(tagStack.size() - 1).equals("ol")) {
                    output.append("\n\t\t" + olCounter + ". ");
                    olCounter++;
                } else {
                    output.append("\n\t\t\u2022");
                }
            }
        }
    }
}
