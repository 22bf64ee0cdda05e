/*
 * Callback for reporting numeric progress, completion and status text.
 */
package telteVo.STLView2;

public interface ProgressHandler {
    void progressChanged(Object sender, int i);

    void progressFinished();

    void progressTextChanged(String s);
}
