/*
 * Describes one question attached to a message, with its type, its options text and an optional
 * dependency on another question. dependsOn uses the form "questionNumber::value", and the
 * dependency methods parse that string.
 */
package hk.ralteto.schoolinkdev.models.message;

public class MessageQuestions {

    public static final String DEPEND_SEPARATOR = "::";

    public enum QuestionType {
        freeText,
        textArea,
        singleChoice,
        multipleChoice,
        dateInput,
        timeInput
    }

    public int questionID;

    public int questionNumber;

    public String questionTitle;

    public String questionOptions;

    public String questionType;

    public String dependsOn;

    public String uniqueIdentifier;

    public int uniqueAnswerChecking;

    public MessageQuestions() {
    }

    /**
     * valueOf throws IllegalArgumentException unless questionType matches a constant name exactly,
     * case included.
     */
    public QuestionType getQuestionType() {
        return QuestionType.valueOf(questionType);
    }

    /**
     * Splits the options text on LF or CRLF. A null questionOptions throws.
     */
    public String [] getQuestionData() {
        return this.questionOptions.split("\\r?\\n");
    }

    /**
     * Question number 1 is never marked as required. Later questions are required only when they
     * have no dependsOn text.
     */
    public boolean isMustAnswer() {
        return this.questionNumber > 1 && (this.dependsOn == null || this.dependsOn.isEmpty());
    }

    /**
     * A dependsOn without "::" counts as no dependency.
     */
    public boolean hasDependency() {
        return this.dependsOn != null && this.dependsOn.contains(DEPEND_SEPARATOR);
    }

    public boolean isUniqueAnswerChecking() {
        return this.uniqueAnswerChecking == 1;
    }


    public String [] getDependData() {
        return hasDependency() ? this.dependsOn.split(DEPEND_SEPARATOR) : null;
    }

    /**
     * For "4::Yes" this returns 4. A first part that is not a number throws NumberFormatException.
     */
    public int getDependQuestion() {
        return hasDependency() ? Integer.parseInt(getDependData()[0]) : -1;
    }

    /**
     * "4::Yes" gives "Yes". "4::" gives null, because split drops trailing empty strings and
     * leaves one element.
     */
    public String getDependValue() {
        if (hasDependency()) {
            String[] dependArr = getDependData();
            return dependArr.length >= 2 ? dependArr[1] : null;
        } else {
            return null;
        }
    }

}
