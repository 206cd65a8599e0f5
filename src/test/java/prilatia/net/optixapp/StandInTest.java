package prilatia.net.optixapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stub.server.StandInServer;

/** A test class run against the stand-in server, which starts before its first test and stops after its last. */
public abstract class StandInTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
