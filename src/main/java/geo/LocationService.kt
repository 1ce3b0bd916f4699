package geo

import backend.DeviceLocationProvider

/** A location service by id ("google_fused", "huawei_fused", ...) over the device's location provider. */
class LocationService(val id: String, val provider: DeviceLocationProvider)
