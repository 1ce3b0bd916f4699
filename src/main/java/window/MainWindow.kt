package window

import android.app.Activity
import app.main.MainFragment

/** The main screen's window around MainFragment: what it shows and the controllers it holds. */
class MainWindow(private val fragment: MainFragment) {
    fun getFragment(): MainFragment = fragment

    fun getActivity(): Activity = fragment.requireActivity()
}
