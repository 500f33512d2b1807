/*
 * Hosts a form on a shared layout. initDescriptor creates a fresh FormDescriptor and attaches the
 * style and colour settings from buildCellConfig. formValues keeps field values by name through
 * setValue, getValue and hasValue. The instance is retained across rotation. While resumed, the
 * window pans for the soft keyboard, and on pause it asks for the keyboard to be hidden.
 * onGetImage does nothing here, so form subclasses that pick images override it.
 */
package hk.ralteto.schoolinkdev.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.util.HashMap;

public class BaseFormFragment extends BaseImagePickerFragment {
    /**
     * Maps a field name to its value. getValue casts entries to Value, so anything stored here
     * directly must be a Value unless it is only read through getRawValue.
     */
    protected HashMap<String, Object> formValues = new HashMap<String, Object>();
    protected ListView formListView;
    protected FormDescriptor formDescriptor;
    protected FormManager formManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booking_form, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        formListView = (ListView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the fragment object survives rotation, formValues and formDescriptor keep their
        // contents without being saved to the bundle.
        setRetainInstance(true); // retain my instance on screen rotates
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Keys are the form library's cell config names. Value, section and footer colours all come
     * from the arrow colour in UIHelpers, and both disabled colours resolve the same disabled
     * resource against the activity theme. An attached activity is needed for these lookups.
     */
    public HashMap<String, Object> buildCellConfig() {
        HashMap<String, Object> cellConfig = new HashMap<String, Object>();

        cellConfig.put("FORM_APPEARANCE_SECTION", R.style.TextAppearance_Form_Section);
        cellConfig.put("FORM_APPEARANCE_FOOTER", R.style.TextAppearance_Form_Footer);

        cellConfig.put("FORM_APPEARANCE_TEXT_LABEL", R.style.TextAppearance_Form_Label);
        cellConfig.put("FORM_APPEARANCE_TEXT_VALUE", R.style.TextAppearance_Form_Value);
        cellConfig.put("FORM_APPEARANCE_BUTTON", R.style.TextAppearance_Form_Button);

        cellConfig.put("FORM_COLOR_LABEL", Color.BLACK);
        cellConfig.put("FORM_COLOR_VALUE", UIHelpers.getArrowColor(getActivity()));

        cellConfig.put("FORM_SECTION_COLOR_LABEL", UIHelpers.getArrowColor(getContext()));
        cellConfig.put("FORM_FOOTER_COLOR_LABEL", UIHelpers.getArrowColor(getContext()));

        cellConfig.put("FORM_COLOR_LABEL_DISABLED", ResourcesCompat.getColor(getResources(), R.color.disabled, getActivity().getTheme()));
        cellConfig.put("FORM_COLOR_VALUE_DISABLED", ResourcesCompat.getColor(getResources(), R.color.disabled, getActivity().getTheme()));

        return cellConfig;
    }

    /**
     * Replaces any earlier descriptor, so sections added to the old one are lost. It must run
     * while attached because buildCellConfig reads the activity and resources.
     */
    public void initDescriptor() {
        formDescriptor = FormDescriptor.newInstance();
        HashMap<String, Object> cellConfig = buildCellConfig();
        formDescriptor.setCellConfig(cellConfig);
    }

    @Override
    public void onGetImage(String filePath) {

    }

    public boolean hasValue(String fieldName) {
        return formValues.containsKey(fieldName);
    }

    public Value<?> getValue(String fieldName) {
        // Returns null when the name is absent. The unchecked cast means a stored non-Value entry
        // fails here with ClassCastException.
        return hasValue(fieldName) ? (Value) formValues.get(fieldName) : null;
    }

    public Object getRawValue(String fieldName) {
        return hasValue(fieldName) ? formValues.get(fieldName) : null;
    }

    /**
     * Passing null removes the key, so hasValue then returns false instead of reporting a null
     * entry.
     */
    public void setValue(String fieldName, Value<?> value) {
        if (value == null)
            formValues.remove(fieldName);
        else
            formValues.put(fieldName, value);
    }

}
