package unnamed;

// Intentionally empty.
public class PlaceholderStub {


}
