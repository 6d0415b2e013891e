/*
 * Builds a small rounded badge that shows a lesion's grade as a BI-RADS category, a
 * benign/malignant letter or a percentage, depending on the display mode. One constructor takes a
 * ready category. The other takes a malignancy fraction, reads the mode and thresholds from Config
 * and works out the label before calling _create, which sets the text, colours the rectangle and
 * stacks rectangle, bordered region and label. The textAlignment property moves all three children
 * together through a listener that each constructor registers. setIsSelected recolours text and
 * shadow for a highlighted row, and getCommonText returns the label text the malignancy
 * constructor chose.
 */
package elbelor.rpt;

import java.util.Locale;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Enums.AIResultDisplayMode;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShapeCategory extends StackPane {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Shared alignment for the three stacked children; _create applies the current value once, and
	 * the listener applies every later change.
	 */
	public SimpleObjectProperty<Pos> textAlignment = new SimpleObjectProperty<>(
			Pos.TOP_CENTER);

	private Enums.Category category;
	private Enums.BMCategory bm;
	private String malignancy;
	private Label text = new Label();
	private DropShadow dropShadow = new DropShadow();
	private Region rgn = new Region();
	private Rectangle rect = new Rectangle();
	private Enums.AIResultDisplayMode displayMode = AIResultDisplayMode.BIRADs;
	private String commonText = "";
	
	/**
	 * Ignores the configured mode and always draws in BI-RADS style at table-cell size, 30 by 20.
	 */
	public ShapeCategory(Enums.Category category) {
		this.category = category;
		displayMode = AIResultDisplayMode.BIRADs;
		_create(30, 20);
		
		// Listener
		textAlignment.addListener(new ChangeListener<Pos>() {

			@Override
			public void changed(ObservableValue<? extends Pos> observable,
					Pos oldValue, Pos newValue) {
				setAlignment(rect, newValue);
				setAlignment(rgn, newValue);
				setAlignment(text, newValue);

			}
		});
	}
	
	public ShapeCategory(double malignancy, boolean isTableCell) {
		displayMode = AIResultDisplayMode.BIRADs;
		// A missing or unrecognised display mode setting falls back to BI-RADS.
		try {
			displayMode = AIResultDisplayMode.getType(Config.getInstance()
					.getString("bus/diagnosis/displaymode"));
		} catch (Exception e) {
			displayMode = AIResultDisplayMode.BIRADs;
		}

		// Stays hidden until the check after the switch, where a badge with no positive malignancy
		// is shown only inside a table cell.
		setVisible(false);
		int width = 40;
		int height = 30;
		// Table cells get the smaller 30 by 20 badge, other places 40 by 30, and the percentage
		// mode adds 5 to the width.
		if (isTableCell) {
			width = 30;
			height = 20;
		}
		switch (displayMode) {
		case Malignancy:

			String malForDisplay = null;
			if (malignancy > 0) {
				// Malignancy is a fraction, so 0.423 becomes "42.3%". At 0 or below the text stays
				// null and the label is blank.
				// Always a decimal point, whatever the locale, since the text is parsed back below.
				malForDisplay = String.format(Locale.ROOT, "%.1f", malignancy * 100) + "%";
				log.trace("malignancy : {}", malignancy);

			}
			this.malignancy = malForDisplay;
			commonText = malForDisplay;

			_create(width + 5, height);
			break;
		case BenignMalignant:

			Enums.BMCategory bmCategory = Enums.BMCategory.N;
			double malignancyThreshold = EtcUtil.safeCastDbl(Config
					.getInstance().getString("bus/diagnosis/benignormalignant/malignancy"));

			// With a threshold of 0.5, a value of 0.3 gives B, 0.7 gives M, and 0 stays N while
			// the threshold is above 0.
			if (malignancy > 0 && malignancy < malignancyThreshold) {
				bmCategory = Enums.BMCategory.B;
			}

			else if (malignancy >= malignancyThreshold) {
				bmCategory = Enums.BMCategory.M;
			}

			if (malignancy > 0)
				log.trace("malignancy : {}, malignancy threshold : {}",
						malignancy, malignancyThreshold);

			bm = bmCategory;

			commonText = bmCategory.toString();
			_create(width, height);
			break;
		default:

			Enums.Category category = Enums.Category.C3;
			double c5Th = EtcUtil.safeCastDbl(Config.getInstance().getString(
					"bus/diagnosis/birads/C5"));
			double c4cTh = EtcUtil.safeCastDbl(Config.getInstance().getString(
					"bus/diagnosis/birads/C4C"));
			double c4bTh = EtcUtil.safeCastDbl(Config.getInstance().getString(
					"bus/diagnosis/birads/C4B"));
			double c4aTh = EtcUtil.safeCastDbl(Config.getInstance().getString(
					"bus/diagnosis/birads/C4A"));

			// Thresholds are checked from the highest down with strict comparisons, so the first
			// one exceeded wins: with C5 at 0.9 and C4C at 0.7, a value of 0.8 becomes C4C. A
			// value at or below the C4A threshold stays C3.
			if (malignancy > c5Th) {
				category = Enums.Category.C5;
			}

			else if (malignancy > c4cTh) {
				category = Enums.Category.C4C;
			}

			else if (malignancy > c4bTh) {
				category = Enums.Category.C4B;
			}
			
			else if (malignancy > c4aTh) {
				category = Enums.Category.C4A;
			}

			if (malignancy > 0)
				log.trace(
						"malignancy : {}, category(BI-RADS) thresholds : {},{},{},{}",
						malignancy, c5Th, c4cTh, c4bTh, c4aTh);

			this.category = category;

			commonText = category.toString();
			_create(width, height);
			break;

		}// switch

		if (malignancy > 0) {
			setVisible(true);

		} else if (isTableCell) {
			setVisible(true);
		}

		// Listener
		textAlignment.addListener(new ChangeListener<Pos>() {

			@Override
			public void changed(ObservableValue<? extends Pos> observable,
					Pos oldValue, Pos newValue) {
				setAlignment(rect, newValue);
				setAlignment(rgn, newValue);
				setAlignment(text, newValue);

			}
		});

	}

	/**
	 * Reads only the field that matches displayMode (malignancy text, bm or category), so that
	 * field must be set before the call.
	 */
	protected void _create(double width, double height) {

		switch (displayMode) {
		case Malignancy:

			text.setText(malignancy);
			text.setTextFill(Color.BLACK);

			break;
		case BenignMalignant:

			text.setText(bm.toString());
			break;
		default:

			text.setText(category.toString());
			break;
		}//switch

		text.setTextAlignment(TextAlignment.CENTER);
		text.setAlignment(Pos.CENTER);
		text.setPrefWidth(width);

		// Shadow Effect
		dropShadow.setOffsetX(1.5);
		dropShadow.setOffsetY(1.5);
		dropShadow.setColor(Color.WHITE);
		text.setEffect(dropShadow);

		text.setCache(true);

		rect.setWidth(width);
		rect.setHeight(height);
		// Corner arcs scale with the size; for a 30 by 20 badge they are 15 by 14.
		rect.setArcWidth(width * 0.5);
		rect.setArcHeight(height * 0.7);

		switch (displayMode) {
		case Malignancy:

			/**
			 * set color depending on malignancy threshold
			 */
			Color malCol;

			// 설정에서 bus/clinicaltrial/malignancythreshold 읽어오기
			double threshold = Config.getInstance().getDouble(
					"bus/clinicaltrial/malignancythreshold", 50);

			// The percent text loses its sign and is parsed, so "42.3%" is compared as 42.3
			// against the threshold (default 50): above it the fill is gray, otherwise light gray.
			// The field keeps the stripped text afterwards, and a null text leaves the fill unset.
			if (malignancy != null) {

				malignancy = malignancy.replace("%", "");

				double dMalignancy = Double.parseDouble(malignancy);

				boolean isMalignancyOverThreshold = (threshold < dMalignancy);

				malCol = (isMalignancyOverThreshold) ? Color.GRAY
						: Color.LIGHTGRAY;

				rect.setFill(malCol);
			}

			break;
		case BenignMalignant:

			rect.setFill(bm.getColor());
			break;
		default:

			rect.setFill(category.getColor());
			break;
		}//switch

		// The region takes the label's current height, so its thin border frames the text line
		// rather than the whole rectangle.
		rgn.setPrefSize(width, text.getBoundsInLocal().getHeight());
		rgn.setMaxSize(width, text.getBoundsInLocal().getHeight());

		switch (displayMode) {
		case Malignancy:

			rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
			break;

		case BenignMalignant:

			// A white, transparent or missing fill gets a black border so the badge outline still
			// shows; coloured fills get an invisible one.
			if (bm.getColor() == null || bm.getColor() == Color.WHITE
					|| bm.getColor() == Color.TRANSPARENT) {
				rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: black;");
			} else {
				rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
			}
			break;
		default:

			if (category.getColor() == null
					|| category.getColor() == Color.WHITE
					|| category.getColor() == Color.TRANSPARENT) {
				rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: black;");
			} else {
				rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
			}
			break;
		}//switch

		// Clearing first lets _create run again without adding the children twice; the order puts
		// the rectangle at the back and the label on top.
		getChildren().clear();
		// add Children to the pane in order
		getChildren().addAll(rect, rgn, text);

		setAlignment(rect, textAlignment.get());
		setAlignment(rgn, textAlignment.get());
		setAlignment(text, textAlignment.get());
	}
	
	/**
	 * Only text and shadow colours change, and the rectangle fill stays as _create set it.
	 */
	public void setIsSelected(Boolean isSelected) {

		text.setTextFill(isSelected ? Color.WHITE : Color.BLACK);
		dropShadow.setColor(isSelected ? Color.BLACK : Color.WHITE);
	}
	
	/**
	 * The malignancy constructor stores the percent string here (null at 0 or below), or the B/M
	 * letter or category name. The category constructor leaves it empty.
	 */
	public String getCommonText() {
		return commonText;
	}
}
