package co.mellevel.lib.ad.nativead;

class ShutdownRunnable implements Runnable {
    final AdPresenter home;

    ShutdownRunnable(AdPresenter home) {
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
