package elbelor.cmn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.etc.Pair;

/**
 * Parsing of the texts read by OCR from ultrasound images.
 */
public class OCRParsingUtil {
	private static final Pattern CATEGORY = Pattern.compile("(?i)(?<![A-Z0-9])C([0-6][ABC]?)(?![A-Z0-9])");

	/**
	 * Splits a position text such as "L4-2-1 C4A" into the cleaned position and the BI-RADS
	 * category written in it (C0 when there is none). Cleaning follows the bus/diagnosis settings:
	 * the deletePositionPattern words are removed, and after a left or right breast symbol the
	 * direction and distance symbols are added to the first and second parts split by
	 * basesplittext, e.g. "L4-2-1" with "H" and "cm" gives "L4H-2cm-1".
	 */
	public static Pair<String, Enums.Category> Position(String text) {
		if (text == null || text.isBlank())
			return new Pair<>("", Enums.Category.C0);
		Config cfg = Config.getInstance();
		String position = text;
		Enums.Category category = Enums.Category.C0;
		Matcher m = CATEGORY.matcher(position);
		if (m.find()) {
			category = Enums.Category.getType(m.group(1));
			position = position.substring(0, m.start()) + position.substring(m.end());
		}
		for (String word : cfg.getString("bus/diagnosis/deletePositionPattern", "").split(","))
			if (!word.isBlank())
				position = position.replaceAll("(?<![A-Za-z])" + Pattern.quote(word.trim()) + "(?![A-Za-z])", " ");
		position = position.trim().replaceAll("\\s+", " ");

		String split = cfg.getString("bus/diagnosis/basesplittext", "-");
		String left = cfg.getString("bus/diagnosis/leftbreast", "L");
		String right = cfg.getString("bus/diagnosis/rightbreast", "R");
		if (!split.isEmpty() && (position.startsWith(left) || position.startsWith(right))) {
			String[] parts = position.split(Pattern.quote(split), -1);
			String[] symbols = { cfg.getString("bus/diagnosis/direction", ""), cfg.getString("bus/diagnosis/distance", "") };
			for (int i = 0; i < symbols.length && i < parts.length; i++)
				if (!symbols[i].isEmpty() && !parts[i].endsWith(symbols[i]))
					parts[i] = parts[i] + symbols[i];
			position = String.join(split, parts);
		}
		return new Pair<>(position, category);
	}
}
