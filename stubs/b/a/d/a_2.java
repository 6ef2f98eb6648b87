/* Stand-in for the AppLovin SDK (the release the app calls is not served here), under the scrambled names the app's files call: a loaded ad (AppLovinAd). */
package b.a.d;

public class a_2 {
    public final String zoneId;

    public a_2(String zoneId) {
        this.zoneId = zoneId;
    }
}
