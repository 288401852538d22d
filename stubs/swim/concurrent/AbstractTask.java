// Stand-in for the host's scheduling library (not served by any registry here).
package swim.concurrent;

/**
 * A task that a stage runs each time it is cued, until it is cancelled.
 */
public abstract class AbstractTask implements TaskRef {

  private volatile ExecutorStage stage;
  private volatile boolean cancelled;

  public abstract void runTask();

  /**
   * Whether a run may block its thread.
   */
  public boolean taskWillBlock() {
    return false;
  }

  public Stage stage() {
    return stage;
  }

  @Override
  public void cue() {
    final ExecutorStage current = stage;
    if (current != null && !cancelled) {
      current.run(this);
    }
  }

  public void cancel() {
    cancelled = true;
  }

  void bind(ExecutorStage stage) {
    this.stage = stage;
  }

}
