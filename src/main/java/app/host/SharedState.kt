package app.host

/** State the app's parts share. */
class SharedState
