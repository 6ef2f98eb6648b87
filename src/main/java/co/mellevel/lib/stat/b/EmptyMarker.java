/*
 * Package-private class with no fields or behavior of its own.
 */
package co.mellevel.lib.stat.b;

class EmptyMarker {

    EmptyMarker() {}
}
