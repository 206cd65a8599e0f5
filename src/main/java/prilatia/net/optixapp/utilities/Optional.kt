package prilatia.net.optixapp.utilities

/** A value that may be absent; unlike null it can travel through Rx streams. */
class Optional<T> private constructor(private val value: T?) {

    fun isPresent(): Boolean = value != null

    fun get(): T? = value

    fun getOrThrow(): T = value ?: throw NoSuchElementException("No value present")

    companion object {
        @JvmStatic
        fun <T> of(value: T?): Optional<T> = Optional(value)

        @JvmStatic
        fun <T> empty(): Optional<T> = Optional(null)
    }
}
