/*
 * Shows ReaderSettingsFragment on a screen of its own. The toolbar's navigation icon is tinted
 * grey and acts as back.
 */
package co.ixtara.reader;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.ixtara.reader.fragments.ReaderSettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The icon is tinted with SRC_ATOP. If the drawable cannot be loaded, the toolbar gets a
        // null icon.
        Drawable backArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_forward, null);
        if (backArrow != null) {
            backArrow.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.med_grey, null), PorterDuff.Mode.SRC_ATOP);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(backArrow);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment activeFragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        // When the activity is recreated, the restored settings fragment is kept so a duplicate is
        // not added. Any other restored fragment gets a new settings fragment added to the same
        // container.
        if (activeFragment != null) {
            if (activeFragment instanceof ReaderSettingsFragment) {
                return;
            }
        }
        activeFragment = new ReaderSettingsFragment();
        fragmentManager.beginTransaction().add(R.id.fragmentContainer, activeFragment, activeFragment.getTag()).commit();
    }
}
