/*
 * Tilts each ViewPager2 page by its position around the middle of its top edge: +18° at position 1
 * and -18° at -1.
 */
package co.ixtara.reader.animation;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class RotateUpPageTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Pages swing around their top edge, 18° at a full page away.
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(0f);
        page.setRotation(18f * position);
    }
}
