/*
 * Base dialog fragment that stores the attached context and host activity in onAttach, and
 * inflates the layout a subclass names through getLayoutId. The inflated view is kept in rootView
 * so subclasses can look up their widgets.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends DialogFragment {

    Context context;
    View rootView;
    FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves it to the fragment framework to add the view to its parent.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    protected abstract int getLayoutId();
}
