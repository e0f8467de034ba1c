/*
 * Turns and shrinks each ViewPager2 page by its position. The position is clamped at one page
 * away, so pages further off look the same as those at ±1.
 */
package co.ixtara.reader.animation;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class FlipAndScalePageTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Each page turns up to 90° around its centre while it shrinks towards half its size.
        float scale = 1f - Math.min(Math.abs(position), 1f) * 0.5f;
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight() * 0.5f);
        // At position 0.5 the page is turned -45° and scaled to 0.75.
        page.setRotationY(-90f * Math.max(-1f, Math.min(1f, position)));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
