// Stand-in for the host's scheduling library (not served by any registry here).
package swim.concurrent;

/**
 * Runs tasks and timers.
 */
public interface Stage {

  /**
   * Binds <code>task</code> to this stage; cueing the returned ref runs it here.
   */
  TaskRef task(AbstractTask task);

  /**
   * Calls <code>timer</code> on this stage once <code>delay</code> milliseconds have passed.
   */
  void setTimer(long delay, Runnable timer);

}
