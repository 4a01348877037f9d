package app.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Delivers notices through local broadcasts, only to the most recently registered receiver.
 */
public abstract class Notifier
{
    private static final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    // Changes with the number of registered receivers, so messages reach only the most recently registered one
    private static volatile String category = "";

    public static void register(Context context, BroadcastReceiver receiver, Action action)
    {
        synchronized (receivers)
        {
            // A duplicate registration leaves the list and category unchanged, but the filter is
            // still registered again with the current category.
            if (!receivers.contains(receiver))
            {
                receivers.add(receiver);
                // The category counts receivers after adding, so a third receiver gets "Level-3".
                category = "Level-" + receivers.size();
            }
        }
        IntentFilter filter = new IntentFilter(action.name());
        filter.addCategory(category);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,filter);
    }

    public static void showMessage(Context context, int nameResId, Severity severity)
    {
        // Zero means no message and is ignored.
        if (nameResId == 0) return;
        String s = context.getText(nameResId).toString();
        sendMessage(context,s,severity);
    }

    public static void sendMessage(Context context, String message, Severity severity)
    {
        // Empty messages are dropped. message must not be null.
        if (message.isEmpty()) return;
        Intent intent = new Intent(Action.USER_INFO.name());
        intent.addCategory(category);
        // These extra keys must match the ones BannerReceiver reads.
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
                // Dropping back, for example from "Level-3" to "Level-2", lets the previously
                // registered receiver match again. An unknown receiver leaves the category
                // unchanged.
                category = "Level-" + receivers.size();
            }
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public enum Action
    {
        PROGRESS,USER_INFO;

        /**
         * Returns null for an unknown or missing action, so callers must check.
         */
        public static Action fromIntent(Intent intent)
        {
            String s = intent.getAction();
            for (Action action : values())
            {
                if (action.name().equals(s)) return action;
            }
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
            return null;
        }
    }
}
