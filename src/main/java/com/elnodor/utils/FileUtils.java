/*
 * Each method resolves the given name against the folder from getFilesDir, read once in the
 * constructor, so callers such as the image loader pass bare names as keys. Text is always read
 * and written as UTF-8, and images are written as PNG.
 */
package com.elnodor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Named files in the app's own storage. */
public class FileUtils {
	private File mDir;
	
	public FileUtils(Context context) {
		mDir=context.getFilesDir();
	}
	
	public boolean isFileExists(String fileName) {
		return new File(mDir, fileName).exists();
	}
	
	public String getText(String fileName) throws IOException {
		return new String(Files.readAllBytes(new File(mDir, fileName).toPath()), StandardCharsets.UTF_8);
	}
	
	public void saveText(String fileName, String text) throws IOException {
		// Files.write with no options creates the file or truncates an existing one, so saving
		// replaces the old text.
		Files.write(new File(mDir, fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	
	public Bitmap getBitmap(String fileName) {
		// Gives null, with no exception, when the file is missing or cannot be decoded as an
		// image.
		return BitmapFactory.decodeFile(new File(mDir, fileName).getPath());
	}
	
	public void saveBitmap(String fileName, Bitmap bitmap) throws IOException {
		try (OutputStream out=new FileOutputStream(new File(mDir, fileName))) {
			// PNG is lossless, so the quality 100 has no effect; the stream is closed even if
			// compress fails.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
	
	public void deleteFile(String fileName) {
		// The boolean result of delete is dropped, so a missing file is not reported.
		new File(mDir, fileName).delete();
	}
}
