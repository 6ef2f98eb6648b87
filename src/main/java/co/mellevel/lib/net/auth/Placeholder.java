/*
 * Declares an empty package-private class with no members.
 */
package co.mellevel.lib.net.auth;

class Placeholder {
}
