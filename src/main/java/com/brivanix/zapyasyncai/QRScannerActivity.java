/*
 * Full-screen activity that shows the back camera preview with a hint and a Cancel button, feeds
 * frames to an ML Kit scanner limited to QR codes, and finishes with the first non-null raw value.
 * onCreate builds the layout in code and starts CameraX; once the provider is ready, preview and
 * analysis use cases are bound to the activity's lifecycle. The caller gets RESULT_OK with the
 * text in the "content" extra, or RESULT_CANCELED after Cancel or any camera setup error.
 */
package com.brivanix.zapyasyncai;

import android.content.Intent;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * QR Scanner Activity for pairing with computer
 */
public class QRScannerActivity extends AppCompatActivity {
    
    private ExecutorService cameraExecutor;
    private BarcodeScanner scanner;
    /**
     * Set once a code is accepted; read on the analysis thread to drop later frames and in the
     * success listener so only one result is returned even when several frames finish decoding.
     */
    private volatile boolean resultReturned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Create layout programmatically
        FrameLayout layout = new FrameLayout(this);
        
        PreviewView previewView = new PreviewView(this);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        layout.addView(previewView);
        
        TextView textView = new TextView(this);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        textParams.topMargin = dpToPx(64);
        textView.setLayoutParams(textParams);
        textView.setText("Point at the QR code on your computer");
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(15);
        textView.setBackgroundColor(0xAA000000);
        textView.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
        layout.addView(textView);
        
        Button cancelButton = new Button(this);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
            dpToPx(160),
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        buttonParams.bottomMargin = dpToPx(64);
        cancelButton.setLayoutParams(buttonParams);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(cancelButton);
        
        setContentView(layout);

        // Created before startCamera because the analyzer is registered on it; onDestroy shuts it
        // down.
        cameraExecutor = Executors.newSingleThreadExecutor();
        
        // Setup camera preview
        startCamera(previewView);
    }

    private void startCamera(PreviewView previewView) {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
            ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so binding to the lifecycle and the finish call
        // in the catch happen on the UI thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Barcode options — no resolution here; ImageAnalysis controls it
                BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build();
                // Kept in a field so onDestroy can close it; it stays null if setup fails before
                // this point.
                scanner = BarcodeScanning.getClient(options);

                // Target 720p for fast analysis
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();

                // Every frame must be closed, right away once a result exists or in the completion
                // listener, because with KEEP_ONLY_LATEST no new frame arrives while the current
                // one is still open.
                analysis.setAnalyzer(cameraExecutor, imageProxy -> {
                    if (resultReturned) {
                        imageProxy.close();
                        return;
                    }
                    InputImage image = InputImage.fromMediaImage(
                        imageProxy.getImage(),
                        imageProxy.getImageInfo().getRotationDegrees()
                    );
                    scanner.process(image)
                        .addOnSuccessListener(barcodes -> {
                            // The first barcode with a raw value wins; barcodes without one are
                            // skipped.
                            for (Barcode barcode : barcodes) {
                                String value = barcode.getRawValue();
                                if (value != null && !resultReturned) {
                                    resultReturned = true;
                                    Intent result = new Intent();
                                    result.putExtra("content", value);
                                    setResult(RESULT_OK, result);
                                    finish();
                                    return;
                                }
                            }
                        })
                        .addOnCompleteListener(task -> imageProxy.close());
                });

                // Unbinding first clears use cases left from an earlier bind before preview and
                // analysis are bound to the back camera.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis
                );
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private int dpToPx(int dp) {
        // Example: 64 dp at a density of 2.0 gives 128 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are guarded because the scanner is created asynchronously and may not exist yet.
        if (cameraExecutor != null) cameraExecutor.shutdown();
        if (scanner != null) scanner.close();
    }
}
