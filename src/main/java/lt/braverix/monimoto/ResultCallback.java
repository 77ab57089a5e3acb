/*
 * Callback through which SemaphoreSolver.finish reports whether solving completed.
 */
package lt.braverix.monimoto;

public interface ResultCallback
{
    public void onFinished(boolean complete);
}
