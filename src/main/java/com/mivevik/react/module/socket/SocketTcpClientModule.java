/*
 * Keeps one TCP connection for JS, as the module named "SocketTcpClient", and reports everything
 * through events sent with MainEventKit.emit. connect opens the socket, bound to a connected Wi-Fi
 * network when one exists, and starts a reader loop on a single worker thread. That loop
 * reassembles incoming bytes into frames of a 12-byte header plus UTF-8 text and emits each one as
 * RECV, while send wraps text in the same header and writes it. The socket and stream fields are
 * shared by the JS-called methods and the reader's error path, and each of these holds the
 * module's monitor while it touches them.
 */
package com.mivevik.react.module.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.mivevik.react.MainEventKit;
import com.mivevik.react.module.yuv.YuvDataKit;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Socket Tcp client
 */
public class SocketTcpClientModule extends ReactContextBaseJavaModule {

    /**
     * Holds the most recently constructed instance, so other code can reach the module through
     * self().
     */
    private static SocketTcpClientModule self = null;

    public static SocketTcpClientModule self(){
        return self;//引用本类
    }

    public SocketTcpClientModule(ReactApplicationContext reactContext){
        super(reactContext);
        self = this;
    }

    @Override
    public String getName(){
        return "SocketTcpClient";
    }

    private Socket socket;
    private BufferedInputStream bufferedInputStream;//输入
    private BufferedOutputStream bufferedOutputStream;//输出

    /**
     * One thread only: a reader loop started by a later connect waits in the queue until the
     * earlier loop has ended.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();//单线程执行器

    /**
     * Counter written into the second header field of each sent frame; it advances on every send
     * call that reaches frame building, even if the write then fails.
     */
    private int messageCode = 0;

    @ReactMethod
    public synchronized void connect(String ip, int port, int timeout, Promise promise){

        try {
            // An open connection is kept as is, so a second connect resolves without reconnecting
            // or changing the target.
            if (socket != null) {
                if (promise != null)
                promise.resolve(null);
                return;
            }

            socket = new Socket();
            socket.setReuseAddress(true);
            socket.setTcpNoDelay(true);//无延迟
            // The 50 ms read timeout makes the reader wake up often; each timeout is caught below
            // and the loop simply reads again.
            socket.setSoTimeout(50);//超时

            // Must run before connect, as Network.bindSocket takes only an unconnected socket.
            this.bindSocket(socket);

            // The timeout argument is in seconds: 5 becomes a 5000 ms connect timeout.
            socket.connect(new InetSocketAddress(ip, port), timeout * 1000);//socket链接，设置超时

            bufferedInputStream = new BufferedInputStream(socket.getInputStream());//获取输入输出流并赋值到本类
            bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());

            // Holds bytes received but not yet consumed as a whole frame, across reads.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The loop keeps this connection's socket and stream, as a later connect replaces the
            // fields.
            final Socket own = socket;
            final BufferedInputStream in = bufferedInputStream;

            executorService.execute(new Runnable() {//执行线程
                @Override
                public void run() {
                    while (true) {//循环读取，直到出错
                        try {
                            byte[] bytes = new byte[4096];
                            int count = in.read(bytes);
                            // The peer closed the connection: end the loop as an error does.
                            if (count == -1) throw new EOFException("tcp socket closed by peer");

                            // RECV_HEX reports every chunk as read, before any framing check.
                            emitRecvHexEvent(YuvDataKit.bytesToHex(bytes, count));
                            //只要不断开，我就继续读
                            baos.write(bytes, 0, count);//把读到的数据吐到baos里

                            // 帧格式: 魔数(4) + 0xFFFFFFFF(4) + 长度(4) + 数据
                            while (true) {
                                byte[] cache = baos.toByteArray();

                                // Fewer than 12 bytes cannot hold a header yet, so parsing waits
                                // for the next read.
                                if (cache.length < 12) break;

                                int marker = SocketDataKit.bytesToInt(cache, 0);
                                // A first field other than 0xABBC discards all buffered bytes;
                                // parsing starts afresh with the next read.
                                if (marker != 0xABBC) {
                                    baos.reset();
                                    break;
                                }
                                int code = SocketDataKit.bytesToInt(cache, 4);
                                // Incoming frames must carry 0xFFFFFFFF here, unlike outgoing
                                // frames, which carry the message counter.
                                if (code != 0xFFFFFFFF) {
                                    baos.reset();
                                    break;
                                }

                                int len = SocketDataKit.bytesToInt(cache, 8);
                                if (len < 0) {
                                    baos.reset();
                                    break;
                                }
                                // A payload that has not fully arrived stays buffered until more
                                // bytes come.
                                if (len > cache.length - 12) break;

                                byte[] data = new byte[len];//数据
                                System.arraycopy(cache, 12, data, 0, len);

                                emitRecvEvent(new String(data, "utf-8"));

                                baos.reset();
                                if (len + 12 == cache.length) break;//只取有用数据

                                // Example: a 20-byte buffer whose header gives length 5 holds a
                                // 17-byte frame; the 3 leftover bytes are written back to baos and
                                // the inner loop tries them as the next frame.
                                byte[] temp = new byte[cache.length - len - 12];
                                System.arraycopy(cache, len + 12, temp, 0, temp.length);
                                baos.write(temp);
                            }
                        } catch(SocketTimeoutException se) {
                            //继续
                        } catch (Throwable t) {
                            // Any error other than the read timeout ends the loop. The socket is
                            // closed, and JS gets ERROR then DISCONNECT, unless a newer connect
                            // already owns the fields.
                            synchronized (SocketTcpClientModule.this) {
                                // A newer connection owns the fields now, so this stale loop
                                // leaves them alone and ends quietly. After disconnect the socket
                                // field is null, so the read error on the closed socket still
                                // leads here to ERROR and DISCONNECT.
                                if (socket != null && socket != own) break;
                                t.printStackTrace();
                                emitErrorEvent(t);
                                closeSocket();//报错了就需要关闭socket了，断开
                                emitDisconnectEvent();
                            }
                            break;
                        }
                    }
                }
            });

            emitConnectEvent();

            if (promise != null)
            promise.resolve(null);
        } catch (Throwable t) {
            t.printStackTrace();
            // Clears any partly set up socket and streams so a later connect starts from scratch.
            closeSocket();

            if (promise != null)
            promise.reject(t);
        }
    }

    @ReactMethod
    public synchronized void disconnect(Promise promise){
        // With nothing connected, DISCONNECT is still emitted so JS gets it either way.
        if (socket == null) {
            emitDisconnectEvent();
            if (promise != null)
            promise.resolve(null);
            return;
        }

        // Closing makes the reader's blocked read fail; that loop then emits ERROR and DISCONNECT,
        // as the fields are now null.
        closeSocket();

        if (promise != null)
        promise.resolve(null);
    }

    @ReactMethod
    public synchronized void send(String data, Promise promise){

        try {
            if (socket == null) throw new RuntimeException("tcp socket is not connected");

            // Frame layout: 0xABBC, then the counter, then the payload byte length, each as four
            // bytes from SocketDataKit.intToBytes, then the UTF-8 payload; "hi" gives a 14-byte
            // frame.
            byte[] dataBytes = data.getBytes("utf-8");
            byte[] sendBytes = new byte[dataBytes.length + 12];

            System.arraycopy(SocketDataKit.intToBytes(0xABBC), 0, sendBytes, 0, 4);
            System.arraycopy(SocketDataKit.intToBytes(messageCode++), 0, sendBytes, 4, 4);
            System.arraycopy(SocketDataKit.intToBytes(dataBytes.length), 0, sendBytes, 8, 4);
            System.arraycopy(dataBytes, 0, sendBytes, 12, dataBytes.length);

            // SEND is emitted before the write, so a failed write reports SEND and then ERROR.
            emitSendEvent(data);
            bufferedOutputStream.write(sendBytes);//发送的数据
            bufferedOutputStream.flush();
            emitSendHexEvent(YuvDataKit.bytesToHex(sendBytes, sendBytes.length));

            if (promise != null)
            promise.resolve(null);
        } catch (Throwable t) {
            t.printStackTrace();
            emitErrorEvent(t);

            if (promise != null)
            promise.reject(t);
        }
    }

    /**
     * Its callers all hold the module's monitor; the streams are nulled even when close throws,
     * and the socket field is nulled last.
     */
    private void closeSocket (){
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                bufferedInputStream = null;
            }
        }

        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                bufferedOutputStream = null;
            }
        }

        socket = null;
    }

    // 将socket绑定到已连接的wifi网络
    private void bindSocket(Socket s) throws IOException {
        // Takes the first network that is Wi-Fi, available and connected; bindProcessToNetwork
        // makes it the default for the whole process, and bindSocket routes this socket through
        // it. With none found, the socket keeps default routing.
        ConnectivityManager connectivityManager = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            final NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isAvailable() && info.getState().equals(NetworkInfo.State.CONNECTED)) {

                connectivityManager.bindProcessToNetwork(network);
                network.bindSocket(s);
                break;
            }
        }
    }

    /**
     * Each emit helper sends a map with a type and, where there is one, a result string, under
     * this module's name.
     */
    private void emitConnectEvent() {
        WritableMap params = Arguments.createMap();//参数
        params.putString("type", "CONNECT");
        MainEventKit.emit(getName(), params);
    }

    private void emitDisconnectEvent() {
        WritableMap params = Arguments.createMap();//参数
        params.putString("type", "DISCONNECT");
        MainEventKit.emit(getName(), params);
    }

    private void emitErrorEvent(Throwable t) {
        WritableMap params = Arguments.createMap();//参数
        params.putString("type", "ERROR");
        // The message may be null for exceptions that carry none.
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

    private void emitSendEvent(String data) {
        WritableMap params = Arguments.createMap();//参数
        params.putString("type", "SEND");
        params.putString("result", data);
        MainEventKit.emit(getName(), params);
    }

    private void emitSendHexEvent(String data) {
        WritableMap params = Arguments.createMap();//参数
        params.putString("type", "SEND_HEX");
        params.putString("result", data);
        MainEventKit.emit(getName(), params);
    }

}
