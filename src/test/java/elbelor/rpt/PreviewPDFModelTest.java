/*
 * Saves a two-page PDF with PDFBox into the temporary folder, which both tests use. The first
 * renders its pages through PreviewPDFModel and compares the decorated thumbnail with the plain
 * first page. The second wraps the file in a DICOM object with Pdf2dcm and reads the result back,
 * both through the external dcmdump tool and through dcm4che.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.FxSupport;
import elbelor.dcm.DcmDataSet;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;

class PreviewPDFModelTest {
	@TempDir
	Path tmp;

	/**
	 * Each call writes two blank pages to the same report.pdf and returns its path.
	 */
	String twoPagePdf() throws Exception {
		File f = tmp.resolve("report.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.addPage(new PDPage());
			doc.save(f);
		}
		return f.getPath();
	}

	@Test
	void pagesRenderAndThumbnailCarriesIconAndText() throws Exception {
		FxSupport.start();
		PreviewPDFModel pdf = new PreviewPDFModel(twoPagePdf());
		assertEquals(2, pdf.numPages());
		// Doubling the second argument doubles the rendered width, within one pixel of rounding.
		assertEquals(2 * pdf.getImage(1, 1).getWidth(), pdf.getImage(1, 2).getWidth(), 1);
		BufferedImage thumb = pdf.getFirstpageBufferedImage();
		BufferedImage plain = pdf.getBufferedImage(0);
		assertEquals(0xc0392b, thumb.getRGB(thumb.getWidth() / 2, thumb.getHeight() / 2) & 0xffffff, "the PDF icon in the middle");
		int changed = 0;
		// Compares every second pixel of every second row from row 128 down, and skips rows within
		// 40 of the vertical middle so the icon is not counted; more than 50 differing samples
		// mean the text was drawn.
		for (int y = 128; y < thumb.getHeight(); y += 2)
			for (int x = 0; x < thumb.getWidth(); x += 2)
				if (thumb.getRGB(x, y) != plain.getRGB(x, y) && Math.abs(y - thumb.getHeight() / 2) > 40)
					changed++;
		assertTrue(changed > 50, "the hint text is drawn");
		pdf.close();
		// After close the model reports no pages, and a missing file fails at construction with an
		// unchecked exception.
		assertEquals(0, pdf.numPages());
		assertThrows(UncheckedIOException.class, () -> new PreviewPDFModel(tmp.resolve("none.pdf").toString()));
	}

	@Test
	void pdf2dcmWritesAnEncapsulatedPdf() throws Exception {
		String pdfPath = twoPagePdf();
		StudyModel smo = new StudyModel();
		smo.setPid("P001");
		smo.setPnm("Doe^Jane");
		smo.setStdinstuid("1.2.3");
		smo.setStddt("20261201");
		smo.setStdtm("101530");
		smo.setModality("US");
		// Three images in two series, with the first series holding two of them.
		for (String[] img : new String[][] { { "1.2.3.10", "1.2.3.10.1" }, { "1.2.3.10", "1.2.3.10.2" }, { "1.2.3.20", "1.2.3.20.1" } }) {
			Attributes a = new Attributes();
			a.setString(Tag.SeriesInstanceUID, VR.UI, img[0]);
			a.setString(Tag.SOPClassUID, VR.UI, UID.UltrasoundImageStorage);
			a.setString(Tag.SOPInstanceUID, VR.UI, img[1]);
			smo.getSis().getSims().add(new SeriesImageModel(new DcmDataSet(a), null));
		}
		String dcm = tmp.resolve("report.dcm").toString();
		// The series number passed is 4, and the dump below expects 5 in (0020,0011), so the
		// written value is one more than the argument.
		assertTrue(PreviewPDFModel.Pdf2dcm(smo, "1.2.3.99", 4, pdfPath, dcm));

		// The dcmdump executable must be on the PATH, and each expected fragment is searched for
		// in its text output. The expected time keeps the hours and minutes of the study time but
		// shows the seconds as zero.
		String dump = new String(new ProcessBuilder("dcmdump", dcm).start().getInputStream().readAllBytes());
		for (String expected : new String[] { "(0002,0010) UI =LittleEndianExplicit", "(0010,0020) LO [P001]", "(0008,0020) DA [20261201]", "(0008,0030) TM [101500.000000]", "(0020,000e) UI [1.2.3.99]",
				"(0020,0011) IS [5]", "=EncapsulatedPDFStorage", "(0008,1115) SQ", "[1.2.3.20.1]", "(0042,0012) LO [application/pdf]" })
			assertTrue(dump.contains(expected), expected + " in\n" + dump);
		try (DicomInputStream in = new DicomInputStream(new File(dcm))) {
			Attributes ds = in.readDataset();
			assertArrayEquals(Files.readAllBytes(Path.of(pdfPath)), ds.getBytes(Tag.EncapsulatedDocument));
			// Referenced series are grouped by series UID, while the top-level referenced image
			// sequence lists all three images.
			assertEquals(2, ds.getSequence(Tag.ReferencedSeriesSequence).size());
			assertEquals(2, ds.getSequence(Tag.ReferencedSeriesSequence).get(0).getSequence(Tag.ReferencedImageSequence).size());
			assertEquals(3, ds.getSequence(Tag.ReferencedImageSequence).size());
		}

		// A null study, a blank series UID, an empty PDF path and a missing PDF each make Pdf2dcm
		// return false instead of throwing.
		assertFalse(PreviewPDFModel.Pdf2dcm(null, "1.2.3.99", 4, pdfPath, dcm));
		assertFalse(PreviewPDFModel.Pdf2dcm(smo, " ", 4, pdfPath, dcm));
		assertFalse(PreviewPDFModel.Pdf2dcm(smo, "1.2.3.99", 4, "", dcm));
		assertFalse(PreviewPDFModel.Pdf2dcm(smo, "1.2.3.99", 4, tmp.resolve("none.pdf").toString(), dcm));
	}
}
