/*
 * An image view that always reports itself as opaque, so the view system treats it as fully
 * covering its bounds.
 */
package co.ixtara.reader.pdf;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

class OpaqueImageView extends AppCompatImageView {
	public OpaqueImageView(Context context) {
		super(context);
	}

	@Override
	public boolean isOpaque() {
		return true;
	}
}
