/*
 * Posted to the main handler after a home ad is chosen, to load that ad's icon and image files.
 */
package co.mellevel.lib.ad.nativead;

class RefreshRunnable implements Runnable {
    final AdSelectRunnable selector;

    RefreshRunnable(AdSelectRunnable selector) {
        this.selector = selector;
    }

    @Override
    public void run() {
        selector.home.loadIconFile();
        selector.home.loadImageFile();
    }
}
