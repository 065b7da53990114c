package com.calvabex.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.mflib_common.R;

/**
 * Full-screen controls for the video being cast. The layout holds the ExpandedControlsFragment,
 * which finishes this activity with the cast position when the session ends; the toolbar shows the
 * cast title and the cast button to stop casting.
 */
public class ExpandedControlsActivity extends MFFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expanded_controls);

        // The fragment sets its title on this action bar.
        Toolbar toolbar = findViewById(R.id.expandedControlsToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ChromeCastUtils.setUpChromecastButton(this, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
