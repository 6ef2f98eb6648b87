/* Stand-in for the AppLovin SDK (the release the app calls is not served here), scrambled name: the display listener; b(ad) = displayed, a(ad) = hidden. */
package b.a.d;

public interface c_2 {
    void b(a_2 ad);

    void a(a_2 ad);
}
