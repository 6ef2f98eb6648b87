/* Stand-in for the DU SDK's video controller type (not in the tree); the ads here have no video. */
package com.calvanor.nill.entity.video;

public class DuVideoController {
}
