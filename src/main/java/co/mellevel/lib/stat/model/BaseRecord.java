package co.mellevel.lib.stat.model;

/** The base of the library's stored records. */
public class BaseRecord {
}
