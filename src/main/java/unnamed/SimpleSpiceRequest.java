/*
 * Abstract ProgressTask base for typed results that sets a null cache mode in its constructor.
 */
package unnamed;

public abstract class SimpleSpiceRequest<RESULT> extends ProgressTask<RESULT> {

    public SimpleSpiceRequest(Class<RESULT> resultType) {
        super(resultType);
        setCacheMode((CacheMode) null);
    }
}
