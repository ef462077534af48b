// Stand-in for ML Kit's barcode scanning, whose decoder is native Android code: see README.md.
// It hands the frame's luminance on to ZXing's QR code reader.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return image -> {
            List<Barcode> barcodes = new ArrayList<>();
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(),
                    image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(),
                    false);
            try {
                Result result = new QRCodeReader().decode(
                        new BinaryBitmap(new HybridBinarizer(source)));
                barcodes.add(new Barcode(result.getText()));
            } catch (NotFoundException noCode) {
                // A frame without a code gives an empty list, as ML Kit does.
            } catch (ReaderException unreadable) {
                return Tasks.forException(unreadable);
            }
            return Tasks.forResult(barcodes);
        };
    }
}
