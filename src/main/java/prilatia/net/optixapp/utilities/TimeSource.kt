package prilatia.net.optixapp.utilities

/** The clock that caches and time-based rules read, so that they can be given another one. */
open class TimeSource {
    open fun currentTimeMillis(): Long = System.currentTimeMillis()

    open fun currentTimeSeconds(): Int = (currentTimeMillis() / 1000).toInt()

    /** Nanoseconds since boot, the clock of a location fix's elapsedRealtimeNanos. */
    open fun elapsedNanos(): Long = android.os.SystemClock.elapsedRealtimeNanos()
}
