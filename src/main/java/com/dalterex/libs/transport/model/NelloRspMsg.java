/*
 * Reply for one device family that can carry a binary parameter payload and a command id. Success
 * is judged from the payload when one exists.
 */
package com.dalterex.libs.transport.model;

public class NelloRspMsg extends JsonRspMsg {
    public byte[] paramPayload;
    public int payloadLength = 0;

    public long cmdId;
    @Override
    public Boolean isSuccess() {
        if(payloadLength > 0){
            int i = paramPayload[0] & 0xff;
            if(i == 0x01){
                faultNo = 0;
                return true;
            }else{
                faultNo = -1;
                return false;
            }
        }else{
            return super.isSuccess();
        }

    }

    @Override
    public String toString() {
        return "NelloRspMsg{" +
                "cmdId=" + cmdId +
                ", payloadLength=" + payloadLength +
                ", faultNo=" + faultNo +
                '}';
    }
}
