package co.mellevel.lib.rate;

public final class LayoutIds {
    public static final int activity_rate_hint = R.layout.activity_rate_hint;
}
