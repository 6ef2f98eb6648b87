package co.mellevel.lib.net.auth;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (hostname != null) {
            return true;
        }
        return false;
    }
}
