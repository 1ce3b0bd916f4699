package platform

import android.app.Activity
import control.ActivityController

/** Makes the platform's controller of an activity. */
fun interface ActivityControllerFactory {
    /**
     * Called with the activity the returned controller is for.
     */
    fun create(activity: Activity): ActivityController
}
