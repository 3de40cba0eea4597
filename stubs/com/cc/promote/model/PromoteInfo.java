/* Stand-in for the promote ad library, which is not served here: no network, no ads of its own. */
package com.cc.promote.model;

public class PromoteInfo {
    public String url;
}
