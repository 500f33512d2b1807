/*
 * Shows HTML text in an AlertDialog, with an optional close button. The Builder writes the text
 * into the fragment arguments, and setShowButton and setButtonText add to the same Bundle.
 * onCreateDialog then reads everything back from that Bundle. The setters must therefore be called
 * after build and before showDialog. The fragment manager lives in a plain field and is used only
 * by showDialog.
 */
package hk.ralteto.schoolinkdev.ui.htmldialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;

/**
 * Dialog showing an HTML text, with an optional button that closes it. The settings live in the
 * arguments so the dialog survives being recreated.
 */
public class HtmlDialog extends DialogFragment {

    /**
     * This field is not in the arguments, so a recreated dialog does not have it, though it is
     * needed only to show the dialog the first time.
     */
    private FragmentManager fragmentManager;

    public static class Builder {
        private FragmentManager fragmentManager;
        private String htmlText;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setHtmlText(String htmlText) {
            this.htmlText = htmlText;
            return this;
        }

        public HtmlDialog build() {
            HtmlDialog dialog = new HtmlDialog();
            Bundle args = new Bundle();
            // A null text is stored as null; onCreateDialog's default then turns it into an empty
            // message.
            args.putString("htmlText", htmlText);
            dialog.setArguments(args);
            dialog.fragmentManager = fragmentManager;
            return dialog;
        }
    }

    public void setShowButton(boolean showButton) {
        // This needs the Bundle that build created; a dialog made without the Builder has none.
        getArguments().putBoolean("showButton", showButton);
    }

    public void setButtonText(String buttonText) {
        getArguments().putString("buttonText", buttonText);
    }

    public void showDialog() {
        show(fragmentManager, "HtmlDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(Html.fromHtml(args.getString("htmlText", "")));
        // showButton is false when it was never set, so by default the dialog has no button.
        if (args.getBoolean("showButton"))
            builder.setPositiveButton(args.getString("buttonText"), null);
        return builder.create();
    }
}
