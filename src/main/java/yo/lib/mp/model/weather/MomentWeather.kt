package yo.lib.mp.model.weather

/** The weather at one moment. */
class MomentWeather
