package free.vpn.unblock.proxy.vpn.master.pro.helper;

import co.mellevel.lib.rate.AnimationListenerAdapter;

// The screens' name for the rate part's Animation listener adapter: subclasses override only the callbacks they need.
public abstract class AnimationAdapter extends AnimationListenerAdapter {
}
