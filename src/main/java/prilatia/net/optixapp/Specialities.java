/*
 * Keeps the current venue's boolean speciality flags under "speciality." plus the source's key,
 * written from either the membership or the profile options through one write path. Nothing is
 * cleared, so the two sources merge, and a key present in both takes the value of the later write.
 */
package prilatia.net.optixapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import prilatia.net.optixapp.dataModels.ProfileOptions;
import prilatia.net.optixapp.dataModels.Venue;

/**
 * The current venue's special settings, e.g. "speciality.payment_methods_disabled": from the
 * membership and from the venue's profile options.
 */
public class Specialities {
    private final SharedPreferences prefs;

    private Specialities(Context context) {
        prefs = context.getSharedPreferences("venue_specialities", Context.MODE_PRIVATE);
    }

    public static Specialities with(Context context) {
        return new Specialities(context);
    }

    public boolean isSpecialityEnabled(String speciality) {
        // A speciality never written reads as false.
        return prefs.getBoolean(speciality, false);
    }

    public void writeSpecialities(Venue.Membership membership) {
        write(membership.specialities);
    }

    public void writeSpecialities(ProfileOptions profileOptions) {
        write(profileOptions.getOptions());
    }

    private void write(Map<String, Boolean> specialities) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Boolean> speciality : specialities.entrySet()) {
            // A null value is stored as false rather than skipped.
            editor.putBoolean("speciality." + speciality.getKey(), Boolean.TRUE.equals(speciality.getValue()));
        }
        editor.apply();
    }
}
