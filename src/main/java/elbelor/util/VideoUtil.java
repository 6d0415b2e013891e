package elbelor.util;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.github.sarxos.webcam.Webcam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoUtil {
	protected static Logger log = LoggerFactory.getLogger(VideoUtil.class);

	/** The names of the video capture devices; none when they can't be listed. */
	public List<String> getCameraDevices() {
		List<String> names = new ArrayList<>();
		try {
			for (Webcam webcam : Webcam.getWebcams(5, TimeUnit.SECONDS))
				names.add(webcam.getName());
		} catch (Exception | LinkageError e) {
			log.trace("getCameraDevices failed", e);
		}
		return names;
	}

	/** One frame of the named device, at the given size when there is one; null when it can't be taken. */
	public BufferedImage captureCamera(String name, Dimension size) {
		try {
			for (Webcam webcam : Webcam.getWebcams(5, TimeUnit.SECONDS)) {
				if (!webcam.getName().equals(name))
					continue;
				if (size != null)
					webcam.setViewSize(size);
				webcam.open();
				try {
					return webcam.getImage();
				} finally {
					webcam.close();
				}
			}
		} catch (Exception | LinkageError e) {
			log.warn("captureCamera {} failed", name, e);
		}
		return null;
	}

	/** Draws the text's lines ("\n" separated) centred in the rectangle, in the graphics' colour. */
	public static void drawCenteredString(Graphics g, String text, Rectangle rect, Font font) {
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics(font);
		String[] lines = text.split("\n");
		int y = rect.y + (rect.height - metrics.getHeight() * lines.length) / 2 + metrics.getAscent();
		for (String line : lines) {
			g.drawString(line, rect.x + (rect.width - metrics.stringWidth(line)) / 2, y);
			y += metrics.getHeight();
		}
	}
}
