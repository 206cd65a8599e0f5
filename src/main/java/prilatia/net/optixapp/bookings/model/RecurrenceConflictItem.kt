/*
 * Parcelable timestamp-and-message pair that can travel inside an Android Bundle.
 */
package prilatia.net.optixapp.bookings.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RecurrenceConflictItem(
    val timestamp:Int,
    val message:String
):Parcelable
