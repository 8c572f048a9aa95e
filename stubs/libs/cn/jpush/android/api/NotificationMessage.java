// Replacement for the JPush SDK (cn.jpush.android), which no registry serves here: a notification.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
    public String notificationContent;
}
