package localization

object Localization {
    /** The UI text for an English [text]. English is the one language the app ships, so it is the text itself. */
    @JvmStatic
    fun translate(text: String): String = text
}
