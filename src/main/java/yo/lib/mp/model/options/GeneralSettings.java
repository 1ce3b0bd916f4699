package yo.lib.mp.model.options;

import java.util.UUID;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/** App-wide counters and ids, kept as flat keys of the options file, outside the options tree. */
public class GeneralSettings {
    /** Activity sessions (app launches) so far. */
    public static long getActivitySessionCount() {
        // Reads go through getRead and writes through getWrite. Each setter then calls invalidate
        // so the change is saved with the options file.
        return JsonUtil.getLong(Options.getRead().getJson(), "activitySessionCount", 0);
    }

    public static void setActivitySessionCount(long count) {
        JsonUtil.setLong(Options.getWrite().getJson(), "activitySessionCount", count);
        Options.getWrite().invalidate();
    }

    /** The version code of the last run; -1 when unknown. */
    public static int getLastVersionCode() {
        // Kept as a long in the file. The cast keeps the low 32 bits.
        return (int) JsonUtil.getLong(Options.getRead().getJson(), "lastVersionCode", -1);
    }

    public static void setLastVersionCode(int versionCode) {
        JsonUtil.setLong(Options.getWrite().getJson(), "lastVersionCode", versionCode);
        Options.getWrite().invalidate();
    }

    /** A random id of this install, made on first use. */
    public static String getClientId() {
        JSONObject json = Options.getRead().getJson();
        String id = JsonUtil.getString(json, "clientId", null);
        // An id is made only when none is stored. The new id is written and the options are
        // invalidated, so it is saved.
        if (id == null) {
            id = UUID.randomUUID().toString();
            JsonUtil.setString(Options.getWrite().getJson(), "clientId", id);
            Options.getWrite().invalidate();
        }
        return id;
    }

    // New landscapes announced while the app was not running.
    /** Whether new landscapes wait to be told of at the next start. */
    public static boolean isNewLandscapesNotificationPending() {
        return JsonUtil.getBoolean(Options.getRead().getJson(), "newLandscapesNotificationPending", false);
    }

    public static void setNewLandscapesNotificationPending(boolean value) {
        JsonUtil.setBoolean(Options.getWrite().getJson(), "newLandscapesNotificationPending", value);
        Options.getWrite().invalidate();
    }
}
