/* Stand-in for the promote ad library, which is not served here: no network, no ads of its own. */
package com.cc.promote.ads;

public interface PlacementIdProvider {
    String getPlacementId();
}
