/*
 * Keeps the DefaultEndpoints paths unchanged; ServiceFactory returns it for app type 101.
 */
package co.mellevel.lib.e.endpoint;

public class PlainEndpoints extends DefaultEndpoints {
}
