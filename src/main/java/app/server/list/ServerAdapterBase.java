/*
 * Base RecyclerView adapter that holds one OnServerSelectedListener, set through setListener, for
 * subclasses and their click handlers to notify when a server is picked.
 */
package app.server.list;

import androidx.recyclerview.widget.RecyclerView;

import co.mellevel.lib.model.ServerInfo;

public abstract class ServerAdapterBase extends RecyclerView.Adapter {

    OnServerSelectedListener listener;

    public void setListener(OnServerSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnServerSelectedListener {
        void onServerSelected(ServerInfo info);
    }
}
