/*
 * Lets an implementing object report an integer priority value.
 */
package co.mellevel.lib.stat.b;

public interface Prioritized {
    int getPriority();
}
