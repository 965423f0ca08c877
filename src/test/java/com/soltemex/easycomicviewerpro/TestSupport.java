package com.soltemex.easycomicviewerpro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/** Files and waiting shared by the tests. */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Runs the main looper in 50 ms steps of its clock, giving the app's own threads real time
	 * between steps, until the condition holds; fails after about ten seconds.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("condition not met in time");
	}

	/** Runs the main looper's clock on by the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static void grantStoragePermission() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/** A new folder under the external storage root. */
	public static File storageDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		return dir;
	}

	public static byte[] png(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static File writeImage(File file, int width, int height) throws IOException {
		return write(file, png(width, height));
	}

	public static File writeText(File file, String text, Charset charset) throws IOException {
		return write(file, text.getBytes(charset));
	}

	public static File write(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** A ZIP with the given entries, in the map's order. */
	public static File writeZip(File file, Map<String, byte[]> entries) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
		return file;
	}
}
