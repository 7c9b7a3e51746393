/*
 * Reply whose parsed result is an XML DOM document. Its constructors mirror the base ones.
 */
package com.dalterex.libs.transport.model;

import org.w3c.dom.Document;

public class XmlRspMsg extends RspMsg {
    public Document rstDom;

    public XmlRspMsg() {
        super();
    }
    public XmlRspMsg(int fno) {
        super(fno);
    }
}
