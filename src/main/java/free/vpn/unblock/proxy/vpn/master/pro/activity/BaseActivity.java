/*
 * Base class for the app's screens. onCreate inflates the layout id that a subclass returns from
 * getLayoutId, installs the view with id toolbar as the support action bar with an up arrow, and
 * reports each pause and resume to StatAgent. Subclasses can use the toolbar and context fields
 * once super.onCreate has returned.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.mellevel.lib.stat.StatAgent;

import com.freevpn.vpnprivate.vpnmaster.R;

public abstract class BaseActivity extends AppCompatActivity {
    Toolbar toolbar;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        // Window features must be requested before any content view is set, so this call comes
        // ahead of setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        getWindow().setBackgroundDrawable(null);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract int getLayoutId();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(context);
    }
}
