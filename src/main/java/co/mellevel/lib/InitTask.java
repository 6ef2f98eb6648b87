package co.mellevel.lib;

class InitTask implements Runnable {
    final VpnManager controller;

    InitTask(VpnManager controller) {
        this.controller = controller;
    }

    public void run() {
        controller.onInitialized();
    }
}
