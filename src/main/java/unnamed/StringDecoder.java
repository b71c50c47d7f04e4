package unnamed;

/**
 * Stand-in for the decoder of the app's hidden literals: it returns one fixed placeholder, the same whatever
 * it is given, because the hidden literals are not decoded.
 */
public class StringDecoder {
    private static final String PLACEHOLDER = "<hidden literal>";

    /**
     * The argument is ignored; every call, null included, answers the same text.
     */
    public static String decode(String encoded) {
        return PLACEHOLDER;
    }
}
