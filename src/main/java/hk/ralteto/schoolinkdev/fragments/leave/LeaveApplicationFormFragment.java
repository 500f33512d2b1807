/*
 * Presents a leave-application form in which the user picks a student, a leave type, a start date
 * and time, an optional end date and time, a reason and an optional image, then posts it as a
 * multipart request. onActivityCreated reads the customer's leaveApplicationType and leaveTimeType
 * once and uses them to show, hide and wire the inputs. setupValidation, validateForm and
 * submitApplication branch on the same two settings, so all four must agree on which fields exist.
 * Date and time boxes are read-only and are filled by picker dialogs through the four listener
 * fields. The send button runs validation, then a password confirm dialog, then the upload, whose
 * result comes back through an APIHttpClient callback.
 */
package hk.ralteto.schoolinkdev.fragments.leave;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseImagePickerFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.LeaveApplications;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Listens for both clicks and focus changes because the read-only date and time boxes must open
 * their picker on either event. showChoosePictureDialog and onGetImage override inherited members,
 * and getFilePath is inherited, so the image pick flow lives in the base class.
 */
public class LeaveApplicationFormFragment extends BaseImagePickerFragment implements View.OnClickListener, View.OnFocusChangeListener {
    public RelativeLayout leaveContainer;
    public Spinner studentSpinner;
    public Spinner leaveTypeSpinner;
    public EditText startDateInput;
    public EditText startTimeInput;
    public Spinner startTimeSpinner;
    public EditText endDateInput;
    public EditText endTimeInput;
    public Spinner endTimeSpinner;
    public EditText reasonInput;
    public Button attachmentButton;
    public ImageView attachedImage;
    public Button sendButton;

    /**
     * Built in the same order as relatedUsers, so a spinner position indexes both lists;
     * submitApplication relies on this to find the student's userID.
     */
    public List<String> userNames = new ArrayList<>();
    /**
     * Only the date calendars are read back in this class: they seed the year, month and day shown
     * when a date dialog opens, and they hold the current time until a date is picked.
     */
    public Calendar startDateCalendar = Calendar.getInstance();
    public Calendar startTimeCalendar = Calendar.getInstance();
    public Calendar endDateCalendar = Calendar.getInstance();
    public Calendar endTimeCalendar = Calendar.getInstance();

    public CustomerInfo customerInfo;
    public AppUser defaultUser;
    public List<AppUser> relatedUsers;
    public String[] leaveTimeChoices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leave_application_form, null);
        leaveContainer = (RelativeLayout) view.findViewById(R.id.leaveContainer);
        studentSpinner = (Spinner) view.findViewById(R.id.selectStudent);
        leaveTypeSpinner = (Spinner) view.findViewById(R.id.selectLeaveType);
        startDateInput = (EditText) view.findViewById(R.id.selectStartDate);
        startTimeInput = (EditText) view.findViewById(R.id.selectStartTime);
        startTimeSpinner = (Spinner) view.findViewById(R.id.startTimeSpinner);
        endDateInput = (EditText) view.findViewById(R.id.selectEndDate);
        endTimeInput = (EditText) view.findViewById(R.id.selectEndTime);
        endTimeSpinner = (Spinner) view.findViewById(R.id.endTimeSpinner);
        reasonInput = (EditText) view.findViewById(R.id.leaveReason);
        attachmentButton = (Button) view.findViewById(R.id.chooseAttachment);
        attachedImage = (ImageView) view.findViewById(R.id.attachedImage);
        sendButton = (Button) view.findViewById(R.id.sendButton);
        UIHelpers.setButtonStyle(sendButton, this.getContext());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setTitle(R.string.leave_application_menu1);

        // Built here, before any image can be picked, so onGetImage always has options; images are
        // cached in memory and on disk, and the view keeps its old image until the new one loads.
        imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).build();

        this.customerInfo = application.getCustomer();
        // The options text is split on LF or CRLF line breaks, so each line becomes one choice for
        // the TIME_TYPE_OPTIONS spinners and for the value sent on submit.
        this.leaveTimeChoices = customerInfo.leaveTimeOptions.split("\\r?\\n");

        this.defaultUser = AppUser.getDefaultUser();
        this.relatedUsers = AppUser.getRelatedUsers();
        for (AppUser user : relatedUsers) {
            userNames.add(user.getName());
        }
        // When hideUserTab() is false, the default user is appended to both lists at the same
        // index, which keeps userNames and relatedUsers aligned.
        if (!defaultUser.hideUserTab() && relatedUsers.size() >= 0) {
            relatedUsers.add(defaultUser);
            userNames.add(defaultUser.getName());
        }

        ArrayAdapter<String> studentAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, userNames);
        studentSpinner.setAdapter(studentAdapter);

        // The leave type spinner only exists for the default and single-datetime types; for other
        // types its tagged views are hidden and submitApplication sends no leaveType.
        if (customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_DEFAULT || customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_SINGLE_DATETIME) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.leave_types, android.R.layout.simple_list_item_1);
            leaveTypeSpinner.setAdapter(adapter);
        } else {
            UIHelpers.hideViewsByTag(leaveContainer, "select_leave_type");
        }

        startDateInput.setOnFocusChangeListener(this);
        startDateInput.setOnClickListener(this);
        // Removing the key listener stops typing, so the text can only come from the picker dialog
        // in the yyyy-MM-dd form that later string comparisons rely on.
        startDateInput.setKeyListener(null);
        // The default time type is a two-entry AM/PM spinner, the time-picker type a read-only
        // text box, and the options type a spinner over leaveTimeChoices; an unmatched value
        // leaves both views as the layout set them.
        if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_DEFAULT) {
            String[] clockSpinnerChoices = new String[]{getString(R.string.leave_clock_am), getString(R.string.leave_clock_pm)};
            ArrayAdapter<String> startTimeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, clockSpinnerChoices);
            startTimeSpinner.setAdapter(startTimeAdapter);
            startTimeSpinner.setVisibility(View.VISIBLE);
            startTimeInput.setVisibility(View.GONE);
        } else if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_TIME_PICKER) {
            startTimeSpinner.setVisibility(View.GONE);
            startTimeInput.setOnFocusChangeListener(this);
            startTimeInput.setOnClickListener(this);
            startTimeInput.setKeyListener(null);
            startTimeInput.setVisibility(View.VISIBLE);
        } else if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_OPTIONS) {
            ArrayAdapter<String> startTimeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, leaveTimeChoices);
            startTimeSpinner.setAdapter(startTimeAdapter);
            startTimeSpinner.setVisibility(View.VISIBLE);
            startTimeInput.setVisibility(View.GONE);
        }

        // The end date and time exist only for the default and no-option types; the
        // single-datetime type hides its tagged views and sends only a start.
        if (customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_DEFAULT || customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_DEFAULT_NO_OPTION) {
            endDateInput.setOnFocusChangeListener(this);
            endDateInput.setOnClickListener(this);
            endDateInput.setKeyListener(null);
            if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_DEFAULT) {
                String[] clockSpinnerChoices = new String[]{getString(R.string.leave_clock_am), getString(R.string.leave_clock_pm)};
                ArrayAdapter<String> endTimeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, clockSpinnerChoices);
                endTimeSpinner.setAdapter(endTimeAdapter);
                endTimeSpinner.setVisibility(View.VISIBLE);
                endTimeInput.setVisibility(View.GONE);
            } else if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_TIME_PICKER) {
                endTimeSpinner.setVisibility(View.GONE);
                endTimeInput.setOnFocusChangeListener(this);
                endTimeInput.setOnClickListener(this);
                endTimeInput.setKeyListener(null);
                endTimeInput.setVisibility(View.VISIBLE);
            } else if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_OPTIONS) {
                ArrayAdapter<String> endTimeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, leaveTimeChoices);
                endTimeSpinner.setAdapter(endTimeAdapter);
                endTimeSpinner.setVisibility(View.VISIBLE);
                endTimeInput.setVisibility(View.GONE);
            }
        } else {
            UIHelpers.hideViewsByTag(leaveContainer, "select_end_date");
        }
        attachmentButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // Must run after customerInfo is set, because the validators added depend on both customer
        // settings.
        this.setupValidation();

        // The terms dialog is shown each time this method runs while leaveShowTerms is set, using
        // the customer's HTML terms text.
        if (application.getCustomer().leaveShowTerms) {
            HtmlDialog htmlDialog = new HtmlDialog.Builder(getFragmentManager()).setHtmlText(application.getCustomer().leaveTermsText).build();
            htmlDialog.setShowButton(true);
            htmlDialog.setButtonText(getString(R.string.button_ok));
            htmlDialog.showDialog();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus opens a picker. A first tap on an unfocused box gives it focus
        // without a click, so this handler covers that tap and onClick covers later taps.
        if (hasFocus) {
            if (v.getId() == R.id.selectStartDate) {
                showStartDatePicker(startDateListener);
            } else if (v.getId() == R.id.selectEndDate) {
                // The end date dialog needs the start date text to compute its minimum date, so
                // while the start date is empty this tap does nothing.
                if (startDateInput.getText().toString() != null && startDateInput.getText().toString().length() > 0) {
                    showDatePickerWithMinDate(startDateInput.getText().toString(), this.createDatePicker(endDateListener));
                }
            } else if (v.getId() == R.id.selectStartTime) {
                showTimePicker(startTimeListener);
            } else if (v.getId() == R.id.selectEndTime) {
                showTimePicker(endTimeListener);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.selectStartDate) {
            showStartDatePicker(startDateListener);
        } else if (v.getId() == R.id.selectEndDate) {
            if (startDateInput.getText().toString() != null && startDateInput.getText().toString().length() > 0) {
                showDatePickerWithMinDate(startDateInput.getText().toString(), this.createDatePicker(endDateListener));
            }
        } else if (v.getId() == R.id.selectStartTime) {
            showTimePicker(startTimeListener);
        } else if (v.getId() == R.id.selectEndTime) {
            showTimePicker(endTimeListener);
        } else if (v.getId() == R.id.chooseAttachment) {
            showChoosePictureDialog();
        } else if (v.getId() == R.id.sendButton) {
            // The confirm dialog is shown only after validateForm passes, and submission happens
            // only from the dialog's callbacks.
            if (validateForm()) {
                UIHelpers.showPasswordConfirmDialog(getActivity(),
                        R.string.leave_apply_confirm_title,
                        R.string.leave_apply_confirm_message,
                        new UIHelpers.ConfirmPasswordInterface() {
                            @Override
                            public void run() {
                                // This path forwards null, so onPasswordEntered submits an empty
                                // string as the password.
                                onPasswordEntered(null);
                            }

                            @Override
                            public void onPasswordEntered(EditText passwordTextField) {
                                if (passwordTextField != null) {
                                    String password = passwordTextField.getText().toString();
                                    submitApplication(password);
                                } else {
                                    submitApplication("");
                                }
                            }
                        });
            }
        }
    }

    public void showStartDatePicker(DatePickerDialog.OnDateSetListener listener) {
        Calendar calendar;
        // The calendar is chosen by listener identity: the start listener gets startDateCalendar,
        // and any other listener gets endDateCalendar.
        if (listener == startDateListener) {
            calendar = this.startDateCalendar;
        } else {
            calendar = this.endDateCalendar;
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), listener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Same calendar choice as showStartDatePicker, but the dialog is returned unshown so
     * showDatePickerWithMinDate can set a minimum date before showing it.
     */
    public DatePickerDialog createDatePicker(DatePickerDialog.OnDateSetListener listener) {
        Calendar calendar;
        if (listener == startDateListener) {
            calendar = this.startDateCalendar;
        } else {
            calendar = this.endDateCalendar;
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), listener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return datePickerDialog;
    }


    public void showTimePicker(TimePickerDialog.OnTimeSetListener listener) {
        // The dialog always opens at 00:00 in 12-hour display rather than at the last pick; the
        // listener still receives a 0–23 hourOfDay.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), listener,
                0, 0, false);
        timePickerDialog.show();
    }

    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onGetImage(String fileName) {
        // Called with a local file path; converting it to a file URI lets the image loader read it
        // from disk.
        this.imageLoader.displayImage(Uri.fromFile(new File(fileName)).toString(), attachedImage, imageOptions);
    }

    private Form validationForm;

    /**
     * Only text boxes that are visible under the current settings get a not-empty rule; spinner
     * selections and date order are checked afterwards in validateForm.
     */
    public void setupValidation() {
        // Input Validators
        validationForm = new Form();
        Validate validate = new Validate(startDateInput);
        validate.addValidator(new NotEmptyValidator(getActivity(), R.string.leave_validator_empty));
        validationForm.addValidates(validate);

        if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_TIME_PICKER) {
            validate = new Validate(startTimeInput);
            validate.addValidator(new NotEmptyValidator(getActivity(), R.string.leave_validator_empty));
            validationForm.addValidates(validate);
        }
        if (customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_DEFAULT || customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_DEFAULT_NO_OPTION) {
            validate = new Validate(endDateInput);
            validate.addValidator(new NotEmptyValidator(getActivity(), R.string.leave_validator_empty));
            validationForm.addValidates(validate);
            if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_TIME_PICKER) {
                validate = new Validate(endTimeInput);
                validate.addValidator(new NotEmptyValidator(getActivity(), R.string.leave_validator_empty));
                validationForm.addValidates(validate);
            }
        }
    }

    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Storing the pick means the dialog reopens on it. DatePicker months are zero-based,
            // so monthOfYear 0 is written as 01, and day 5 as 05, giving a fixed-width yyyy-MM-dd
            // text.
            startDateCalendar.set(year, monthOfYear, dayOfMonth);
            startDateInput.setText(year + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth));
            // The end date is cleared whenever the start changes, so an old end date checked
            // against the previous minimum cannot remain.
            endDateInput.setText("");
        }
    };

    private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Zero-padded 24-hour text, for example hour 9 minute 5 gives 09:05, so validateForm
            // can order times by string comparison.
            startTimeInput.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
        }
    };

    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            endDateCalendar.set(year, monthOfYear, dayOfMonth);
            endDateInput.setText(year + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth));
        }
    };

    private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            endTimeInput.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
        }
    };


    protected void showDatePickerWithMinDate(String dateString, DatePickerDialog datePicker) {
        // Parses the start date text and adds leaveMinimumLeaveDays to get the earliest selectable
        // end date: with 0 the end may equal the start, and with 2 it is at least two days later.
        // If parsing fails the trace is printed and no dialog opens.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = sdf.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.add(Calendar.DATE, customerInfo.leaveMinimumLeaveDays);
            datePicker.getDatePicker().setMinDate(cal.getTimeInMillis());
            datePicker.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public boolean validateForm() {
        // The not-empty rules run first; the spinner and ordering checks below run only if they
        // pass, and each failure returns false at once after showing its message.
        boolean result = validationForm.validate();
        if (result) {
            String startDateString = startDateInput.getText().toString();
            if (customerInfo.leaveTimeType != CustomerInfo.TIME_TYPE_TIME_PICKER) {
                // Position -1 means the spinner has no selection; the message's callback reopens
                // the spinner so the user can choose.
                if (startTimeSpinner.getSelectedItemPosition() == -1) {
                    UIHelpers.showMessageDialog(getActivity(),
                            R.string.leave_application_validation_error,
                            R.string.leave_application_start_time_error, new Runnable() {
                                @Override
                                public void run() {
                                    startTimeSpinner.performClick();
                                }
                            });
                    return false;
                }
            }
            if (customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_DEFAULT || customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_DEFAULT_NO_OPTION) {
                String endDateString = endDateInput.getText().toString();
                if (customerInfo.leaveTimeType != CustomerInfo.TIME_TYPE_TIME_PICKER) {
                    if (endTimeSpinner.getSelectedItemPosition() == -1) {
                        UIHelpers.showMessageDialog(getActivity(),
                                R.string.leave_application_validation_error,
                                R.string.leave_application_end_time_error, new Runnable() {
                                    @Override
                                    public void run() {
                                        endTimeSpinner.performClick();
                                    }
                                });
                        return false;
                    }
                }
                // Both strings are zero-padded yyyy-MM-dd, so lexicographic order matches calendar
                // order and a positive result means the end comes before the start.
                int dateDiff = startDateString.compareTo(endDateString);
                if (dateDiff > 0) {
                    endDateInput.setError(getText(R.string.leave_application_date_error));
                    return false;
                } else if (startDateString.equals(endDateString)) {
                    if (customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_DEFAULT) {
                        // For AM/PM and for option spinners only the same position on both sides
                        // is rejected; any two different positions pass this check.
                        int timeDiff = startTimeSpinner.getSelectedItemPosition() - endTimeSpinner.getSelectedItemPosition();
                        if (timeDiff == 0) {
                            UIHelpers.showMessageDialog(getActivity(),
                                    R.string.leave_application_validation_error,
                                    R.string.leave_application_time_error, new Runnable() {
                                        @Override
                                        public void run() {
                                            endTimeSpinner.performClick();
                                        }
                                    });
                            return false;
                        }
                    } else if (customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_TIME_PICKER) {
                        String startTimeString = startTimeInput.getText().toString();
                        String endTimeString = endTimeInput.getText().toString();
                        Log.v("SchooLinkLog", startTimeString);
                        Log.v("SchooLinkLog", endTimeString);
                        // Zero-padded HH:mm strings compare like clock times, for example 09:30
                        // before 14:00, so only an end strictly earlier than the start is rejected
                        // and equal times pass.
                        int timeDiff = startTimeString.compareTo(endTimeString);
                        if (timeDiff > 0) {
                            UIHelpers.showMessageDialog(getActivity(),
                                    R.string.leave_application_validation_error,
                                    R.string.leave_application_time_error, new Runnable() {
                                        @Override
                                        public void run() {
                                            endTimeSpinner.performClick();
                                        }
                                    });
                            return false;
                        }
                    } else if (customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_OPTIONS) {
                        int timeDiff = startTimeSpinner.getSelectedItemPosition() - endTimeSpinner.getSelectedItemPosition();
                        if (timeDiff == 0) {
                            UIHelpers.showMessageDialog(getActivity(),
                                    R.string.leave_application_validation_error,
                                    R.string.leave_application_time_error, new Runnable() {
                                        @Override
                                        public void run() {
                                            endTimeSpinner.performClick();
                                        }
                                    });
                            return false;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.leave_application_choose_picture_title)
                .setItems(new String[]{getString(R.string.choose_image_camera), getString(R.string.choose_image_gallery)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            pickCameraImage();
                        } else {
                            pickImage();
                        }
                    }
                });
        builder.show();
    }

    public void submitApplication(String password) {
        showProgress();
        AppUser currentUser = AppUser.getDefaultUser();
        // The spinner position indexes relatedUsers because userNames was built in the same order;
        // the applying user is always the default user.
        int studentId = relatedUsers.get(studentSpinner.getSelectedItemPosition()).userID;
        int applyUserId = currentUser.userID;
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("LeaveApplications[leaveUserID]", Integer.toString(studentId));
        builder.addFormDataPart("LeaveApplications[applyUserID]", Integer.toString(applyUserId));

        if (customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_DEFAULT || customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_SINGLE_DATETIME) {
            // Position 0 of the leave_types array is sent as personal-leave and any other position
            // as sick-leave.
            String leaveType = leaveTypeSpinner.getSelectedItemPosition() == 0 ? "personal-leave" : "sick-leave";
            builder.addFormDataPart("LeaveApplications[leaveType]", leaveType);
        }
        builder.addFormDataPart("LeaveApplications[startDate]", startDateInput.getText().toString());
        if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_DEFAULT) {
            // The default time type sends AM for position 0 and PM otherwise; the options type
            // sends the text of the chosen line from leaveTimeChoices.
            String value = startTimeSpinner.getSelectedItemPosition() == 0 ? "AM" : "PM";
            builder.addFormDataPart("LeaveApplications[startTime]", value);
        } else if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_TIME_PICKER) {
            String startTimeString = startTimeInput.getText().toString();
            builder.addFormDataPart("LeaveApplications[startTime]", startTimeString);
        } else if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_OPTIONS) {
            String value = leaveTimeChoices[startTimeSpinner.getSelectedItemPosition()];
            builder.addFormDataPart("LeaveApplications[startTime]", value);
        }
        // The end fields are sent only for the same two types that show and validate them.
        if (customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_DEFAULT || customerInfo.leaveApplicationType == CustomerInfo.LEAVE_TYPE_DEFAULT_NO_OPTION) {
            builder.addFormDataPart("LeaveApplications[endDate]", endDateInput.getText().toString());
            if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_DEFAULT) {
                String value = endTimeSpinner.getSelectedItemPosition() == 0 ? "AM" : "PM";
                builder.addFormDataPart("LeaveApplications[endTime]", value);
            } else if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_TIME_PICKER) {
                String value = endTimeInput.getText().toString();
                builder.addFormDataPart("LeaveApplications[endTime]", value);
            } else if (this.customerInfo.leaveTimeType == CustomerInfo.TIME_TYPE_OPTIONS) {
                String value = leaveTimeChoices[endTimeSpinner.getSelectedItemPosition()];
                builder.addFormDataPart("LeaveApplications[endTime]", value);
            }
        }
        builder.addFormDataPart("LeaveApplications[leaveReason]", reasonInput.getText().toString());
        // The password is passed through APIHelper.encodePassword before sending, including the
        // empty string from the no-password path.
        builder.addFormDataPart("password", APIHelper.encodePassword(password));

        // An attachment part is added only when the base class has a file path; it is labelled
        // image/png and named after the file's own name.
        if (getFilePath() != null) {
            Log.v("SchooLinkLog", getFilePath());
            File fileToUpload = new File(getFilePath());
            builder.addFormDataPart("LeaveApplications[attachmentFile]", fileToUpload.getName(), RequestBody.create(MediaType.parse("image/png"), fileToUpload));
        }

        // The callback may run off the UI thread, so progress hiding is posted with runOnUiThread.
        APIHttpClient.post("/api/applyLeave", builder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int responseCode, Object object) {
                handleResponse(responseCode, (JsonObject) object);
            }

            @Override
            public void onException(final int responseCode, Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
                // A message appears only when an exception is passed: 403 shows the leave error,
                // 500 shows the no-class error, and any other code shows the network error.
                if (e != null) {
                    if (responseCode == 403) {
                        UIHelpers.showMessageDialog(getActivity(),
                                R.string.leave_apply_error_title,
                                R.string.leave_apply_error_message, null);
                    } else if (responseCode == 500) {
                        UIHelpers.showMessageDialog(getActivity(),
                                R.string.error_title,
                                R.string.leave_apply_error_no_class, null);
                    } else {
                        UIHelpers.showMessageDialog(getActivity(),
                                R.string.network_error_title,
                                R.string.network_error_message, null);
                    }
                    e.printStackTrace();
                }
            }

            // Receives the HTTP status and the parsed JSON body forwarded by onGetData.
            public void handleResponse(final int status, JsonObject json) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
                // Any non-200 status only hides the progress and shows nothing. On a 200 the
                // returned data is stored and the success dialog shown only when "success" is
                // true; otherwise the leave error is shown and the form stays.
                if (status == 200) {
                    if (json.get("success").getAsBoolean()) {
                        JsonObject data = json.get("data").getAsJsonObject();
                        LeaveApplications.handleJsonObject(data);
                    } else {
                        UIHelpers.showMessageDialog(getActivity(), R.string.leave_apply_error_title, R.string.leave_apply_error_message, null);
                        return;
                    }

                    UIHelpers.showMessageDialog(getActivity(), R.string.leave_apply_success_title, R.string.leave_apply_success_message, new Runnable() {
                        @Override
                        public void run() {
                            popFragment();
                        }
                    });
                }
            }
        });
    }
}
