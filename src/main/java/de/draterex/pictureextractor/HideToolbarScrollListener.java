/*
 * Slides the app bar layout with a RecyclerView's vertical scroll, moving its Y by the opposite of
 * each scroll step and never lower than its resting position at Y 0.
 */
package de.draterex.pictureextractor;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HideToolbarScrollListener extends RecyclerView.OnScrollListener {

    PictureViewActivity actionBarActivity;
    View appBar;

    public HideToolbarScrollListener(PictureViewActivity actionBarActivity) {
        this.actionBarActivity = actionBarActivity;
        appBar = actionBarActivity.findViewById(R.id.app_bar_layout);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Downward scrolls stop hiding the bar once it sits 1.3 heights above the top, e.g. height
        // 100 and Y -130 gives 0.
        if(appBar.getHeight()*1.3 + appBar.getY() > 0 || dy < 0) {
            if(appBar.getY() <= 0){
                // Y -50 with dy 20 gives -70, while dy -80 gives 30, which is clamped to 0.
                float moveToY = appBar.getY() - dy;
                if(moveToY > 0){
                    appBar.setY(0);
                } else {
                    appBar.setY(moveToY);
                }
            }
        }
    }

}
