/*
 * Keeps a list of receivers registered with LocalBroadcastManager and routes USER_INFO messages to
 * one of them through an intent category. register and unregister update the category under a lock
 * on the list, register adds it to the receiver's filter, and sendMessage puts it on each intent,
 * so only a filter holding that category receives the message.
 */
package app.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class Notifier
{
    private static final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    // The category of the most recently registered receiver, so messages reach only that one
    private static volatile String category = "";

    public static void register(Context context, BroadcastReceiver receiver, Action action)
    {
        synchronized (receivers)
        {
            // A receiver registered again leaves the list and category as they are, so its new
            // filter gets the latest receiver's category.
            if (!receivers.contains(receiver))
            {
                receivers.add(receiver);
                // Each receiver has a category of its own, which stays while it is registered.
                category = "Level-" + System.identityHashCode(receiver);
            }
        }
        IntentFilter filter = new IntentFilter(action.name());
        filter.addCategory(category);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,filter);
    }

    public static void showMessage(Context context, int messageResId, Severity severity)
    {
        // 0 is never a valid resource id, so nothing is sent.
        if (messageResId == 0) return;
        String s = context.getText(messageResId).toString();
        sendMessage(context,s,severity);
    }

    public static void sendMessage(Context context, String message, Severity severity)
    {
        // Empty messages are dropped.
        if (message.isEmpty()) return;
        Intent intent = new Intent(Action.USER_INFO.name());
        // Android matches an intent only if each of its categories is in the filter, so this
        // category selects the receiver registered with it.
        intent.addCategory(category);
        intent.putExtra("message",message);
        intent.putExtra("notificationClass",severity.name());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void unregister(Context context, BroadcastReceiver receiver)
    {
        synchronized (receivers)
        {
            if (receivers.remove(receiver))
            {
                // The latest receiver left matches again, whichever receiver went. An unknown
                // receiver leaves the category unchanged.
                category = receivers.isEmpty() ? "" : "Level-"
                    + System.identityHashCode(receivers.get(receivers.size() - 1));
            }
        }
        // Done outside the lock; LocalBroadcastManager keeps its own registrations.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public enum Action
    {
        PROGRESS,USER_INFO;

        public static Action fromIntent(Intent intent)
        {
            String s = intent.getAction();
            for (Action action : values())
            {
                if (action.name().equals(s)) return action;
            }
            // Unknown or missing actions give null, which onReceive checks.
            return null;
        }
    }

    public enum Severity
    {
        INFO,WARNING,ERROR;

        public static Severity fromName(String name)
        {
            for (Severity s : values())
            {
                if (s.name().equals(name)) return s;
            }
            // An unknown or null name gives null.
            return null;
        }
    }
}
