package cache

/** Data the app keeps in memory while it runs. */
class DataCache
