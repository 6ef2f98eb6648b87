/*
 * Reads and writes whole files as text, raw bytes or Java-serialized lists, with an encrypted
 * variant that goes through VpnUtils.encryptAes and VpnUtils.decryptAes. Text methods turn strings
 * into bytes with the named charset, or the platform default when the name is empty, and pass them
 * to the private byte readers and writers. The list methods first serialize into an in-memory byte
 * array. writeText and readText propagate I/O errors. The encrypted and list paths swallow errors
 * and report failure as null or an empty list. Encrypted reads need a Context and a preference
 * key; encrypted writes need only the key.
 */
package co.mellevel.lib.server;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * A null or empty charsetName falls back to the platform default charset, and an unknown name
     * throws UnsupportedEncodingException before anything is written. Empty content encodes to
     * zero bytes, which writeBytes skips, so an existing file is left untouched rather than
     * truncated.
     */
    public static void writeText(String path, String content, String charsetName) throws IOException {
        if (TextUtils.isEmpty(charsetName)) {
            writeBytes(path, content.getBytes(Charset.defaultCharset().toString()));
        } else {
            writeBytes(path, content.getBytes(charsetName));
        }
    }

    /**
     * Uses the same charset rule as writeText, but the bytes go through writeEncryptedBytes, so
     * any failure after encoding is swallowed and the caller cannot tell whether the file was
     * written.
     */
    public static void writeEncryptedText(String path, String content, String charsetName, String encryptKey) throws IOException {
        if (TextUtils.isEmpty(charsetName)) {
            writeEncryptedBytes(path, content.getBytes(Charset.defaultCharset().toString()), encryptKey);
        } else {
            writeEncryptedBytes(path, content.getBytes(charsetName), encryptKey);
        }
    }


    /**
     * Decodes the entire file in one call. A missing file surfaces as an IOException from
     * readBytes, never as null.
     */
    public static String readText(String path, String charsetName) throws IOException {
        if (TextUtils.isEmpty(charsetName)) {
            return new String(readBytes(path), Charset.defaultCharset().toString());
        } else {
            return new String(readBytes(path), charsetName);
        }
    }

    /**
     * Reads the whole file into a byte array
     */
    private static byte[] readBytes(String path) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(path));
            FileChannel fc = fis.getChannel();
            // The whole file is mapped read-only and then copied into a heap array of exactly
            // fc.size() bytes. FileChannel.map rejects sizes above Integer.MAX_VALUE, so larger
            // files throw instead of being truncated by the int cast.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

            byte[] b = new byte[(int) fc.size()];
            bb.get(b);

            return b;
        } finally {
            if (null != fis) {
                fis.close();
            }
        }
    }

    /**
     * Returns null when the file is missing or when reading or decryption throws. Otherwise it
     * returns whatever VpnUtils.decryptAes gives for the raw bytes, which may itself be null.
     */
    private static byte[] readDecryptedBytes(Context context, String path, String encryptKey, String prefKey) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(new File(path));
            FileChannel fc = fis.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

            byte[] encryptedData = new byte[(int) fc.size()];
            bb.get(encryptedData);
            // The stream is closed before decryption runs, so the file handle is released even if
            // decryptAes takes long or throws.
            fis.close();

            return VpnUtils.decryptAes(context, encryptedData, encryptKey, prefKey);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null from the decrypting read is passed straight back, so callers must check for null.
     * Within this method, only an unknown charsetName can make it throw.
     */
    public static String readDecryptedText(Context context, String path, String charsetName, String encryptKey, String prefKey) throws IOException {
        byte[] data = readDecryptedBytes(context, path, encryptKey, prefKey);
        if (data == null) {
            return null;
        }

        if (TextUtils.isEmpty(charsetName)) {
            return new String(data, Charset.defaultCharset().toString());
        } else {
            return new String(data, charsetName);
        }
    }

    /**
     * Writes the bytes into the file, creating missing parent folders; empty data is skipped
     */
    private static void writeBytes(String path, byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return;
        }

        FileOutputStream fos = null;
        try {
            File file = new File(path);
            // getParentFile() is null when path has no directory part, so path must name a folder.
            // mkdirs does nothing harmful when the folders already exist.
            file.getParentFile().mkdirs();
            // FileOutputStream truncates an existing file, so the new data fully replaces the old
            // contents.
            fos = new FileOutputStream(path);
            fos.write(data);
        } finally {
            if (null != fos) {
                fos.close();
            }
        }
    }

    /**
     * Encrypts the bytes and writes them into the file; errors are ignored
     */
    private static void writeEncryptedBytes(String path, byte[] data, String encryptKey) {
        if (data == null || data.length == 0) {
            return;
        }

        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            // Opening the stream truncates any existing file, so the old contents are gone before
            // the encrypted bytes are produced and written.
            FileOutputStream fos = new FileOutputStream(path);
            byte[] encryptData = VpnUtils.encryptAes(data, encryptKey);
            if (encryptData != null) {
                fos.write(encryptData);
            }
            fos.close();
        } catch (Exception ignore) { }
    }

    /**
     * Serializes the list and writes it encrypted into the file
     */
    public static <T> void saveEncryptedList(String path, List<T> list, String encryptKey) {
        try {
            ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
            ObjectOutput oOS = new ObjectOutputStream(bAOS);
            // The list and every element must be Serializable. Otherwise writeObject throws
            // NotSerializableException, the catch below swallows it, and nothing is written.
            oOS.writeObject(list);
            oOS.flush();
            // The array is taken after flush, so the buffered stream header and object data are
            // all in it.
            byte[] data = bAOS.toByteArray();
            oOS.close();
            bAOS.close();

            writeEncryptedBytes(path, data, encryptKey);
        } catch (Exception ignore) { }
    }

    /**
     * Serializes exactly as saveEncryptedList does, but writes the bytes in clear through
     * writeBytes. Any failure, including an IOException from the write, is swallowed.
     */
    public static <T> void saveList(String path, List<T> list) {
        try {
            ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
            ObjectOutput oOS = new ObjectOutputStream(bAOS);
            oOS.writeObject(list);
            oOS.flush();
            byte[] data = bAOS.toByteArray();
            oOS.close();
            bAOS.close();

            writeBytes(path, data);
        } catch (Exception ignore) { }
    }

    /**
     * Reads and decrypts a serialized list; returns an empty list on failure
     */
    public static <T> ArrayList<T> loadEncryptedList(Context context, String path, String encryptKey, String prefKey) {
        ArrayList<T> list = new ArrayList<>();

        File file = new File(path);
        // A missing file yields the fresh empty list, never null.
        if (!file.exists()) {
            return list;
        }

        try {
            byte[] data = readDecryptedBytes(context, path, encryptKey, prefKey);
            if (data == null) {
                return list;
            }
            ByteArrayInputStream bAIS = new ByteArrayInputStream(data);
            ObjectInputStream oIS = new ObjectInputStream(bAIS);
            // The stored object must be an ArrayList. Any other type throws ClassCastException,
            // which is caught, so the caller gets an empty list. Element types are not checked,
            // because both casts are unchecked.
            T obj = (T) oIS.readObject();
            list.addAll((ArrayList<T>) obj);
            oIS.close();
            bAIS.close();
        } catch (Exception ignore) {
        }

        return list;
    }

    /**
     * Clear-text counterpart of loadEncryptedList. It always returns a non-null list, which is
     * empty when the file is missing, unreadable or not a serialized ArrayList.
     */
    public static <T> ArrayList<T> loadList(String path) {
        ArrayList<T> list = new ArrayList<>();

        File file = new File(path);
        if (!file.exists()) {
            return list;
        }

        try {
            byte[] data = readBytes(path);
            if (data == null) {
                return list;
            }
            ByteArrayInputStream bAIS = new ByteArrayInputStream(data);
            ObjectInputStream oIS = new ObjectInputStream(bAIS);
            T obj = (T) oIS.readObject();
            list.addAll((ArrayList<T>) obj);
            oIS.close();
            bAIS.close();
        } catch (Exception ignore) {
        }

        return list;
    }
}
