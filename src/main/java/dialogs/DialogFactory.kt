package dialogs

/** Makes the app's dialogs. */
class DialogFactory
