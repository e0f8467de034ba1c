package co.ixtara.reader.animation;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Makes a ViewPager scroll along a circle.
 */
public class CirclePageTransformer implements ViewPager2.PageTransformer {

    private float minAlpha;
    private int degrees;
    private float distanceToCentreFactor;

    public CirclePageTransformer(int degrees) {
        this(degrees, 0.7f);
    }

    public CirclePageTransformer(int degrees, float minAlpha) {
        this.degrees = degrees;
        // degrees / 2 is integer division, so odd values round down. 160 gives tan(80°) / 2, about
        // 2.84.
        distanceToCentreFactor = (float) Math.tan(Math.toRadians(degrees / 2)) / 2f;
        this.minAlpha = minAlpha;
    }

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        view.setPivotX(pageWidth / 2f);
        // The pivot sits below the page's bottom edge, so pages swing around a point beneath them.
        view.setPivotY(pageHeight + pageWidth * distanceToCentreFactor);

        // Position < -1 is off the left of the screen
        // Position > 1 is off the right of the screen
        position = - position;
        if (position < -1) {
            // This page should be invisible. It off the screen to the left.
            view.setRotation(0);
            view.setAlpha(0f);
        } else if (position <= 1) {
            view.setTranslationX(- position * pageWidth);
            // With 160 degrees, one page away means a 20° rotation.
            view.setRotation(position * (180 - degrees));
            // 1 - 1/3 is about 0.667 at the edge, so the default minAlpha of 0.7 applies there.
            view.setAlpha(Math.max(minAlpha, 1 - Math.abs(position) / 3));
        } else {
            // This page should be invisible. It off the screen to the right.
            view.setRotation(0);
            view.setAlpha(0f);
        }
    }
}
