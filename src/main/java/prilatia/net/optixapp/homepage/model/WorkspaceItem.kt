package prilatia.net.optixapp.homepage.model

import prilatia.net.optixapp.bookings.model.ResourceAvailability

/** A resource with its free times in the homepage availability section. */
class WorkspaceItem(val workspace: ResourceAvailability)
