/*
 * Shows each LoadedReport in a list or combo cell as a 16-pixel icon with a tooltip, followed by
 * the creation time and either the report writer or an unsaved mark. The icon and tooltip depend
 * on the report version and on whether signature and certificate PEM are both present. One
 * ImageView per cell is reused across updates, and empty cells clear both the graphic and the
 * text.
 */
package elbelor.rpt;

import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ReportComboCell extends ListCell<LoadedReport> {
    private final ImageView view = new ImageView();

    public ReportComboCell() {
        view.setPreserveRatio(true);
        view.setFitWidth(16);
    }

	@Override
	protected void updateItem(LoadedReport item, boolean empty) {
		super.updateItem(item, empty);
		if (item != null && !empty) {
			String strVersion = item.getVersion();
			String strCertSignature = item.getSignature();
			String strCertPem = item.getPem();
			// Matches the exact status phrase, ignoring case only.
			boolean bTemporary = item.getStatus().equalsIgnoreCase("temporary and unsaved");

			// Only v1 reports are split into certified and not certified, and certified needs both
			// signature and PEM non-blank.
			if (strVersion.equalsIgnoreCase("v1")) {
				if (!strCertSignature.isBlank() && !strCertPem.isBlank()) {
					// Each update loads the icon again from the classpath root.
					view.setImage(new Image("/ico/report_cert_16.png"));
					Tooltip.install(view, new Tooltip("BUS Report (certified)"));
				} else {
					view.setImage(new Image("/ico/report_nocert_16.png"));
					Tooltip.install(view, new Tooltip("BUS Report (not certified)"));
				}
			} else {
				view.setImage(new Image("/ico/report_16.png"));
				Tooltip.install(view, new Tooltip("BUS Report"));
			}
			setGraphic(view);
			
			String strCreated = item.getCreated();
			String strReportWriter = item.getReportWriter();
			// Unsaved reports show the creation time with "(unsaved)" in place of the writer.
			if (bTemporary) {
				setText(String.format("%s (unsaved)", strCreated));
			} else {
				setText(String.format("%s %s", strCreated, strReportWriter));
			}
		} else {
			setGraphic(null);
			setText(null);
		}
	}
}
