package prilatia.net.optixapp.persistence

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import java.io.IOException
import prilatia.net.optixapp.utilities.Optional
import timber.log.Timber

/**
 * Disk backed LRU cache. Objects are stored as JSON under a key built from the
 * given key and the simple name of the object's class.
 */
class DiskCache(dir: File){

    /**
     * If the cache directory cannot be opened, this stays null. Every put then returns false and
     * every get returns an empty Optional.
     */
    private var cache: DiskLruCache? = try{
        val cacheDir = File(dir, "lrucache")
        if (!cacheDir.exists()) cacheDir.mkdirs()

        // Opening with an app version other than the journal's discards existing entries. Each
        // entry holds one value, index 0.
        DiskLruCache.open(cacheDir, APP_VERSION, 1, CACHE_SIZE)
    } catch (e: IOException) {
        Timber.e(e,"App has failed to open and DiskLruCache on device.")
        null
    }

    private val gson = Gson()

    /**
     * Saves the provided [obj] to the cache indexed by [key]. Returns true if
     * successful, false if not.
     */
    fun put(key: String, obj: Any): Boolean {
        var success = false

        try {
            // The disk key is lowercased "key_SimpleClassName", so "User" under "me" becomes
            // "me_user". Classes sharing a simple name share a slot. Keys the library rejects
            // throw IllegalArgumentException, which is caught below.
            val editor = cache?.edit((key + "_" + obj.javaClass.simpleName).toLowerCase())
                    ?: throw IOException("Cache is null.")
            try {
                editor.set(0, gson.toJson(obj))
                editor.commit()
            } catch (e: Exception) {
                try { editor.abortUnlessCommitted() } catch (ignored: Exception) { }
                throw e
            }
            success = true
        } catch (e: IOException) {
            // no-op
        } catch (e: IllegalArgumentException) {
            Timber.e(e, "Unable to put data to cache under key: $key.")
        }

        return success
    }

    /**
     * Retrieve a T object from the cache using the provided [key]. Returns an
     * empty Optional if nothing could be read.
     */
    fun <T>get(key:String,classOf:Class<T>): Optional<T>{
        return try{
            // Must build the same key as put, so classOf must have the simple name of the class
            // that was stored.
            val snapShot = cache?.get((key + "_" + classOf.simpleName).toLowerCase()) ?: throw IOException("Cache is null or not snapshot of that key is present.")
            val valuesStr = snapShot.getString(0) ?: throw IOException("No value present in cache.")
            val obj = gson.fromJson(valuesStr, classOf)
            Optional.of(obj)
        } catch(e:IOException) {
            Optional.empty()
        } catch(e:JsonParseException) {
            Optional.empty()
        } catch(e:IllegalArgumentException){
            Timber.e(e, "Unable to retrieve data to cache under key: $key.")
            Optional.empty()
        }
    }

    @Throws(IOException::class)
    fun close() = cache?.close()

    /** Deletes every entry, then opens the emptied cache again, so that it takes new entries. */
    @Throws(IOException::class)
    fun emptyCache() {
        val emptied = cache ?: return
        emptied.delete()
        cache = DiskLruCache.open(emptied.directory, APP_VERSION, 1, CACHE_SIZE)
    }

    companion object {
        /** The app version stored in the journal. */
        const val APP_VERSION = 7050212
        // 20 * 1024 * 1024 bytes.
        const val CACHE_SIZE: Long = 20971520 // ~20mb
    }
}
