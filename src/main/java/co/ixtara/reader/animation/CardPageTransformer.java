package co.ixtara.reader.animation;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class CardPageTransformer implements ViewPager2.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        // The sign is flipped, so every branch below works on the negated position.
        position = -position;
        // Here I made the transparent when the position is less then -1 (which is the off-screen left page)
        if (position < -1) { // [-Infinity,-1)
            page.setAlpha(0);
            // This is same as position = -1, which means the
            // current page is still visible on the screen
        } else if (position <= 1) { // [-1,1]
            page.setAlpha(1);
            // Here I used translation property to achieve this
            // effect. If you want, you can use margin also.
            if (position < 0) {
                // Both branches yield -pageWidth * |position|. For example, 0.5 shifts the page
                // half a width left.
                page.setTranslationX(pageWidth * position);
            } else {
                page.setTranslationX(-pageWidth * position);
            }

            // Shrinks linearly to 0.85 at |position| 1, for example 0.925 at 0.5. Inside [-1, 1]
            // the 0.85 floor is never hit.
            float scaleFactor = Math.max(0.85f, 1 - Math.abs(position) * .15f);

            // This is where the scaling functionality is used
            // for making both items on the left and right sides
            // smaller.
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            // This is the case when the position is greater than 1,
            // which means that it's off the right side of the screen
        } else {
            page.setAlpha(0);
        }
    }
}
