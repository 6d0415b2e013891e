/*
 * Provides a text field that grows with its text and stays hidden until it has some. Each text
 * change makes it visible, measures the new text in the field's font and sets the preferred width
 * to that width plus a 15-pixel margin; if the text goes from empty to blank, it then takes focus
 * and selects everything. Enter is swallowed and drops focus later, and a single primary click on
 * a read-only field turns editing back on when it holds text.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * This is TextField but adjust it size with the text length.
 */
public class EditableLabel extends TextField {
	private final double RIGHT_MARGIN = 15;

	protected MassBaseModel curModel = null;

	public MassBaseModel getCurModel() {
		return curModel;
	}

	public void setCurModel(MassBaseModel curModel) {
		this.curModel = curModel;
	}

	public EditableLabel(double x, double y) {
		relocate(x, y);
		getStyleClass().add("editable-label");
		setPrefWidth(RIGHT_MARGIN);
		// A new field has empty text, so it starts hidden until the text listener shows it.
		setVisible(!getText().isEmpty());
		setEditable(true);
		setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent mouseEvent) {
				if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 1) {
					boolean bEditable = isEditable();

					if (!bEditable) {
						// Editing comes back only when there is text, and only a real switch
						// consumes the click and moves the caret to the end.
						setEditable(!getText().isEmpty());
						if (bEditable != isEditable()) {
							mouseEvent.consume();
							positionCaret(getText().length());
						}

					}

				}
			}

		});

		textProperty().addListener((observable, oldTextString, newTextString) -> {
			setVisible(true);
			Text theText = new Text(newTextString);
			theText.setFont(getFont());
			double width = theText.getBoundsInLocal().getWidth();
			// 글씨 크기에 따른 가로길이 조절
			setPrefWidth(width + RIGHT_MARGIN);

			// Runs after the change has been handled, so layout sees the new preferred width.
			Platform.runLater(() -> {

				layout();

				if (oldTextString.isEmpty() && newTextString.isBlank()) {
					this.requestFocus();
					// Text 선택 상태가 되도록 함
					this.selectAll();
				}

			});

		});

		addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ENTER) {
				e.consume();
				Platform.runLater(() -> {

					this.setFocused(false);
				});
			}
		});

		Platform.runLater(() -> {
			this.requestFocus();
		});
	}
}
