package control

import android.app.Activity

/** The platform's work for one activity. */
class ActivityController(val activity: Activity)
