/*
 * Scans QR codes from the camera preview. The camera opens once the activity is resumed and the
 * preview surface exists, from surfaceCreated or onResume, whichever comes second, and is released
 * in onPause. Each preview frame is decoded on a new background thread, one frame at a time. The
 * first frame that yields text sets the result and finishes the activity; a camera that fails to
 * open finishes it with no result set.
 */
package com.jalviria.fuhoviewer.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalviria.fuhoviewer.R;

/**
 * Shows the camera preview and decodes its frames until one holds a QR code, then returns
 * RESULT_OK with the code's text in the "QRCODE" extra.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceHolder holder;
    private boolean hasSurface = false;
    private Camera camera;
    // A frame that arrives while the previous one is being decoded is skipped.
    private boolean decoding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_main);
        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The surface may not exist yet on the first resume; surfaceCreated then opens the camera
        // instead.
        if (hasSurface) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // hasSurface stays true while the surface survives a pause, so onResume can reopen the
        // camera released here.
        closeCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    private void openCamera() {
        // Both onResume and surfaceCreated may call this, so a second call keeps the camera
        // already open.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure releases whatever part was already opened and leaves the scanner.
            closeCamera();
            finish();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera previewCamera) {
        if (decoding) {
            return;
        }
        decoding = true;
        // Read here, on the callback's thread, because the camera may be released before the
        // worker thread runs.
        final Camera.Size size = previewCamera.getParameters().getPreviewSize();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, size.width, size.height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the UI thread, where the flag is also set, so the next frame
                        // is accepted only after this one is done.
                        decoding = false;
                        // isFinishing keeps a later decode from setting the result again once the
                        // activity is already leaving.
                        if (text != null && !isFinishing()) {
                            setResult(RESULT_OK, new Intent().putExtra("QRCODE", text));
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    /** The preview is NV21: its first width x height bytes are the luminance the reader needs. */
    private static String decode(byte[] data, int width, int height) {
        try {
            // The crop covers the whole frame, unmirrored. A frame without a readable code throws
            // ReaderException and yields null, so scanning goes on with later frames.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
