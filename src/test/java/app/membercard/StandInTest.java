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

    /** Tells the stand-in to answer every request with 503 "maintenance". */
    protected void maintenance() throws Exception {
        java.net.HttpURLConnection on = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8089/maintenance?on=true").openConnection();
        on.setRequestMethod("POST");
        org.junit.Assert.assertEquals(200, on.getResponseCode());
    }

    @After
    public void stopStandIn() {
        server.stop();
    }
}
