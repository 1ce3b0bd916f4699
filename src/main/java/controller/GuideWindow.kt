package controller

import rs.lib.mp.thread.ThreadController

/** The window guides are shown in. */
interface GuideWindow {
    /** Runs code on the window's thread. */
    fun getThreadController(): ThreadController
}
