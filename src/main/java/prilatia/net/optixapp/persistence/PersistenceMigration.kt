/*
 * Moves stored preferences from one SharedPreferences file to another, keeping each value's type.
 */
package prilatia.net.optixapp.persistence

import android.content.SharedPreferences

class PersistenceMigration {
    companion object {
        /**
         * Copies all entries of [oldPrefs] into [newPrefs] and then clears [oldPrefs].
         * Returns false if there was nothing to migrate.
         */
        @JvmStatic
        fun migratePrefs(oldPrefs: SharedPreferences, newPrefs: SharedPreferences): Boolean {
            val allOldEntries = oldPrefs.all
            // An empty old file returns early, without touching either file.
            if (allOldEntries.isEmpty()){
                //no data in the shared Prefs
                return false
            }
            val newEditor = newPrefs.edit()
            allOldEntries.forEach {
                // Entries with a null value are skipped, yet they are still removed by the clear
                // below.
                it.value?.let{value ->
                    when{
                        value is Boolean -> newEditor.putBoolean(it.key,value)
                        value is Float -> newEditor.putFloat(it.key,value)
                        value is Int -> newEditor.putInt(it.key,value)
                        value is Long -> newEditor.putLong(it.key,value)
                        value is String -> newEditor.putString(it.key,value)
                        // Only the String elements of a set are copied, and any other elements are
                        // dropped.
                        value is Set<*> -> newEditor.putStringSet(it.key,value.filterIsInstance<String>().toSet())
                    }
                }
            }
            newEditor.apply()
            // Both edits use apply(), which writes in the background, and the clear runs only
            // after the copy has been queued.
            oldPrefs.edit().clear().apply()
            return true
        }
    }
}
