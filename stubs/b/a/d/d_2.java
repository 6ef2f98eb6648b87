/* Stand-in for the AppLovin SDK (the release the app calls is not served here), scrambled name: the load listener; a(ad) = received, b(code) = failed. */
package b.a.d;

public interface d_2 {
    void a(a_2 ad);

    void b(int errorCode);
}
