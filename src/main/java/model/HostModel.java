/*
 * Holds the location manager and a started flag; making one also hands its manager to the global
 * landscape manager, so the last HostModel made sets the one landscapes use.
 */
package model;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationManager;

/** The app's model, made by the model load. */
public class HostModel {
    private final LocationManager locationManager;
    private boolean started;

    public HostModel(LocationManager locationManager) {
        this.locationManager = locationManager;
        YoModel.INSTANCE.getLandscapeManager().setLocationManager(locationManager);
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }
}
