package stub.server;

/**
 * The organisation's terms and conditions (terms_version and terms_and_conditions of the
 * organisation, which venues/get gives): the user accepts a version of them. Custom terms are the
 * organisation's custom_terms (VenuePart) and members/terms/agree (UserPart).
 */
final class TermsPart {
    private TermsPart() {
    }

    static void register(StandInServer server) {
        server.route("POST", "users/terms/accept/", req -> {
            if (req.user == null) throw new ApiError(401, "You need to log in again.");
            req.user.put("terms_version", req.param("terms_version"));
            return CommonPart.ok(true);
        });
    }
}
