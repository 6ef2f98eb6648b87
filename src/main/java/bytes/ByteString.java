package bytes;

import java.util.Arrays;

/**
 * An immutable sequence of bytes; SegmentedByteString is the same value kept in a buffer's segments.
 * Encodings and digests are Okio's.
 */
public class ByteString {
  final byte[] data;
  transient int hash;

  ByteString(byte[] data) {
    this.data = data;
  }

  private okio.ByteString okio() {
    return okio.ByteString.of(internalArray());
  }

  public String base64() {
    return okio().base64();
  }

  public String hex() {
    return okio().hex();
  }

  public String utf8() {
    return okio().utf8();
  }

  public ByteString md5() {
    return new ByteString(okio().md5().toByteArray());
  }

  public ByteString sha1() {
    return new ByteString(okio().sha1().toByteArray());
  }

  public ByteString toAsciiLowercase() {
    return new ByteString(okio().toAsciiLowercase().toByteArray());
  }

  public ByteString toAsciiUppercase() {
    return new ByteString(okio().toAsciiUppercase().toByteArray());
  }

  public ByteString substring(int beginIndex, int endIndex) {
    return new ByteString(okio().substring(beginIndex, endIndex).toByteArray());
  }

  public byte byteAt(int pos) {
    return data[pos];
  }

  public int size() {
    return data.length;
  }

  public byte[] toByteArray() {
    return data.clone();
  }

  byte[] internalArray() {
    return data;
  }

  /** Appends this string's bytes to the buffer, sharing them as one segment. */
  void write(Buffer buffer) {
    Segment segment = new Segment(data, 0, data.length, true, false);
    if (buffer.head == null) {
      segment.prev = segment.next = segment;
      buffer.head = segment;
    } else {
      buffer.head.prev.push(segment);
    }
    buffer.size += data.length;
  }

  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    return other.rangeEquals(otherOffset, data, offset, byteCount);
  }

  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    return offset >= 0 && offset <= data.length - byteCount
        && otherOffset >= 0 && otherOffset <= other.length - byteCount
        && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
  }

  @Override
  public boolean equals(Object o) {
    return o == this || o instanceof ByteString && ((ByteString) o).size() == data.length
        && ((ByteString) o).rangeEquals(0, data, 0, data.length);
  }

  @Override
  public int hashCode() {
    int result = hash;
    return result != 0 ? result : (hash = Arrays.hashCode(data));
  }

  @Override
  public String toString() {
    return okio().toString();
  }
}
