package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class CloudFrontHelper {
    /**
     * Create a cloudfront url from a relative upload path, depending on the configured web url
     * @param ctx context used to read the configured web url
     * @param fullUrl upload path, e.g. /upml/xx/xx/xx/xx.jpg
     * @return string of url
     */
    public static String getCloudFrontUrl(Context ctx, String fullUrl) {

        String fullWebUrl = APIHelper.getFullWebUrl(ctx);

        // Only need to prepend cloudfront to url if the web url is set
        String cloudfrontUrlPrefix = "/upml";
        String cloudFrontUrl = "http://cloudfront.portal-a.example";

        // With no web URL configured, the path is returned unchanged.
        if(fullWebUrl != null) {
            // Production host (not testing or beta): replace "/upml" with the cloudfront domain
            if(fullWebUrl.contains("portal-a.example") && !fullWebUrl.contains("testing.portal-a.example") && !fullWebUrl.contains("beta.portal-a.example")) {
                return cloudFrontUrl + fullUrl.replace(cloudfrontUrlPrefix, "");
            }

            // Second host: replace "/uploads" with its cloudfront domain
            else if (fullWebUrl.contains("portal-b.example")) {
                return "http://cloudfront.portal-b.example" + fullUrl.replace("/uploads", "");
            }

            else {
                // Any other host resolves the path against the API client's base URL.
                return APIHttpClient.getAbsoluteUrl(fullUrl);
            }
        }

        return fullUrl;
    }
}
