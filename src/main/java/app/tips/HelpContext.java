/*
 * Keeps per-key counts of how often named help conversations were shown, stored in a private
 * SharedPreferences file, and uses them to decide whether a conversation may show again. show runs
 * an overlay, and record bumps each named conversation's count and timestamp only when the
 * overlay's listener reports true, writing all names in one editor apply. shouldShow reads the
 * same records. loadRecord keeps the last record read in cachedRecord, which record and shouldShow
 * share.
 */
package app.tips;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.TimeUtils;

public class HelpContext {
	private final String key;
	private final SharedPreferences preferences;
	private final Date createDate = new Date();
	private ConversationRecord cachedRecord = null;

	/** Constructor.
	 *  @param key the id to use for persisting the context. This should be unique to the help. Data will be retrieved/stored based on this.
	 */
	public HelpContext(Context context, String key) {
		this.key = key;

		preferences = context.getSharedPreferences("helpContext-" + key, Context.MODE_PRIVATE);

		// The first instance for a key stores its construction time; later instances reload that
		// stored time instead, so createDate persists across restarts.
		if (preferences.contains("createDate")) {
			createDate.setTime(preferences.getLong("createDate", 0));
		} else {
			preferences.edit().putLong("createDate", createDate.getTime()).apply();
		}
	}

	public boolean isHelpActive() {
		// Reads the static overlay state, so this is true while any overlay is current, not only
		// one started through this context.
		return HelpOverlay.isShowing();
	}

	public void show(HelpOverlay overlay, View anyView, HelpOverlay.DismissListener onDismiss, String...conversationNames) {
		overlay.showSteps(anyView, (shown) -> {
			recordAndNotify(conversationNames, onDismiss, shown);
		});
	}

	private void recordAndNotify(String[] conversationNames, HelpOverlay.DismissListener onDismiss, boolean shown) {
		if (shown) {
			record(conversationNames);
		}
		onDismiss.onFinished(shown);
	}

	public void record(String...conversationNames) {
		if (conversationNames.length == 0)
			return;

		var editor = preferences.edit();

		for (var name: conversationNames) {
			// Leaves cachedRecord holding this name's record; a repeated name reuses the cached
			// object, so record("a", "a") adds 2 to its count.
			loadRecord(name);
			cachedRecord.timesRecorded++;
			cachedRecord.lastRecorded = new Date();
			editor.putString(ConversationRecord.prefKey(name), cachedRecord.toJson());
		}

		editor.apply();
	}

	private void loadRecord(String conversationName) {
		if (cachedRecord != null && cachedRecord.name.equals(conversationName))
			return;

		var prefKey = ConversationRecord.prefKey(conversationName);

		var json = preferences.getString(prefKey, "");

		// A missing key and unparseable JSON both produce a fresh record with a count of zero.
		if (json.isEmpty()) {
			cachedRecord = new ConversationRecord(conversationName);
		} else {
			try {
				var obj = new JSONObject(json);
				cachedRecord = new ConversationRecord(obj);
			} catch (JSONException e) {
				cachedRecord = new ConversationRecord(conversationName);
			}
		}
	}

	public boolean shouldShow(String conversationName, int maxTimesSeen, ConversationFilter filter) {
		loadRecord(conversationName);

		// With maxTimesSeen 3, a record already shown 3 times returns false before the filter is
		// asked; a maxTimesSeen of 0 or less always hides.
		if (cachedRecord.timesRecorded >= maxTimesSeen)
			return false;

		return filter == null || filter.matches(cachedRecord);
	}

	/** A data object used to record interactions with the help system. */
	public static class ConversationRecord {
		String name;
		int timesRecorded = 0;
		Date lastRecorded = TimeUtils.referenceDate();

		ConversationRecord(String name) {
			this.name = name;
		}

		static String prefKey(String conversationName) {
			return "conversation-" + conversationName;
		}

		String toJson() {
			return "{ " +
					"\"name\":" + JSONObject.quote(name) + ", " +
					"\"timesRecorded\":" + timesRecorded + ", " +
					"\"dateLastRecorded\":" + lastRecorded.getTime() +
					" }";
		}

		ConversationRecord(JSONObject obj) {
			name = obj.optString("name");
			timesRecorded = obj.optInt("timesRecorded");
			lastRecorded.setTime(obj.optLong("dateLastRecorded"));
		}
	}

	public interface ConversationFilter {
		boolean matches(ConversationRecord record);
	}
}
