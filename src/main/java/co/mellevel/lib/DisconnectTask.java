package co.mellevel.lib;

class DisconnectTask implements Runnable {
    final ConnectCallback callback;
    final VpnManager controller;

    DisconnectTask(VpnManager controller, ConnectCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    public void run() {
        controller.removeListener(callback);
    }
}
