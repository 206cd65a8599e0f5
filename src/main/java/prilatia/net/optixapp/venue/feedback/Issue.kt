package prilatia.net.optixapp.venue.feedback

/** A kind of issue a member can report at a location, with its options; one option is chosen to report. */
data class Issue(val title: String, val options: List<Option>, val selectedOption: Int = Int.MIN_VALUE) {

    data class Option(val title: String)

    companion object {
        @JvmField
        val ALL_ISSUES: List<Issue> = listOf(
            issue("Internet", "Wi-Fi", "Wired connection", "Printer"),
            issue("Facilities", "Cleaning", "Heating or cooling", "Furniture", "Lighting"),
            issue("Kitchen", "Coffee", "Supplies", "Appliances"),
            issue("Noise", "Neighbours", "Building work"),
            issue("Other", "Other")
        )

        private fun issue(title: String, vararg options: String) = Issue(title, options.map { Option(it) })

        /** The issue with the option at that index chosen (Int.MIN_VALUE when out of range). */
        @JvmStatic
        fun withSelectedOption(issue: Issue?, option: Int): Issue {
            val chosen = requireNotNull(issue) { "No issue to select an option of." }
            return chosen.copy(selectedOption = if (option in chosen.options.indices) option else Int.MIN_VALUE)
        }
    }
}
