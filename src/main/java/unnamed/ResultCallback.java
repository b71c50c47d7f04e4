/*
 * Single-method callback that receives an InsertTask through onResult.
 */
package unnamed;

public interface ResultCallback {
    public void onResult(InsertTask request);
}
