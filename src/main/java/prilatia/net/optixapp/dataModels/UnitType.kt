package prilatia.net.optixapp.dataModels

/** The unit an allowance or a price is counted in; UNKNOWN for a raw value that names none. */
enum class UnitType {
    CURRENCY,
    HOURS,
    USES,
    CUSTOM,
    UNKNOWN;

    fun rawValue(): String = name

    companion object {
        @JvmStatic
        fun safeValueOf(rawValue: String): UnitType = values().firstOrNull { it.name == rawValue } ?: UNKNOWN
    }
}
