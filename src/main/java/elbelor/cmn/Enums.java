package elbelor.cmn;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.StringJoiner;

import javafx.scene.paint.Color;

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

	/** What a study holds beside its images; each shows as an icon in the study list. */
	public enum ContentType {
		AI("AI result", "/ico/ai_16.png", false), PDF("PDF report", "/ico/pdf_16.png", true);

		private final String text;
		private final String iconResource;
		private final boolean iconInverse;

		ContentType(String text, String iconResource, boolean iconInverse) {
			this.text = text;
			this.iconResource = iconResource;
			this.iconInverse = iconInverse;
		}

		public String getIconResource() {
			return iconResource;
		}

		/** True when the icon is dark and is shown lightened. */
		public boolean isIconInverse() {
			return iconInverse;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** The state of a study's report; each shows as an icon in the study list and the report combo. */
	public enum ReportType {
		REPORT("Report", "/ico/report_16.png"), CERTIFIED("Certified report", "/ico/report_cert_16.png"), NOT_CERTIFIED("Report not certified", "/ico/report_nocert_16.png");

		private final String text;
		private final String iconResource;

		ReportType(String text, String iconResource) {
			this.text = text;
			this.iconResource = iconResource;
		}

		public String getIconResource() {
			return iconResource;
		}

		public boolean isIconInverse() {
			return false;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** BI-RADS final assessment category; C0 stands for none given. */
	public enum Category {
		C0(0, "", Color.WHITE), C1(1, "1", Color.web("#4caf50")), C2(2, "2", Color.web("#8bc34a")), C3(3, "3", Color.web("#ffeb3b")),
		C4A(4, "4A", Color.web("#ffc107")), C4B(5, "4B", Color.web("#ff9800")), C4C(6, "4C", Color.web("#ff5722")), C5(7, "5", Color.web("#f44336")),
		C6(8, "6", Color.web("#b71c1c"));

		private final int value;
		private final String text;
		private final Color color;

		Category(int value, String text, Color color) {
			this.value = value;
			this.text = text;
			this.color = color;
		}

		public int getValue() {
			return value;
		}

		public Color getColor() {
			return color;
		}

		@Override
		public String toString() {
			return text;
		}

		public static Category getType(int value) {
			for (Category c : values())
				if (c.value == value)
					return c;
			throw new IllegalArgumentException("Unknown category: " + value);
		}

		/** "4A", "C4A" or "c4a"; throws IllegalArgumentException for any other text. */
		public static Category getType(String text) {
			String t = text.trim().toUpperCase();
			for (Category c : values())
				if (c != C0 && (t.equals(c.text) || t.equals(c.name())))
					return c;
			throw new IllegalArgumentException("Unknown category: " + text);
		}
	}

	/** Benign or malignant by the AI threshold; N when there is no score. */
	public enum BMCategory {
		N(Color.WHITE), B(Color.web("#4caf50")), M(Color.web("#f44336"));

		private final Color color;

		BMCategory(Color color) {
			this.color = color;
		}

		public Color getColor() {
			return color;
		}
	}

	/** Mass or non-mass lesion. The value is the position, as saved in a report. */
	public enum Nature {
		MASS("Mass"), NON_MASS("Non-mass");

		private final String text;

		Nature(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static Nature getType(int value) {
			return values()[value];
		}
	}

	/** Plane the lesion was measured in. The value is the position, as saved in a report. */
	public enum AnatomicalPlane {
		AXIAL("Axial"), SAGITTAL("Sagittal"), CORONAL("Coronal");

		private final String text;

		AnatomicalPlane(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static AnatomicalPlane getType(int value) {
			return values()[value];
		}
	}

	/** BI-RADS echo pattern. The value is the position, as saved in a report. */
	public enum EchoPattern {
		EMPTY(""), ANECHOIC("Anechoic"), HYPERECHOIC("Hyperechoic"), COMPLEX_CYSTIC_AND_SOLID("Complex cystic and solid"), HYPOECHOIC("Hypoechoic"), ISOECHOIC("Isoechoic"), HETEROGENEOUS("Heterogeneous");

		private final String text;

		EchoPattern(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static EchoPattern getType(int value) {
			return values()[value];
		}
	}

	/** BI-RADS shape. The value is the position, as saved in a report. */
	public enum Shape {
		EMPTY(""), OVAL("Oval"), ROUND("Round"), IRREGULAR("Irregular");

		private final String text;

		Shape(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static Shape getType(int value) {
			return values()[value];
		}
	}

	/** BI-RADS orientation. The value is the position, as saved in a report. */
	public enum Orientation {
		EMPTY(""), PARALLEL("Parallel"), NOT_PARALLEL("Not parallel");

		private final String text;

		Orientation(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static Orientation getType(int value) {
			return values()[value];
		}
	}

	/** BI-RADS margin. The value is the position, as saved in a report. */
	public enum Margin {
		EMPTY(""), CIRCUMSCRIBED("Circumscribed"), INDISTINCT("Indistinct"), ANGULAR("Angular"), MICROLOBULATED("Microlobulated"), SPICULATED("Spiculated");

		private final String text;

		Margin(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static Margin getType(int value) {
			return values()[value];
		}
	}

	/** Lesion boundary. The value is the position, as saved in a report. */
	public enum LesionBoundary {
		EMPTY(""), ABRUPT_INTERFACE("Abrupt interface"), ECHOGENIC_HALO("Echogenic halo");

		private final String text;

		LesionBoundary(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static LesionBoundary getType(int value) {
			return values()[value];
		}
	}

	/** BI-RADS posterior features. The value is the position, as saved in a report. */
	public enum AcousticPosterior {
		EMPTY(""), NO_POSTERIOR_FEATURES("No posterior features"), ENHANCEMENT("Enhancement"), SHADOWING("Shadowing"), COMBINED_PATTERN("Combined pattern");

		private final String text;

		AcousticPosterior(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static AcousticPosterior getType(int value) {
			return values()[value];
		}
	}

	/** BI-RADS calcifications. The value is the position, as saved in a report. */
	public enum Calcification {
		EMPTY(""), IN_MASS("Calcifications in a mass"), OUTSIDE_MASS("Calcifications outside of a mass"), INTRADUCTAL("Intraductal calcifications");

		private final String text;

		Calcification(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static Calcification getType(int value) {
			return values()[value];
		}
	}

	/** BI-RADS lymph nodes. The value is the position, as saved in a report. */
	public enum LymphNode {
		EMPTY(""), INTRAMAMMARY("Intramammary"), AXILLARY("Axillary");

		private final String text;

		LymphNode(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static LymphNode getType(int value) {
			return values()[value];
		}
	}

	/** BI-RADS vascularity. The value is the position, as saved in a report. */
	public enum Vascularity {
		EMPTY(""), ABSENT("Absent"), INTERNAL("Internal vascularity"), VESSELS_IN_RIM("Vessels in rim");

		private final String text;

		Vascularity(String text) {
			this.text = text;
		}

		public int getValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}

		public static Vascularity getType(int value) {
			return values()[value];
		}
	}

	/** BI-RADS associated features of the surrounding tissue; the value is the position, EMPTY is none. */
	public enum SurroundingTissue {
		EMPTY("", ""), DUCT_CHANGES("Duct changes", "DC"), COOPERS_LIGAMENT_CHANGES("Cooper's ligament changes", "CLC"), EDEMA("Edema", "ED"),
		ARCHITECTURAL_DISTORTION("Architectural distortion", "AD"), SKIN_THICKENING("Skin thickening", "ST"),
		SKIN_RETRACTION_IRREGULARITY("Skin retraction / irregularity", "SRI");

		private final String text;
		private final String shortText;

		SurroundingTissue(String text, String shortText) {
			this.text = text;
			this.shortText = shortText;
		}

		public int getValue() {
			return ordinal();
		}

		public String toStringShort() {
			return shortText;
		}

		@Override
		public String toString() {
			return text;
		}

		public static SurroundingTissue getType(int value) {
			return values()[value];
		}

		/** By short text, text or value ("DC", "Duct changes", "1"); throws IllegalArgumentException otherwise. */
		public static SurroundingTissue getType(String text) {
			String t = text.trim();
			for (SurroundingTissue s : values())
				if (s.shortText.equalsIgnoreCase(t) || s.text.equalsIgnoreCase(t) || String.valueOf(s.ordinal()).equals(t))
					return s;
			throw new IllegalArgumentException("Unknown surrounding tissue: " + text);
		}
	}

	/** The flags as their values joined by commas, as saved in a report ("" for none). */
	public static String convertSurroundingTissue(EnumSet<SurroundingTissue> flags) {
		StringJoiner sj = new StringJoiner(",");
		if (flags != null)
			for (SurroundingTissue s : flags)
				if (s != SurroundingTissue.EMPTY)
					sj.add(String.valueOf(s.getValue()));
		return sj.toString();
	}

	/** The flags of a saved text; unknown parts are skipped, and none gives {EMPTY}. */
	public static EnumSet<SurroundingTissue> convertSurroundingTissue(String text) {
		EnumSet<SurroundingTissue> flags = EnumSet.noneOf(SurroundingTissue.class);
		for (String part : text == null ? new String[0] : text.split(","))
			try {
				if (!part.isBlank())
					flags.add(SurroundingTissue.getType(part));
			} catch (IllegalArgumentException e) {
				// not a tissue
			}
		if (flags.isEmpty())
			flags.add(SurroundingTissue.EMPTY);
		return flags;
	}
}
