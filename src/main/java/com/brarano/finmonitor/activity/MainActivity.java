package com.brarano.finmonitor.activity;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.base.BaseActivity;

import unnamed.AccountListFragment;
import unnamed.AppPreferences;
import unnamed.AppSettings;
import unnamed.BackPressHandler;
import unnamed.CategoriesFragment;
import unnamed.CurrencyListFragment;
import unnamed.CurrencyRateFragment;
import unnamed.DashboardFragment;
import unnamed.ExportToExcelFragment;
import unnamed.GeneralPreferencesFragment;
import unnamed.OperationsFragment;
import unnamed.PremiumDialog;
import unnamed.PurposesFragment;
import unnamed.ReportFragment;
import unnamed.RevealListener;
import unnamed.SyncEngine;

/**
 * The app's main window: a navigation drawer whose entries open the screens, and the toolbar of the open screen.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Drawer entries in order. A click's position indexes this array, so titles and actions stay
     * aligned. buy_full_version opens a dialog, not a page.
     */
    private static final int[] MENU_ITEMS = {R.string.dashboard, R.string.operations, R.string.purposes,
            R.string.accounts, R.string.categories, R.string.currencies, R.string.currency_rate,
            R.string.linear, R.string.circle, R.string.monthly, R.string.export_to_excel, R.string.settings,
            R.string.buy_full_version};

    private DrawerLayout drawerLayout;
    private Toolbar mainToolbar;
    private Toolbar toolbar;
    /**
     * true shows the menu icon, which opens the drawer. false shows a back arrow, which acts as
     * back.
     */
    private boolean drawerIndicatorEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mainToolbar = (Toolbar) findViewById(R.id.toolBar);
        // mainToolbar must be set before this call, because the override compares against it and
        // hides or shows it.
        setSupportActionBar(mainToolbar);

        String[] titles = new String[MENU_ITEMS.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(MENU_ITEMS[i]);
        }
        ListView drawer = (ListView) findViewById(R.id.drawer);
        drawer.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        drawer.setOnItemClickListener(this);

        if (savedInstanceState == null) {
            if (!AppPreferences.isMainActivityOpened()) {
                // first run, or after the data was wiped: the quick setup of currencies, accounts and categories
                AppPreferences.setMainActivityOpened(true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, CurrencyListFragment.newInstance(true)).commit();
            } else {
                // START_MENU_ITEM_ID is a title string resource; the widget sends
                // R.string.accounts. An unknown id opens the dashboard through createPage's
                // default.
                openPage(getIntent().getIntExtra("START_MENU_ITEM_ID", AppSettings.getStartPageTitleRes()));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        drawerLayout.closeDrawers();
        if (MENU_ITEMS[position] == R.string.buy_full_version) {
            new PremiumDialog().show(getSupportFragmentManager(), "premium");
        } else {
            openPage(MENU_ITEMS[position]);
        }
    }

    /** Opens the screen of a drawer entry, named by its title. */
    private void openPage(int titleRes) {
        FragmentManager manager = getSupportFragmentManager();
        // Pops every entry synchronously, so the new page replaces the root screen, not a nested
        // one. The loop ends when the stack is empty.
        while (manager.popBackStackImmediate()) {
            // back to the drawer's level
        }
        // A nested page may have installed its own toolbar. The main one comes back for a drawer
        // page.
        setSupportActionBar(mainToolbar);
        mainToolbar.setTitle(titleRes);
        manager.beginTransaction().replace(R.id.container, createPage(titleRes)).commit();
    }

    private static Fragment createPage(int titleRes) {
        switch (titleRes) {
            case R.string.operations:
                return OperationsFragment.newInstance(false);
            case R.string.purposes:
                return PurposesFragment.newInstance(false);
            case R.string.accounts:
                return AccountListFragment.newInstance(false);
            case R.string.categories:
                return CategoriesFragment.newInstance(false);
            case R.string.currencies:
                return CurrencyListFragment.newInstance(false);
            case R.string.currency_rate:
                return new CurrencyRateFragment();
            case R.string.linear:
                return createReport(0, R.drawable.ic_icon_linear_chart_large);
            case R.string.circle:
                return createReport(1, R.drawable.ic_icon_circle_chart_large);
            case R.string.monthly:
                return createReport(2, R.drawable.ic_icon_monthly_chart_large);
            case R.string.export_to_excel:
                return new ExportToExcelFragment();
            case R.string.settings:
                return new GeneralPreferencesFragment();
            default:
                // R.string.dashboard and any id not matched above land here.
                return DashboardFragment.newInstance(true);
        }
    }

    /**
     * As createPage passes them: type 0 is linear, 1 circle, 2 monthly.
     */
    private static Fragment createReport(int type, int iconRes) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        return ReportFragment.newInstance(-1L, values, null, iconRes, false);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        this.toolbar = toolbar;
        // Hidden while a page shows its own toolbar.
        mainToolbar.setVisibility(toolbar == mainToolbar ? View.VISIBLE : View.GONE);
        // The flag is read at click time, so later setDrawerIndicatorEnabled calls take effect
        // without resetting the listener.
        toolbar.setNavigationOnClickListener(v -> {
            if (drawerIndicatorEnabled) {
                drawerLayout.openDrawer(Gravity.START);
            } else {
                onBackPressed();
            }
        });
        // updateNavigationIcon uses the toolbar field, so the field must be assigned first.
        updateNavigationIcon();
    }

    @Override
    public void onBackPressed() {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.container);
        // Back is offered in order: the open drawer, the page's open menu, the page's own step
        // back, and only then the default.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (page instanceof RevealListener && ((RevealListener) page).collapseMenuIfOpen()) {
            // the page closed its menu
        } else if (page instanceof BackPressHandler && ((BackPressHandler) page).onBackPressed()) {
            // the page stepped back itself
        } else {
            super.onBackPressed();
        }
    }

    /** The account picked to log in with (Settings, request 178): kept, and the sync it asks for logs in and registers the device. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 178 && resultCode == RESULT_OK) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("accountName", data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)).apply();
            SyncEngine.requestSync();
            // Reopens settings with the account now logged in. This also clears any nested
            // screens.
            openPage(R.string.settings);
        }
    }

    /** Starts the purchase of the full version (the premium offer's buy button). */
    public void purchaseFullVersion() {
        buyPremium();
    }

    public void setDrawerEnabled(boolean enabled) {
        // LOCK_MODE_LOCKED_CLOSED also blocks opening the drawer with a swipe.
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
        // toolbar is null until setSupportActionBar has run. onCreate calls it first.
        toolbar.setNavigationIcon(drawerIndicatorEnabled ? R.drawable.ic_menu : R.drawable.ic_arrow_back);
    }
}
