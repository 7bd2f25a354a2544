/*
 * Listens for UDP datagrams on a port for JS, as the module named "SocketUdpServer", and reports
 * them as events through MainEventKit.emit. start binds the socket and runs a receive loop on a
 * single worker thread. Each datagram is emitted as RECV_HEX, and one that forms a whole frame of
 * a 12-byte header plus UTF-8 text is also emitted as RECV. stop only raises a flag; the loop
 * notices it, closes the socket and emits STOP itself.
 */
package com.mivevik.react.module.socket;

import com.mivevik.react.MainEventKit;
import com.mivevik.react.module.yuv.YuvDataKit;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Socket Udp server
 */
public class SocketUdpServerModule extends ReactContextBaseJavaModule {

    /**
     * The most recently constructed instance, returned by self().
     */
    private static SocketUdpServerModule self = null;

    public static SocketUdpServerModule self(){
        return self;
    }

    public SocketUdpServerModule(ReactApplicationContext reactContext){
        super(reactContext);
        self = this;
    }

    @Override
    public String getName(){
        return "SocketUdpServer";
    }

    private DatagramSocket socket;

    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Set by stop and read by the worker on each pass; volatile so the worker sees the change.
     */
    private volatile boolean isPreClosed = false;

    @ReactMethod
    public synchronized void start(int port, Promise promise){

        try {
            // After a stop, waits on the one worker thread until the old loop has closed its socket.
            if (socket != null && isPreClosed) executorService.submit(() -> {}).get();
            // After that wait the socket is null; a socket still set means the server is running,
            // and start resolves without rebinding.
            if (socket != null) {
                if (promise != null)
                promise.resolve(null);
                return;
            }

            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            // The 50 ms timeout bounds how long the loop takes to see isPreClosed after stop.
            socket.setSoTimeout(50);
            socket.bind(new InetSocketAddress("0.0.0.0", port));

            isPreClosed = false;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    while (!isPreClosed) {
                        try {
                            // Datagrams longer than 1024 bytes are cut to this size by receive.
                            byte[] data = new byte[1024];

                            DatagramPacket packet = new DatagramPacket(data, data.length);
                            //接收数据报并提取必要的数据
                            socket.receive(packet);
                            int size = packet.getLength();
                            //获取数据大小后进行处理
                            emitRecvHexEvent(YuvDataKit.bytesToHex(data, size));

                            // A header alone, 12 bytes with an empty payload, is skipped along
                            // with anything shorter.
                            if (size <= 12) continue;

                            int marker = SocketDataKit.bytesToInt(data, 0);
                            if (marker != 0xABBC) continue;

                            int code = SocketDataKit.bytesToInt(data, 4);
                            if (code != 0xFFFFFFFF) continue;

                            int len = SocketDataKit.bytesToInt(data, 8);
                            // The length field must match the datagram exactly: a 17-byte datagram
                            // needs length 5, and its bytes 12 to 16 become the payload.
                            if (len + 12 != size) continue;

                            byte[] dataBytes = Arrays.copyOfRange(data, 12, len + 12);

                            emitRecvEvent(new String(dataBytes, "utf-8"));
                        } catch(SocketTimeoutException se) {
                            //继续
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // Other errors are reported as ERROR but do not end the loop; only the
                            // flag does.
                            emitErrorEvent(t);
                        }
                    }

                    // Runs on the worker thread once the flag is seen, so STOP reaches JS after
                    // stop has already resolved.
                    closeSocket();
                    emitStopEvent();
                }
            });

            emitStartEvent();

            if (promise != null)
            promise.resolve(null);
        } catch (Throwable t) {
            t.printStackTrace();
            closeSocket();

            if (promise != null)
            promise.reject(t);
        }
    }

    @ReactMethod
    public synchronized void stop(Promise promise) {
        // Not running: STOP is emitted at once so JS gets it either way.
        if (socket == null) {
            emitStopEvent();
            if (promise != null)
            promise.resolve(null);
            return;
        }

        isPreClosed = true;

        if (promise != null)
        promise.resolve(null);
    }

    /**
     * The field is nulled even if close throws, and start relies on a null socket to tell that the
     * loop has finished.
     */
    private void closeSocket (){
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                socket = null;
            }
        }
    }

    /**
     * Each emit helper sends a map with a type and, for ERROR and the receive events, a result
     * string.
     */
    private void emitStartEvent() {
        WritableMap params = Arguments.createMap();//参数
        params.putString("type", "START");
        MainEventKit.emit(getName(), params);
    }

    private void emitStopEvent() {
        WritableMap params = Arguments.createMap();
        params.putString("type", "STOP");
        MainEventKit.emit(getName(), params);
    }

    private void emitErrorEvent(Throwable t) {
        WritableMap params = Arguments.createMap();//参数
        params.putString("type", "ERROR");
        params.putString("result", t.getMessage());
        MainEventKit.emit(getName(), params);
    }

    private void emitRecvEvent(String data) {
        WritableMap params = Arguments.createMap();//参数
        params.putString("type", "RECV");
        params.putString("result", data);
        MainEventKit.emit(getName(), params);
    }

    private void emitRecvHexEvent(String data) {
        WritableMap params = Arguments.createMap();//参数
        params.putString("type", "RECV_HEX");
        params.putString("result", data);
        MainEventKit.emit(getName(), params);
    }
}
