// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Shows a FormDescriptor in a ListView: per section its title, one cell view per row, a "+" item for
 * multi-value sections and the footer. Cells edit their row's value and report it to the value listener;
 * the list follows rows and sections added or removed later.
 */
public class FormManager extends BaseAdapter implements OnFormRowChangeListener {
    private FormDescriptor mForm;
    private Activity mActivity;
    private boolean mSectionSeparator;
    private final List<View> mItems = new ArrayList<>();
    private HashMap<RowDescriptor, Cell> mCells = new HashMap<>();
    private OnFormRowClickListener mClickListener;
    private OnFormRowValueChangedListener mValueListener;
    private OnFormRowChangeListener mChangeListener;

    public void setup(FormDescriptor form, ListView listView, Activity activity) {
        setup(form, listView, activity, true);
    }

    public void setup(FormDescriptor form, ListView listView, Activity activity, boolean enableSectionSeparator) {
        mForm = form;
        mActivity = activity;
        mSectionSeparator = enableSectionSeparator;
        form.setOnFormRowChangeListener(this);
        listView.setItemsCanFocus(true);
        rebuild();
        listView.setAdapter(this);
    }

    public void setOnFormRowClickListener(OnFormRowClickListener listener) {
        mClickListener = listener;
    }

    public void setOnFormRowValueChangedListener(OnFormRowValueChangedListener listener) {
        mValueListener = listener;
    }

    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        mChangeListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Each item keeps its own view, so none is recycled for another position. */
    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mItems.get(position);
    }

    @Override
    public void onRowAdded(RowDescriptor row, SectionDescriptor section) {
        rebuild();
        if (mChangeListener != null)
            mChangeListener.onRowAdded(row, section);
    }

    @Override
    public void onRowRemoved(RowDescriptor row, SectionDescriptor section) {
        rebuild();
        if (mChangeListener != null)
            mChangeListener.onRowRemoved(row, section);
    }

    @Override
    public void onRowChanged(RowDescriptor row, SectionDescriptor section) {
        if (row == null) {
            rebuild();
            return;
        }
        Cell cell = mCells.get(row);
        if (cell != null)
            cell.update();
        if (mChangeListener != null)
            mChangeListener.onRowChanged(row, section);
    }

    private void rebuild() {
        HashMap<RowDescriptor, Cell> cells = mCells;
        mCells = new HashMap<>();
        mItems.clear();
        for (final SectionDescriptor section : mForm.getSections()) {
            if (mSectionSeparator && !mItems.isEmpty()) {
                View separator = new View(mActivity);
                separator.setMinimumHeight(dp(16));
                mItems.add(separator);
            }
            if (!TextUtils.isEmpty(section.getTitle()))
                mItems.add(label(section.getTitle(), "FORM_APPEARANCE_SECTION", null));
            List<RowDescriptor> rows = section.getRows();
            for (RowDescriptor row : rows) {
                Cell cell = cells.containsKey(row) ? cells.get(row) : new Cell(row);
                cell.update();
                mCells.put(row, cell);
                mItems.add(cell);
            }
            final RowDescriptor template = section.getTemplateRow();
            if (section.isMultivalueSection() && section.getCanAddValue() && template != null
                    && (rows.isEmpty() || !rows.get(rows.size() - 1).getDisabled()))
                mItems.add(button("+", v -> addRow(section, template)));
            if (!TextUtils.isEmpty(section.getFooterTitle()))
                mItems.add(label(section.getFooterTitle(), "FORM_APPEARANCE_FOOTER", "FORM_FOOTER_COLOR_LABEL"));
        }
        notifyDataSetChanged();
    }

    /** A user-added row copies the section's first row, under a new tag that keeps the old one as prefix. */
    private void addRow(SectionDescriptor section, RowDescriptor template) {
        RowDescriptor row = RowDescriptor.newInstance(template.getTag() + "_" + System.currentTimeMillis(),
                template.getRowType(), template.getTitle());
        row.setDataSource(template.getDataSource());
        row.setCellConfig(template.getCellConfig());
        section.addRow(row);
    }

    private void delete(final RowDescriptor row) {
        final SectionDescriptor section = row.getSectionDescriptor();
        Runnable action = () -> {
            Value<?> old = row.getValue();
            section.removeRow(row);
            if (mValueListener != null)
                mValueListener.onValueChanged(row, old, null);
        };
        Object listener = config(row, "FORM_MULTI_VALUE_LISTENER");
        if (listener instanceof MultiValueListener)
            ((MultiValueListener) listener).onDeleteButtonClicked(row, action);
        else
            action.run();
    }

    private void commit(RowDescriptor row, Value<?> value) {
        Value<?> old = row.getValue();
        row.setValue(value);
        if (mValueListener != null)
            mValueListener.onValueChanged(row, old, value);
    }

    /** A row's own cell config, else the form's. */
    private Object config(RowDescriptor row, String key) {
        HashMap<String, Object> config = row != null && row.getCellConfig() != null ? row.getCellConfig() : mForm.getCellConfig();
        return config == null ? null : config.get(key);
    }

    private void style(TextView view, RowDescriptor row, String appearance, String color) {
        Object style = config(row, appearance);
        Object textColor = config(row, color);
        if (style instanceof Integer)
            view.setTextAppearance(mActivity, (Integer) style);
        if (textColor instanceof Integer)
            view.setTextColor((Integer) textColor);
    }

    private TextView label(String text, String appearance, String color) {
        TextView view = new TextView(mActivity);
        view.setText(text);
        view.setPadding(dp(16), dp(8), dp(16), dp(8));
        style(view, null, appearance, color);
        return view;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(mActivity);
        button.setText(text);
        button.setOnClickListener(listener);
        style(button, null, "FORM_APPEARANCE_BUTTON", null);
        return button;
    }

    private int dp(int value) {
        return (int) (value * mActivity.getResources().getDisplayMetrics().density);
    }

    /** The view of one row: its title as label, then the editor its row type calls for. */
    private class Cell extends LinearLayout implements View.OnClickListener {
        private final RowDescriptor mRow;
        private final String mType;
        private final TextView mLabel;
        private TextView mText;
        private CompoundButton mCheck;
        private ImageView mImage;
        private Button mDelete;

        Cell(RowDescriptor row) {
            super(mActivity);
            mRow = row;
            mType = String.valueOf(row.getRowType());
            boolean text = mType.equals("textInline") || mType.equals("textViewInline");
            boolean vertical = mType.equals("textViewInline");
            setOrientation(vertical ? VERTICAL : HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(48));
            setPadding(dp(16), dp(8), dp(16), dp(8));
            setOnClickListener(this);
            mLabel = new TextView(mActivity);
            addView(mLabel, vertical ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(text ? LayoutParams.WRAP_CONTENT : 0, LayoutParams.WRAP_CONTENT, text ? 0 : 1));
            if (text) {
                mText = new EditText(mActivity);
                if (vertical)
                    mText.setMinLines(2);
                else
                    mText.setSingleLine();
                mText.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        if (!s.toString().equals(display()))
                            commit(mRow, new Value<>(s.toString()));
                    }
                });
                addView(mText, vertical ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            } else if (mType.startsWith("boolean")) {
                mCheck = mType.equals("booleanSwitch") ? new Switch(mActivity) : new CheckBox(mActivity);
                mCheck.setOnCheckedChangeListener((button, checked) -> {
                    if (!Boolean.valueOf(checked).equals(value()))
                        commit(mRow, new Value<>(checked));
                });
                addView(mCheck);
            } else if (mType.equals("image")) {
                mImage = new ImageView(mActivity);
                mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                addView(mImage, new LayoutParams(dp(64), dp(64)));
            } else {
                mText = new TextView(mActivity);
                mText.setGravity(Gravity.END);
                addView(mText);
            }
            SectionDescriptor section = row.getSectionDescriptor();
            if (section != null && section.isMultivalueSection()) {
                mDelete = new Button(mActivity);
                mDelete.setText("-");
                mDelete.setOnClickListener(v -> delete(mRow));
                style(mDelete, mRow, "FORM_APPEARANCE_BUTTON", null);
                addView(mDelete);
            }
        }

        private Object value() {
            return mRow.getValue() == null ? null : mRow.getValue().getValue();
        }

        private String display() {
            Object value = value();
            if (value instanceof Date)
                return (mType.equals("time") ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance()).format((Date) value);
            return value == null ? "" : value.toString();
        }

        void update() {
            boolean disabled = mRow.getDisabled();
            mLabel.setText(mRow.getTitle());
            style(mLabel, mRow, "FORM_APPEARANCE_TEXT_LABEL", disabled ? "FORM_COLOR_LABEL_DISABLED" : "FORM_COLOR_LABEL");
            Object background = config(mRow, "BACKGROUND_COLOR");
            setBackgroundColor(background instanceof Integer ? (Integer) background : Color.TRANSPARENT);
            if (mText != null) {
                style(mText, mRow, "FORM_APPEARANCE_TEXT_VALUE", disabled ? "FORM_COLOR_VALUE_DISABLED" : "FORM_COLOR_VALUE");
                if (!mText.getText().toString().equals(display()))
                    mText.setText(display());
                mText.setEnabled(!disabled);
            }
            if (mCheck != null) {
                mCheck.setChecked(Boolean.TRUE.equals(value()));
                mCheck.setEnabled(!disabled);
            }
            if (mImage != null) {
                String path = (String) value();
                if (path == null)
                    mImage.setImageDrawable(null);
                else
                    ImageLoader.getInstance().displayImage(path.contains("://") ? path : "file://" + path, mImage);
            }
            if (mDelete != null)
                mDelete.setVisibility(disabled ? GONE : VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (!mRow.getDisabled()) {
                if (mType.equals("selectorPickerDialog"))
                    pick();
                else if (mType.equals("date") || mType.equals("time"))
                    pickDate();
                else if (mImage != null && mRow.getImageDelegate() != null)
                    mRow.getImageDelegate().pickImage(path -> commit(mRow, new Value<>(path)));
                else if (mCheck != null)
                    mCheck.toggle();
                else if (mText instanceof EditText)
                    mText.requestFocus();
            }
            if (mClickListener != null)
                mClickListener.onFormRowClick(mRow);
        }

        private void pick() {
            mRow.getDataSource().loadData(list -> {
                CharSequence[] names = new CharSequence[list.size()];
                for (int i = 0; i < names.length; i++)
                    names[i] = String.valueOf(list.get(i));
                new AlertDialog.Builder(mActivity).setTitle(mRow.getTitle())
                        .setItems(names, (dialog, which) -> commit(mRow, new Value<>(list.get(which)))).show();
            });
        }

        private void pickDate() {
            final Calendar calendar = Calendar.getInstance();
            if (value() instanceof Date)
                calendar.setTime((Date) value());
            if (mType.equals("time")) {
                final int hours = interval("FORM_TIME_PICKER_HOUR_INTERVAL");
                final int minutes = interval("FORM_TIME_PICKER_MINUTE_INTERVAL");
                new TimePickerDialog(mActivity, (view, hour, minute) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, hour - hour % hours);
                    calendar.set(Calendar.MINUTE, minute - minute % minutes);
                    calendar.set(Calendar.SECOND, 0);
                    commit(mRow, new Value<>(calendar.getTime()));
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(mActivity)).show();
                return;
            }
            DatePickerDialog dialog = new DatePickerDialog(mActivity, (view, year, month, day) -> {
                calendar.set(year, month, day);
                commit(mRow, new Value<>(calendar.getTime()));
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            Object min = config(mRow, "FORM_DATE_PICKER_MIN_DATE");
            Object max = config(mRow, "FORM_DATE_PICKER_MAX_DATE");
            if (min instanceof Date)
                dialog.getDatePicker().setMinDate(((Date) min).getTime());
            if (max instanceof Date)
                dialog.getDatePicker().setMaxDate(((Date) max).getTime());
            dialog.show();
        }

        private int interval(String key) {
            Object interval = config(mRow, key);
            return interval instanceof Integer && (Integer) interval > 0 ? (Integer) interval : 1;
        }
    }
}
