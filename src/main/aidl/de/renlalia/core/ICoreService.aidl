package de.renlalia.core;

interface ICoreService {
    void appPing();
    boolean connect(String aDefault, in List<String> aServerList, boolean aOfflineAllowed);
    String getConnectionError();
    void startScheduler();
    void disconnect();
    void stopCoreServices();
    int getConnectionState();
    String getNextReceivedMessage();
    boolean postMessageXML(String aMessage);
    String sendMessageXML(String aMessage);
    String getAccount();
    String getCustomer();
    String getGUIType();
    int getNumberOfQueuedUploads();
    int getCurrentUploadPercentage();
}
