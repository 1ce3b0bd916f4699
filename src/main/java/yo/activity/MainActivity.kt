package yo.activity

import androidx.fragment.app.FragmentActivity
import yo.app.R

/** The app's main screen; its layout holds the main fragment. */
class MainActivity : FragmentActivity(R.layout.main_activity)
