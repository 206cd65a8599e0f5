package prilatia.net.optixapp.utilities

/** The clock that caches and time-based rules read, so that they can be given another one. */
open class TimeSource {
    open fun currentTimeMillis(): Long = System.currentTimeMillis()

    open fun currentTimeSeconds(): Int = (currentTimeMillis() / 1000).toInt()

    open fun elapsedNanos(): Long = System.nanoTime()
}
