/* Stand-in for the AppLovin SDK (not served here), scrambled name: the ad sizes; c = interstitial. */
package b.a.d;

public class f {
    public static final f c = new f();
}
