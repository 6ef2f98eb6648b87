/*
 * Empty package-private class with no fields or methods at all.
 */
package co.mellevel.lib.ad.fullscreen;

class AdMarker {
}
