/*
 * Receives transport data as raw bytes, as an asynchronous response, or as an error code.
 */
package com.dalterex.libs.transport;

import com.dalterex.libs.transport.model.AsynRspMsg;

public interface IDataHandler {
    void handleData(byte[] datas, int len);

    void handleData(AsynRspMsg asynRspMsg);

    void handleDataException(int errCode);
}
