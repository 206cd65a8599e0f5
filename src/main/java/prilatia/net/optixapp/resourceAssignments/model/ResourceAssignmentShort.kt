/*
 * Flattens the assignment fragment from the list query into a Serializable value that can be put
 * in an Intent. fromQueryGetResourceAssignments fills in defaults wherever the query leaves gaps.
 */
package prilatia.net.optixapp.resourceAssignments.model

import java.io.Serializable
import java.util.TimeZone
import prilatia.net.optixapp.fragment.AssignmentShortFragment

/** A resource assigned to the member's account: when, how it recurs, and the resource's name and images. */
data class ResourceAssignmentShort(
    val id: String,
    val resName: String,
    val startTimestamp: Int,
    val endTimestamp: Int?,
    val resTimezone: TimeZone,
    val recurrenceDaysOfWeek: String?,
    val recurrenceTimeOfDay: String?,
    val resImgUrls: List<String>
) : Serializable {

    companion object {
        /**
         * A null resource name becomes "", and a missing location timezone falls back to the
         * device's default zone. Images whose url is null are dropped, so image urls [a, null, b]
         * become [a, b], and the list can end up empty.
         */
        fun fromQueryGetResourceAssignments(fragment: AssignmentShortFragment): ResourceAssignmentShort {
            val resource = fragment.resource()
            return ResourceAssignmentShort(
                fragment.assignment_id(),
                resource.name() ?: "",
                fragment.start_timestamp(),
                fragment.end_timestamp(),
                TimeZone.getTimeZone(resource.location().timezone() ?: TimeZone.getDefault().id),
                fragment.recurrence_days_of_week(),
                fragment.recurrence_time_of_day(),
                resource.images().mapNotNull { it.fragments().imageFragment().url() }
            )
        }
    }
}
