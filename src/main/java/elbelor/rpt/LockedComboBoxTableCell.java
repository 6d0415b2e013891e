/*
 * Provides a combo box table cell offering the given items that, when frozen, stays in place while
 * the table scrolls sideways, in the same way as LockedCheckBoxTableCell. After the constructor
 * returns, freezeCell reads the horizontal scroll bar and the column header and applies the
 * current scroll offset at once. Each later scroll change moves the header, the cell and the row's
 * comment node.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockedComboBoxTableCell<T, S> extends ComboBoxTableCell<T, S> {
	protected Logger log = LoggerFactory.getLogger(getClass());

	public LockedComboBoxTableCell(boolean freeze, S... items) {
		super(items);
		if (freeze) {
			freezeCell();
		}
	}

	/** The listener this cell keeps on the table's horizontal scroll bar. */
	private ChangeListener<Number> scrollListener;

	private void freezeCell() {
		Platform.runLater(() -> {
			try {
				ScrollBar scrollBar = (ScrollBar) getTableView()
						.queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
				Region headerNode = (Region) getTableView().lookup("#" + getTableColumn().getId());
				double position = scrollBar.getValue();
				// Applies the offset already in effect, since the listener only reacts to later
				// changes.
				cellToFront(position);
				// The field keeps this lambda reachable while the cell lives, so the weak wrapper
				// below does not lose it.
				scrollListener = (observable, oldValue, newValue) -> {
					double doubleValue = newValue.doubleValue();
					headerNode.setTranslateX(doubleValue);
					headerNode.toFront();
					cellToFront(doubleValue);
				};
				// Held weakly, so a cell the table discards is not kept alive, nor moved, by the bar.
				scrollBar.valueProperty().addListener(new WeakChangeListener<>(scrollListener));
			} catch (Exception e) {
				log.trace("freezeCell : " + e.getMessage());
				e.printStackTrace();
			}

		});
	}

	/**
	 * Also shifts the comment node of a CommentTableRow, so the text under a frozen column stays
	 * in place with it.
	 */
	private void cellToFront(double position) {
		setTranslateX(position);
		this.toFront();
		TableRow<?> row = getTableRow();
		if (row instanceof CommentTableRow) {
			Node node = ((CommentTableRow) getTableRow()).getSelectedRowContent();
			if (node != null) {
				node.setTranslateX(position);
				node.toFront();
			}
		}
	}

}
