/*
 * Callback receiving a finished thread's message object together with an exception.
 */
package telteVo.STLView2;

public interface ThreadCompletedHandler {
    void runOnCompleted(Object message, Exception e);
}
