/* Stand-in for the DU SDK's record of one URL's rewrite (not in the tree): its fields. */
package com.calvanor.nill;

import java.util.List;

public class UrlRewriteState {
    public String hostname;
    public String paramName;
    public String source;
    public List<String> keys;
    public String key;
    public boolean matched;
    public boolean modified;

    public UrlRewriteState(String hostname, String paramName, String source, List<String> keys, String key) {
        this.hostname = hostname;
        this.paramName = paramName;
        this.source = source;
        this.keys = keys;
        this.key = key;
    }
}
