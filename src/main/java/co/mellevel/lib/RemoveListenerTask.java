package co.mellevel.lib;

class RemoveListenerTask implements Runnable {
    final ConnectCallback callback;
    final VpnManager controller;

    RemoveListenerTask(VpnManager controller, ConnectCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    public void run() {
        controller.removeListener(callback);
    }
}
