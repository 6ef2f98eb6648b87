package co.mellevel.lib;

class NetworkCheckTask implements Runnable {
  final VpnManager.AppForegroundTracker owner;

  NetworkCheckTask(VpnManager.AppForegroundTracker owner) {
    this.owner = owner;
  }

  public void run() {
    owner.outer.checkNetworkChange();
  }
}
