/*
 * A callback with no arguments, run when a verify request reports back.
 */
package com.fl.saas.base.interfaces;

public interface VideoVerifyRequstListener {

    void onResult();
}
