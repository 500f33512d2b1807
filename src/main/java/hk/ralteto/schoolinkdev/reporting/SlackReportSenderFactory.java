/*
 * Plugs into ACRA as a report sender factory, so each collected crash becomes a Slack message.
 * create returns an anonymous sender. Its send builds a JSON body with one "text" field, made from
 * the package name, the app version name and the stack trace, and posts it through SlackClient to
 * the webhook read from resources. The result is only logged when the post fails.
 */
package hk.ralteto.schoolinkdev.reporting;

import android.content.Context;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.SlackClient;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * Posts each crash report as a Slack message (app version and stack trace) to the webhook named
 * by R.string.slack_webhook_url.
 */
public class SlackReportSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        // A new sender is made each time ACRA calls create; the sender keeps no state between
        // reports.
        return new ReportSender() {
            @Override
            public void send(Context context, CrashReportData report) {
                JsonObject message = new JsonObject();
                // For example, the text reads "<package> <version> crashed:" followed by a line
                // break and the full stack trace.
                message.addProperty("text", report.getProperty(ReportField.PACKAGE_NAME) + " "
                        + report.getProperty(ReportField.APP_VERSION_NAME) + " crashed:\n"
                        + report.getProperty(ReportField.STACK_TRACE));
                // The webhook is read through the context that ACRA passes to send, rather than
                // the one given to create.
                SlackClient.postSlackMessage(context.getString(R.string.slack_webhook_url), message.toString(),
                        new APIHttpClient.FutureCallback<String>() {
                            // A successful post needs no further action.
                            @Override
                            public void onGetData(int code, String response) {
                            }

                            @Override
                            public void onException(int code, Exception e) {
                                // A failed post is only logged, and send still returns normally,
                                // so ACRA is never told that the report was not delivered.
                                e.printStackTrace();
                            }
                        });
            }
        };
    }
}
