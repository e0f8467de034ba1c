/*
 * Maps a vertical pixel position to a line with a binary search over a line table held in mLines,
 * which callers can bound with a starting or last line and seed with a guess. The constructor
 * reads the table once, by reflection on a field named mLines of the runtime class. If that lookup
 * throws, mLines stays null and both methods fall back to the plain getLineForVertical, which
 * ignores the bounds and the guess.
 */
package co.ixtara.reader.pagination;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.lang.reflect.Field;

public class OptimizedStaticLayout extends StaticLayout {
	private static final int COLUMNS_NORMAL = 4;
	private static final int TOP = 1;
	private static final String TAG = OptimizedStaticLayout.class
			.getSimpleName();
	private final int[] mLines;

	public OptimizedStaticLayout(CharSequence source, TextPaint paint,
	                             int width, Layout.Alignment align, float spacingmult) {
		super(source, paint, width, align, spacingmult, 0f, false);

		int[] lines = null;
		try {
			Field f = this.getClass().getDeclaredField("mLines");
			f.setAccessible(true);
			lines = (int[]) f.get(this);
		} catch (Exception ex) {
			// line data not accessible, fall back to the regular lookup
		}
		mLines = lines;
	}

	public int getLineForVertical(int vertical, int startingLine, int guess) {
		if (mLines == null)
			return super.getLineForVertical(vertical);

		int high = getLineCount(), low = startingLine - 1, guessLine = guess;
		int[] lines = mLines;

		while (high - low > 1) {
			if (lines[(guessLine * COLUMNS_NORMAL) + TOP] > vertical) {
				high = guessLine;
			} else {
				low = guessLine;
			}

			guessLine = (high + low) >> 1;
		}

		return (low < 0) ? 0 : low;
	}

	public int getLineForVerticalReverse(int vertical, int lastLine, int guess) {
		if (mLines == null)
			return super.getLineForVertical(vertical);

		// The search ends below lastLine, so lastLine itself is never returned unless the loop
		// ends with low equal to it.
		int high = lastLine, low = -1, guessLine = guess;
		int[] lines = mLines;

		while (high - low > 1) {
			if (lines[(guessLine * COLUMNS_NORMAL) + TOP] > vertical) {
				high = guessLine;
			} else {
				low = guessLine;
			}

			guessLine = (high + low) >> 1;
		}

		return (low < 0) ? 0 : low;
	}
}
