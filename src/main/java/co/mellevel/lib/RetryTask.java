package co.mellevel.lib;

class RetryTask implements Runnable {
    final VpnManager controller;

    RetryTask(VpnManager controller) {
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

            controller.handler.removeCallbacks(controller.retryTask);
            controller.handler.postDelayed(controller.retryTask, 10000);
        }
    }
}
