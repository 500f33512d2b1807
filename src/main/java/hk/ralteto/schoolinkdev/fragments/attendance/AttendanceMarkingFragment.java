/*
 * Opens the attendance-taking web page for one lesson, described by a JSON object given when the
 * fragment is created. newInstance stores that object as a string argument. When the OAuth token
 * arrives, onTokenReceived parses it back and puts its groupID, date and periodTime into the URL,
 * together with the token and the default user's ID. A null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class AttendanceMarkingFragment extends BaseOAuthWebFragment {

    public static AttendanceMarkingFragment newInstance(JsonObject item) {
        Bundle args = new Bundle();
        // Stored as JSON text because a Bundle cannot hold a JsonObject; as an argument it
        // survives fragment recreation.
        args.putString("item", item.toString());

        AttendanceMarkingFragment fragment = new AttendanceMarkingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_check_records);
    }

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser currentUser = AppUser.getDefaultUser();
            // The item must carry groupID as an integer and date and periodTime as strings, or
            // building the path throws.
            JsonObject item = APIHttpClient.parseForJsonObject(getArguments().getString("item"));

            String baseURL = OAuthManager.getOAuthDomain(application);
            String relativePath = String.format("/attendance/takeAttendance?access_token=%s&userID=%d&groupID=%d&date=%s&periodTime=%s",
                    token, currentUser.userID, item.get("groupID").getAsInt(), item.get("date").getAsString(), item.get("periodTime").getAsString());

            String url = baseURL + relativePath;

            // The access token is masked before logging
            Log.v("SchooLinkLog", url.replace(token, "***"));

            webView.loadUrl(url);
        }
    }

}
