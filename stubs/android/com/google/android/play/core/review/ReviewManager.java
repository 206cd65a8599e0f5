// Stand-in for Google Play's in-app review API (Play Core), which needs the Play Store app: the
// review flow is always granted and "shown" by writing it to the log (tag InAppReview); like
// Play's, it tells the app nothing about what the user did.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public final class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.done(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("InAppReview", "review flow shown over " + activity.getClass().getSimpleName());
        return Task.done(null);
    }
}
