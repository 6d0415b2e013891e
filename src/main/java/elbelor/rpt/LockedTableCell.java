/*
 * Keeps a table cell, and its column header, pinned in place while the table scrolls horizontally.
 * When built with freeze true, the cell waits one pulse on the FX thread, finds the table's
 * horizontal scroll bar and the header node whose CSS id matches the column id, and shifts both by
 * the bar's value on every change. For CommentTableRow rows, the row's selected content is shifted
 * with the cell. updateItem shows String items as text and clears the cell for empty or null
 * items.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockedTableCell<T, S> extends TableCell<T, S> {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public LockedTableCell(boolean freeze) {
		if (freeze) {
			freezeCell();
		}
	}

	@Override
    public void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);

        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
        	// Only String items set the text; an item of another type leaves the text and graphic
        	// from the previous update.
        	if( item instanceof String) {
        		this.setText((String)item);
        	}
        }

    }

	/** The listener this cell keeps on the table's horizontal scroll bar. */
	private ChangeListener<Number> scrollListener;

	private void freezeCell() {
		// Deferred with runLater because a freshly constructed cell has no table or column yet;
		// any failure in these lookups, such as a null table or header, is only logged and
		// printed.
		Platform.runLater(() -> {
			try {
				ScrollBar scrollBar = (ScrollBar) getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
				// The header is found with an id selector, so the column needs an id that matches
				// its header node.
				Region headerNode = (Region) getTableView().lookup("#" + getTableColumn().getId());

				// Applies the current offset at once, so a cell created while the table is already
				// scrolled lines up before the bar moves again.
				double dTranslateX = scrollBar.getValue();
				cellToFront(dTranslateX);
				// keep the column header and the cell pinned while scrolling horizontally
				scrollListener = (observable, oldValue, newValue) -> {
					double dvalue=newValue.doubleValue();
					headerNode.setTranslateX(dvalue);
					headerNode.toFront();
					cellToFront(dvalue);
				};
				// Held weakly, so a cell the table discards is not kept alive, nor moved, by the bar.
				scrollBar.valueProperty().addListener(new WeakChangeListener<>(scrollListener));
			} catch (Exception e) {
				log.trace("freezeCell :" + e.getMessage());
				e.printStackTrace();
			}

		});
	}

	/**
	 * Translating by the scroll value cancels the scroll, and toFront draws the cell over the
	 * cells that slide beneath it.
	 */
	private void cellToFront(double dTranslateX) {
		this.setTranslateX(dTranslateX);
		toFront();

		TableRow<?> row = getTableRow();
		if(row instanceof CommentTableRow) {
			Node selectedRowContent = ((CommentTableRow)getTableRow()).getSelectedRowContent();
			if( selectedRowContent!=null) {
				selectedRowContent.setTranslateX(dTranslateX);
				selectedRowContent.toFront();
			}
		}
	}
}
