package elbelor.util;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class ScreenPositionUtil {
	/** The screen holding the stage's center, or null for no stage or when no screen holds it. */
	public static Screen getStageScreen(Stage stage) {
		if (stage == null)
			return null;
		double cx = stage.getX() + stage.getWidth() / 2, cy = stage.getY() + stage.getHeight() / 2;
		for (Screen screen : Screen.getScreensForRectangle(new Rectangle2D(cx, cy, 1, 1)))
			return screen;
		return null;
	}
}
