package stub.server;

/** The server's parts, one per part of the app; each registers what its code calls. */
final class Parts {
    private Parts() {
    }

    static void register(StandInServer server) {
        CommonPart.register(server);
        ProductsPart.register(server);
        // Plans answers the plan scopes of venues/get and members/get, and hands other calls on.
        PlansPart.register(server);
        PaymentsPart.register(server);
        LoginPart.register(server);
        UserPart.register(server);
        VenuePart.register(server);
        TeamsPart.register(server);
        HomePart.register(server);
        BookingsPart.register(server);
        OnboardingPart.register(server);
        TermsPart.register(server);
        ResourceAssignmentsPart.register(server);
        ConnectPart.register(server);
        FeedPart.register(server);
        CanvasPart.register(server);
    }
}
