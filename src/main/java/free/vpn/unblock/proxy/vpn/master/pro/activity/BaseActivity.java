package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.mellevel.lib.stat.StatAgent;

import com.facebook.ads.R;

public abstract class BaseActivity extends AppCompatActivity {
    Toolbar toolbar;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        b(1);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        getWindow().setBackgroundDrawable(null);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (null != d()) {
            d().d(true);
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
