/*
 * Parses a purchase status JSON string into an id, a status text and a numeric code, and keeps the
 * raw string as well.
 */
package app.purchase;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStatus {

    private static final String TAG = "b";
    private String rawJson = "";
    private String purchaseId;
    private String statusString;
    private int statusCode;

    public PurchaseStatus(String json) {
        // The raw string is stored before parsing, so it survives a parse failure that leaves the
        // other fields null and the code 0.
        setRawJson(json);
        try {
            JSONObject jOb = new JSONObject(json);
            // Logs the parsed object indented by four spaces.
            Log.i(TAG, jOb.toString(4));
            // optString and optInt return "" and 0 for absent keys instead of throwing.
            setPurchaseId(jOb.optString("mPurchaseId"));
            setStatusString(jOb.optString("mStatusString"));
            setStatusCode(jOb.optInt("mStatusCode"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }
}
