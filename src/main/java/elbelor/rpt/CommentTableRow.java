package elbelor.rpt;

import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.TableRow;

/**
 * A table row that shows a content node, such as the row's comment, below its cells
 * (CommentTableRowSkin lays it out).
 */
public class CommentTableRow<T> extends TableRow<T> {
	private final Node selectedRowContent;

	public CommentTableRow(Node selectedRowContent) {
		this.selectedRowContent = selectedRowContent;
	}

	public Node getSelectedRowContent() {
		return selectedRowContent;
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new CommentTableRowSkin<>(this);
	}
}
