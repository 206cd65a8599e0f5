/*
 * Holds up to 100 values in memory under string keys and returns them as an RxJava Maybe, which
 * completes empty for an absent key.
 */
package prilatia.net.optixapp.persistence

import android.util.LruCache
import io.reactivex.Maybe
import prilatia.net.optixapp.utilities.Optional

class MemoryCache{

    private val cache = LruCache<String,Optional<Any>>(100)

    fun put(key:String, value:Any) {
        cache.put(key, Optional.of(value))
    }

    fun <T> get(key:String): Maybe<T> = Maybe.just(key)
            .map{ cacheKey -> cache[cacheKey] ?: Optional.empty() }
            .filter{ optional -> optional.isPresent() }
            .map{ optional -> optional.getOrThrow() as T }
            .onErrorResumeNext(Maybe.never<T>())

    fun invalidate() = cache.evictAll()
    fun remove(key:String){
        cache.remove(key)
    }

    abstract class TimelyObject(private val timestamp:Long){
        /**
         * The check is strict: with timestamp 1000 and timeout 500, the object is valid at now
         * 1499 but not at 1500.
         */
        fun isValid(now:Long, timeout:Long) = now - timestamp < timeout
    }
}
