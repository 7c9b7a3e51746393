/*
 * Synchronous HTTP client whose post and get run the request on the superclass, then pass its
 * stored result text and response code to a parser the caller supplies.
 */
package com.dalterex.libs.transport.impl.http;

import com.loopj.android.http.SyncHttpClient;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.phraser.IRawRspPhraser;

import org.apache.http.HttpEntity;

public class VSyncHttpClient extends SyncHttpClient {

    /**
     * Synchronized so that the result and response code read after the request belong to this call
     * and not to a concurrent one.
     */
    public synchronized RspMsg post(String url, String params, HttpEntity httpEntity,
                                    IRawRspPhraser rawRspPhraser) {
        post(null, url, httpEntity, null, responseHandler);
        return rawRspPhraser.phrase(result, getResponseCode());
    }

    public synchronized RspMsg get(String cmd, String params,
                                   IRawRspPhraser rawRspPhraser) {
        get(null, cmd, responseHandler);
        return rawRspPhraser.phrase(result, getResponseCode());
    }

    @Override
    public String onRequestFailed(Throwable error, String content) {
        return null;
    }

}
