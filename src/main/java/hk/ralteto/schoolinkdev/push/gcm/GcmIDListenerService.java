package hk.ralteto.schoolinkdev.push.gcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import hk.ralteto.schoolinkdev.helpers.SystemHelper;

/**
 * Saves each new Firebase registration token through SystemHelper.
 */
public class GcmIDListenerService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Only the event is logged, not the token value.
        Log.d("SchooLinkLog", "Refreshed token");

        SystemHelper.setGcmToken(this, refreshedToken);
    }
}
