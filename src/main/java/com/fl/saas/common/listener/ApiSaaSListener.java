/*
 * Receives a parsed ad place on success, or a failure message.
 */
package com.fl.saas.common.listener;

import com.fl.saas.common.saas.bean.AdPlace;

public interface ApiSaaSListener {

    void onSuccess(AdPlace adPlace);

    void onFailed(String msg);
}
