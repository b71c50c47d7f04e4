package unnamed;

import java.util.HashMap;

public class ViewModelStore
{
    private final HashMap<String, BaseViewModel> map = new HashMap<>();

    /**
     * Putting a value under an existing key calls the old model's onCleared first. Putting the
     * same instance again also calls its own onCleared.
     */
    final void put(String key, BaseViewModel viewModel)
    {
        BaseViewModel oldViewModel = map.get(key);
        if (oldViewModel != null) {
            oldViewModel.onCleared();
        }
        map.put(key, viewModel);
    }

    final BaseViewModel get(String key)
    {
        return map.get(key);
    }

    /**
     *  Clears internal storage and notifies ViewModels that they are no longer used.
     */
    public final void clear()
    {
        for (BaseViewModel vm : map.values()) {
            vm.onCleared();
        }
        map.clear();
    }
}
