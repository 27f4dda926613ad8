package app.membercard;

import org.junit.After;
import org.junit.Before;

import java.nio.file.Paths;

import server.StubServer;

/** Tests whose screens reach the shop server: the stand-in runs on this machine for each test. */
public abstract class StandInTest {

    protected StubServer server;

    @Before
    public void startStandIn() throws Exception {
        server = new StubServer(8089, Paths.get("stubs/images")).start();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }
}
