package yo.lib.mp.model

/** The store the app is built for. */
enum class Store { PLAY_STORE, HUAWEI, BETA }
