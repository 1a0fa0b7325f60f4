/*
 * Stand-in for ML Kit's text recognition, whose native OCR is Android-only. The client hands the
 * bitmap, as PNG, to Debian's tesseract and completes a real Task with the recognised text.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class TextRecognition {
    private TextRecognition() {}

    /**
     * The options are ignored: each client is a new recognizer that runs tesseract with its own
     * default language, whereas ML Kit picks its Latin-script model from the options.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }

    public static final class TextRecognizer implements AutoCloseable {
        public Task<Text> process(InputImage image) {
            TaskCompletionSource<Text> source = new TaskCompletionSource<>();
            Bitmap bitmap = image.getBitmapInternal();
            File png;
            try {
                png = File.createTempFile("ocr", ".png");
                try (OutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (Exception e) {
                source.setException(e);
                return source.getTask();
            }
            new Thread(() -> {
                try {
                    Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
                    String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                    if (process.waitFor() != 0) throw new IllegalStateException("tesseract failed");
                    source.setResult(new Text(text));
                } catch (Exception e) {
                    source.setException(e);
                } finally {
                    png.delete();
                }
            }, "ocr-stand-in").start();
            return source.getTask();
        }

        @Override
        public void close() {}
    }
}
