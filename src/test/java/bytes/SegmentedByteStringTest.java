package bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SegmentedByteStringTest {
  private static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  @Test
  public void segmentedStringBehavesAsTheBytesItSpans() {
    Buffer buffer = new Buffer();
    new ByteString(ascii("xxhel")).write(buffer);
    new ByteString(ascii("lo world")).write(buffer);
    buffer.head.pos = 2;
    buffer.size -= 2;

    SegmentedByteString segmented = new SegmentedByteString(buffer, 8);
    ByteString plain = new ByteString(ascii("hello wo"));
    assertEquals(plain, segmented);
    assertEquals(segmented, plain);
    assertEquals(plain.hashCode(), segmented.hashCode());
    assertFalse(segmented.equals(new ByteString(ascii("hello wx"))));
    assertEquals("68656c6c6f20776f", segmented.hex());
    assertEquals("llo ", segmented.substring(2, 6).utf8());
    assertEquals('w', segmented.byteAt(6));

    Buffer out = new Buffer();
    segmented.write(out);
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    Segment s = out.head;
    do {
      written.write(s.data, s.pos, s.limit - s.pos);
      s = s.next;
    } while (s != out.head);
    assertEquals(8, out.size);
    assertArrayEquals(ascii("hello wo"), written.toByteArray());
  }
}
