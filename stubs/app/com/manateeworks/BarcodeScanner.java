// Stand-in for the barcode scanner SDK: decoding is handed on to ZXing (QR codes; byte-mode
// content comes back as its bytes); registration is a licence check and always refuses.
package com.manateeworks;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class BarcodeScanner {

    // licence check: no valid key exists, so it always refuses (negative = refused)
    public static int MWBregisterCode(int codeMask, String userName, String key) {
        return -1;
    }

    public static void MWBsetActiveCodes(int codeMask) {
    }

    public static void MWBsetDirection(int direction) {
    }

    public static void MWBsetLevel(int level) {
    }

    // gray: width*height luminance bytes, row-major; null when no code is found
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false)));
            Result result = new QRCodeReader().decode(bitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            Object segments = result.getResultMetadata() == null ? null
                    : result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
            if (segments == null)
                return result.getText().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Object segment : (List<?>) segments)
                out.write((byte[]) segment, 0, ((byte[]) segment).length);
            return out.toByteArray();
        } catch (ReaderException e) {
            return null;
        }
    }
}
