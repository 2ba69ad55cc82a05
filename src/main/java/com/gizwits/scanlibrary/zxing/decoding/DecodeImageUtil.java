/*
 * Decodes a QR code from an image file on disk, which is the path a picked photo takes rather than
 * a camera frame.
 */
package com.gizwits.scanlibrary.zxing.decoding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class DecodeImageUtil {

    /**
     * 解析图片文件中的二维码
     *
     * @return the code read, or null when the file cannot be read or holds no code
     */
    public static Result scanningImage(String path) {
        // Null for a missing file or one that is not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // ARGB pixels row by row with a stride of width; a 240 × 240 image gives 57600 ints, which
        // RGBLuminanceSource turns into luminance.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // Each call uses a new reader, so no state is shared between calls.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return null;
        }
    }
}
