/*
 * Checks `CStoreHandler.writeDicomFile` on a dataset with a blank patient ID, a four-character
 * study date and no patient name or study time. The handler must still write a file whose name
 * uses an Unknown part for each of those four fields and ends with the SOP instance UID.
 */
package com.cybebex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class CStoreHandlerTest {
	@Test
	void missingOrShortValuesGetTheUnknownParts(@TempDir Path dir) throws Exception {
		final CStoreHandler handler = new CStoreHandler();
		// `dataDir` is set by reflection, pointing the output at the JUnit temporary folder.
		ReflectionTestUtils.setField(handler, "dataDir", dir.toString());
		final Attributes ds = new Attributes();
		ds.setString(Tag.SOPClassUID, VR.UI, UID.UltrasoundImageStorage);
		ds.setString(Tag.SOPInstanceUID, VR.UI, "1.2.9");
		ds.setString(Tag.PatientID, VR.LO, " ");
		ds.setString(Tag.StudyDate, VR.DA, "2026");
		final Attributes fmi = handler.writeDicomFile(ds, "2026-12-17 10:00:00");
		// The returned file meta information must name explicit VR little endian as its transfer
		// syntax.
		assertEquals(UID.ExplicitVRLittleEndian, fmi.getString(Tag.TransferSyntaxUID));
		assertTrue(new File(dir.toFile(), "UnknownPatientID_UnknownPatientName_UnknownStudyDate_UnknownStudyTime_1.2.9.dcm").isFile());
	}
}
