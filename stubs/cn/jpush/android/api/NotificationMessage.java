/*
 * Stand-in for the JPush Android SDK's NotificationMessage (a notification push), which no
 * registry here serves: the fields that the app reads.
 */
package cn.jpush.android.api;

/**
 * Only two fields; the SDK's class carries more, such as notificationContent.
 */
public class NotificationMessage {
    public String notificationTitle;
    public String notificationExtras;
}
