package stub.server;

/** The server's parts, one per part of the app; each registers what its code calls. */
final class Parts {
    private Parts() {
    }

    static void register(StandInServer server) {
        CommonPart.register(server);
        ProductsPart.register(server);
        VenuePart.register(server);
        HomePart.register(server);
    }
}
