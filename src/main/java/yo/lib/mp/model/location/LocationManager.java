package yo.lib.mp.model.location;

/** The app's locations: the one selected, the geo location and the repository they are kept in. */
public class LocationManager {
    public final LocationRepository repository;
    private final GeoLocationMonitor geoLocationMonitor = new GeoLocationMonitor();
    private String selectedId;
    private float transientWeatherRadiusMeters = Float.NaN;

    public LocationManager(LocationRepository repository) {
        this.repository = repository;
        selectedId = repository.readSelectedId();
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
        if (save) repository.writeSelectedId(id);
    }

    /** How far (m) from a location weather reported for a passing place still counts. */
    public float getTransientWeatherRadiusMeters() {
        return transientWeatherRadiusMeters;
    }

    public void setTransientWeatherRadiusMeters(float meters) {
        transientWeatherRadiusMeters = meters;
    }
}
