package prilatia.net.optixapp.resourceAssignments.model

import prilatia.net.optixapp.GetResourceAssignmentDetailQuery
import prilatia.net.optixapp.dataModels.Resource
import prilatia.net.optixapp.type.AssignmentStatus

/** An assignment in full: its status, the resource, the account it is assigned and billed to, its price and deposit. */
class ResourceAssignment(assignment: GetResourceAssignmentDetailQuery.Assignment) {
    val status: AssignmentStatus = assignment.fragments().assignmentShortFragment().status()
    val resource = Resource(assignment.resource().fragments().resourceFragment())
    val accountName: String? = assignment.account()?.fragments()?.accountFragment()?.name()
    val teamAccount = assignment.account()?.fragments()?.accountFragment()?.type() == "TEAM"
    val price: Double? = assignment.price()
    val deposit: Double? = assignment.deposit()
}
