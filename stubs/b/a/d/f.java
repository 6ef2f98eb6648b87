/* Stand-in for the AppLovin SDK (the release the app calls is not served here), scrambled name: the ad sizes; c = interstitial. */
package b.a.d;

public class f {
    public static final f c = new f();
}
