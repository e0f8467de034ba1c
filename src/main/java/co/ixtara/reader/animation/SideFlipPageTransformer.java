/*
 * Turns pages like a card on its left edge. Every page is shifted back over the pager's current
 * scroll so all pages sit in the same place; pages on one side stay flat while the others rotate
 * around the left edge.
 */
package co.ixtara.reader.animation;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class SideFlipPageTransformer implements ViewPager2.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    public void transformPage(View page, float position) {
        position = -position;
        final float percentage = 1 - Math.abs(position);

        page.setCameraDistance(1200 * 10);

        setTranslation(page);
        setRotation(page, position, percentage);
    }

    private void setTranslation(View page) {
        View viewPager = (View) page.getParent();
        // Pager scroll minus page left cancels the page's slide, placing it at the visible area.
        int scroll = viewPager.getScrollX()-page.getLeft();
        page.setTranslationX(scroll);
    }

    private void scale(View view, float position) {
        if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }

    private void setRotation(View page, float position, float percentage) {
        page.setPivotX(0);

        if  (position > 0) {
            page.setRotationY(0);
        } else {
            // Example: position 0 gives 360 degrees, which is flat, and position -1 gives 270,
            // which is edge-on.
            page.setRotationY(180 + 90*(percentage+1));
        }
    }
}
