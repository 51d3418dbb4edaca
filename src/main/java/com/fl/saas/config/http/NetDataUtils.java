/*
 * Turns an encrypted server answer into a JSONObject, or null on any failure.
 */
package com.fl.saas.config.http;

import com.fl.saas.config.utils.AesUtils;

import org.json.JSONObject;

public class NetDataUtils {

    /**
     * @return the decrypted answer as JSON, or null when it is not an encrypted JSON object
     */
    public static JSONObject parseResponseNew(String data) {
        // decrypt's null makes the constructor throw, which also ends in null.
        try {
            return new JSONObject(AesUtils.decrypt(data));
        } catch (Exception e) {
            return null;
        }
    }
}
