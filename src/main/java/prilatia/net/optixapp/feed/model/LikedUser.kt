package prilatia.net.optixapp.feed.model

/** A member who liked a post. */
class LikedUser

/** The answer to a like or an unlike. */
class LikedResponse

class LikedUserResponse(val likedUsers: List<LikedUser>)

/** A comment on a post. */
class FeedComment
