package com.brarano.finmonitor.activity;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.base.BaseActivity;

import unnamed.AppSettings;

/**
 * The app's main window: a navigation drawer whose entries open the screens, and the toolbar of the open screen.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final int[] MENU_ITEMS = {R.string.dashboard, R.string.operations, R.string.purposes,
            R.string.accounts, R.string.categories, R.string.currencies, R.string.currency_rate,
            R.string.linear, R.string.circle, R.string.monthly, R.string.export_to_excel, R.string.settings};

    private DrawerLayout drawerLayout;
    private Toolbar mainToolbar;
    private Toolbar toolbar;
    private boolean drawerIndicatorEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mainToolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(mainToolbar);

        String[] titles = new String[MENU_ITEMS.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(MENU_ITEMS[i]);
        }
        ListView drawer = (ListView) findViewById(R.id.drawer);
        drawer.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        drawer.setOnItemClickListener(this);

        if (savedInstanceState == null) {
            openPage(getIntent().getIntExtra("START_MENU_ITEM_ID", AppSettings.getStartPageTitleRes()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        drawerLayout.closeDrawers();
        openPage(MENU_ITEMS[position]);
    }

    /** Opens the screen of a drawer entry, named by its title. */
    private void openPage(int titleRes) {
        getSupportFragmentManager().popBackStackImmediate();
        setSupportActionBar(mainToolbar);
        mainToolbar.setTitle(titleRes);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        this.toolbar = toolbar;
        mainToolbar.setVisibility(toolbar == mainToolbar ? View.VISIBLE : View.GONE);
        toolbar.setNavigationOnClickListener(v -> {
            if (drawerIndicatorEnabled) {
                drawerLayout.openDrawer(Gravity.START);
            } else {
                onBackPressed();
            }
        });
        updateNavigationIcon();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    public void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setDrawerIndicatorEnabled(enabled);
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        drawerIndicatorEnabled = enabled;
        updateNavigationIcon();
    }

    public void setBackArrowVisible(boolean visible) {
        setDrawerIndicatorEnabled(!visible);
    }

    private void updateNavigationIcon() {
        toolbar.setNavigationIcon(drawerIndicatorEnabled ? R.drawable.ic_menu : R.drawable.ic_arrow_back);
    }
}
