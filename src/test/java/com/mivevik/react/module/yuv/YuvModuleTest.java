/*
 * Checks the Yuv module's fetch end to end. A local HTTP server serves a frame behind OFFSET
 * filler bytes; fetch downloads it by range, writes it as a 24-bit BMP and resolves with the path.
 * The tests read the file back to compare header fields and pixels, and check that YUYV and NV16
 * give the same output. They also check that short or blank data is rejected with no file, and
 * that an existing file resolves without any request.
 */
package com.mivevik.react.module.yuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mivevik.react.Host;
import com.mivevik.stubs.JsPromise;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class YuvModuleTest extends Host {

    /** 4x4 pixels: the top row red (Y 81, U 90, V 240), the others white (Y 235, U and V 128). */
    private static final byte[] YUYV = new byte[32];
    /**
     * The same picture in NV16: 16 Y bytes, one per pixel, then U, V pairs, each shared by two
     * pixels side by side, two pairs per row.
     */
    private static final byte[] NV16 = new byte[32];
    static {
        for (int i = 0; i < 32; i += 4) {
            boolean red = i < 8;
            YUYV[i] = YUYV[i + 2] = (byte) (red ? 81 : 235);
            YUYV[i + 1] = (byte) (red ? 90 : 128);
            YUYV[i + 3] = (byte) (red ? 240 : 128);
        }
        for (int i = 0; i < 16; i++) NV16[i] = (byte) (i < 4 ? 81 : 235);
        // Only the pairs at 16 and 18 belong to the top row, so only they are red.
        for (int i = 16; i < 32; i += 2) {
            boolean red = i < 20;
            NV16[i] = (byte) (red ? 90 : 128);
            NV16[i + 1] = (byte) (red ? 240 : 128);
        }
    }
    private static final int OFFSET = 10;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /** What the server holds; a request gets the part that its Range asks for, as far as it goes. */
    private volatile byte[] served;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The first Range header is read as bytes=from-to with an inclusive end, and the end
            // is clamped to what is served; for example, bytes=10-41 on 30 served bytes returns
            // the last 20.
            String[] range = exchange.getRequestHeaders().getFirst("Range").replace("bytes=", "").split("-");
            int from = Integer.parseInt(range[0]);
            int to = Math.min(Integer.parseInt(range[1]) + 1, served.length);
            exchange.sendResponseHeaders(206, to - from);
            exchange.getResponseBody().write(served, from, to - from);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private JsPromise fetch(byte[] frame, String format, String bmp) throws Exception {
        return fetch(frame, 4, 4, format, bmp);
    }

    /** Serves the frame after OFFSET other bytes and fetches it as a width x height picture into bmp. */
    private JsPromise fetch(byte[] frame, int width, int height, String format, String bmp) throws Exception {
        // OFFSET zero bytes come first, so the module must skip them using the offset it is given.
        served = ByteBuffer.allocate(OFFSET + frame.length).put(new byte[OFFSET]).put(frame).array();
        JsPromise promise = new JsPromise();
        this.<YuvModule>module("Yuv").fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/frame",
            OFFSET, width, height, format, bmp, promise);
        assertTrue(promise.await(5000));
        return promise;
    }

    @Test
    public void writesAYuyvFrameAsABmp() throws Exception {
        String bmp = folder.getRoot() + "/pictures/frame.bmp";
        assertEquals(bmp, fetch(YUYV, "YUYV", bmp).value);

        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(bmp).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Each 4-pixel row is 12 bytes, already a multiple of 4, so exactly 48 pixel bytes follow
        // the 54-byte header with no padding.
        assertEquals(54 + 48, file.limit());
        // The offsets follow the BMP header layout: "BM" at 0, file size at 2, pixel data offset
        // at 10, width at 18, height at 22 and bits per pixel at 28.
        assertEquals(0x4D42, file.getShort(0));
        assertEquals(54 + 48, file.getInt(2));
        assertEquals(54, file.getInt(10));
        assertEquals(4, file.getInt(18));
        assertEquals(4, file.getInt(22));
        assertEquals(24, file.getShort(28));
        // Rows run bottom-up, each pixel as B, G, R: white first, the red top row last.
        byte[] pixels = Arrays.copyOfRange(file.array(), 54, 102);
        byte[] expected = new byte[48];
        Arrays.fill(expected, 0, 36, (byte) 255);
        // Red comes out as B 0, G 0, R 254.
        for (int i = 36; i < 48; i += 3) expected[i + 2] = (byte) 254;
        assertArrayEquals(expected, pixels);

        // 6 pixels take 18 bytes, so each row is padded to 20.
        byte[] wide = new byte[48];
        for (int i = 0; i < 48; i++) wide[i] = (byte) (i % 2 == 0 ? 235 : 128);
        String wideBmp = folder.getRoot() + "/wide.bmp";
        assertTrue(fetch(wide, 6, 4, "YUYV", wideBmp).resolved);
        file = ByteBuffer.wrap(Files.readAllBytes(new File(wideBmp).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(54 + 80, file.limit());
        assertEquals(54 + 80, file.getInt(2));
        // Byte 18 of the first row is padding, and the next row starts white at byte 20.
        assertEquals(0, file.get(54 + 18));
        assertEquals((byte) 255, file.get(54 + 20));
    }

    @Test
    public void convertsNv16AsYuyv() throws Exception {
        String yuyv = folder.getRoot() + "/yuyv.bmp";
        String nv16 = folder.getRoot() + "/nv16.bmp";
        assertTrue(fetch(YUYV, "YUYV", yuyv).resolved);
        assertTrue(fetch(NV16, "NV16", nv16).resolved);
        // Both layouts hold the same picture, so the two BMP files must match byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(yuyv).toPath()), Files.readAllBytes(new File(nv16).toPath()));
    }

    @Test
    public void rejectsShortOrBlankDataAndResolvesAtOnceForAFileThere() throws Exception {
        String bmp = folder.getRoot() + "/frame.bmp";
        // Only 20 of the 32 bytes a 4x4 frame needs are served, so the fetch rejects and writes no
        // file.
        assertNotNull(fetch(Arrays.copyOf(YUYV, 20), "YUYV", bmp).rejection);
        assertFalse(new File(bmp).exists());
        // An all-zero frame is rejected as well.
        assertNotNull(fetch(new byte[32], "YUYV", bmp).rejection);
        assertFalse(new File(bmp).exists());

        assertTrue(new File(bmp).createNewFile());
        requests.set(0);
        JsPromise promise = new JsPromise();
        // Port 1 is not being served here; with the file already present, fetch resolves with its
        // path before returning and makes no request.
        this.<YuvModule>module("Yuv").fetch("http://127.0.0.1:1/frame", 0, 4, 4, "YUYV", bmp, promise);
        assertEquals(bmp, promise.value);
        assertEquals(0, requests.get());
    }
}
