// Stand-in for the host's scheduling library (not served by any registry here).
package swim.concurrent;

public interface TaskRef {

  /**
   * Schedules the task to run once more.
   */
  void cue();

}
