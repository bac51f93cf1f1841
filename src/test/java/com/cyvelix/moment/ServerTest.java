package com.cyvelix.moment;

import org.junit.After;
import org.junit.Before;

import videofeed.ApiServer;

/** Base of the tests that run against the API stand-in: a fresh app pointed at a started server. */
public abstract class ServerTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        TestSupport.reset();
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
