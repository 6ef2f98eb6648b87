package bytes;

/** Bytes held in a circular list of segments; {@code size} counts them. */
public final class Buffer {
  Segment head;
  long size;
}
