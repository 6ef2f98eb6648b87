package co.mellevel.lib;

class ConnectTimeoutTask implements Runnable {
    final VpnManager controller;

    ConnectTimeoutTask(VpnManager controller) {
        this.controller = controller;
    }

    public void run() {
        if (ACVpnService.isVpnConnected()) {
            return;
        }

        if (controller.userStopped || controller.isConnectTimedOut()) {
            if (controller.userStopped) {
                ACVpnService.setAllowConnect(false);
            } else {
                ACVpnService.setAllowConnect(true);
            }

            controller.handler.removeCallbacks(controller.stopServiceTask);
            controller.handler.postDelayed(controller.stopServiceTask, 10000);
        }
    }
}
