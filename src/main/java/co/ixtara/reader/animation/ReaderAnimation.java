/*
 * Maps an int animation code to a ViewPager2 page transformer and installs it on the given pager.
 * The codes are plain int constants from 0 to 10, and each call builds a new transformer instance.
 * Any code without a case, ANIMATION_NONE and out-of-range values included, clears the transformer
 * by passing null.
 */
package co.ixtara.reader.animation;

import androidx.viewpager2.widget.ViewPager2;

public class ReaderAnimation {

    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_CARD_PAGE = 1;
    public static final int ANIMATION_DEPTH = 2;
    public static final int ANIMATION_ROTATION = 3;
    public static final int ANIMATION_ZOOM = 4;
    public static final int ANIMATION_CIRCLE = 5;
    public static final int ANIMATION_CUBE_OUT = 6;
    public static final int ANIMATION_FLIP_AND_SCALE = 7;
    public static final int ANIMATION_ROTATE_DOWN = 8;
    public static final int ANIMATION_ROTATE_UP = 9;
    public static final int ANIMATION_SIDE_FLIP = 10;

    public static void setPageTransformer(int animationType, ViewPager2 reader) {
        switch (animationType) {
            case ANIMATION_CARD_PAGE:
                reader.setPageTransformer(new CardPageTransformer());
                break;
            case ANIMATION_DEPTH:
                reader.setPageTransformer(new DepthPageTransformer());
                break;
            case ANIMATION_ROTATION:
                reader.setPageTransformer(new RotationTransformer());
                break;
            case ANIMATION_ZOOM:
                reader.setPageTransformer(new ZoomOutPageTransformer());
                break;
            case ANIMATION_CIRCLE:
                // With 160, each page of offset rotates by 180 - 160 = 20 degrees, and the pivot
                // sits tan(80°) / 2 ≈ 2.84 page widths below the page bottom.
                reader.setPageTransformer(new CirclePageTransformer(160));
                break;
            case ANIMATION_FLIP_AND_SCALE:
                reader.setPageTransformer(new FlipAndScalePageTransformer());
                break;
            case ANIMATION_CUBE_OUT:
                reader.setPageTransformer(new CubeOutPageTransformer());
                break;
            case ANIMATION_ROTATE_DOWN:
                reader.setPageTransformer(new RotateDownPageTransformer());
                break;
            case ANIMATION_ROTATE_UP:
                reader.setPageTransformer(new RotateUpPageTransformer());
                break;
            case ANIMATION_SIDE_FLIP:
                reader.setPageTransformer(new SideFlipPageTransformer());
                break;
            default: //ANIMATION_NONE
                reader.setPageTransformer(null);
                break;
        }
    }
}
