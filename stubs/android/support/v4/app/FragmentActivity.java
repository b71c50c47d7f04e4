/*
 * Stand-in for the support library's FragmentActivity: a platform Activity that hosts the
 * stand-in FragmentManager and LoaderManager, moves its fragments through its own lifecycle,
 * pops the fragment back stack on Back, and hands options-menu clicks, activity results and
 * permission results to the fragment that asked for them.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

public class FragmentActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager(this, null);
    private final Map<Integer, Fragment> requests = new HashMap<>();
    private LoaderManager loaderManager;
    private int nextRequestIndex = 1;

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    public LoaderManager getSupportLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new LoaderManager(this);
        }
        return loaderManager;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager.moveAllTo(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentManager.moveAllTo(Fragment.VIEW_CREATED);
        fragmentManager.executePendingTransactions();
        fragmentManager.moveAllTo(Fragment.STARTED);
        if (loaderManager != null) {
            loaderManager.doStart();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragmentManager.executePendingTransactions();
        fragmentManager.moveAllTo(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        fragmentManager.moveAllTo(Fragment.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        fragmentManager.moveAllTo(Fragment.VIEW_CREATED);
        if (loaderManager != null) {
            loaderManager.doStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        fragmentManager.moveAllTo(Fragment.INITIALIZING);
        if (loaderManager != null) {
            loaderManager.doDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!fragmentManager.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = super.onCreateOptionsMenu(menu);
        fragmentManager.dispatchCreateOptionsMenu(menu, getMenuInflater());
        return show || menu.size() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item) || fragmentManager.dispatchOptionsItemSelected(item);
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivity(intent);
            return;
        }
        // Request codes above 16 bits are masked here without error; the support library throws
        // IllegalArgumentException for them.
        int index = nextRequestIndex++;
        requests.put(index, fragment);
        startActivityForResult(intent, (index << 16) + (requestCode & 0xffff));
    }

    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        // Codes above 8 bits are masked here; the support library throws IllegalArgumentException
        // instead.
        int index = nextRequestIndex++;
        requests.put(index, fragment);
        requestPermissions(permissions, (index << 8) + (requestCode & 0xff));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = requests.remove(requestCode >> 16);
        if (fragment != null) {
            fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment fragment = requests.remove(requestCode >> 8);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode & 0xff, permissions, grantResults);
        }
    }
}
