package yo.lib.mp.model

/** The app's edition. */
enum class Edition { FREE, UNLIMITED }
