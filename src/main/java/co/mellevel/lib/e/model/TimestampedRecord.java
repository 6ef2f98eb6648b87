/*
 * Extends BaseRecord with a timestamp that is exposed only through a getter and defaults to zero.
 */
package co.mellevel.lib.e.model;

import co.mellevel.lib.stat.model.BaseRecord;

public class TimestampedRecord extends BaseRecord {
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }
}
