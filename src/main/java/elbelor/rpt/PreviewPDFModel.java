/*
 * Opens a PDF with PDFBox to render its pages as AWT or JavaFX images for preview, and separately
 * wraps a PDF file into a DICOM Encapsulated PDF object. loadPDF closes any earlier document, then
 * sets the document, renderer and bLoaded together; every rendering method returns null while no
 * renderer exists. close drops the renderer, closes the document and clears bLoaded. Rendering
 * errors are rethrown as UncheckedIOException, while the static Pdf2dcm uses no instance state and
 * reports every failure by returning false.
 */
package elbelor.rpt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import elbelor.dcm.DcmDataSet;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;
import elbelor.util.VideoUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewPDFModel {

	protected static Logger log = LoggerFactory.getLogger(PreviewPDFModel.class);
	/**
	 * A PDF unit is 1/72 inch, so zoom 1 renders a page at its point size; zoom 2 gives 144 DPI.
	 */
	final float DEFAULT_DPI = 72;

	private PDDocument document = null;
	private PDFRenderer renderer = null;
	/**
	 * Set only after both the document and renderer exist, and cleared by close.
	 */
	boolean bLoaded=false;

	/**
	 * constructor does not set PDF.
	 */
	public PreviewPDFModel() {
	}
	/**
	 * @param fname
	 * throws UncheckedIOException
	 */
	public PreviewPDFModel(String fname) {
		loadPDF(fname);
	}

	public int numPages() {
		if( document==null) {
			return 0;
		}
		// Counts the pages of the open document; 0 above means nothing is loaded.
		return document.getPages().getCount();
	}

	public void close() {
		if( renderer!=null) {
			renderer = null;
		}
		// If closing fails the error is only printed, and the fields are still cleared so the
		// model reads as unloaded.
		if( document!=null) {
			try {
				document.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			document = null;
		}
		bLoaded = false;
	}

	/**
	 * throws UncheckedIOException
	 */
	public BufferedImage getBufferedImage(int page) {

			if (renderer == null) {
				return null;
			}

			try {
		        // The page index is zero-based; this overload renders at scale 1, that is 72 DPI.
		        return renderer.renderImage(page);
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new UncheckedIOException("PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
			}
	}

	/**
	 * throws UncheckedIOException
	 */
	public BufferedImage getFirstpageBufferedImage() {

			if (renderer == null) {
				return null;
			}

			try {
		        BufferedImage pageImage = renderer.renderImage(0);

				// Draws straight onto the rendered page, so the returned image is a placeholder
				// rather than a faithful first page.
				Graphics2D g = (Graphics2D) pageImage.getGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Color.black);

				URL urlImage = this.getClass().getClassLoader().getResource( "res/img/pdf.png");
				BufferedImage imgPlayIcon = ImageIO.read(urlImage);

				// Centres the icon: a 612-pixel-wide page and a 64-pixel icon give x = (612 - 64)
				// / 2 = 274.
				int centerx = (int) ((pageImage.getWidth() - imgPlayIcon.getWidth(null)) / 2.0);
				int centery = (int) ((pageImage.getHeight() - imgPlayIcon.getHeight(null)) / 2.0);
				g.drawImage(imgPlayIcon, centerx, centery, null);
				// The text box starts twice the icon height from the top and runs to the bottom;
				// with a 64-pixel icon it spans y = 128 to the page height.
				VideoUtil.drawCenteredString(g, "Use the right-click menu \nto open with external viewer"
					, new Rectangle(0, imgPlayIcon.getHeight(null)*2, pageImage.getWidth(), pageImage.getHeight()-imgPlayIcon.getHeight(null)*2)
					, new Font("Arial", Font.PLAIN, 24));

				g.dispose();
		        return pageImage;
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new UncheckedIOException("PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
			}
	}

    /**
     * throws UncheckedIOException
     */
    public Image getImage(int page, float zoom) {

			if (renderer == null) {
				return null;
			}
	        BufferedImage pageImage;
			try {
				// Resolution scales with zoom: zoom 1.5 gives 108 DPI, so a 612-point-wide page
				// becomes 918 pixels wide.
				pageImage = renderer.renderImageWithDPI(page, DEFAULT_DPI*zoom);
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new UncheckedIOException("PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
			}
	        return SwingFXUtils.toFXImage(pageImage, null);
    }
    /**
     * throws UncheckedIOException
     */
    public VBox getImageViewer(int page, float zoom) {
		// Needs a loaded PDF, since the image from getImage is sized without a null check.
		ImageView imageView = new ImageView();
		imageView.setPreserveRatio(true);
		Image image = getImage(page, zoom);
		imageView.setImage(image);
		// Fit size equals the rendered pixel size, so the view shows the page at exactly the
		// resolution getImage chose.
		imageView.setFitWidth(image.getWidth());
		imageView.setFitHeight(image.getHeight());

		VBox vbox = new VBox();
		vbox.getChildren().add(imageView);

		return vbox;
    }

	public void loadPDF(String fname) {
		// A document loaded before is closed first.
		close();
		try {
			File pdfFile = new File(fname);
			// PDDocument.load reads the whole file and throws IOException for a missing or
			// unreadable PDF.
			document = PDDocument.load(pdfFile);
			renderer = new PDFRenderer(document);
			bLoaded = true;
		} catch (IOException ex) {
			// The fields are still unassigned here, so close() leaves the model unloaded.
			close();
			throw new UncheckedIOException( String.format("PreviewPDFModel throws IOException. path = %s", fname), ex);
		}
	}
	/**
	 * Writes a DICOM file at strDCMpath that embeds the PDF, copying patient and study fields from
	 * smo and adding it as a new series. The study model, series UID and an existing PDF path are
	 * checked first, and each failure logs and returns false; strDCMpath is not checked before the
	 * stream opens it.
	 */
	public static boolean Pdf2dcm( StudyModel smo, String strSeriesUid, int maxSeriesNo, String strPDFpath, String strDCMpath ) {

		if( smo==null ) {
			log.trace("pdf2dcm : smo is null");
			return false;
		}
		if( strSeriesUid==null || strSeriesUid.isBlank() ) {
			log.trace("pdf2dcm : series uid is empty");
			return false;
		}
		if( strPDFpath==null || strPDFpath.isBlank() ) {
			log.trace("pdf2dcm : pdf file path is empty");
			return false;
		}
		File srcFile = new File(strPDFpath);
		if( !srcFile.exists() ) {
			log.trace("pdf2dcm : pdf file is not exist");
			return false;
		}

		File destFile = new File(strDCMpath);
		// try-with-resources closes the stream on every path, including when an exception turns
		// into a false return.
		try (DicomOutputStream dos = new DicomOutputStream(destFile)){
			Attributes dcm = new Attributes();

			dcm.setString(Tag.SpecificCharacterSet		, VR.CS, "ISO_IR 192"); // utf-8 (ISO IR 192)
			dcm.setString(Tag.PatientID						, VR.LO, smo.getPid());
			dcm.setString(Tag.PatientName					, VR.PN, smo.getPnm());
			dcm.setString(Tag.PatientBirthDate		, VR.DA, smo.getBirthdate());
			dcm.setString(Tag.PatientSex					, VR.CS, smo.getSex());
			// Study date and time come in display form and are converted to DICOM DA and TM below;
			// if parsing fails, including for null, the raw string is stored instead.
			String sdate = smo.getStddt();
			String stime = smo.getStdtm();
			SimpleDateFormat ft, ft2;
			ft = new SimpleDateFormat ("yyyy-MM-dd");
			ft2 = new SimpleDateFormat ("yyyyMMdd");
			Date date;
			try {
				date = ft.parse(sdate);
				dcm.setString(Tag.StudyDate					, VR.DA, ft2.format(date));
			} catch (Exception e) {
				e.printStackTrace();
				dcm.setString(Tag.StudyDate					, VR.DA, sdate);
			}

			ft = new SimpleDateFormat ("HH:mm");
			// A time such as 09:30 parsed with HH:mm becomes 093000.000000 here.
			ft2 = new SimpleDateFormat ("HHmmss.000000");
			try {
				Date time = ft.parse(stime);
				dcm.setString(Tag.StudyTime					, VR.TM, ft2.format(time));
			} catch (Exception e) {
				e.printStackTrace();
				dcm.setString(Tag.StudyTime					, VR.TM, stime);
			}

			dcm.setString(Tag.ReferringPhysicianName		, VR.PN, smo.getRefPhysicianName());
			dcm.setString(Tag.AccessionNumber		, VR.SH, smo.getAcsno());
			dcm.setString(Tag.StudyInstanceUID			, VR.UI, smo.getStdinstuid());
			dcm.setString(Tag.SeriesInstanceUID			, VR.UI, strSeriesUid);
			// A new SOP instance UID is made on each call, so repeated conversions of the same PDF
			// give distinct instances.
			String strSopIUid = UIDUtils.createUID();
			dcm.setString(Tag.SOPInstanceUID				, VR.UI, strSopIUid);
			// Next free series number, never below 1: maxSeriesNo 3 gives "4", and -5 gives "1".
			dcm.setString(Tag.SeriesNumber				, VR.IS, Integer.toString(Math.max(maxSeriesNo+1, 1)) );
			dcm.setString(Tag.Modality						, VR.CS, smo.getModality());
			dcm.setString(Tag.OperatorsName				, VR.PN, smo.getOperatorName());
			dcm.setString(Tag.Manufacturer				, VR.LO, smo.getManufacturer());
			dcm.setString(Tag.ConversionType				, VR.CS, "SD");
			dcm.setString(Tag.MIMETypeOfEncapsulatedDocument, VR.LO, "application/pdf");
			dcm.setString(Tag.SOPClassUID					, VR.UI, UID.EncapsulatedPDFStorage);

			dcm.setString(Tag.InstanceNumber				, VR.IS, "1");

			ft = new SimpleDateFormat ("yyyyMMdd_HHmmss");
			String timeStamp = ft.format(new Date());
			String strTitle = "BUS Report " + smo.getPid() + " " + smo.getPnm() + " " + timeStamp;
			dcm.setString(Tag.DocumentTitle				, VR.ST, strTitle);

			dcm.setString(Tag.BurnedInAnnotation				, VR.CS, "YES");

			// Builds ReferencedSeriesSequence by grouping images that share a series UID: a new
			// series item opens only when the UID differs from the previous image's, so images of
			// one series must be consecutive to end up in one item. The "Undefined" starting value
			// makes the first image open an item.
			if( smo.getSis()!=null && smo.getSis().getSims()!=null ) {
				String prevSrsUID = "Undefined";
				Sequence seqRefSrs = dcm.newSequence(Tag.ReferencedSeriesSequence, 0);
				Sequence seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
				Attributes attRefSrsItem = new Attributes();
				for (SeriesImageModel sim : smo.getSis().getSims()) {
					DcmDataSet ds = sim.getDs();
					// Missing values fall back to empty strings rather than null.
					String srsUID = ds.findValue("SeriesInstanceUID","");
					if( !srsUID.equals(prevSrsUID) ){
						prevSrsUID = srsUID;
						attRefSrsItem = new Attributes();
						attRefSrsItem.setString(Tag.SeriesInstanceUID, VR.UI, srsUID);
						seqRefImg = attRefSrsItem.newSequence(Tag.ReferencedImageSequence, 0);
						seqRefSrs.add(attRefSrsItem);
					}
					Attributes attRefImgItem = new Attributes();
					attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID",""));
					attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID",""));
					seqRefImg.add(attRefImgItem);
				}
				// A second, flat top-level ReferencedImageSequence listing every image in list
				// order, regardless of the series grouping above.
				seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
				for (SeriesImageModel sim : smo.getSis().getSims()) {
					DcmDataSet ds = sim.getDs();
					Attributes attRefImgItem = new Attributes();
					attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID",""));
					attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID",""));
					seqRefImg.add(attRefImgItem);
				}
			}

			// The whole PDF is read into memory and stored as the OB EncapsulatedDocument value.
			byte[] arrPdf = Files.readAllBytes(srcFile.toPath());
			dcm.setBytes(Tag.EncapsulatedDocument, VR.OB, arrPdf);
			// Preamble and file meta information, so DICOM readers recognise the file.
			dos.writeDataset(dcm.createFileMetaInformation(UID.ExplicitVRLittleEndian), dcm);
			dos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			log.warn("pdf2dcm : DicomOutputStream erro. {}", e);
			return false;
		}

	}	// end of Pdf2dcm
}
