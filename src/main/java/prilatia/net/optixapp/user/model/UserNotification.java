package prilatia.net.optixapp.user.model;

import com.google.gson.annotations.SerializedName;

/** What other/getNotifications/ tells this device: whether its app is recent enough, and a page to show. */
public class UserNotification {
    @SerializedName("up_to_date")
    private boolean upToDate;
    @SerializedName("alert_webview")
    private AlertWebview alertWebview;

    public boolean isUpToDate() {
        return upToDate;
    }

    public AlertWebview getAlertWebview() {
        return alertWebview;
    }
}
