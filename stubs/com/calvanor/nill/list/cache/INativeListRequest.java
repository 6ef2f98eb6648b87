/* Stand-in for the DU SDK's ad list request interface (not in the tree). */
package com.calvanor.nill.list.cache;

import com.calvanor.nill.list.AdListArrivalListener;

public interface INativeListRequest {
    void setListener(AdListArrivalListener listener);

    void fillList();

    void loadList();

    void clearCache();

    void destroy();
}
