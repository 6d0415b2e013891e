/*
 * Lays out a table row that carries an extra node under its cells, taken from
 * CommentTableRow.getSelectedRowContent(). The constructor adds that node as a child of the skin,
 * the height methods add its height to the row's own height, and layoutChildren first lays out the
 * cells and then places the node across the bottom of the row. The max and preferred height paths
 * skip a Label or EditableLabel whose text is empty, so such a row keeps its plain height.
 */
package elbelor.rpt;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.skin.TableRowSkin;

public class CommentTableRowSkin<T> extends TableRowSkin<T> {
	protected CommentTableRow<T> row;

	public CommentTableRowSkin(CommentTableRow<T> row) {
		super(row);
		this.row = row;
		// Insets are top, right, bottom, left; with the constants at 0 here this leaves only a
		// 2-pixel bottom padding.
		row.setPadding(new Insets(WHOLE_HEIGHT, PADDING_TOP, 2, PADDING_TOP));
		getChildren().add(row.getSelectedRowContent());
	}

	protected final int WHOLE_HEIGHT = 0;
	protected final int PADDING_TOP = 0;
	protected final int COMMENT_HEIGHT = 20;
	protected final int COMMENT_BOTTOM_GAP = 8;
	protected final int COMMENT_LEFT_GAP = 75;

	@Override
	protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset,
			double leftInset) {
		double addedHeight = 0;
		Node n = row.getSelectedRowContent();
		if (n != null) {
			if (n instanceof Label && ((Label) n).getText().isEmpty()) {
				addedHeight = 0;
			} else if (n instanceof EditableLabel && ((EditableLabel) n).getText().isEmpty()) {
				addedHeight = 0;
			} else {
				// A non-empty comment node adds its own max height for the given width to the
				// row's.
				addedHeight = row.getSelectedRowContent().maxHeight(width);
			}
		}
		return super.computeMaxHeight(width, topInset, rightInset, bottomInset, leftInset) + addedHeight;
	}

	@Override
	protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset,
			double leftInset) {
		int addedHeight = 0;
		Node node = row.getSelectedRowContent();
		if (node != null) {
			addedHeight = 0;

			if (node instanceof Label) {
				String text = ((Label) node).getText();
				if (text == null || text.isEmpty()) {
					addedHeight = 0;
				}
			}
			if (node instanceof EditableLabel) {
				String text = ((EditableLabel) node).getText();
				if (text == null || text.isEmpty()) {
					addedHeight = 0;
				}
			}
		}
		// The top padding is WHOLE_HEIGHT minus the added height; with both at 0 it resets the row
		// to the constructor's insets.
		row.setPadding(new Insets(WHOLE_HEIGHT - addedHeight, PADDING_TOP, 2, PADDING_TOP));
		return super.computeMinHeight(width, topInset, rightInset, bottomInset, leftInset) + addedHeight;
	}

	@Override
	protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset,
			double leftInset) {
		double addedHeight = 0;
		Node n = row.getSelectedRowContent();
		if (n != null) {
			if (n instanceof Label && ((Label) n).getText().isEmpty()) {
				addedHeight = 0;
			} else if (n instanceof EditableLabel && ((EditableLabel) n).getText().isEmpty()) {
				addedHeight = 0;
			} else {
				addedHeight = row.getSelectedRowContent().prefHeight(width);
			}
		}
		return super.computePrefHeight(width, topInset, rightInset, bottomInset, leftInset) + addedHeight;
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		// The base class's preferred height excludes the comment node, so it marks where the cells
		// end.
		final double rowHeight = super.computePrefHeight(w, snappedTopInset(), snappedRightInset(), snappedBottomInset(),
				snappedLeftInset());
		super.layoutChildren(x, y, w, h);
		// Example: with y = 0 and a cell height of 24, the node spans from x = 75 to the row's
		// right edge, starts at y = 16 and is 20 high, overlapping the last 8 pixels of the cells.
		row.getSelectedRowContent().resizeRelocate(COMMENT_LEFT_GAP, y + rowHeight - COMMENT_BOTTOM_GAP,
				w - COMMENT_LEFT_GAP, COMMENT_HEIGHT);
	}
}
