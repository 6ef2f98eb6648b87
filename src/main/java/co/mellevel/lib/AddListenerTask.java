package co.mellevel.lib;

class AddListenerTask implements Runnable {
    final ConnectCallback callback;
    final VpnManager controller;

    AddListenerTask(VpnManager controller, ConnectCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    public void run() {
        controller.addListener(callback);
    }
}
