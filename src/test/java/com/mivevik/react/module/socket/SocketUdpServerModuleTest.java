/*
 * Checks the UdpServer module with real datagrams on loopback. @Before starts it on a free port
 * and expects START at once; each test sends frames built like the TCP peer's and reads RECV
 * events; @After stops it.
 */
package com.mivevik.react.module.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mivevik.react.Host;
import com.mivevik.stubs.JsPromise;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketUdpServerModuleTest extends Host {

    private static final String NAME = "SocketUdpServer";
    private SocketUdpServerModule udp;
    private DatagramSocket sender;
    private int port;

    @Before
    public void start() throws Exception {
        sender = new DatagramSocket();
        // Binding port 0 and then closing the probe yields a free port number for the module to
        // bind.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        udp = module(NAME);
        JsPromise started = new JsPromise();
        udp.start(port, started);
        assertTrue(started.resolved);
        assertNotNull(context.take(NAME, "START", 0));
    }

    @After
    public void stop() {
        // In the first test this stops the server that was restarted.
        udp.stop(null);
        sender.close();
    }

    private void send(byte[] datagram) throws Exception {
        sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
    }

    @Test
    public void receivesAFrameAndStops() throws Exception {
        send(SocketTcpClientModuleTest.frame("hello"));
        assertEquals("hello", context.take(NAME, "RECV", 3000).getString("result"));

        JsPromise stopped = new JsPromise();
        udp.stop(stopped);
        assertTrue(stopped.resolved);
        // A start right after the stop waits for the old socket to close, then serves again.
        JsPromise restarted = new JsPromise();
        udp.start(port, restarted);
        assertTrue(restarted.resolved);
        // The START taken here is the one from the restart, since @Before already took the first.
        assertNotNull(context.take(NAME, "STOP", 3000));
        assertNotNull(context.take(NAME, "START", 0));
        send(SocketTcpClientModuleTest.frame("again"));
        assertEquals("again", context.take(NAME, "RECV", 3000).getString("result"));
    }

    @Test
    public void dropsADatagramWithABadMarkerOrLength() throws Exception {
        byte[] badMarker = SocketTcpClientModuleTest.frame("bad");
        // Zeroing byte 3 turns the marker into 0xAB00.
        badMarker[3] = 0;
        send(badMarker);
        byte[] badLength = SocketTcpClientModuleTest.frame("bad");
        // The length field now claims 4 bytes while only 3 follow.
        badLength[11]++;
        send(badLength);
        send(SocketTcpClientModuleTest.frame("good"));
        // "good" must be the first RECV recorded, so neither bad datagram produced an event.
        assertEquals("good", context.take(NAME, "RECV", 3000).getString("result"));
    }
}
