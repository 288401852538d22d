// Stand-in for the host's scheduling library (not served by any registry here).
package swim.concurrent;

public final class Cont {

  private Cont() {
  }

  /**
   * False for the errors that no caller should catch: those of the virtual machine and of linking.
   */
  public static boolean isNonFatal(Throwable throwable) {
    return !(throwable instanceof VirtualMachineError || throwable instanceof LinkageError);
  }

}
