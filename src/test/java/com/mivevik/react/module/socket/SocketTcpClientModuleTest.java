/*
 * Runs the TcpClient module against a real loopback server socket and reads its events from
 * JsContext. connect opens a fresh server on a free port, connects the module and accepts the peer
 * side. The tests then write raw frames from the peer and wait for RECV events, or read what the
 * module sent. A test that never connects leaves server null, so closePeer skips teardown.
 */
package com.mivevik.react.module.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.mivevik.react.Host;
import com.mivevik.react.module.yuv.YuvDataKit;
import com.mivevik.stubs.JsPromise;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class SocketTcpClientModuleTest extends Host {

    private static final String NAME = "SocketTcpClient";
    private ServerSocket server;
    private Socket peer;
    private SocketTcpClientModule tcp;

    /** A frame as the peer sends it: 0xABBC, 0xFFFFFFFF, payload length, UTF-8 payload. */
    static byte[] frame(String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        // ByteBuffer is big-endian by default, matching SocketDataKit's network order; frame("ok")
        // is 12 header bytes plus 2 payload bytes, 14 in all.
        return ByteBuffer.allocate(12 + payload.length).putInt(0xABBC).putInt(0xFFFFFFFF)
            .putInt(payload.length).put(payload).array();
    }

    private void connect() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        tcp = module(NAME);
        JsPromise connected = new JsPromise();
        tcp.connect("127.0.0.1", server.getLocalPort(), 3, connected);
        // The promise must be resolved by the time connect returns. CONNECT is taken with no wait,
        // so it must already be recorded once the peer has been accepted.
        assertTrue(connected.resolved);
        peer = server.accept();
        assertNotNull(context.take(NAME, "CONNECT", 0));
    }

    private String recv() throws InterruptedException {
        return context.take(NAME, "RECV", 3000).getString("result");
    }

    /** Waits until the client has read exactly these bytes in one read. */
    private void awaitRead(byte[] bytes, int length) throws InterruptedException {
        String hex = YuvDataKit.bytesToHex(bytes, length);
        ReadableMap read;
        do {
            // Each read is reported as a RECV_HEX event, and reads that do not match are
            // discarded; if no match comes within 3000 ms, take returns null and the test ends
            // with an error.
            read = context.take(NAME, "RECV_HEX", 3000);
        } while (!hex.equals(read.getString("result")));
    }

    @After
    public void closePeer() throws Exception {
        if (server == null) return;
        tcp.disconnect(null);
        peer.close();
        server.close();
    }

    @Test
    public void connectsSendsReceivesAndDisconnects() throws Exception {
        connect();
        JsPromise sent = new JsPromise();
        tcp.send("hi", sent);
        assertTrue(sent.resolved);
        byte[] frame = new byte[14];
        new DataInputStream(peer.getInputStream()).readFully(frame);
        // The module's own frames carry 0 in the second word, where peer frames carry 0xFFFFFFFF;
        // "hi" gives a length of 2.
        assertArrayEquals(new byte[]{0, 0, (byte) 0xAB, (byte) 0xBC, 0, 0, 0, 0, 0, 0, 0, 2, 'h', 'i'}, frame);
        assertEquals("hi", context.take(NAME, "SEND", 0).getString("result"));

        peer.getOutputStream().write(frame("ok"));
        assertEquals("ok", recv());

        JsPromise disconnected = new JsPromise();
        tcp.disconnect(disconnected);
        assertTrue(disconnected.resolved);
        assertNotNull(context.take(NAME, "DISCONNECT", 3000));
    }

    @Test
    public void aPeerCloseDisconnectsAndAReconnectKeepsItsNewSocket() throws Exception {
        connect();
        peer.close();
        assertNotNull(context.take(NAME, "DISCONNECT", 3000));

        tcp.connect("127.0.0.1", server.getLocalPort(), 3, null);
        peer = server.accept();
        peer.getOutputStream().write(frame("read"));
        assertEquals("read", recv());
        // JS disconnects and connects again before the reader notices its closed socket.
        synchronized (tcp) {
            tcp.disconnect(null);
            tcp.connect("127.0.0.1", server.getLocalPort(), 3, null);
        }
        peer = server.accept();
        // The pause gives the old reader time to handle its closed socket; send must still succeed
        // afterwards, so that handling must not drop the new socket.
        Thread.sleep(200);
        JsPromise sent = new JsPromise();
        tcp.send("still", sent);
        assertTrue(sent.resolved);
    }

    @Test
    public void joinsSplitFramesSeparatesJoinedOnesAndDropsABadMarker() throws Exception {
        connect();
        OutputStream out = peer.getOutputStream();
        byte[] split = frame("split");
        out.write(split, 0, 7);
        // Waiting for this exact 7-byte read makes the module see a frame cut inside its 12-byte
        // header before the rest is written.
        awaitRead(split, 7);
        out.write(split, 7, split.length - 7);
        assertEquals("split", recv());

        byte[] a = frame("a");
        byte[] b = frame("b");
        // Both frames go out in one write, so a single read can hold two frames, and they must
        // come out as two RECV events in order.
        out.write(ByteBuffer.allocate(a.length + b.length).put(a).put(b).array());
        assertEquals("a", recv());
        assertEquals("b", recv());

        byte[] bad = frame("bad");
        // Zeroing byte 2 turns the marker 0x0000ABBC into 0x000000BC.
        bad[2] = 0;
        out.write(bad);
        awaitRead(bad, bad.length);
        out.write(frame("good"));
        // take returns the earliest matching RECV, so getting "good" shows that the bad frame
        // produced no event and the good frame after it was not lost.
        assertEquals("good", recv());
    }

    @Test
    public void sendWithNoConnectionRejectsAndEmitsError() throws Exception {
        JsPromise sent = new JsPromise();
        this.<SocketTcpClientModule>module(NAME).send("hi", sent);
        assertNotNull(sent.rejection);
        assertEquals("tcp socket is not connected", context.take(NAME, "ERROR", 0).getString("result"));
    }
}
