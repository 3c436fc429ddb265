/*
 * Holds the current login as static, process-wide state. Pgid and password are read from and
 * written to SdkData's stored preferences, so they outlast the process. The bundling flag, login
 * token, server id and role id live only in static fields and start empty again in a new process.
 */
package com.solnonia.myplaysdk.business;

public class LoginInfo {

    private static boolean isBundling;
    private static String loginToken;
    private static String serverId;
    private static String roleId;


    /**
     * Throws if SdkData has not been constructed yet, as SdkData.getInstance requires it.
     */
    public static String getPgid() {
        return SdkData.getInstance().getPgid();
    }

    public static void setPgid(String pgid) {
        SdkData.getInstance().setPgid(pgid);
    }

    public static boolean isBundling() {
        return isBundling;
    }

    public static void setBundling(boolean isBundling) {
        LoginInfo.isBundling = isBundling;
    }


    public static String getPassword() {
        return SdkData.getInstance().getPassword();
    }

    public static void setPassword(String password) {
        SdkData.getInstance().setPassword(password);
    }

    public static String getLoginToken() {
        return loginToken;
    }

    public static void setLoginToken(String loginToken) {
        LoginInfo.loginToken = loginToken;
    }


    public static String getServerId() {
        return LoginInfo.serverId;
    }

    public static void setServerId(String serverId) {
        LoginInfo.serverId = serverId;
    }

    public static String getRoleId() {
        return LoginInfo.roleId;
    }

    public static void setRoleId(String roleId) {
        LoginInfo.roleId = roleId;
    }

}
