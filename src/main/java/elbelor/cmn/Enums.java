package elbelor.cmn;

import java.util.ArrayList;
import java.util.List;

/**
 * The enumerations shared by the settings, the study list and the report: AI result display,
 * query/retrieve protocol, content and report types, and the BI-RADS ultrasound lexicon.
 */
public class Enums {
	public static final String EMPTYSTRING = "";

	/** How the AI result of a lesion is shown; the text is what bus/diagnosis/displaymode stores. */
	public enum AIResultDisplayMode {
		Malignancy("Malignancy"), BIRADs("BI-RADS"), BenignMalignant("Benign / Malignant");

		private final String text;

		AIResultDisplayMode(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

		public static List<String> getStrings() {
			List<String> strings = new ArrayList<>();
			for (AIResultDisplayMode mode : values())
				strings.add(mode.text);
			return strings;
		}

		/** Throws IllegalArgumentException for a text that names no mode. */
		public static AIResultDisplayMode getType(String text) {
			for (AIResultDisplayMode mode : values())
				if (mode.text.equals(text))
					return mode;
			throw new IllegalArgumentException("Unknown AI result display mode: " + text);
		}
	}

	/** How images are retrieved from PACS: C-GET or C-MOVE. */
	public enum QRProtocol {
		Get, Move
	}
}
