package app.tutorial

import app.settings.OptionsPreferences

/** The tutorial's steps, each a title and a text. */
class TutorialScript(val steps: List<Pair<String, String>>) {
    companion object {
        @JvmStatic
        fun createDefault() = TutorialScript(listOf(
            "Landscapes" to "Swipe left or right to see another landscape.",
            "Locations" to "Swipe up or down to see another location.",
            "Weather details" to "Tap the landscape to show or hide the weather details.",
        ))
    }
}

/** Shows the steps of its script (the default one unless set) one after another; Back skips the rest. */
class TutorialGuide(host: StartupGuideController) : DialogGuide(host, "", "") {
    private var script = TutorialScript.createDefault()

    fun setScript(script: TutorialScript) {
        this.script = script
    }

    override fun onStart() = showStep(0)

    private fun showStep(i: Int) {
        val (title, text) = script.steps[i]
        val isLast = i == script.steps.lastIndex
        show(title, text, if (isLast) "Done" else "Next") { if (isLast) finish() else showStep(i + 1) }
    }

    override fun onFinish() {
        if (isCancelled) OptionsPreferences.setTutorialSkipped(true) else OptionsPreferences.setTutorialComplete(true)
    }
}
