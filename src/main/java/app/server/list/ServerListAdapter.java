/*
 * Binds ServerInfo rows to list_item_servers views: each row gets an area label, a speed label or
 * signal icon, a flag, a country name and a background that marks the current choice. The
 * constructor reads the current server from VpnManager once. onBindViewHolder compares each row
 * against that server and against AppFlags.selectedAutoType, which ServerItemClickListener writes on
 * each pick. Each ServerViewHolder gets its own ServerItemClickListener, which reads this
 * adapter's servers, context and listener fields directly.
 */
package app.server.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.vpn.util.AppUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.stat.StatAgent;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.activity.ServerListActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ServerListAdapter extends ServerAdapterBase {

    /**
     * context and servers are package-private so ServerItemClickListener can read them; the list
     * is kept as passed, so the caller's changes appear after a notify call.
     */
    Context context;
    List<ServerInfo> servers;
    private ServerInfo currentServer;

    /**
     * context must be a ServerListActivity whenever VpnManager has no instance, since
     * loadCurrentServer casts it to reach the application.
     */
    public ServerListAdapter(Context context, List<ServerInfo> servers) {
        this.context = context;
        this.servers = servers;
        loadCurrentServer();
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ServerViewHolder holder = (ServerViewHolder) viewHolder;
        ServerInfo server = servers.get(i);

        if (TextUtils.isEmpty(server.area)) {
            holder.areaView.setVisibility(View.GONE);
        } else {
            holder.areaView.setVisibility(View.VISIBLE);
            holder.areaView.setText(server.area);
        }

        // A weight 1 row with no speed data shows only the full-signal icon and no text, unless it
        // is preferred while no ad is showing, in which case it falls through to the VIP label
        // like other preferred rows.
        if ((server.weight == 1 && server.getSpeedLevel() <= 0)
                && (AppFlags.adShowing || (!AppFlags.adShowing && !server.preferred))) {
            holder.signalView.setText("");
            holder.signalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_server_signal_full, 0, 0, 0);
        } else {
            if (server.preferred) {
                holder.signalView.setText(context.getString(R.string.txt_vip_server_speed));
                holder.signalView.setTextColor(ContextCompat.getColor(context, R.color.color999Gold));
                holder.signalView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                holder.signalView.setText(context.getString(R.string.txt_free_server_speed));
                holder.signalView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                holder.signalView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        // Weight 2 is the automatic entry: it gets the default flag, the optimal-location label,
        // and the highlight when selectedAutoType equals its type code.
        if (server.weight == 2) {
            holder.flagView.setImageResource(R.drawable.flag_default);
            holder.countryView.setText(context.getString(R.string.optimal_location));
            if (TextUtils.equals(server.type.code, AppFlags.selectedAutoType)) {
                holder.itemView.setBackgroundResource(R.color.color_gray_light);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.seletor_server);
            }

        } else {
            String area = server.area;

            // For a known brand the flag key is the area with spaces removed, in lower case: "Sky
            // Go" has a space at index 3, becomes "SkyGo", then "skygo".
            if (isKnownBrand(area)) {
                String flagkey;
                if (area.indexOf(" ") > 0) {
                    flagkey = area.replace(" ", "");
                } else {
                    flagkey = area;
                }
                Drawable flag = AppUtils.getFlagDrawable(context, flagkey.toLowerCase(Locale.US));
                holder.flagView.setImageDrawable(flag);
            } else {
                Drawable flag = AppUtils.getFlagDrawable(context, server.countryCode);
                holder.flagView.setImageDrawable(flag);
            }

            holder.countryView.setText(server.countryName);

            // A concrete row is highlighted only when selectedAutoType is empty, meaning the last
            // pick was not the automatic entry, and the row matches the server read at
            // construction.
            if (TextUtils.isEmpty(AppFlags.selectedAutoType) && currentServer != null && currentServer.isSameAs(server)) {
                holder.itemView.setBackgroundResource(R.color.color_gray_light);
            } else {
                // The selector background is set explicitly because a recycled view may still
                // carry the highlight from an earlier row.
                holder.itemView.setBackgroundResource(R.drawable.seletor_server);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_servers, viewGroup, false);
        return new ServerViewHolder(itemView);
    }

    /**
     * Matching ignores case under Locale.US but needs the exact spelling, so "Sky Go" matches and
     * "SkyGo" does not.
     */
    private boolean isKnownBrand(String brand) {
        List<String> knownBrands = Arrays.asList("bbc", "sky go", "tf1", "abs");
        return knownBrands.contains(brand.toLowerCase(Locale.US));
    }

    /**
     * If VpnManager has no instance yet, the event is logged with the launch scene and the
     * application's initServices runs before getCurrentServer is read; a null current server
     * only means no concrete row is highlighted.
     */
    private void loadCurrentServer() {
        if (VpnManager.getInstance(context) == null) {
            StatAgent.logEvent(context, "server_adapter_null", "scene", String.valueOf(AppContext.launchStage));
            ((AppContext) ((ServerListActivity) context).getApplication()).initServices();
        }
        currentServer = VpnManager.getInstance(context).getCurrentServer();
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {
        private ImageView flagView;
        private TextView countryView;
        private TextView areaView;
        private TextView signalView;

        ServerViewHolder(View view) {
            super(view);
            flagView = view.findViewById(R.id.flag_iv);
            countryView = view.findViewById(R.id.country_tv);
            areaView = view.findViewById(R.id.area_tv);
            signalView = view.findViewById(R.id.signal_iv);

            // The listener is built once per holder and looks up the position at click time, so
            // rebinding a recycled holder needs no new listener.
            view.setOnClickListener(new ServerItemClickListener(this, ServerListAdapter.this));
        }
    }
}
