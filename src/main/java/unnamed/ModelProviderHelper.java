package unnamed;

/**
 * Keeps view models in a store under string keys and creates them through the factory when the
 * store has none.
 */
public class ModelProviderHelper {

	private final ModelFactory factory;
	private final ViewModelStore store;

	public interface ModelFactory {
		<T extends BaseViewModel> T create(Class<T> modelClass);
	}

	public ModelProviderHelper(ViewModelStore store,
							   ModelFactory factory) {
		this.factory = factory;
		this.store = store;
	}

	/**
	 * Returns the ViewModel kept in the store under the default key for the given class,
	 * or creates a new one with the factory if the store holds no instance of that class.
	 *
	 * @param modelClass The class of the ViewModel to create an instance of it if it is not
	 *                   present.
	 * @param <T>        The type parameter for the ViewModel.
	 * @return A ViewModel that is an instance of the given type {@code T}.
	 * @throws IllegalArgumentException for local and anonymous classes
	 */
	public <T extends BaseViewModel> T get(Class<T> modelClass) {
		String canonicalName = modelClass.getCanonicalName();
		if (canonicalName == null) {
			throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
		}
		// Key example: "android.arch.lifecycle.ViewModelProvider.DefaultKey:com.example.FooModel".
		return getOrCreate(DEFAULT_KEY + ":" + canonicalName, modelClass);
	}

	public <T extends BaseViewModel> T getOrCreate(String key, Class<T> modelClass) {
		BaseViewModel viewModel = store.get(key);

		// This is false for a missing entry and for a model of another class under the same key.
		// Either way a new model is created and replaces the entry.
		if (modelClass.isInstance(viewModel)) {
			//noinspection unchecked
			return (T) viewModel;
		}

		viewModel = factory.create(modelClass);
		store.put(key, viewModel);
		//noinspection unchecked
		return (T) viewModel;
	}

	private static final String DEFAULT_KEY =
			"android.arch.lifecycle.ViewModelProvider.DefaultKey";
}
