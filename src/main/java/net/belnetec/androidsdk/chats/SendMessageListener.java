package net.belnetec.androidsdk.chats;

public interface SendMessageListener {
    void onTaskSucceeded();
    /**
     * @param temporary a later resend may succeed
     */
    void onTaskFailed(String error, boolean temporary);
}
