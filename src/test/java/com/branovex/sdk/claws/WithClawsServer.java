package com.branovex.sdk.claws;

import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import claws.stub.ClawsServer;

/** Starts the Claws server stand-in for the tests of a class that extends this one. */
abstract class WithClawsServer {
    /** The stand-in's url, from surefire, with a port of its own. */
    static final String URL = System.getProperty("claws.url");
    private static ClawsServer server;

    @BeforeClass
    public static void startServer() {
        server = new ClawsServer(URI.create(URL).getPort());
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
