/*
 * Process-wide holder of the application context that turns purchase and audit records into
 * EntitlementStore updates.
 */
package app.billing;

import android.content.Context;
import android.util.Log;

import app.game.EntitlementStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserDataManager {
    private static volatile UserDataManager instance;
    private final Context context;

    private UserDataManager(Context context) {
        // Keeps the application context, so an Activity passed in is not retained.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked locking on the volatile field creates one instance; the context given on
     * later calls is ignored.
     */
    public static UserDataManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UserDataManager.class) {
                if (instance == null) {
                    instance = new UserDataManager(context);
                }
            }
        }
        return instance;
    }

    public void recordEvent(String shop, boolean flag, String str) {
    }

    public void onAuditPurchases(String userId, String store, JSONArray array) {
    }

    /**
     * Collects each record's uid, logging and skipping records without one, then passes the whole
     * list to syncEntitlements; an empty array yields an empty list.
     */
    public void registerAuditResult(String userId, String store, JSONArray array) {
        List<String> uids = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            try {
                uids.add(array.getJSONObject(i).getString("uid"));
            } catch (JSONException e) {
                Log.e("UserDataManager", "registerAuditResult: Error unpacking audit result - " + e.getMessage());
            }
        }
        EntitlementStore.getInstance(this.context).syncEntitlements(uids);
    }

    // Completed purchases are owned at once, without waiting for the next audit.
    public void registerPurchases(String userId, String store, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject purchase = array.optJSONObject(i);
            // Records marked isCancelled are skipped; every other record sets flag value 2 for its
            // uid.
            if (purchase != null && !purchase.optBoolean("isCancelled")) {
                EntitlementStore.getInstance(this.context).setEntitlementFlags(purchase.optString("uid"), 2);
            }
        }
    }
}
