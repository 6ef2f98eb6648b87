/* Stand-in for the DU SDK's online ad load callback (not in the tree). */
package com.calvanor.nill;

public interface AdLoadCallback<T> {
    void onStart();

    void onSuccess(int code, T response);

    void onFailure(int code, String message);
}
