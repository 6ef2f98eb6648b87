package co.mellevel.lib;

import android.content.Intent;

class StopServiceTask implements Runnable {

  final VpnManager controller;

  StopServiceTask(VpnManager controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    if (ACVpnService.getInstance() == null) {
      return;
    }

    if (!ACVpnService.isVpnConnected() && !ACVpnService.isVpnRunning()) {
      controller.context.stopService(new Intent(controller.context, ACVpnService.class));
    }
  }
}
