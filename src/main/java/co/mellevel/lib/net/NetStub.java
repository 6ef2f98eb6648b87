/*
 * Declares an empty package-private class that has no members at all.
 */
package co.mellevel.lib.net;

class NetStub {
}
