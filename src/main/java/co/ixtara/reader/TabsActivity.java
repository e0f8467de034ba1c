/*
 * Shows a paged tab screen for a book through TabsPagerAdapter. The title, path and notes come
 * from static fields that the static setters must fill before launch. The intent carries only the
 * page type and the player flag. The pager opens on its second page unless the type is 222.
 */
package co.ixtara.reader;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.reader.adapters.TabsPagerAdapter;
import co.ixtara.reader.api.NotesAndMarks;

import java.util.List;

public class TabsActivity extends FragmentActivity {
	public static final String EXTRA_BOOK = "book";
	public static final String EXTRA_PLAYER = "player";
	public static final String EXTRA_GO_TO_POSITION = "gotoPosition";
	public static final String EXTRA_TYPE = "type";
	private static final String TAG = TabsActivity.class.getSimpleName();
	/**
	 * These static fields are shared by every instance and keep their values until a setter
	 * replaces them. They stay null if the setters are never called.
	 */
	private static String mBookTitle;
	private static String mBookPath;
	private static List<NotesAndMarks> mNotesAndMarks;

	public static void setBookTitle(String mBookTitle) {
		TabsActivity.mBookTitle = mBookTitle;
	}

	public static void setBookPath(String mBookPath) {
		TabsActivity.mBookPath = mBookPath;
	}

	public static void setNotesAndMarks(List<NotesAndMarks> mNotesAndMarks) {
		TabsActivity.mNotesAndMarks = mNotesAndMarks;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_layout);

		Toolbar toolbar = findViewById(R.id.toolbar);
		Drawable backArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_forward, null);
		if (backArrow != null) {
			backArrow.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.med_grey, null), PorterDuff.Mode.SRC_ATOP);
		}
		toolbar.setNavigationIcon(backArrow);
		toolbar.setNavigationOnClickListener(v -> onBackPressed());

		Intent intent = getIntent();

		// type is 0 when the intent has no extras and -1 when the extras lack "type". Neither
		// equals 222, so both select page 1.
		int type = 0;
		boolean isPlayer = false;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			type = bundle.getInt(EXTRA_TYPE, -1);
			isPlayer = bundle.getBoolean(EXTRA_PLAYER, false);
		}

		setTitle(mBookTitle);

		ViewPager viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), this,mBookPath, isPlayer, mNotesAndMarks));
		// For example, type 222 leaves the pager on its first page, index 0, and any other value
		// moves it to index 1.
		if (type != 222) {
			viewPager.setCurrentItem(1);
		}

	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		finish();
		return super.onOptionsItemSelected(item);
	}

}
