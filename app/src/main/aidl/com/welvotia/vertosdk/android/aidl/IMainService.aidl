package com.welvotia.vertosdk.android.aidl;

// The meter service's interface to the app. Requests that reach the panelist API answer with a
// broadcast (see MainService); the rest answer at once.
interface IMainService {
    String[] getRequiredLoginPermissions();
    String[] getRequiredMeteringPermissions();
    String getBrand();
    void login(String email, String password, String recaptchaToken);
    // -1 before login.
    long getCid();
    boolean shouldAskForVpnPermission();
    void startMeters();
    boolean isVertoPanel();
    void checkPanelistStatus();
    String getPanelUrl();
    void sendData();
    boolean isMeterOn();
    long getLastDataSendTime();
    void sendLogs();
    void fetchAboutData();
}
