/*
 * A callback that receives the task once it has completed.
 */
package unnamed;

public interface CompletionListener {
    void onComplete(TaskHandle task);
}
