/* Stand-in for the DU SDK's ad list listener type (not in the tree); nothing here calls it. */
package com.calvanor.nill.list;

public interface AdListArrivalListener {
}
