/*
 * Stand-in for the support library's FragmentManager: keeps the added fragments and the back
 * stack of an activity (or of a parent fragment), runs committed transactions on the main
 * thread, and moves its fragments through the host's lifecycle states.
 */
package android.support.v4.app;

import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final FragmentActivity activity;
    final Fragment parent;
    final List<Fragment> added = new ArrayList<>();
    final List<FragmentTransaction> backStack = new ArrayList<>();
    final List<FragmentTransaction> pending = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    int state = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        this.activity = activity;
        this.parent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(added.get(i).tag)) {
                return added.get(i);
            }
        }
        return null;
    }

    public Fragment findFragmentById(int id) {
        for (int i = added.size() - 1; i >= 0; i--) {
            if (added.get(i).containerId == id) {
                return added.get(i);
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(added);
    }

    public int getBackStackEntryCount() {
        return backStack.size();
    }

    public void popBackStack() {
        handler.post(this::popBackStackImmediate);
    }

    public boolean popBackStackImmediate() {
        executePendingTransactions();
        if (backStack.isEmpty()) {
            return false;
        }
        FragmentTransaction transaction = backStack.remove(backStack.size() - 1);
        for (int i = transaction.ops.size() - 1; i >= 0; i--) {
            FragmentTransaction.Op op = transaction.ops.get(i);
            switch (op.cmd) {
                case FragmentTransaction.ADD:
                    removeFragment(op.fragment, false);
                    break;
                case FragmentTransaction.REPLACE:
                    removeFragment(op.fragment, false);
                    for (Fragment fragment : op.replaced) {
                        addFragment(fragment, fragment.containerId, fragment.tag);
                    }
                    break;
                case FragmentTransaction.REMOVE:
                    addFragment(op.fragment, op.fragment.containerId, op.fragment.tag);
                    break;
                case FragmentTransaction.HIDE:
                    setHidden(op.fragment, false);
                    break;
                case FragmentTransaction.SHOW:
                    setHidden(op.fragment, true);
                    break;
            }
        }
        return true;
    }

    public boolean executePendingTransactions() {
        boolean any = !pending.isEmpty();
        while (!pending.isEmpty()) {
            execute(pending.remove(0));
        }
        return any;
    }

    /**
     * Always false in this stub, so commits never fail for state loss; the support library returns
     * true once the host has saved its state.
     */
    public boolean isStateSaved() {
        return false;
    }

    void enqueue(FragmentTransaction transaction) {
        pending.add(transaction);
        handler.post(this::executePendingTransactions);
    }

    void execute(FragmentTransaction transaction) {
        for (FragmentTransaction.Op op : transaction.ops) {
            switch (op.cmd) {
                case FragmentTransaction.ADD:
                    addFragment(op.fragment, op.containerId, op.tag);
                    break;
                case FragmentTransaction.REPLACE:
                    for (Fragment fragment : new ArrayList<>(added)) {
                        if (fragment.containerId == op.containerId && fragment != op.fragment) {
                            op.replaced.add(fragment);
                            removeFragment(fragment, transaction.addToBackStack);
                        }
                    }
                    addFragment(op.fragment, op.containerId, op.tag);
                    break;
                case FragmentTransaction.REMOVE:
                    removeFragment(op.fragment, transaction.addToBackStack);
                    break;
                case FragmentTransaction.HIDE:
                    setHidden(op.fragment, true);
                    break;
                case FragmentTransaction.SHOW:
                    setHidden(op.fragment, false);
                    break;
            }
        }
        if (transaction.addToBackStack) {
            backStack.add(transaction);
        }
    }

    void moveAllTo(int newState) {
        state = newState;
        for (Fragment fragment : new ArrayList<>(added)) {
            fragment.moveTo(newState, containerOf(fragment));
        }
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment fragment : new ArrayList<>(added)) {
            if (!fragment.hidden && fragment.hasOptionsMenu && fragment.onOptionsItemSelected(item)) {
                return true;
            }
            if (fragment.childFragmentManager != null
                    && fragment.childFragmentManager.dispatchOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    void dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        for (Fragment fragment : new ArrayList<>(added)) {
            if (!fragment.hidden && fragment.hasOptionsMenu) {
                fragment.onCreateOptionsMenu(menu, inflater);
                fragment.onPrepareOptionsMenu(menu);
            }
            if (fragment.childFragmentManager != null) {
                fragment.childFragmentManager.dispatchCreateOptionsMenu(menu, inflater);
            }
        }
    }

    private void addFragment(Fragment fragment, int containerId, String tag) {
        fragment.activity = activity;
        fragment.fragmentManager = this;
        fragment.parentFragment = parent;
        fragment.containerId = containerId;
        fragment.tag = tag;
        fragment.removing = false;
        added.remove(fragment);
        added.add(fragment);
        fragment.moveTo(state, containerOf(fragment));
        activity.invalidateOptionsMenu();
    }

    private void removeFragment(Fragment fragment, boolean keepInstance) {
        if (!added.remove(fragment)) {
            return;
        }
        fragment.removing = true;
        fragment.moveTo(keepInstance ? Fragment.CREATED : Fragment.INITIALIZING, null);
        if (!keepInstance) {
            fragment.activity = null;
        }
        activity.invalidateOptionsMenu();
    }

    private void setHidden(Fragment fragment, boolean hidden) {
        if (fragment.hidden != hidden) {
            fragment.hidden = hidden;
            if (fragment.view != null) {
                fragment.view.setVisibility(hidden ? View.GONE : View.VISIBLE);
            }
            fragment.onHiddenChanged(hidden);
            activity.invalidateOptionsMenu();
        }
    }

    private ViewGroup containerOf(Fragment fragment) {
        if (fragment.containerId == 0) {
            return null;
        }
        View root = parent != null ? parent.view : activity.getWindow().getDecorView();
        return root == null ? null : (ViewGroup) root.findViewById(fragment.containerId);
    }
}
