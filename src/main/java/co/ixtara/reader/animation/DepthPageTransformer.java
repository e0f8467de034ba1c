/*
 * Gives ViewPager2 a depth effect. For each page, its position relative to the current page (0
 * when shown, negative to the left, positive to the right) selects either plain sliding or a
 * fade-and-shrink that holds the page in place.
 */
package co.ixtara.reader.animation;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class DepthPageTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= 0f || position >= 1f) {
            // The page moving out, the shown page and pages off screen slide as usual.
            page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
            // Every value is reset here because views are reused and may still carry the shrink or
            // offset from an earlier position.
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // The page coming in stays in place behind, fading and growing from 0.75.
            float scale = 0.75f + 0.25f * (1f - position);
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
