/*
 * Host helper for the stand-ins that meet at a local (UNIX-domain) socket path: the management socket of the
 * openvpn stand-in and the LocalSocket shadow. A socket path may hold at most 107 bytes, and this host's app
 * directories (Robolectric's temporary data dirs) can be longer than the device's. A long path is then reached
 * through a short symbolic link to its directory under java.io.tmpdir, so the socket file itself still lies at
 * the path the app names.
 */
package standin;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class LocalSocketPaths {
    private LocalSocketPaths() {
    }

    public static UnixDomainSocketAddress address(String path) throws IOException {
        Path file = Path.of(path).toAbsolutePath();
        if (file.toString().getBytes(StandardCharsets.UTF_8).length < 100) {
            return UnixDomainSocketAddress.of(file);
        }
        Path dir = file.getParent();
        Path link = Path.of(System.getProperty("java.io.tmpdir"), "lsock-" + Integer.toHexString(dir.toString().hashCode()));
        if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.createSymbolicLink(link, dir);
            } catch (FileAlreadyExistsException raced) {
                // made by the other side meanwhile
            }
        }
        if (!Files.isSymbolicLink(link) || !Files.readSymbolicLink(link).equals(dir)) {
            throw new IOException("socket path too long and " + link + " is taken");
        }
        return UnixDomainSocketAddress.of(link.resolve(file.getFileName()));
    }
}
