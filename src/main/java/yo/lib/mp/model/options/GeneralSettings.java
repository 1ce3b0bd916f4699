package yo.lib.mp.model.options;

/** App-wide counters kept outside the options tree. */
public class GeneralSettings {
    /** Activity sessions (app launches) so far. */
    public static long activitySessionCount;

    public static long getActivitySessionCount() {
        return activitySessionCount;
    }
}
