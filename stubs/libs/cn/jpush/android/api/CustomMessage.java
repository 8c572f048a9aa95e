// Replacement for the JPush SDK (cn.jpush.android), which no registry serves here: a custom
// (in-app) message.
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
}
