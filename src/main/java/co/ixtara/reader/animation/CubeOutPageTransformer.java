/*
 * Rotates each page around its vertical axis by 45 degrees per page of offset, hinged on its outer
 * edge.
 */
package co.ixtara.reader.animation;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class CubeOutPageTransformer implements ViewPager2.PageTransformer {

	public CubeOutPageTransformer() {
	}

	@Override
	public void transformPage(View view, float position) {
		view.setPivotX(position > 0 ? view.getWidth() : 0);
		view.setPivotY(view.getHeight() * 0.5f);
		view.setRotationY(-45f * position);
	}
}
