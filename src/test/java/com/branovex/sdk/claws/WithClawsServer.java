package com.branovex.sdk.claws;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import claws.stub.ClawsServer;

/** Starts the Claws server stand-in for the tests of a class that extends this one. */
abstract class WithClawsServer {
    private static ClawsServer server;

    @BeforeClass
    public static void startServer() {
        server = new ClawsServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
