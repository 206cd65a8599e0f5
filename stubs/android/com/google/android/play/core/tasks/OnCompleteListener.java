// Stand-in for Google Play's in-app review API (Play Core), which needs the Play Store app.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
