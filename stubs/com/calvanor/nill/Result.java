/* Stand-in for the DU SDK's task result type (not in the tree); nothing here reads it. */
package com.calvanor.nill;

public class Result {
}
