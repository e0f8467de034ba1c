/*
 * Shrinks and fades ViewPager2 pages as they move away from the centre, and hides pages that are a
 * full page or more away.
 */
package co.ixtara.reader.animation;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class ZoomOutPageTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
            return;
        }
        // Pages shrink to 0.85 and fade to half at a full page from the centre.
        float scale = Math.max(0.85f, 1f - Math.abs(position));
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Alpha maps scale 0.85–1 onto 0.5–1. At position 0.1 the scale is 0.9 and the alpha about
        // 0.67.
        page.setAlpha(0.5f + (scale - 0.85f) / 0.15f * 0.5f);
    }
}
