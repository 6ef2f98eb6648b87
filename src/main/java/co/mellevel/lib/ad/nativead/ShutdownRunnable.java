/*
 * Shuts down the home ad's executor when it is still running, then clears the field.
 */
package co.mellevel.lib.ad.nativead;

class ShutdownRunnable implements Runnable {
    final HomeNativeAd home;

    ShutdownRunnable(HomeNativeAd home) {
        this.home = home;
    }

    @Override
    public void run() {
        if (this.home.executor != null && !this.home.executor.isShutdown()) {
            this.home.executor.shutdown();
            this.home.executor = null;
        }
    }
}
