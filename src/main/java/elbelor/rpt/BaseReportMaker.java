package elbelor.rpt;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Holds a report's item tree. Edits made in the report view go into an item's additional text and
 * raise needUpdate, so the report is drawn again.
 */
public class BaseReportMaker {
	public BooleanProperty needUpdate = new SimpleBooleanProperty(false);

	protected RMItem root;

	public BaseReportMaker(RMItem root) {
		this.root = root;
	}

	/** The item of that name, parent before children; null when there is none. */
	public RMItem Find(String item_name) {
		return root == null ? null : root.find(item_name);
	}

	/** Sets the named item's additional text; false when there is no such item. */
	public boolean UpdateAdditionalText(String item_name, String text) {
		RMItem item = Find(item_name);
		if (item == null)
			return false;
		item.additional_text.set(text);
		return true;
	}
}
