package bytes;

/** A piece of a buffer: {@code data[pos..limit)}, linked in a circular list. */
final class Segment {
  final byte[] data;
  int pos;
  int limit;
  /** True when other segments or byte strings use the same data. */
  boolean shared;
  /** True when this segment owns the data and may append to it. */
  boolean owner;
  Segment next;
  Segment prev;

  Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
    this.data = data;
    this.pos = pos;
    this.limit = limit;
    this.shared = shared;
    this.owner = owner;
  }

  /** Inserts {@code segment} after this one and returns it. */
  Segment push(Segment segment) {
    segment.prev = this;
    segment.next = next;
    next.prev = segment;
    next = segment;
    return segment;
  }
}
