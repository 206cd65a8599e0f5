/*
 * Stores and reads app state in one private SharedPreferences file: unread counts, onboarding
 * flags, the selected venue location, throttle timestamps, feed-seen markers, blocked users and
 * teams, and a few permission flags. The injected instance keeps the file in its prefs field and,
 * on construction, runs the migration from the older preferences file. The static helpers open the
 * same file by name from any Context and never run that migration. Every write goes through
 * apply(), so the in-memory value changes at once and the disk write happens in the background.
 * flush clears the per-user session keys.
 */
package prilatia.net.optixapp.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.persistence.PersistenceMigration;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

/**
 * SharedPreferences used by this concrete class.
 */
public class PersistenceUtil {
    /**
     * Only clearVenueRegionUUID uses this key in this class, and it only removes it.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private final static String PREF_REGION_UUID               = "venue_region_uuid";
    /**
     * These public keys can be read by callers outside this class; all five are cleared by flush.
     */
    public final static String SELF_ON_BOARDING_FINISHED = "onBoarding_done", ACTIVE_ON_BOARDING_FINISHED = "active_onBoarding_done", SWITCHING_VENUE_ID = "switching_venue_id", UPDATED_MEMBER_STATUS = "updated_member_status", REDUCE_ANIMATION = "reduce_animation";
    /**
     * Holds epoch seconds, not milliseconds; a missing value or -1 means the check is due.
     */
    private final static String LAST_ACTIVE_ON_BOARDING_CHECK_TIME = "last_on_boarding_check_time";
    /**
     * Epoch seconds of the last wrong-location check, compared against a 12-hour window.
     */
    public final static String WRONG_LOCATION_SWITCHER_CHECK_TIME = "wrong_location_switcher_check_time";
    private static final String UNVERIFIED_PAYMENT_METHOD      = "unverified_payment_method";
    /**
     * Holds an int location id; -1 is the read default and means none selected.
     */
    private static final String SELECTED_VENUE_LOCATION_ID     = "prefs.selected_venue_location_id";
    private static final String ACCEPTED_TERMS_AND_CONDITIONS_VERSION = "accepted_terms_and_conditions_version";
    /**
     * The three unread-count keys are exactly the ones flushOnlyUnreadCount clears.
     */
    private static final String WIFI_SSID_LIST               = "wifi_ssid_list", UNREAD_CHAT_MESSAGE_COUNT = "unread_chat_message_count", UNREAD_INVOICES_COUNT = "unread_invoices_count", UNREAD_PLANS_COUNT = "unread_plans_count";
    /**
     * ONBOARDING_FINISHED is not among the keys flush removes, so it survives a flush while
     * ONBOARDING_WELCOME_FINISHED does not.
     */
    private static final String ONBOARDING_FINISHED            = "ONBOARDING_FINISHED", ONBOARDING_WELCOME_FINISHED = "ONBOARDING_WELCOME_FINISHED";
    /**
     * Used as a prefix; the stored key appends _location_venue_user.
     */
    public final static String HAVE_SEEN_LATEST_FEED         = "have_seen_latest_feed";
    /**
     * Used as a prefix: the current key appends _location_venue_user, the older form only
     * _location.
     */
    public final static String LAST_SEEN_FEED_DATE_AND_VENUE = "last_seen_feed_date_and_venue";
    public final static String FIREBASE_TOKEN                = "firebase_token";
    public final static String CONTACT_PERMISSION_AGREED     = "contact_permission_agreed";
    /**
     * These two keys together hold a single venue and user pair; writing a new pair replaces the
     * old one.
     */
    public final static String ACCESS_REQUESTED_VENUE_ID = "access_requested_venue_id";
    public final static String ACCESS_REQUESTED_USER_ID  = "access_requested_user_id";
    public final static String BLOCKED_USERS              = "blocked_users";
    public final static String BLOCKED_TEAMS              = "blocked_teams";
    public final static String CHECK_IN_AFTER_LANDING_HOME = "check_in_after_landing_home";
    public static final String SILENT_MODE_PERMISSION = "control_silent_mode";

    /**
     * Same file the static helpers reach through prefs(Context), so instance and static accessors
     * see the same values.
     */
    private final SharedPreferences prefs;

    // ctor

    @SuppressWarnings("deprecation")
    @Inject
    public PersistenceUtil(PrilatiaApplication application) {
        // The file name must match the one in prefs(Context) and in every inline
        // getSharedPreferences call, otherwise instance and static accessors would read separate
        // data.
        this.prefs = application.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        // This runs on every construction and passes the older "PRILATIA_PREFS" file together
        // with the current one. Static accessors never trigger the migration themselves.
        PersistenceMigration.migratePrefs(application.getSharedPreferences("PRILATIA_PREFS",Context.MODE_PRIVATE),prefs);
    }

    // api

    public void flush() {
        // Removes unread counts, the organization id, the cached auth profile and token fields,
        // onboarding flags, contact permission and block lists in one editor so they change
        // together. Keys not named here, such as the selected location, the Firebase token and the
        // feed markers, persist.
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove(UNREAD_CHAT_MESSAGE_COUNT);
        editor.remove(UNREAD_INVOICES_COUNT);
        editor.remove(UNREAD_PLANS_COUNT);

        editor.remove("optix_organization_id");

        editor.remove("auth_userId");
        editor.remove("auth_firstname");
        editor.remove("auth_lastname");
        editor.remove("auth_typeId");
        editor.remove("auth_title");
        editor.remove("auth_city");
        editor.remove("auth_imagePath");
        editor.remove("auth_imageLgPath");
        editor.remove("auth_imageXLgPath");
        editor.remove("auth_phone");
        editor.remove("auth_company");
        editor.remove("auth_memberId");
        editor.remove("auth_memberStatus");
        editor.remove("auth_anonymity");

        editor.remove("auth_accessToken");
        editor.remove("auth_status");
        editor.remove("last_check_time");

        editor.remove(SELF_ON_BOARDING_FINISHED);
        editor.remove(ACTIVE_ON_BOARDING_FINISHED);
        editor.remove(UPDATED_MEMBER_STATUS);
        editor.remove(SWITCHING_VENUE_ID);
        editor.remove(REDUCE_ANIMATION);

        editor.remove(ONBOARDING_WELCOME_FINISHED);
        editor.remove(CONTACT_PERMISSION_AGREED);

        editor.remove(BLOCKED_USERS);
        editor.remove(BLOCKED_TEAMS);

        // apply() updates the in-memory map immediately and writes to disk asynchronously, so a
        // read right after flush already sees the keys gone.
        editor.apply();
    }

    /**
     * Clears only the three unread counters and leaves session and onboarding data in place; their
     * getters then read 0.
     */
    public void flushOnlyUnreadCount() {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove(UNREAD_CHAT_MESSAGE_COUNT);
        editor.remove(UNREAD_INVOICES_COUNT);
        editor.remove(UNREAD_PLANS_COUNT);
        editor.apply();
    }

    /**
     * Opens the same file the constructor uses but skips the migration.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
    }

    /**
     * Updates prefs specifying that user reached the Welcome screen.
     */
    public static void finishOnboardingWelcome(final Context context) {
        // Independent of the self and active onboarding flags, which use their own keys.
        prefs(context).edit().putBoolean(ONBOARDING_WELCOME_FINISHED, true).apply();
    }

    /** @return {@code true} if user has already finished the Welcome screen, {@code false} otherwise */
    public static boolean isOnboardingWelcomeFinished(final Context context) {
        return prefs(context).getBoolean(ONBOARDING_WELCOME_FINISHED, false);
    }

    /**
     * Sets {@code ONBOARDING_FINISHED} to true, indicating that user has finished the Onboarding flow.
     */
    public static void finishOnboarding(final Context context) {
        prefs(context).edit().putBoolean(ONBOARDING_FINISHED, true).apply();
    }

    /** @return {@code true} if user has already finished the Onboarding flow, {@code false} otherwise. */
    public static boolean isOnboardingFinished(final Context context) {
        return prefs(context).getBoolean(ONBOARDING_FINISHED, false);
    }

    /** A team's details (JSON) as last fetched, or null. */
    public String getOrganization(int organizationId) {
        // Each organization is cached under its own key, e.g. id 12 is stored at organization_12;
        // null means nothing was saved.
        return prefs.getString("organization_" + organizationId, null);
    }

    public void saveOrganization(int organizationId, String json) {
        // Overwrites any earlier JSON for that id; under the SharedPreferences contract a null
        // json removes the entry.
        prefs.edit().putString("organization_" + organizationId, json).apply();
    }

    public void setUnreadChatMessageCount(int unreadMessageCount) {
        this.prefs.edit().putInt(UNREAD_CHAT_MESSAGE_COUNT, unreadMessageCount).apply();
    }

    public int getUnreadMessageCount() {
        // Returns 0 when never set or after flush.
        return this.prefs.getInt(UNREAD_CHAT_MESSAGE_COUNT, 0);
    }

    public static void setUnverifiedPaymentMethod(Context context, boolean isUnverified) {
        prefs(context).edit().putBoolean(UNVERIFIED_PAYMENT_METHOD, isUnverified).apply();
    }

    public static boolean getUnverifiedPaymentMethod(Context context){
        return prefs(context).getBoolean(UNVERIFIED_PAYMENT_METHOD, false);
    }

    public static void clearVenueRegionUUID(final Context context) {
        prefs(context).edit().remove(PREF_REGION_UUID).apply();
    }

    public static void setUnreadPlansCount(Context context, int unreadCount) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(UNREAD_PLANS_COUNT, unreadCount);
        editor.apply();
    }

    public static int getUnreadPlansCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        return prefs.getInt(UNREAD_PLANS_COUNT, 0);
    }

    public static void setAcceptedTermsAndConditionsVersion(Context context, String acceptedTermsAndConditionsVersion) {
        prefs(context).edit().putString(ACCEPTED_TERMS_AND_CONDITIONS_VERSION, acceptedTermsAndConditionsVersion).apply();
    }

    public static String getAcceptedTermsAndConditionsVersion(Context context) {
        // null when no version has been accepted.
        return prefs(context).getString(ACCEPTED_TERMS_AND_CONDITIONS_VERSION, null);
    }

    /**
     * @throws IllegalStateException if {@code locations.isEmpty() == true} and a valid
     * {@code SELECTED_VENUE_LOCATION_ID} does not exist in prefs
     */
    public static void setDefaultVenueLocationIdIfNotSelectedByUser(Context context, List<VenueLocation> locations) throws IllegalStateException {
        // Keeps an existing choice only if its id matches one of the given locations.
        if (prefs(context).contains(SELECTED_VENUE_LOCATION_ID)) {
            final int selectedLocationId = prefs(context).getInt(SELECTED_VENUE_LOCATION_ID, -1);
            for (VenueLocation loc : locations) {
                if (selectedLocationId == loc.locationId) {
                    return;
                }
            }
        }

        // Reached when nothing is stored or the stored id is not in the list. An empty list always
        // throws here, even with an id stored, because no location could have matched it.
        if (locations.isEmpty()) {
            throw new IllegalStateException("Venue does not have any location.");
        }

        // Falls back to the first location: for locations with ids 8 and 3 and a stored 5, the
        // stored value becomes 8.
        prefs(context).edit().putInt(SELECTED_VENUE_LOCATION_ID, locations.get(0).locationId).apply();
    }

    public static void selectVenueLocationId(Context context, int locationId) {
        // Stores the id without checking it against the venue's locations;
        // setDefaultVenueLocationIdIfNotSelectedByUser later replaces it if it matches none.
        prefs(context).edit().putInt(SELECTED_VENUE_LOCATION_ID, locationId).apply();
    }

    public static int getSelectedVenueLocationId(Context context) {
        // -1 when no location has been selected.
        return prefs(context).getInt(SELECTED_VENUE_LOCATION_ID, -1);
    }

    public static boolean isOnBoardingDone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        return prefs.getBoolean(SELF_ON_BOARDING_FINISHED, false);
    }

    public static void setOnBoardingDone(Context context, boolean done) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SELF_ON_BOARDING_FINISHED, done);
        editor.apply();
    }

    public static boolean isActiveOnBoardingDone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        // Defaults to true, unlike the self onboarding flag, so a user with no stored value counts
        // as having finished active onboarding.
        return prefs.getBoolean(ACTIVE_ON_BOARDING_FINISHED, true);
    }

    public static void setActiveOnBoardingDone(Context context, boolean done) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ACTIVE_ON_BOARDING_FINISHED, done);
        editor.apply();
    }

    public static boolean shouldCheckOnBoardingRequirement(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        // Both values are epoch seconds. The -1 default, and the -1 written by
        // resetOnBoardingCheckTime, fall through to true.
        long lastTime = prefs.getLong(LAST_ACTIVE_ON_BOARDING_CHECK_TIME, -1);
        if (lastTime > 0) {
            long currentTime = AppUtil.getCalendarInstance(context).getTimeInMillis() / 1000;
            // Example: last check 1000 and now 22601 give 21601, which exceeds 21600 seconds (six
            // hours), so the check is due again; at exactly 21600 it is not.
            return currentTime - lastTime > TimeUnit.HOURS.toSeconds(6);
        }
        return true;
    }

    public static void resetOnBoardingCheckTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes -1 rather than removing the key; either way lastTime is not positive, which
        // shouldCheckOnBoardingRequirement treats as due.
        editor.putLong(LAST_ACTIVE_ON_BOARDING_CHECK_TIME, -1);
        editor.apply();
    }

    public static void setOnBoardingCancelTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the current time in seconds, which starts the six-hour quiet period.
        editor.putLong(LAST_ACTIVE_ON_BOARDING_CHECK_TIME, AppUtil.getCalendarInstance(context).getTimeInMillis() / 1000);
        editor.apply();
    }

    public static Set<String> getWifiSSIDList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        // Returns a new empty set when none is stored. The SharedPreferences contract forbids
        // changing a stored set in place.
        return prefs.getStringSet(WIFI_SSID_LIST, new HashSet<>());
    }

    public static void setWifiSSIDList(Context context, ArrayList<VenueLocation> locationsList) {
        // A null list leaves the stored SSIDs unchanged; an empty list stores an empty set.
        if (locationsList == null)
            return;
        // The set drops SSIDs that several locations share; locations without wifi presence are
        // skipped.
        Set<String> wifis = new HashSet<>();
        for (VenueLocation vl : locationsList) {
            if (vl.wifiPresence == null)
                continue;
            for (String ssid : vl.wifiPresence.getWifiList())
                wifis.add(ssid);
        }

        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(WIFI_SSID_LIST, wifis);
        editor.apply();
    }

    public static boolean getUpdatedMemberStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        return prefs.getBoolean(UPDATED_MEMBER_STATUS, false);
    }

    /**
     * Only ever writes true; the flag goes back to false only when flush removes it.
     */
    public static void updatedMemberStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(UPDATED_MEMBER_STATUS, true);
        editor.apply();
    }

    public static boolean getReduceAnimationSetting(Context context) {
        // Returns true whatever REDUCE_ANIMATION holds, without reading it.
        return true;
    }

    public static boolean isInMiddleOfSwitchingVenue(Context context) {
        // Any non-negative id counts as a switch in progress; -1, the default, means none.
        return PersistenceUtil.getSwitchingVenueId(context) > -1;
    }

    public static int getSwitchingVenueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        return prefs.getInt(SWITCHING_VENUE_ID, -1);
    }

    /**
     * Writing -1 makes isInMiddleOfSwitchingVenue return false.
     */
    public static void setSwitchingVenueId(Context context, int venueId) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SWITCHING_VENUE_ID, venueId);
        editor.apply();
    }

    public static boolean getSilentModePermission(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        return prefs.getBoolean(SILENT_MODE_PERMISSION, false);
    }

    public static void setSilentModePermission(Context context, boolean controlSilentMode) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SILENT_MODE_PERMISSION, controlSilentMode);
        editor.apply();
    }

    public static boolean shouldCheckWrongLocationRequirement(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        // Same scheme as the onboarding check, but the window is 12 hours, i.e. 43200 seconds.
        long lastTime = prefs.getLong(WRONG_LOCATION_SWITCHER_CHECK_TIME, -1);
        if (lastTime > 0) {
            long currentTime = AppUtil.getCalendarInstance(context).getTimeInMillis() / 1000;
            return currentTime - lastTime > TimeUnit.HOURS.toSeconds(12);
        }
        return true;
    }

    public static void setWrongLocationSwitcherCheckTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stamps the current time in seconds, which restarts the 12-hour window.
        editor.putLong(WRONG_LOCATION_SWITCHER_CHECK_TIME, AppUtil.getCalendarInstance(context).getTimeInMillis() / 1000);
        editor.apply();
    }

    // Falls back to the older key that holds only the location id when no per-venue, per-user value is stored.
    public static Long getLastSeenFeedDateForLocation(Context context, int inLocationId, int venueId) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        // The user id comes from APIAuthService, so the value is scoped to whichever user is
        // signed in at call time.
        int userId = APIAuthService.getUserId(context);
        // A stored 0 looks the same as a missing key, so both fall back. Example: location 5,
        // venue 7, user 42 reads last_seen_feed_date_and_venue_5_7_42 and, if that is 0,
        // last_seen_feed_date_and_venue_5.
        if (prefs.getLong(LAST_SEEN_FEED_DATE_AND_VENUE + "_" + inLocationId + "_" + venueId + "_" + userId, 0L) == 0L)
            return prefs.getLong(LAST_SEEN_FEED_DATE_AND_VENUE + "_" + inLocationId, 0L);
        return prefs.getLong(LAST_SEEN_FEED_DATE_AND_VENUE + "_" + inLocationId + "_" + venueId + "_" + userId, 0L);
    }

    public static void setLastSeenFeedDateForLocation(Context context, long timeIntervalInMillis, int inLocationId, int venueId) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int userId = APIAuthService.getUserId(context);
        // Writes only the scoped key and leaves the older location-only key as it is.
        editor.putLong(LAST_SEEN_FEED_DATE_AND_VENUE + "_" + inLocationId + "_" + venueId + "_" + userId, timeIntervalInMillis);
        editor.apply();
    }

    public static boolean getHaveSeenLatestFeed(Context context, int inLocationId, int venueId) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        int userId = APIAuthService.getUserId(context);
        // Defaults to true, so a location with no stored flag counts as seen.
        return prefs.getBoolean(HAVE_SEEN_LATEST_FEED + "_" + inLocationId + "_" + venueId + "_" + userId, true);
    }

    public static void setHaveSeenLatestFeed(Context context, int inLocationId, int venueId, boolean hasSeen) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int userId = APIAuthService.getUserId(context);
        editor.putBoolean(HAVE_SEEN_LATEST_FEED + "_" + inLocationId + "_" + venueId + "_" + userId, hasSeen);
        editor.apply();
    }

    public static void setFireBaseToken(final Context context, final String token) {
        // Null or empty tokens are ignored, which keeps any earlier token.
        if (token == null || token.equals(""))
            return;
        prefs(context).edit().putString(FIREBASE_TOKEN, token).apply();
    }

    public static String getFireBaseToken(final Context context) {
        return prefs(context).getString(FIREBASE_TOKEN, "");
    }

    public static boolean getContactPermissionAgreed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        return prefs.getBoolean(CONTACT_PERMISSION_AGREED, false);
    }

    public static void setContactPermissionAgreed(Context context, boolean permitted) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CONTACT_PERMISSION_AGREED, permitted);
        editor.apply();
    }

    public static boolean isAccessRequested(Context context, int venueId, int userId) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        // True only when both the stored venue and the stored user match; with nothing stored,
        // both read -1.
        return prefs.getInt(ACCESS_REQUESTED_VENUE_ID, -1) == venueId &&
                prefs.getInt(ACCESS_REQUESTED_USER_ID, -1) == userId;
    }

    public static void setAccessRequestedInfo(Context context, int venueId, int userId) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ACCESS_REQUESTED_VENUE_ID, venueId);
        editor.putInt(ACCESS_REQUESTED_USER_ID, userId);
        editor.apply();
    }

    public static Set<String> getBlockedUsers(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        // Copy the returned set before editing it, then save the copy through setBlockedUsers.
        return prefs.getStringSet(BLOCKED_USERS, new HashSet<>());
    }

    public static void setBlockedUsers(Context context, Set<String> blockedUsers) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Replaces the whole stored set.
        editor.putStringSet(BLOCKED_USERS, blockedUsers);
        editor.apply();
    }

    public static Set<String> getBlockedTeams(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        // Same contract as getBlockedUsers: copy the set before changing it.
        return prefs.getStringSet(BLOCKED_TEAMS, new HashSet<>());
    }

    public static void setBlockedTeams(Context context, Set<String> blockedTeams) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(BLOCKED_TEAMS, blockedTeams);
        editor.apply();
    }

    public static boolean getCheckInAfterLandingHome(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        return prefs.getBoolean(CHECK_IN_AFTER_LANDING_HOME, false);
    }

    public static void setCheckInAfterLandingHome(Context context, boolean on) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CHECK_IN_AFTER_LANDING_HOME, on);
        editor.apply();
    }

}
