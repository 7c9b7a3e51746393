/*
 * Address, port and login credentials for reaching a device.
 */
package com.dalterex.libs.transport.model;

public class ConnInfo {
    public String ipAddr;
    public int port;
    public String loginName;
    public String passwd;
}
