package co.mellevel.lib;

class ControllerTaskRunner implements Runnable {
  final VpnManager.AppForegroundTracker owner;

  ControllerTaskRunner(VpnManager.AppForegroundTracker owner) {
    this.owner = owner;
  }

  public void run() {
    owner.outer.checkAccountChange();
  }
}
