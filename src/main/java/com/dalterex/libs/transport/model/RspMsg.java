/*
 * Base reply carrying a fault number, where 0 means success. It also holds raw text, an optional
 * key/value map, the source terminal and a free object slot. Subclasses add parsed forms of the
 * result.
 */
package com.dalterex.libs.transport.model;

import com.dalterex.libs.comnutils.utils.StringUtils;

import java.util.Map;

public class RspMsg {

    /** 0 表示没有错误 */
    public int faultNo = 0;
    public String dataStr = "";
    public Map<String, String> dataMap;
    public Terminal device;
    // this param is used to save some customize obj, such as xml document,
    // etc.
    public Object cusObj;

    public RspMsg() {

    }

    public RspMsg(int fno) {
        this.faultNo = fno;
    }
    /**
     * Stores the text as it is and returns this, so calls can be chained.
     */
    public RspMsg phraseRstStr(String str){
        this.dataStr = str;
        return this;
    }
    public Boolean isSuccess() {
        return faultNo == 0;
    }
    /**
     * Stricter than isSuccess because it also needs non-empty data. A reply with no fault but
     * empty text returns false.
     */
    public Boolean isExecedAndSuccess(){
        if (!StringUtils.isEmpty(dataStr) && faultNo == 0){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "faultNo:" + faultNo + "," + "data:" + dataStr;
    }

}
