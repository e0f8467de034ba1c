/*
 * Tilts each ViewPager2 page by its position around the middle of its bottom edge; at position 1
 * the page is turned -18°.
 */
package co.ixtara.reader.animation;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class RotateDownPageTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Pages swing around a point below their bottom edge, 18° at a full page away.
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight());
        page.setRotation(-18f * position);
    }
}
