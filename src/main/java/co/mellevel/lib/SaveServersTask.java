package co.mellevel.lib;

import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnUtils;

class SaveServersTask implements Runnable {
  final VpnManager.StepReceiver owner;

  SaveServersTask(VpnManager.StepReceiver owner) {
    this.owner = owner;
  }

  public void run() {
    VpnUtils.saveValidServers(owner.outer.context, ServerCache.validServers);
  }
}
