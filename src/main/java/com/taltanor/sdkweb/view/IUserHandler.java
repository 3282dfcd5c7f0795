/*
 * These are callbacks that the JavaScript bridge forwards the page's account, token and login
 * actions to. Its String getters answer the page's queries directly.
 */
package com.taltanor.sdkweb.view;

/**
 * The host's account side: the bridge passes the page's account actions on to it.
 */
public interface IUserHandler {

    void authIdentify(String identify);

    void notifyOpenChat();

    void switchFloat(int type);

    String getRsaKey();

    String getToken();

    String getAppId();

    String getClientId();

    String getClientKey();

    /**
     * Receives the page's raw JSON text unparsed, as the test's recorded "setToken:{"token":"t"}"
     * shows.
     */
    void setToken(String json);

    void resetToken();

    void logout();

    String getAgent();

    void changeAccount();

    void selectAccountLogin(String account, String password);

    String getRoleInfo();

    void completeAuth();

    void switchLittleAccount();

    void autoLogin(boolean enable);

    boolean getAutoLogin();

    String getSdkVersion();
}
