/*
 * A one-method contract: implementers define what release() frees.
 */
package com.rallalor.live.common;

public interface Releasable {
    void release();
}
