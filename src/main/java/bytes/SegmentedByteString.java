/*
 * Presents bytes that live in a chain of buffer segment arrays as one immutable byte string
 * without copying them. The constructor walks the Buffer's segment list twice, once to count the
 * segments covering byteCount bytes and once to record each one's backing array, running end
 * offset and start position. Every accessor then maps a logical index to an array and a position
 * through that directory. Random access, hashing, equality and writing to a buffer walk the
 * segments in place. Encoding, digests, case conversion, substring, toString and serialization
 * first flatten all bytes into a new array and delegate to a plain ByteString.
 */
package bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  /**
   * Backing arrays taken from the buffer's segments, in order; they are referenced, not copied,
   * and are transient so serialization goes through writeReplace.
   */
  final transient byte[][] segments;
  /**
   * Two halves of length segments.length: the first holds each segment's cumulative end offset in
   * this string, clamped to byteCount, and the second holds where that segment's bytes start in
   * its array. For segments of 3 and 5 bytes starting at array positions 0 and 4, it is [3, 8, 0,
   * 4].
   */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);

    // Rejects a byteCount beyond the buffer's size before walking its segments, so the loops below
    // cannot run past the end of the list.
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    int offset = 0;
    int segmentCount = 0;

    // Re-use the segments from 'buffer' instead of duplicating them.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      // An empty segment would add no bytes yet take a directory slot, so it is raised as an
      // AssertionError instead.
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += s.limit - s.pos;
      segmentCount++;
    }

    // The first pass only counted the segments needed to cover byteCount bytes so both arrays can
    // be sized exactly; this pass repeats the same walk to fill them.
    this.segments = new byte[segmentCount][];
    this.directory = new int[segmentCount * 2];

    offset = 0;
    segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      offset += s.limit - s.pos;
      // Despite sharing more bytes, only report having up to byteCount.
      directory[segmentCount] = offset > byteCount ? byteCount : offset;
      directory[segments.length + segmentCount] = s.pos;
      // The segment's array is now also referenced by this string, so the segment is flagged as
      // shared.
      s.shared = true;
      segmentCount++;
    }
  }

  /**
   * Copies every byte into a fresh flat array on each call, so each delegating method below pays a
   * full copy.
   */
  private ByteString asByteString() {
    return new ByteString(toByteArray());
  }

  /**
   * Java serialization hook: the transient segment fields are not written, and a flat ByteString
   * holding the same bytes is serialized in their place.
   */
  private Object writeReplace() {
    return asByteString();
  }

  @Override
  public String base64() {
    return asByteString().base64();
  }

  @Override
  public String hex() {
    return asByteString().hex();
  }

  @Override byte[] internalArray() {
    return toByteArray();
  }

  @Override
  public ByteString toAsciiLowercase() {
    return asByteString().toAsciiLowercase();
  }

  @Override
  public ByteString toAsciiUppercase() {
    return asByteString().toAsciiUppercase();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o instanceof ByteString) {
      ByteString other = (ByteString) o;
      return other.size() == size() && rangeEquals(0, other, 0, size());
    } else {
      return false;
    }
  }

  @Override
  public ByteString md5() {
    return asByteString().md5();
  }

  @Override
  public int size() {
    // The last cumulative end offset is the total length.
    return directory[segments.length - 1];
  }

  @Override
  public ByteString sha1() {
    return asByteString().sha1();
  }

  @Override
  public int hashCode() {
    // A cached value of 0 counts as not yet computed, so content whose hash really is 0 is
    // rehashed on every call.
    int result = hash;
    if (result != 0) return result;

    // Same recurrence as Arrays.hashCode over the flattened bytes: start at 1, then result = 31 *
    // result + byte, taking from each segment (its end offset minus the previous end offset) bytes
    // beginning at its start position.
    result = 1;
    int segmentOffset = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      byte[] segment = segments[s];
      int segmentPos = directory[segments.length + s];
      int nextSegmentOffset = directory[s];
      int segmentSize = nextSegmentOffset - segmentOffset;
      for (int i = segmentPos, limit = segmentPos + segmentSize; i < limit; i++) {
        result = 31 * result + segment[i];
      }
      segmentOffset = nextSegmentOffset;
    }
    hash = result;
    return result;
  }

  @Override
  public byte[] toByteArray() {
    // Allocates the total length, then copies each segment's slice, whose length is its end offset
    // minus the previous one.
    int offset = directory[segments.length - 1];
    byte[] result = new byte[offset];

    offset = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      int pos = directory[segments.length + s];
      int limit = directory[s];
      int segmentSize = limit - offset;
      System.arraycopy(segments[s], pos, result, offset, segmentSize);
      offset = limit;
    }
    return result;
  }

  @Override
  public String utf8() {
    return asByteString().utf8();
  }

  @Override
  public String toString() {
    return asByteString().toString();
  }

  /**
   * Returns the index of the leaf byte array index, segment index pair containing the
   * {@code pos}-th byte.
   */
  private int segmentIndex(int pos) {
    // Searches the first half of directory for pos + 1, the first end offset greater than pos.
    // With ends [3, 8], pos 2 finds 3 at index 0, while pos 3 misses 4 and ~i turns the result
    // into insertion point 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return asByteString().substring(beginIndex, endIndex);
  }

  @Override public byte byteAt(int pos) {
    // Out-of-range positions fail this bounds check against the total size before the search runs.
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int index = segmentIndex(pos);
    // The array index is pos minus the segment's starting offset, shifted by where the segment's
    // bytes begin in its array.
    int segmentOffset = index == 0 ? 0 : directory[index - 1];
    int segmentPos = directory[segments.length + index];
    return segments[index][pos - segmentOffset + segmentPos];
  }

  @Override
  void write(Buffer buffer) {
    // Appends new Segment objects over the same arrays instead of copying bytes; each spans from
    // its start position for that segment's length.
    int segmentOffset = 0;

    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      int segmentPos = directory[segments.length + s];
      int nextSegmentOffset = directory[s];

      Segment segment = new Segment(segments[s],
          segmentPos, segmentPos + nextSegmentOffset - segmentOffset, true, false);
      // An empty buffer gets a one-node circular list; otherwise the segment is pushed from the
      // current tail, head.prev.
      if (buffer.head == null) {
        segment.prev = segment.next = segment;
        buffer.head = segment;
      } else {
        buffer.head.prev.push(segment);
      }

      segmentOffset = nextSegmentOffset;
    }

    // After the loop segmentOffset equals the total length.
    buffer.size += segmentOffset;
  }

  @Override public boolean rangeEquals(int offset, ByteString other,
      int otherOffset, int byteCount) {
    // Out-of-range requests return false instead of throwing.
    if (offset < 0 || offset > size() - byteCount) return false;

    int index = segmentIndex(offset);
    // Compares one chunk at a time, each running from offset to the end of the current segment or
    // to byteCount, whichever is smaller. Sizes 3 and 5 with offset 2 and byteCount 4 give 1 byte
    // from segment 0, then 3 bytes from segment 1.
    while (byteCount > 0) {
      int segmentOffset = index == 0 ? 0 : directory[index - 1];
      int segmentSize = Math.min(byteCount, directory[index] - segmentOffset + segmentOffset - offset);
      int segmentPos = offset - segmentOffset + directory[segments.length + index];
      int segmentIndex = index;
      // Each chunk goes to the other string's array overload, so either kind of ByteString can be
      // on the other side.
      if (!other.rangeEquals(otherOffset, segments[segmentIndex], segmentPos, segmentSize)) {
        return false;
      }

      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
      index++;
    }

    return true;
  }

  @Override public boolean rangeEquals(
      int offset, byte[] other, int otherOffset, int byteCount) {
    // Bounds are checked for both this string and the array up front, so no chunk comparison
    // indexes past either.
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    int index = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = index == 0 ? 0 : directory[index - 1];
      int segmentSize = Math.min(byteCount, directory[index] - segmentOffset + segmentOffset - offset);
      int segmentPos = offset - segmentOffset + directory[segments.length + index];
      int segmentIndex = index;
      if (!Util.arrayRangeEquals(
              segments[segmentIndex], segmentPos, other, otherOffset, segmentSize)) {
        return false;
      }

      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
      index++;
    }

    return true;
  }
}
