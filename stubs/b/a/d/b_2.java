/* Stand-in for the AppLovin SDK (the release the app calls is not served here), scrambled name: the click listener; a(ad) = clicked. */
package b.a.d;

public interface b_2 {
    void a(a_2 ad);
}
