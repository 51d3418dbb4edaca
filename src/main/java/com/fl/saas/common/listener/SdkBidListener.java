/*
 * Receives the bid answer as JSON, or a failure message.
 */
package com.fl.saas.common.listener;

import org.json.JSONObject;

public interface SdkBidListener {

    void onSuccess(JSONObject response);

    void onFailed(String msg);
}
