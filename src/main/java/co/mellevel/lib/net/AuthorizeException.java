package co.mellevel.lib.net;

/**
 * The API refused the app's credentials (HTTP 401/403). Checked, and not an IOException, so that it passes the
 * requests' I/O catch blocks and reaches ServerFetcher, which reports STEP_FAIL_TO_AUTHORIZE.
 */
public class AuthorizeException extends Exception {
    public AuthorizeException(String message) {
        super(message);
    }
}
