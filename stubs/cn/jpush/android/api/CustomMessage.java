/*
 * Stand-in for the JPush Android SDK's CustomMessage (a custom, data-only push), which no
 * registry here serves: the fields that the app reads.
 */
package cn.jpush.android.api;

/**
 * Only two fields; the SDK's class carries more, such as title.
 */
public class CustomMessage {
    public String message;
    public String extra;
}
