package elbelor.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

public class VideoUtil {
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
