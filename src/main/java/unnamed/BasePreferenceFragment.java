package unnamed;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A screen of preferences inflated from XML, shown as a list in a vertical LinearLayout.
 */
public abstract class BasePreferenceFragment extends Fragment {
    private PreferenceManager prefManager;
    private PreferenceScreen prefScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than at construction because its constructor needs getActivity().
        prefManager = new ScreenPreferenceManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listView = new ListView(getActivity());
        // Given android.R.id.list so code that finds the list by that id gets this one.
        listView.setId(android.R.id.list);
        // Height 0 with weight 1 makes the list fill the space the layout leaves.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds a screen that was added before the view existed.
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        // Dropped with the view so a screen added later is not bound to a dead list. prefScreen is
        // kept.
        listView = null;
        super.onDestroyView();
    }

    /**
     * Adds the preferences of the XML resource to this screen.
     */
    public void addPreferencesFromXml(int xmlResId) {
        // Passing the current screen merges the new preferences into it. The first call passes
        // null and gets a new screen.
        prefScreen = prefManager.inflateFromResource(getActivity(), xmlResId, prefScreen);
        bindPreferences();
    }

    public Preference findPreferenceByKey(String key) {
        // Null before any XML has been added.
        return prefScreen == null ? null : prefScreen.findPreference(key);
    }

    public PreferenceManager getPrefManager() {
        return prefManager;
    }

    public PreferenceScreen getPrefScreen() {
        return prefScreen;
    }

    public ListView getListView() {
        return listView;
    }

    public ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private void bindPreferences() {
        // Binding waits until both the list and a screen exist, so whichever comes second does it.
        if (listView != null && prefScreen != null) {
            prefScreen.bind(listView);
        }
    }

    /** The preference manager of this screen: finds the preferences of the screen it inflated. */
    private class ScreenPreferenceManager extends PreferenceManager {
        ScreenPreferenceManager() {
            super(getActivity(), 100);
        }

        @Override
        public Preference findPreference(CharSequence key) {
            // Searches only this fragment's screen, and returns null before any XML has been
            // added.
            return prefScreen == null ? null : prefScreen.findPreference(key);
        }
    }
}
