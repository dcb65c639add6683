/*
 * Stand-in for Firebase ML Vision's on-device text recognizer, which no registry here serves. It
 * writes the image as a PNG and runs Debian's tesseract-ocr on it (`tesseract <png> stdout tsv`),
 * making one TextBlock of each block tesseract finds, with its words and the box around them.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FirebaseVisionTextRecognizer {

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        final Task<FirebaseVisionText> task = new Task<>();
        final File png;
        try {
            png = File.createTempFile("ocr", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            task.setException(e);
            return task;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.setResult(recognize(png));
                } catch (IOException | InterruptedException e) {
                    task.setException(e);
                } finally {
                    png.delete();
                }
            }
        }).start();
        return task;
    }

    private static FirebaseVisionText recognize(File png) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Words by block_num: columns level, page, block, par, line, word, left, top, width, height, conf, text.
        LinkedHashMap<String, StringBuilder> texts = new LinkedHashMap<>();
        LinkedHashMap<String, Rect> boxes = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            reader.readLine();
            for (String line; (line = reader.readLine()) != null; ) {
                String[] columns = line.split("\t");
                if (columns.length < 12 || !columns[0].equals("5") || columns[11].trim().isEmpty()) {
                    continue;
                }
                int left = Integer.parseInt(columns[6]);
                int top = Integer.parseInt(columns[7]);
                Rect word = new Rect(left, top, left + Integer.parseInt(columns[8]), top + Integer.parseInt(columns[9]));
                StringBuilder text = texts.get(columns[2]);
                if (text == null) {
                    texts.put(columns[2], new StringBuilder(columns[11]));
                    boxes.put(columns[2], word);
                } else {
                    // Words of a block are joined with single spaces, so line breaks inside a
                    // block are lost, unlike Firebase ML Vision, whose block text keeps its lines
                    // apart with newlines.
                    text.append(' ').append(columns[11]);
                    boxes.get(columns[2]).union(word);
                }
            }
        }
        if (process.waitFor() != 0) {
            throw new IOException("tesseract failed");
        }
        ArrayList<FirebaseVisionText.TextBlock> blocks = new ArrayList<>();
        for (String block : texts.keySet()) {
            blocks.add(new FirebaseVisionText.TextBlock(texts.get(block).toString(), boxes.get(block)));
        }
        return new FirebaseVisionText(blocks);
    }
}
