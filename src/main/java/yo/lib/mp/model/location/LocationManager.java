package yo.lib.mp.model.location;

/** The app's locations: the one selected, the home, the geo location and the repository they are kept in. */
public class LocationManager {
    /**
     * Not a real location's id. resolveCityIdOrNull turns it into the home's id, or into null when
     * no home is known.
     */
    public static final String HOME = "#home";

    public final LocationRepository repository;
    private final GeoLocationMonitor geoLocationMonitor = new GeoLocationMonitor();
    private String selectedId;
    private String fixedHomeId;
    private LocationInfo geoLocationInfo;
    /**
     * Set by invalidate and cleared by apply. The home and geo ids are written only while it is
     * set.
     */
    private boolean invalid;
    /**
     * NaN until a radius is set.
     */
    private float transientWeatherRadiusMeters = Float.NaN;

    public LocationManager(LocationRepository repository) {
        this.repository = repository;
        selectedId = repository.readSelectedId();
        fixedHomeId = repository.readString("fixedHomeId");
        // Loaded before the stored geo id is looked up, so that get finds it among the stored
        // infos.
        LocationInfoCollection.load(repository);
        String geoId = repository.readString("geoId");
        if (geoId != null) geoLocationInfo = LocationInfoCollection.get(geoId);
    }

    public GeoLocationMonitor getGeoLocationMonitor() {
        return geoLocationMonitor;
    }

    public String getSelectedId() {
        return selectedId;
    }

    /** Selects a location id ("#home" for the home location); with save, the choice is written to the repository. */
    public void selectLocation(String id, boolean save) {
        selectedId = id;
        // Without save, the repository keeps the previously written id.
        if (save) repository.writeSelectedId(id);
    }

    /** The home location the user fixed; null while the home follows the geo location. */
    public String getFixedHomeId() {
        return fixedHomeId;
    }

    public void setFixedHomeId(String id) {
        fixedHomeId = id;
        // Only marks the change. Nothing is written until apply.
        invalidate();
    }

    /** The location detected where the device is; null before any detection. */
    public LocationInfo getGeoLocationInfo() {
        return geoLocationInfo;
    }

    /** The home location's id: the fixed home, else the geo location, else "#home" itself. */
    public String resolveHomeId() {
        // A fixed home wins even when a geo location is known.
        if (fixedHomeId != null) return fixedHomeId;
        return geoLocationInfo != null ? geoLocationInfo.getId() : HOME;
    }

    /** The city a location id stands for ("#home" resolved); null for none. */
    public String resolveCityIdOrNull(String id) {
        if (id == null) return null;
        if (!HOME.equals(id)) return id;
        String homeId = resolveHomeId();
        // With no fixed home and no geo location, resolveHomeId returns "#home", so "#home"
        // resolves to null rather than to itself.
        return HOME.equals(homeId) ? null : homeId;
    }

    /** The first detected location becomes the geo location, which the home follows until one is fixed. */
    public void addFirstAutoDetectedLocation(LocationInfo info) {
        // Put into the collection so the id can be found there, as the constructor finds the
        // stored geo id.
        LocationInfoCollection.put(info);
        geoLocationInfo = info;
        invalidate();
    }

    public void invalidate() {
        invalid = true;
    }

    /** Writes the home and geo ids once something changed. */
    public void apply() {
        if (!invalid) return;
        // Cleared before the writes, so a second apply with no change in between writes nothing.
        invalid = false;
        repository.putString("fixedHomeId", fixedHomeId);
        repository.putString("geoId", geoLocationInfo != null ? geoLocationInfo.getId() : null);
        repository.write();
    }

    /** How far (m) from a location weather reported for a passing place still counts. */
    public float getTransientWeatherRadiusMeters() {
        return transientWeatherRadiusMeters;
    }

    public void setTransientWeatherRadiusMeters(float meters) {
        transientWeatherRadiusMeters = meters;
    }
}
