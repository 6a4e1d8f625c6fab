/*
 * Callback that receives a ProgressController when work completes.
 */
package unnamed;

public abstract interface ResultListener {
    abstract void onComplete(ProgressController response);
}
