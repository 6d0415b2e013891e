/*
 * Provides a checkbox table cell that, when frozen, stays in place while the table scrolls
 * sideways. freezeCell runs later on the FX thread, finds the table's horizontal scroll bar and
 * the column header by the column's id, and applies the current scroll offset at once. Each scroll
 * change then shifts the header, the cell and any comment node of a CommentTableRow by the new
 * scroll value.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.Region;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockedCheckBoxTableCell<T, S> extends CheckBoxTableCell<T, S> {
	protected Logger log = LoggerFactory.getLogger(getClass());
	public LockedCheckBoxTableCell(Callback<Integer, ObservableValue<Boolean>> call,boolean freeze) {
		super(call);
		if (freeze) {
			freezeCell();
		}
	}

	/** The listener this cell keeps on the table's horizontal scroll bar. */
	private ChangeListener<Number> scrollListener;

	private void freezeCell() {
		 Platform.runLater(
			      () -> {
			         try{
			           ScrollBar scrollBar = (ScrollBar) getTableView().queryAccessibleAttribute(
			              AccessibleAttribute.HORIZONTAL_SCROLLBAR );
			      Region headerNode = (Region) getTableView().lookup("#"+getTableColumn().getId());
			      double position=scrollBar.getValue();
			      cellToFront(position);
			      // The field keeps this lambda strongly reachable for as long as the cell is,
			      // which the weak wrapper below needs.
			      scrollListener = (observable, oldValue, newValue) -> {
			           double doubleValue = newValue.doubleValue();
			           headerNode.setTranslateX(doubleValue);
			           headerNode.toFront();
			          cellToFront(doubleValue);
			      };
			      // Held weakly, so a cell the table discards is not kept alive, nor moved, by the bar.
			      scrollBar.valueProperty().addListener(new WeakChangeListener<>(scrollListener));
			  } catch(Exception e ){
				  // A failure is only logged and printed, and the cell is left unfrozen.
				  log.trace("freezeCell :"+ e.getMessage());
			      e.printStackTrace();
			  }


			});
	}
	/**
	 * Translating by the scroll value cancels the scroll offset, so the cell stays over the same
	 * part of the view; toFront keeps it drawn above cells that scroll under it. The row's comment
	 * node gets the same offset, so it stays fixed along with the cell.
	 */
	private void cellToFront(double position) {
		setTranslateX(position);
		this.toFront();
		TableRow<?> row = getTableRow();
		if(row instanceof CommentTableRow) {
			Node node=((CommentTableRow)getTableRow()).getSelectedRowContent();
			if(node!=null) {
				node.setTranslateX(position);
				node.toFront();
			}
		}
	}
}
