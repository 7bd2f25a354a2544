/*
 * Exposes a React Native module that turns a byte range of a remote YUV 4:2:2 frame into a BMP
 * file on disk and resolves a promise with that file's path. fetch settles at once when the target
 * file already exists; otherwise a task on a five-thread pool downloads the range with
 * fetchYuvData, validates it, converts it through YuvDataKit and writes it with createBmpFile.
 * Failures inside the task end as a promise rejection, and invalidate stops the pool from taking
 * new work.
 */
package com.mivevik.react.module.yuv;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YuvModule extends ReactContextBaseJavaModule {

    private ExecutorService executorService;

    public YuvModule(ReactApplicationContext reactContext) {
        super(reactContext);
        executorService = Executors.newFixedThreadPool(5);
    }

    @ReactMethod
    public void fetch(String url, int offset, int width, int height, String format, String bmp, Promise promise) {
        // An existing file at the bmp path counts as the result, so repeated calls for one path
        // skip the download.
        File file = new File(bmp);
        if (file.exists()) {
            if (promise != null) promise.resolve(bmp);
            return;
        }
        executorService.execute(new FetchThread(url, offset, width, height, format, bmp, promise));
    }

    /**
     * Run by the pool only as a Runnable; its fields carry the arguments of one fetch call.
     */
    private class FetchThread extends Thread {
        private String url;
        private int offset, width, height;
        private String format;
        private String bmp;
        private Promise promise;

        public FetchThread(String url, int offset, int width, int height, String format, String bmp, Promise promise) {
            super();
            this.url = url;
            this.offset = offset;
            this.width = width;
            this.height = height;
            this.format = format;
            this.bmp = bmp;
            this.promise = promise;
        }

        @Override
        public void run() {
            try {
                // 4:2:2 stores two bytes per pixel, so a 4x2 frame needs 16 bytes, requested as
                // the inclusive range offset..offset+15.
                int yuvDataSize = width * height * 2;
                byte[] yuvData = fetchYuvData(url, offset, offset + yuvDataSize - 1);
                // The size checks run first, so isYuvDataError only gets arrays of at least 30
                // bytes and its head reads stay in bounds.
                if (yuvData.length != yuvDataSize || yuvData.length < 30 || YuvDataKit.isYuvDataError(yuvData, 30)) {
                    throw new RuntimeException("yuv data error");
                }
                byte[][] rgbs = new byte[height][width * 3];
                // Any format other than YUYV or NV16 leaves the zero-filled array, giving an
                // all-black bitmap; a null format throws and is rejected below.
                switch (format) {
                    case "YUYV":
                        rgbs = YuvDataKit.yuv422YUYV_to_RGB(yuvData, width, height);
                        break;
                    case "NV16":
                        rgbs = YuvDataKit.yuv422NV16_to_RGB(yuvData, width, height);
                        break;
                }
                byte[] rgb = YuvDataKit.rgbToBmp(rgbs, width, height);
                createBmpFile(rgb, bmp);
                if (promise != null) promise.resolve(bmp);
            } catch (Throwable e) {
                e.printStackTrace();
                if (promise != null) promise.reject(e);
            }
        }
    }

    private byte[] fetchYuvData(String url, int offset, int end) {
        byte[] data = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            // HTTP Range ends are inclusive, which is why the caller passes offset + size - 1.
            conn.setRequestProperty("Range", "bytes=" + offset + "-" + end);
            int code = conn.getResponseCode();
            // 206 answers the range; 200 means the whole body was sent, which the caller's length
            // check accepts only if the sizes agree.
            if (code != 200 && code != 206) {
                throw new RuntimeException(conn.getResponseMessage() + " (response code: " + code + ")");
            }
            is = conn.getInputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            data = baos.toByteArray();
        } catch (Throwable e) {
            // Every failure, a bad status included, is rethrown unchecked so the task's catch
            // rejects the promise.
            throw new RuntimeException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return data;
    }

    private void createBmpFile(byte[] file, String bmp) {
        OutputStream out = null;
        try {
            // A path with no '/' makes substring throw, which ends in the catch below.
            String dir = bmp.substring(0, bmp.lastIndexOf('/'));
            File f1 = new File(dir);
            if (!f1.exists()) {
                f1.mkdirs();
            }
            // Written under a temporary name and renamed once whole, so the check in fetch never
            // sees a partly written file.
            File f2 = new File(bmp + ".part");
            if (f2.exists()) {
                f2.delete();
            }
            out = new FileOutputStream(f2);
            out.write(file);
            out.close();
            if (!f2.renameTo(new File(bmp))) throw new IOException("cannot rename " + f2 + " to " + bmp);
        } catch (Exception e) {
            // Removes any partial temp file before rethrowing, so a later call for the same path
            // starts clean.
            File f = new File(bmp + ".part");
            if (f.exists()) {
                f.delete();
            }
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, as NativeModules.Yuv.
        return "Yuv";
    }

    /**
     * The host calls this when the React context goes away; the pool's threads end after their
     * current conversions.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        // Tasks already queued still run, but later execute calls from fetch are refused.
        executorService.shutdown();
    }

}
