// Stand-in for Google Play's in-app review API (Play Core), which needs the Play Store app: the
// permission to show one review card.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
