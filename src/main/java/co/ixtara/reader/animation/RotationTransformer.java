/*
 * Tilts each page around its vertical axis by 30 degrees per page of offset.
 */
package co.ixtara.reader.animation;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class RotationTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setRotationY(position * 30);
    }
}
