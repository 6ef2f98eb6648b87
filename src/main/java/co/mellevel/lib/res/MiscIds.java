/*
 * Holds integer resource ids as compile-time constants, which are inlined into every caller.
 */
package co.mellevel.lib.res;

public final class MiscIds {

    public static final int abc_action_bar_embed_tabs = 0x7f040000;
    public static final int is_right_to_left = 0x7f040004;

}
