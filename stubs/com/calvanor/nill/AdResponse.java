/* Stand-in for the DU SDK's online ad response (not in the tree): the ads it carries. */
package com.calvanor.nill;

import java.util.ArrayList;
import java.util.List;

public class AdResponse {
    public List<Request> ads = new ArrayList<>();
}
