package co.mellevel.lib.ad;

import com.freevpn.vpnprivate.vpnmaster.R;

/**
 * The styleable attributes of the ad part's views.
 */
public final class StyleableIds {
    public static final int[] FixedRatioImageView = R.styleable.FixedRatioImageView;
    public static final int FixedRatioImageView_width_height_ratio = R.styleable.FixedRatioImageView_width_height_ratio;
}
