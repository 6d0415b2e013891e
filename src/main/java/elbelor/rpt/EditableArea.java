/*
 * Shows report text in a wrapping label that can reformat it with an indent and, when marked
 * editable, lets the user replace it through a dialog. setOriginalText stores the raw text and
 * renders it through convertIndent, which either prefixes spaces, hands off to
 * convertFirstlineIndent for a hanging indent, or keeps the text as is. A primary click on an
 * editable area looks up the RMItem keyed by the area's user data in the BaseReportMaker and edits
 * its additional text. On OK it writes the result back and sets the maker's needUpdate flag.
 * Without a report maker, clicks do nothing.
 */
package elbelor.rpt;

import java.util.Optional;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/*
 *
 * This class is an area which supports content edit and insert.
 *
 */
public class EditableArea extends Label {
	/**
	 * Factor applied to each measured run of words before it is compared with the width limit, so
	 * a piece breaks once its text reaches about 91% of the limit.
	 */
	double WIDTH_CORRECTION_VALUE = 1.1;
	private static PseudoClass EDITABLE_PSEUDO_CLASS = PseudoClass.getPseudoClass("editable");

	BooleanProperty editable = new SimpleBooleanProperty(false);
	SimpleStringProperty originaltext = new SimpleStringProperty("");
	/**
	 * Negative values give a hanging indent of that many spaces, positive values a leading indent,
	 * and 0 none; the default -2 indents every output line after the first by two spaces.
	 */
	SimpleDoubleProperty firstlineIndent = new SimpleDoubleProperty(-2);

	public int getFirstlineIndent() {
		return (int) firstlineIndent.get();
	}

	/**
	 * Only stores the value; text already shown keeps its old indent until setOriginalText runs
	 * again.
	 */
	public void setFirstlineIndent(int indent) {
		firstlineIndent.set(indent);
	}

	public void setEditable(boolean editable) {
		this.editable.set(editable);
	}

	public boolean isEditable() {
		return editable.get();
	}

	protected BaseReportMaker reportMaker = null;

	public BaseReportMaker getReportMaker() {
		return reportMaker;
	}

	public void setReportMaker(BaseReportMaker reportMaker) {
		this.reportMaker = reportMaker;
	}

	public EditableArea() {
		getStyleClass().add("editable-area");
		// Keeps the editable CSS pseudo-class in step with the editable property.
		editable.addListener((InvalidationListener) e -> pseudoClassStateChanged(EDITABLE_PSEUDO_CLASS,
				editable.get()));
		setWrapText(true);

		setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent mouseEvent) {
				if (!isEditable()) {
					return;
				}
				if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					if (reportMaker == null) {
						return;
					}

					// The user data holds the key of this area's item; without a matching item the
					// click is ignored.
					RMItem ri = reportMaker.Find(getUserData().toString());
					if (ri == null) {
						return;
					}

					// Create the custom dialog.
					Dialog<String> dialog = new Dialog<>();
					dialog.setTitle("Edit report content");

					// Set the button types.
					DialogPane dialogPane = dialog.getDialogPane();
					dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

					Label textOrigin = new Label("Original content");
					// view original text area
					TextArea textAreaOrigin = new TextArea(ri.getOriginalText());
					textAreaOrigin.setPrefHeight(50);
					textAreaOrigin.setEditable(false);
					// The editable box starts from the item's additional text, falling back below
					// to the original text when that is blank.
					TextArea textArea = new TextArea(ri.additional_text.get());

					HBox hbox = new HBox();
					Label textChanged = new Label("Modified Content");
					Button btnReset = new Button("Reset");
					btnReset.setOnAction(e -> {
						// Reset only refills the box; nothing is stored until OK.
						textArea.setText(ri.getOriginalText());
					});
					Region rgnSpacer = new Region();
					HBox.setHgrow(rgnSpacer, Priority.ALWAYS);

					hbox.getChildren().addAll(textChanged, rgnSpacer, btnReset);

					// Set textarea text
					if (textArea.getText().isBlank()) {
						textArea.setText(ri.getOriginalText());
					}
					textArea.setPrefHeight(50);
					// set cursor at end of the text
					textArea.positionCaret(textArea.getText().length());

					dialogPane.setContent(new VBox(10, textOrigin, textAreaOrigin, hbox, textArea));
					// Request focus on the editable text area by default.
					Platform.runLater(() -> {
						textArea.requestFocus();
					});

					// Return the modified text when the OK button is clicked.
					dialog.setResultConverter(button -> {
						if (button == ButtonType.OK) {
							return textArea.getText();
						}
						return null;
					});

					Optional<String> optionalResult = dialog.showAndWait();
					optionalResult.ifPresent(text -> {
						// OK stores the text even when it is unchanged or blank.
						reportMaker.UpdateAdditionalText(getUserData().toString(), text);
						reportMaker.needUpdate.set(true);
					});
					mouseEvent.consume();
				}
			}

		});

	}

	public EditableArea(String strText) {
		this();
		setOriginalText(strText);
	}

	public void setOriginalText(String strText) {
		originaltext.set(strText);
		setText(convertIndent());
	}

	/**
	 * Example: with indent 3 and text "abc" the result is "   abc"; with -2 the text goes through
	 * convertFirstlineIndent with an indent of 2.
	 */
	protected String convertIndent() {
		String ori = originaltext.get();
		if (getFirstlineIndent() > 0) {
			String strIndent = "";
			for (int n = 0; n < getFirstlineIndent(); n++) {
				strIndent += " ";
			}
			return strIndent + ori;
		} else if (getFirstlineIndent() < 0) {
			return convertFirstlineIndent(ori, Math.abs(getFirstlineIndent()));
		} else {
			return ori;
		}
	}

	/**
	 * Wraps each source line against getMaxWidth(); with no max width set, lines are not wrapped.
	 * The first piece of the first line gets the full width. Later pieces get that width minus the
	 * rendered width of the indent and are prefixed with it.
	 */
	protected String convertFirstlineIndent(String strText, int indent) {
		// A max width of 0 or below, including the unset default, turns wrapping off.
		double limitWidthFirst = getMaxWidth() > 0 ? getMaxWidth() : Double.MAX_VALUE;
		double limitWidthSecond = limitWidthFirst;
		String strIndent = "";
		for (int n = 0; n < Math.abs(indent); n++) {
			strIndent += " ";
		}

		// Space Width Calculation
		Text theTextSpace = new Text(strIndent);
		theTextSpace.setFont(getFont());
		theTextSpace.maxWidth(limitWidthFirst);
		Bounds tb = theTextSpace.getBoundsInLocal();
		// Example: a max width of 200 and an indent measuring 8 pixels give 192 for every piece
		// after the first.
		limitWidthSecond = limitWidthFirst - tb.getWidth();

		// Each source line is handled on its own; lines after the first always get the indent,
		// whether or not they wrap.
		String[] lines = strText.split("\\R"); // \r\n
		StringJoiner sj = new StringJoiner(System.lineSeparator());
		for (int n = 0; n < lines.length; n++) {
			double limitWidth = n == 0 ? limitWidthFirst : limitWidthSecond;

			Text theText = new Text(lines[n]);
			theText.setFont(getFont());
			theText.maxWidth(limitWidth);
			Bounds tb1 = theText.getBoundsInLocal();
			double width = tb1.getWidth();
			// A line that fits is kept whole; only an overflowing line is broken at single spaces.
			if (width > limitWidth) {
				String[] words = lines[n].split(" ");
				// Every piece but the first of the first line starts with the indent.
				String tempString = n == 0 ? "" : strIndent;
				int linec = 0;
				for (String word : words) {
					limitWidth = n == 0 && linec == 0 ? limitWidthFirst : limitWidthSecond;
					theText.maxWidth(limitWidth);

					theText.setText(tempString + word + " ");
					double calcwidth = theText.getBoundsInLocal().getWidth() * WIDTH_CORRECTION_VALUE;
					// Example: against a limit of 192, a run measuring 180 scales to 198 and
					// breaks; the finished piece is emitted and the word opens a new indented
					// piece. A single word wider than the limit still ends up alone on a piece,
					// unsplit.
					if (calcwidth > limitWidth) {
						linec++;
						// Skips the empty start when the very first word already overflows, and
						// the indent-only start of later lines.
						if (!tempString.isBlank()) {
							sj.add(tempString);
						}
						tempString = strIndent + word;
						tempString += " ";
					} else {
						tempString += word;
						tempString += " ";
					}

				}
				// Only the last piece loses its trailing space; pieces emitted earlier keep it.
				if (tempString.endsWith(" ")) {
					tempString = tempString.substring(0, tempString.length() - 1);
				}
				if (!tempString.isBlank()) {
					sj.add(tempString);
				}
			} else {
				if (n == 0) {
					sj.add(lines[n]);
				} else {
					sj.add(strIndent + lines[n]);
				}
			}
		}

		return sj.toString();
	}
}
