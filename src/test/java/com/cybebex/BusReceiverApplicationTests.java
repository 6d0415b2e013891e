/*
 * Integration tests for a DICOM receiver started by Spring. setUp resets the settings file, the
 * REG_STORE file and the received folder, then runs Initializer twice: the first run writes the
 * bundled settings and the second must keep the edited ones. The tests then talk to the running
 * receiver on port 11199 with the edited AE title, using echoscu, storescu and a raw association.
 * Received files are read back from DATA.
 */
package com.cybebex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.util.FileSystemUtils;

import com.cybebex.constant.Constant;
import com.cybebex.util.Initializer;
import com.cybebex.util.ResourceExtractor;
import com.cybebex.util.WindowsRegistry;

@SpringBootTest
class BusReceiverApplicationTests {
	/**
	 * Sits beside the program; setUp deletes it so the bundled copy is written fresh.
	 */
	private static final File CONFIG = new File(ResourceExtractor.getExeDir(), Constant.CONFIG_FILE_NAME);
	private static final File DATA = new File(ResourceExtractor.getExeDir(), "received");

	/**
	 * This runs before the Spring context starts, so beans that create AWT components see headless
	 * mode switched off.
	 */
	@BeforeAll
	public static void setUp() throws Exception {
		System.setProperty(Constant.HEADLESS_KEY, Constant.HEADLESS_VALUE);
		// first start: the bundled settings are written beside the program; a user then edits them
		Files.deleteIfExists(CONFIG.toPath());
		// If REG_STORE is unset, getenv returns null and the File constructor throws
		// NullPointerException, so these tests need that variable.
		new File(System.getenv("REG_STORE")).delete();
		FileSystemUtils.deleteRecursively(DATA);
		Initializer.initialize();
		final String bundled = Files.readString(CONFIG.toPath());
		// Checks the bundled default port before the edit below, which depends on that exact text.
		assertTrue(bundled.contains("network.port=11112"));
		// Moves the receiver to port 11199, renames the AE and points storage at DATA, so the
		// tests below look in the right place.
		Files.writeString(CONFIG.toPath(), bundled.replace("11112", "11199").replace("ae.title=BUSRECEIVER", "ae.title=EDITEDAE")
				.replace("data.dir=data", "data.dir=" + DATA.getAbsolutePath()));
		// Runs a second time over the edited file to prove that existing settings are not
		// overwritten.
		Initializer.initialize();
		TestSupport.closeDialogs();
	}

	@Test
	void contextLoads() throws Exception {
		assertTrue(Files.readString(CONFIG.toPath()).contains("EDITEDAE"), "an edited file is kept");
		// List equality checks order, so the two initialize calls together must log exactly these
		// two messages.
		assertEquals(Arrays.asList("First instance but missing autostart registry entry.", "Successfully enabled AutoStart in registry"), TestSupport.MESSAGES);
		assertTrue(WindowsRegistry.keyExists());
		assertEquals(0, TestSupport.run("echoscu", "-aec", "EDITEDAE", "127.0.0.1", "11199"));
		// The old bundled title is refused, so only the edited title is accepted.
		assertNotEquals(0, TestSupport.run("echoscu", "-aec", "BUSRECEIVER", "127.0.0.1", "11199"));
	}

	@Test
	void storesReceivedImagesNamedFromPatientAndStudy(@org.junit.jupiter.api.io.TempDir Path tmp) throws Exception {
		// The name holds '/', ':' and '_', none of which may reach the stored file name.
		final File a = image(tmp, "1.2.3.1", "P001", "Doe/John:_Jr", UID.ExplicitVRLittleEndian);
		// This image has no PatientID and uses the other transfer syntax.
		final File b = image(tmp, "1.2.3.2", null, "Roe^Jane", UID.ImplicitVRLittleEndian);
		assertEquals(0, TestSupport.run("storescu", "-aec", "EDITEDAE", "127.0.0.1", "11199", a.getPath(), b.getPath()));

		// The name is PatientID, the name with non-letters removed, the study date, the time with
		// its fraction dropped, then the UID: "Doe/John:_Jr" becomes DoeJohnJr and "101530.25"
		// becomes 101530.
		final File storedA = new File(DATA, "P001_DoeJohnJr_20261201_101530_1.2.3.1.dcm");
		// A missing PatientID is written as UnknownPatientID.
		final File storedB = new File(DATA, "UnknownPatientID_RoeJane_20261201_101530_1.2.3.2.dcm");
		assertTrue(storedA.isFile() && storedB.isFile(), Arrays.toString(DATA.list()));
		try (DicomInputStream in = new DicomInputStream(storedB)) {
			final Attributes stored = in.readDataset();
			assertEquals("Roe^Jane", stored.getString(Tag.PatientName));
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, stored.getBytes(Tag.PixelData));
			// image() sets no Modality, so the receiver must add it.
			assertEquals(Constant.MODALITY_US, stored.getString(Tag.Modality));
		}
	}

	@Test
	void unreadableDataSetIsAnsweredWithAnErrorStatus() throws Exception {
		final AAssociateRQ rq = new AAssociateRQ();
		rq.setCalledAET("EDITEDAE");
		rq.addPresentationContext(new PresentationContext(1, UID.UltrasoundImageStorage, UID.ExplicitVRLittleEndian));
		final Connection remote = new Connection();
		remote.setHostname("127.0.0.1");
		remote.setPort(11199);
		// Offers one presentation context, which the request below uses.
		final Association as = new ApplicationEntity("TESTSCU").connect(new Connection(), remote, rq);
		// an element whose length runs past the end of the data
		final DimseRSP rsp = as.cstore(UID.UltrasoundImageStorage, "1.2.3.3", 0, (out, ts) -> out.write(new byte[] { 0x10, 0, 0x20, 0, 'L', 'O', 40, 0, 'P' }), UID.ExplicitVRLittleEndian);
		as.release();
		// Falls back to -1 if the response has no status, which fails the check.
		assertEquals(Status.CannotUnderstand, rsp.getCommand().getInt(Tag.Status, -1));
	}

	/**
	 * Builds a minimal ultrasound image with 4 pixel bytes and leaves out PatientID when it is
	 * null.
	 */
	static File image(final Path dir, final String iuid, final String patientId, final String patientName, final String tsuid) throws Exception {
		final Attributes ds = new Attributes();
		ds.setString(Tag.SOPClassUID, VR.UI, UID.UltrasoundImageStorage);
		ds.setString(Tag.SOPInstanceUID, VR.UI, iuid);
		ds.setString(Tag.StudyDate, VR.DA, "20261201");
		ds.setString(Tag.StudyTime, VR.TM, "101530.25");
		if (patientId != null)
			ds.setString(Tag.PatientID, VR.LO, patientId);
		ds.setString(Tag.PatientName, VR.PN, patientName);
		ds.setBytes(Tag.PixelData, VR.OB, new byte[] { 1, 2, 3, 4 });
		final File f = dir.resolve(iuid + ".dcm").toFile();
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			// The tsuid placed in the file meta decides which encoding the dataset is written in.
			out.writeDataset(Attributes.createFileMetaInformation(iuid, UID.UltrasoundImageStorage, tsuid), ds);
		}
		return f;
	}
}
