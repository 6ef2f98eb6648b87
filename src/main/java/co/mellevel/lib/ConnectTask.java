package co.mellevel.lib;

class ConnectTask implements Runnable {
    final ConnectCallback callback;
    final VpnManager controller;

    ConnectTask(VpnManager controller, ConnectCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    public void run() {
        controller.addListener(callback);
    }
}
