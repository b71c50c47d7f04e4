/*
 * Stand-in for the support library's AppCompatActivity: a FragmentActivity whose support action
 * bar is the platform action bar set from a Toolbar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper on every call; the library returns the same ActionBar.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
