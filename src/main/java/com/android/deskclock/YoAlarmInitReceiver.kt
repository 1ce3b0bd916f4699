package com.android.deskclock

import app.power.ModelRequester

/** Starts the alarm clock's alarms; they need the loaded model. */
object YoAlarmInitReceiver {
    @JvmField
    var modelRequester: ModelRequester? = null
}
