/*
 * Converts raw YUV 4:2:2 frames into 24-bit BMP bytes and offers small byte helpers. Each
 * converter unpacks one row at a time into per-pixel Y, U and V arrays, turns every pixel into B,
 * G, R through the yuvToR/G/B formulas, and clamps each value with revise. rgbToBmp then puts a
 * 54-byte header in front and writes those rows bottom-up. isYuvDataError screens input before
 * conversion, and the only state kept between calls is the static Random it samples with.
 */
package com.mivevik.react.module.yuv;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public class YuvDataKit {

    private static Random random = new Random();

    /**
     * Formats the first length bytes as uppercase hex, two digits per byte, with no separators;
     * length must not exceed bytes.length. For {0x0A, 0xFF} and length 2 the result is "0AFF".
     */
    public static String bytesToHex(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF reads the byte as unsigned, so (byte)0xFF gives "ff" rather than
            // "ffffffff".
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    // Data is considered broken if the first num bytes, or num randomly sampled bytes, are all zero
    public static boolean isYuvDataError(byte[] yuvData, int num) {
        boolean result = false;
        int head = 0;
        int any = 0;
        // Each pass checks index i for the head count and one random index for the sample count,
        // so num must not exceed yuvData.length.
        for (int i = 0; i < num; i++) {
            if (yuvData[i] == 0) {
                head++;
            }
            // Samples are drawn with replacement, so one zero byte can be counted more than once.
            int off = random.nextInt(yuvData.length);
            if (yuvData[off] == 0) {
                any++;
            }
        }
        if (head == num) {
            result = true;
        }
        if (any == num) {
            result = true;
        }
        return result;
    }

    /**
     * Expects packed YUYV: each row is 2*width bytes, and each 4-byte group Y0 U Y1 V yields two
     * pixels sharing U and V.
     */
    public static byte[][] yuv422YUYV_to_RGB(byte[] yuv, int width, int height) {
        byte[][] rgbes = new byte[height][width * 3];
        byte[][] yuvRow = new byte[3][width];
        for (int i = 0; i < height; i++) {
            // Pair j of row i starts at byte i*2*width + j*4; for width 4, row 1's second pair
            // starts at 8 + 4 = 12.
            for (int j = 0; j < width / 2; j++) {
                yuvRow[0][j * 2 + 0] = yuv[i * 2 * width + j * 4 + 0];
                yuvRow[1][j * 2 + 0] = yuv[i * 2 * width + j * 4 + 1];
                yuvRow[2][j * 2 + 0] = yuv[i * 2 * width + j * 4 + 3];
                yuvRow[0][j * 2 + 1] = yuv[i * 2 * width + j * 4 + 2];
                yuvRow[1][j * 2 + 1] = yuv[i * 2 * width + j * 4 + 1];
                yuvRow[2][j * 2 + 1] = yuv[i * 2 * width + j * 4 + 3];
            }
            for (int k = 0; k < width; k++) {
                int R = yuvToR(yuvRow[0][k], yuvRow[1][k], yuvRow[2][k]);
                int G = yuvToG(yuvRow[0][k], yuvRow[1][k], yuvRow[2][k]);
                int B = yuvToB(yuvRow[0][k], yuvRow[1][k], yuvRow[2][k]);
                // Stored as B, G, R because 24-bit BMP pixels put blue first.
                rgbes[i][k * 3 + 2] = revise(R);
                rgbes[i][k * 3 + 1] = revise(G);
                rgbes[i][k * 3 + 0] = revise(B);
            }
        }
        return rgbes;
    }

    /**
     * Expects NV16: a Y plane of width*height bytes, then an interleaved U,V plane of the same
     * size, giving width/2 U,V pairs per row.
     */
    public static byte[][] yuv422NV16_to_RGB(byte[] yuv, int width, int height) {
        byte[][] rgbes = new byte[height][width * 3];
        byte[][] yuvRow = new byte[3][width];
        int yIndex = 0;
        // U and V sit one byte apart in the chroma plane; for a 4x2 frame they begin at 8 and 9.
        int uIndex = width * height;
        int vIndex = width * height + 1;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width / 2; j++) {
                yuvRow[0][j * 2 + 0] = yuv[yIndex + 0];
                yuvRow[1][j * 2 + 0] = yuv[uIndex + 0];
                yuvRow[2][j * 2 + 0] = yuv[vIndex + 0];
                yuvRow[0][j * 2 + 1] = yuv[yIndex + 1];
                yuvRow[1][j * 2 + 1] = yuv[uIndex + 0];
                yuvRow[2][j * 2 + 1] = yuv[vIndex + 0];
                // The indices never reset between rows, because each plane's rows follow one
                // another with no gap.
                yIndex += 2;
                uIndex += 2;
                vIndex += 2;
            }
            for (int k = 0; k < width; k++) {
                int R = yuvToR(yuvRow[0][k], yuvRow[1][k], yuvRow[2][k]);
                int G = yuvToG(yuvRow[0][k], yuvRow[1][k], yuvRow[2][k]);
                int B = yuvToB(yuvRow[0][k], yuvRow[1][k], yuvRow[2][k]);
                rgbes[i][k * 3 + 2] = revise(R);
                rgbes[i][k * 3 + 1] = revise(G);
                rgbes[i][k * 3 + 0] = revise(B);
            }
        }
        return rgbes;
    }

    /**
     * Builds a 54-byte header (14 file + 40 info) followed by pixel rows, each padded with zeros to
     * a multiple of 4 bytes. For 2x2, rows take 8 bytes, rgbLen is 16 and bfSize is 70.
     */
    public static byte[] rgbToBmp(byte[][] RGBs, int width, int height) throws Exception {
        // The outer % 4 turns a would-be 4 into 0 for aligned rows: width 4 gives 12 bytes and
        // padding 0.
        int padding = (4 - width * 3 % 4) % 4;
        int rgbLen = (width * 3 + padding) * height;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(new byte[]{0x42, 0x4D});                         //00 bfType  (2 bytes)
        baos.write(intToDWord(rgbLen + 54));                //02 bfSize  (4 bytes)
        baos.write(intToDWord(0));                          //06 bfReserved1 & bfReserved2  (4 bytes)
        baos.write(intToDWord(54));                         //0A bfOffBits  (4 bytes)
        baos.write(intToDWord(40));                         //0E biSize  (4 bytes)
        baos.write(intToDWord(width));                      //12 biWidth  (4 bytes)
        baos.write(intToDWord(height));                     //16 biHeight  (4 bytes)
        baos.write(intToWord(1));                 //1A biPlanes  (2 bytes)
        baos.write(intToWord(24));                //1C biBitCount  (2 bytes)
        baos.write(intToDWord(0));           //1E biCompression  (4 bytes)
        baos.write(intToDWord(rgbLen));                     //22 biSizeImage  (4 bytes)
        baos.write(intToDWord(0));         //26 biXPelsPerMeter  (4 bytes)
        baos.write(intToDWord(0));         //2A biYPelsPerMeter  (4 bytes)
        baos.write(intToDWord(0));                      //2E biClrUsed  (4 bytes)
        baos.write(intToDWord(0));                //32 biClrImportant  (4 bytes)
        // Rows go last to first because a positive biHeight marks a bottom-up bitmap.
        for (int i = height - 1; i >= 0; i--) {
            baos.write(RGBs[i]);
            baos.write(new byte[padding]);
        }
        return baos.toByteArray();
    }

    private static int yuvToR(int Y, int U, int V) {
        // A negative byte is rebuilt as its unsigned value 128..255, the same as Y & 0xFF;
        // (byte)0xEB gives 235.
        float y = Y < 0 ? ((Y & 0x7f) | 0x80) : Y;
        float v = V < 0 ? ((V & 0x7f) | 0x80) : V;
        // With Y=16 and V=128 both terms are 0, so R is 0; with Y=235 and V=128 it is 254.916,
        // rounded to 255.
        float fR = 1.164f * (y - 16) + 1.596f * (v - 128);
        return Math.round(fR);
    }

    private static int yuvToG(int Y, int U, int V) {
        float y = Y < 0 ? ((Y & 0x7f) | 0x80) : Y;
        float u = U < 0 ? ((U & 0x7f) | 0x80) : U;
        float v = V < 0 ? ((V & 0x7f) | 0x80) : V;
        float fG = 1.164f * (y - 16) - 0.813f * (v - 128) - 0.393f * (u - 128);
        return Math.round(fG);
    }

    private static int yuvToB(int Y, int U, int V) {
        float y = Y < 0 ? ((Y & 0x7f) | 0x80) : Y;
        float u = U < 0 ? ((U & 0x7f) | 0x80) : U;
        float fB = 1.164f * (y - 16) + 2.018f * (u - 128);
        return Math.round(fB);
    }

    /**
     * Little-endian, lowest byte first, as BMP header fields need; 70 becomes 46 00 00 00.
     */
    private static byte[] intToDWord(int i) {
        byte[] b = new byte[4];
        b[0] = (byte) (i >> 0 & 255);
        b[1] = (byte) (i >> 8 & 255);
        b[2] = (byte) (i >> 16 & 255);
        b[3] = (byte) (i >> 24 & 255);
        return b;
    }

    private static byte[] intToWord(int i) {
        byte[] b = new byte[2];
        b[0] = (byte) (i >> 0 & 255);
        b[1] = (byte) (i >> 8 & 255);
        return b;
    }

    /**
     * Clamps into 0..255 before the narrowing cast, which would otherwise wrap 256 to 0.
     */
    private static byte revise(int RGB) {
        if (RGB > 255) return (byte) 255;
        else if (RGB < 0) return (byte) 0;
        return (byte) RGB;
    }

}
