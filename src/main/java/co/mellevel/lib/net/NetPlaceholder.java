/*
 * Declares an empty package-private class with no fields or methods.
 */
package co.mellevel.lib.net;

class NetPlaceholder {
}
