package prilatia.net.optixapp.utilities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.SearchView;

/** Small helpers for views. */
public final class OptixViewUtils {
    private OptixViewUtils() {
    }

    /** Takes away the line under the search field of a SearchView. */
    public static void removeHorizontalLineFromSearchView(SearchView searchView) {
        View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /** Tints the drawable in the colour; none is left as it is. */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) drawable.mutate().setTint(color);
    }

    /** A TextWatcher that only needs afterTextChanged overridden. */
    public static class TextWatcherAdapter implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
