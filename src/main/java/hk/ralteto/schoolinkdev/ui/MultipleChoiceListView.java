/*
 * Shows a question's choices as check boxes and reports the ticked ones. setChoices rebuilds the
 * boxes from the choice texts and an already-checked list. Each later tick then goes through
 * onCheckedChanged, which reads every box again and passes the full checked list to the listener.
 * The texts themselves are the values both going in and coming out.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of a multiple-choice question as a column of check boxes. The listener hears the
 * checked choices, in display order, on every change made by the user.
 */
public class MultipleChoiceListView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    public interface MultipleChoiceListener {
        void onChoicesChanged(MultipleChoiceListView parent, List<String> checked);
    }

    /**
     * The listener may be null; changes are then ignored.
     */
    private MultipleChoiceListener listener;

    public MultipleChoiceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setMultipleChoiceListener(MultipleChoiceListener listener) {
        this.listener = listener;
    }

    /**
     * Shows one check box per choice, ticked when it is in checked, and enabled as this view is.
     */
    public void setChoices(List<String> choices, List<String> checked) {
        // Old boxes are removed first, so each call replaces the list instead of adding to it.
        removeAllViews();
        for (String choice : choices) {
            CheckBox box = new CheckBox(getContext());
            box.setText(choice);
            // Ticks are matched by text through equals. The listener is attached only after the
            // box is ticked, so these initial ticks are never reported.
            box.setChecked(checked.contains(choice));
            // The enabled state is copied once, at this moment, so enabling or disabling this view
            // later does not reach boxes that already exist.
            box.setEnabled(isEnabled());
            box.setOnCheckedChangeListener(this);
            addView(box);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (listener == null) {
            return;
        }
        // The whole list is read again on every change, not just the box that changed, so the
        // order always follows the display. For choices A, B and C, ticking C and then A reports
        // [A, C].
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is assumed to be a CheckBox, which holds because setChoices adds nothing
            // else.
            CheckBox box = (CheckBox) getChildAt(i);
            if (box.isChecked()) {
                checked.add(box.getText().toString());
            }
        }
        listener.onChoicesChanged(this, checked);
    }
}
