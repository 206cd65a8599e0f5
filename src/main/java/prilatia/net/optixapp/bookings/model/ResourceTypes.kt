/*
 * Maps the query's resource type fragment field by field onto ResourceType. The Data1 extension
 * reaches the same mapping through its fragments.
 */
package prilatia.net.optixapp.bookings.model

import prilatia.net.optixapp.ResourceTypesQuery
import prilatia.net.optixapp.fragment.ResourceTypeFragment

fun convertToResourceType(fragment: ResourceTypeFragment): ResourceType = ResourceType(
        fragment.resource_type_id(),
        fragment.name(),
        fragment.time_selection_type(),
        fragment.has_nonspecific_bookings(),
        fragment.booking_experience())

fun ResourceTypesQuery.Data1.convertToResourceType(): ResourceType =
        convertToResourceType(fragments().resourceTypeFragment())
