package co.mellevel.lib;

class CleanupTask implements Runnable {
    final VpnManager controller;

    CleanupTask(VpnManager controller) {
        this.controller = controller;
    }

    public void run() {
        controller.onInitialized();
    }
}
