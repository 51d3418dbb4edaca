/*
 * Receives an HTTP answer body or its exception; AdHttpUtils calls only the first two.
 */
package com.fl.saas.config.http;

public interface HttpCallbackStringListener {

    void onSuccess(String data);

    void onError(Exception e);

    void onJump(String pData);
}
