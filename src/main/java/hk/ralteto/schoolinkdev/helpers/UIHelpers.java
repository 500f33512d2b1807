/*
 * Shared presentation code: AlertDialog-based dialogs, colours and images taken from the default
 * AppSetting with the school's CustomerInfo and app resources as fallbacks, view visibility and
 * unit helpers, and wrappers that turn an HTML fragment into a full page. Every dialog goes
 * through runOnUi, which moves the work onto the activity's UI thread and drops it when the
 * context is not a live activity. Colour lookups read AppSetting.defaultSetting() on every call,
 * so they follow whatever settings are current. Image styling is asynchronous: ImageLoader applies
 * the bitmap when it arrives and leaves the view unchanged until then.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;

/**
 * Dialogs, colours from the school's settings, view helpers and HTML wrappers. The dialog methods
 * may be called from any thread: they post to the UI thread themselves and do nothing when the
 * activity is gone or finishing.
 */
public class UIHelpers {

    /**
     * Being a Runnable as well, an implementation can also be passed where a plain task is
     * expected.
     */
    public interface ConfirmPasswordInterface extends Runnable {
        void onPasswordEntered(EditText passwordInput);
    }

    public interface MessageListTabInputPasswordInterface extends Runnable {
        void onPasswordValidated(JsonElement result);

        void onPasswordCleared(Dialog dialog);
    }

    /**
     * Dialogs need an Activity window and the UI thread. A null, non-Activity or finishing context
     * makes the call a silent no-op. The check runs when the task is posted, not when it runs.
     */
    private static void runOnUi(Context context, Runnable task) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            ((Activity) context).runOnUiThread(task);
        }
    }

    /*
     * Dialogs
     */
    public static void showMessageDialog(Context context, int title, int message, Runnable onOk) {
        // getString needs a context, so a null one is filtered here; the String overload relies on
        // runOnUi instead.
        if (context != null)
            showMessageDialog(context, context.getString(title), context.getString(message), onOk);
    }

    public static void showMessageDialog(final Context context, final String title, final String message, final Runnable onOk) {
        // Not cancellable, so Back cannot close it and OK is the only way out.
        runOnUi(context, () -> new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (onOk != null)
                        onOk.run();
                }).show());
    }

    public static void showConfirmDialog(Context context, int title, int message, Runnable onConfirm) {
        if (context != null)
            showConfirmDialog(context, context.getString(title), context.getString(message), onConfirm);
    }

    public static void showConfirmDialog(final Context context, final String title, final String message, final Runnable onConfirm) {
        // Cancellable: Back, an outside touch or Cancel all close it without calling anything.
        runOnUi(context, () -> new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirm.run())
                .setNegativeButton(android.R.string.cancel, null).show());
    }

    public static void showConfirmDialog(final Context context, final int title, final int message, final Runnable onConfirm, final Runnable onCancel) {
        // Not cancellable, so exactly one of onConfirm or onCancel runs.
        runOnUi(context, () -> new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirm.run())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel.run()).show());
    }

    public static void showNetworkRetryDialog(final Activity activity, final Runnable retry, final Runnable cancel) {
        runOnUi(activity, () -> new AlertDialog.Builder(activity).setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error_message).setCancelable(false)
                .setPositiveButton(R.string.network_error_retry, (dialog, which) -> retry.run())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // cancel may be null; retry must not be.
                    if (cancel != null)
                        cancel.run();
                }).show());
    }

    private static EditText passwordInput(Context context) {
        EditText input = new EditText(context);
        // The password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(R.string.password_dialog_hint);
        return input;
    }

    /**
     * OK hands the password field to the callback; Cancel does nothing.
     */
    public static void showPasswordConfirmDialog(final Activity activity, final int title, final int message, final ConfirmPasswordInterface callback) {
        runOnUi(activity, () -> {
            final EditText input = passwordInput(activity);
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onPasswordEntered(input))
                    .setNegativeButton(android.R.string.cancel, null).show();
        });
    }

    /**
     * The password is checked by the server for the default user. A valid one is kept, encoded, as
     * the saved "messagePassword" that later replies send. The callback gets the server's answer,
     * or null when the password is wrong or the check fails; Cancel calls onPasswordCleared.
     */
    public static void showMessageListTabPasswordInputDialog(final Activity activity, final MessageListTabInputPasswordInterface callback) {
        runOnUi(activity, () -> {
            final EditText input = passwordInput(activity);
            new AlertDialog.Builder(activity).setTitle(R.string.password_dialog_title).setView(input).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        final String password = input.getText().toString();
                        // The text is read when OK is pressed. The check is made for the default
                        // user regardless of who the list shows.
                        AppManager.validatePassword(AppUser.getDefaultUser().userID, password, new AppManager.GetJsonCallback() {
                            @Override
                            public void onResult(final JsonElement result) {
                                // The preference is written before the callback runs, so the
                                // callback can already read the new "messagePassword".
                                if (result != null) {
                                    PreferenceHelper.getSharedPreferences(activity).edit()
                                            .putString("messagePassword", APIHelper.encodePassword(password)).apply();
                                }
                                // The server may answer after the activity has closed, or off the
                                // UI thread, so the result is re-posted through runOnUi.
                                runOnUi(activity, () -> callback.onPasswordValidated(result));
                            }

                            @Override
                            public void onError(Exception e) {
                                runOnUi(activity, () -> callback.onPasswordValidated(null));
                            }
                        });
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onPasswordCleared((Dialog) dialog))
                    .show();
        });
    }

    public static void showToast(final Activity activity, final String text) {
        runOnUi(activity, () -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was opened explicitly or implicitly.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /*
     * Colours and styles from the school's settings
     */
    public static int getColorFromString(String color) {
        // Accepts what Color.parseColor accepts, such as "#FF0000" or "#80FF0000".
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            // A malformed string, or a null one whose parsing throws, shows as white rather than
            // failing the screen.
            return Color.WHITE;
        }
    }

    /**
     * The bar colour comes from the app setting's colorTone, then the school's colorTone, then
     * R.color.colorPrimary. A tone that exists but cannot be parsed gives white, not the primary
     * colour.
     */
    public static int getTopBarColor(Context context) {
        AppSetting setting = AppSetting.defaultSetting();
        String tone = setting != null ? setting.colorTone : null;
        if (tone == null) {
            CustomerInfo customer = ((SchooLinkApplication) context.getApplicationContext()).getCustomer();
            tone = customer != null ? customer.colorTone : null;
        }
        return tone != null ? getColorFromString(tone) : ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public static int getArrowColor(Context context) {
        AppSetting setting = AppSetting.defaultSetting();
        if (setting != null && setting.arrowColor != null)
            return getColorFromString(setting.arrowColor);
        return ContextCompat.getColor(context, R.color.arrow_color);
    }

    /**
     * Moves each channel (factor - 1) / factor of the way to white, e.g. factor 4 gives a shade
     * three quarters lighter.
     */
    public static int getTintColor(int color, int factor) {
        return Color.rgb(tint(Color.red(color), factor), tint(Color.green(color), factor), tint(Color.blue(color), factor));
    }

    private static int tint(int channel, int factor) {
        // Multiplying before dividing keeps integer precision. For example, with factor 4, channel
        // 0 becomes 0 + 255*3/4 = 191 and channel 200 becomes 200 + 55*3/4 = 241. Factor 1 leaves
        // the colour unchanged.
        return channel + (255 - channel) * (factor - 1) / factor;
    }

    public static void setButtonStyle(Button button, Context context) {
        AppSetting setting = AppSetting.defaultSetting();
        // Each colour is applied on its own; an absent one leaves the button's themed value.
        if (setting != null && setting.buttonColor != null)
            button.setBackgroundColor(getColorFromString(setting.buttonColor));
        if (setting != null && setting.buttonTextColor != null)
            button.setTextColor(getColorFromString(setting.buttonTextColor));
    }

    public static void setArrowStyle(ImageView arrow, Context context) {
        arrow.setColorFilter(getArrowColor(context));
    }

    /**
     * Background image: the app setting's file when customAppBackground is set, else the school's
     * appBackground; nothing when neither is given.
     */
    public static void setAppBackground(Context context, final View view) {
        AppSetting setting = AppSetting.defaultSetting();
        CustomerInfo customer = ((SchooLinkApplication) context.getApplicationContext()).getCustomer();
        // When customAppBackground is set, the setting's file is used even if it is null, and then
        // no image is shown. The school's image is not used in that case.
        String file = setting != null && setting.customAppBackground ? setting.appBackgroundFile
                : customer != null ? customer.appBackground : null;
        if (view == null || file == null || file.isEmpty())
            return;
        ImageLoader.getInstance().loadImage(CloudFrontHelper.getCloudFrontUrl(context, file), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
                // If loading fails, the view keeps its previous background.
                view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
            }
        });
    }

    /**
     * Bar colour from the school, title and drawer-arrow colour from the title bar setting. Landing
     * screens show the title bar image as the logo when the school uses one.
     */
    public static void setToolBarStyle(final BaseActionBarActivity activity, final Toolbar toolbar, ActionBarDrawerToggle toggle, boolean isLanding) {
        AppSetting setting = AppSetting.defaultSetting();
        toolbar.setBackgroundColor(getTopBarColor(activity));
        if (setting != null && setting.titleBarTextColor != null) {
            int titleColor = getColorFromString(setting.titleBarTextColor);
            toolbar.setTitleTextColor(titleColor);
            toolbar.setSubtitleTextColor(titleColor);
            // The drawer arrow takes the same colour so it stays readable on the bar. The toggle
            // is touched only on this branch.
            toggle.getDrawerArrowDrawable().setColor(titleColor);
        }
        if (isLanding && setting != null && AppSetting.TITLE_BAR_TYPE_IMAGE.equals(setting.titleBarType) && setting.titleBarImageFile != null) {
            ImageLoader.getInstance().loadImage(CloudFrontHelper.getCloudFrontUrl(activity, setting.titleBarImageFile), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // Until the image arrives, the toolbar keeps whatever logo it had before.
                    toolbar.setLogo(new BitmapDrawable(activity.getResources(), bitmap));
                }
            });
        } else {
            // Non-landing screens, and schools without a title image, always get the bundled icon.
            toolbar.setLogo(R.drawable.toolbar_icon);
        }
    }

    /**
     * Full-screen video hides the status bar and the action bar.
     */
    public static void toggleFullscreen(boolean fullscreen, AppCompatActivity activity) {
        if (activity == null)
            return;
        ActionBar actionBar = activity.getSupportActionBar();
        if (fullscreen) {
            // FLAG_FULLSCREEN hides the status bar. The action bar is handled separately because
            // the flag does not affect it.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (actionBar != null)
                actionBar.hide();
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (actionBar != null)
                actionBar.show();
        }
    }

    /**
     * Tab 0 shows the unread messages, tab 1 the unread chat messages.
     */
    public static void updateTabBadges(Activity activity) {
        if (activity instanceof BaseActionBarActivity) {
            BaseActionBarActivity baseActivity = (BaseActionBarActivity) activity;
            baseActivity.setTabBadge(0, Messages.countAllUnreadMessages());
            baseActivity.setTabBadge(1, ChatMessages.countAllUnread());
            // Both badges are set before a single refresh redraws the tabs. Other activity types
            // have no tabs and are skipped.
            baseActivity.refreshTabs();
        }
    }

    /*
     * Views
     */
    public static int dpToPixels(Context context, float dp) {
        // The cast truncates. For example, 3dp at density 1.5 is 4.5 and becomes 4 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int spToPixels(Context context, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideViewsByTag(ViewGroup root, String tag) {
        setVisibilityByTag(root, tag, View.GONE);
    }

    public static void showViewsByTag(ViewGroup root, String tag) {
        setVisibilityByTag(root, tag, View.VISIBLE);
    }

    private static void setVisibilityByTag(ViewGroup root, String tag, int visibility) {
        // Walks the tree depth-first. The root itself is never matched, and children of a matching
        // group are still searched.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Written as tag.equals, so children with no tag never match.
            if (tag.equals(child.getTag()))
                child.setVisibility(visibility);
            if (child instanceof ViewGroup)
                setVisibilityByTag((ViewGroup) child, tag, visibility);
        }
    }

    public static void setViewsBackgroundByTag(ViewGroup root, String tag, int color) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Same walk as setVisibilityByTag, but it sets the background colour.
            if (tag.equals(child.getTag()))
                child.setBackgroundColor(color);
            if (child instanceof ViewGroup)
                setViewsBackgroundByTag((ViewGroup) child, tag, color);
        }
    }

    /*
     * HTML
     */
    public static String getHTML(String body) {
        // The body is inserted as raw markup, not escaped. The viewport tag makes a WebView lay
        // the page out at device width instead of zooming out.
        return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
                + body + "</body></html>";
    }

    public static String getHTMLWithPadding(String body) {
        return getHTML("<div style=\"padding: 12px\">" + body + "</div>");
    }
}
