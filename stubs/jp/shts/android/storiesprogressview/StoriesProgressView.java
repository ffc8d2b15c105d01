/*
 * Stand-in for StoriesProgressView (jp.shts.android.storiesprogressview), which is not served
 * here: a row of progress bars, one per story; started, the first one fills.
 */
package jp.shts.android.storiesprogressview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class StoriesProgressView extends LinearLayout {
    public StoriesProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStoriesCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            addView(bar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void startStories() {
        if (getChildCount() > 0) ((ProgressBar) getChildAt(0)).setProgress(100);
    }
}
