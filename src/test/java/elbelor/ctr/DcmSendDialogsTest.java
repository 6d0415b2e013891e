/*
 * End-to-end tests of the DICOM send dialogs against real processes. A dcmtk storescp acts as the
 * live PACS, a stub log server runs from stubs/, and a port that was free when chosen, with
 * nothing listening, acts as the dead server. `setUp` writes two small ultrasound images and a
 * qrservers.json naming the live and dead servers, points the log URL at the stub, starts JavaFX
 * and creates one host stage. The tests open the dialogs through `Example` and drive them on the
 * JavaFX thread. They check echo icons, upload status text, the files storescp received, the saved
 * settings and the log.
 */
package elbelor.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.Example;
import elbelor.FxSupport;
import elbelor.cmn.Config;
import elbelor.ctr.PopDcmSendController.ServerItem;
import elbelor.mod.QRServerModel;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;

/** The send dialogs opened as the example opens them: a live storescp and a closed port as servers. */
class DcmSendDialogsTest {
	@TempDir
	static Path tmp;
	static Process pacs, logServer;
	static Stage host;
	static List<String> files;
	static final UserModel USER = new UserModel("doctor1", "S-1");

	@BeforeAll
	static void setUp() throws Exception {
		Path cwd = Files.createDirectories(tmp.resolve("cwd"));
		// The dialogs' settings files are resolved against user.dir, so it must point at cwd
		// before `Config` is first used.
		System.setProperty("user.dir", cwd.toString());
		// Three ports come from free sockets. Nothing is ever started on `closed`, so connections
		// to it are refused.
		int pacsPort = FxSupport.freePort(), logPort = FxSupport.freePort(), closed = FxSupport.freePort();
		Files.createDirectories(tmp.resolve("pacs"));
		pacs = new ProcessBuilder("storescp", "-od", tmp.resolve("pacs").toString(), "-aet", "PACS", String.valueOf(pacsPort)).start();
		logServer = FxSupport.standIn("stubs/servers/StandInServer.java", String.valueOf(logPort), tmp.resolve("sessions").toString(), tmp.resolve("log.txt").toString());
		Config.getInstance().setString("common/server/Login_Report/connect", "http://127.0.0.1:" + logPort);
		// Only LIVE is saved as checked; DEAD points at the closed port.
		Files.writeString(cwd.resolve("qrservers.json"), "[{\"qrn\":\"LIVE\",\"aet\":\"PACS\",\"ip\":\"127.0.0.1\",\"port\":" + pacsPort + ",\"isUsed\":true},"
				+ "{\"qrn\":\"DEAD\",\"aet\":\"PACS\",\"ip\":\"127.0.0.1\",\"port\":" + closed + ",\"isUsed\":false}]");
		files = List.of(image("1.2.3.1"), image("1.2.3.2"));
		// Waits until storescp accepts connections before any dialog sends to it.
		FxSupport.awaitPort(pacsPort);
		FxSupport.start();
		host = FxSupport.onFx(Stage::new);
	}

	@AfterAll
	static void tearDown() {
		pacs.destroy();
		logServer.destroy();
	}

	static String image(String iuid) throws Exception {
		Attributes ds = new Attributes();
		ds.setString(Tag.SOPClassUID, VR.UI, UID.UltrasoundImageStorage);
		ds.setString(Tag.SOPInstanceUID, VR.UI, iuid);
		ds.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
		ds.setString(Tag.PatientID, VR.LO, "P001");
		ds.setString(Tag.PatientName, VR.PN, "Doe^Jane");
		ds.setString(Tag.Modality, VR.CS, "US");
		ds.setString(Tag.BodyPartExamined, VR.CS, "BREAST");
		File f = tmp.resolve(iuid + ".dcm").toFile();
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			// Each file gets file meta information with explicit VR little endian, so storescp and
			// dcmdump can read it.
			out.writeDataset(ds.createFileMetaInformation(UID.ExplicitVRLittleEndian), ds);
		}
		return f.getPath();
	}

	static void closeErrorBoxes() throws Exception {
		// Closes every showing window whose scene root is a `DialogPane`.
		FxSupport.run(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof javafx.scene.control.DialogPane).toList()
				.forEach(w -> ((Stage) w).close()));
	}

	static String dump(String file) throws Exception {
		Process p = new ProcessBuilder("dcmdump", file).start();
		// Returns dcmdump's whole output, in which tag values appear in brackets, as the
		// assertions expect.
		return new String(p.getInputStream().readAllBytes());
	}

	@Test
	void echoAndUploadToEachCheckedServer() throws Exception {
		PopDcmSendController ctr = FxSupport.onFx(() -> {
			PopDcmSendController c = Example.openDcmSend(host, false, USER, Example.studyOf(files));
			c.getStage().show();
			return c;
		});
		List<ServerItem> items = ctr.fxServerListView.getItems();
		assertEquals(2, items.size());
		// The first item, LIVE, comes checked and DEAD unchecked, as saved in qrservers.json.
		assertTrue(items.get(0).isSelected() && !items.get(1).isSelected(), "saved checkmarks");
		assertEquals("Image Count : 2", ctr.fxImgCntLbl.getText());

		// a third server takes the connection and never answers: the dialog stays usable meanwhile
		try (ServerSocket silent = new ServerSocket(0)) {
			// The silent socket completes TCP connections through its backlog but never accepts or
			// answers, so its echo hangs. Meanwhile the other two echoes must still finish.
			FxSupport.run(() -> items.add(ctr.new ServerItem(false, "SILENT", new ImageView(), new QRServerModel("SILENT", "PACS", "127.0.0.1", silent.getLocalPort(), false), new Text())));
			FxSupport.run(ctr.fxEchoBtn::fire);
			// `await` keeps polling only while it gets null, so false is mapped to null. The wait
			// ends once DEAD's icon is set.
			FxSupport.await(() -> items.get(1).getEchoResult().getImage() != null ? true : null);
			// Green marks a successful echo and red a failed one.
			assertTrue(items.get(0).getEchoResult().getImage().getUrl().endsWith("green.png"));
			assertTrue(items.get(1).getEchoResult().getImage().getUrl().endsWith("red.png"));
			assertNull(items.get(2).getEchoResult().getImage(), "still waiting for the silent server");
		}
		// Pressing echo again, while results are shown, clears the icons.
		FxSupport.run(ctr.fxEchoBtn::fire);
		assertNull(items.get(0).getEchoResult().getImage(), "Clear");

		FxSupport.run(() -> {
			// Checking DEAD as well makes two targets. LIVE succeeds and DEAD fails, so the status
			// reads 1/2.
			items.get(1).setSelected(true);
			ctr.fxUploadBtn.fire();
		});
		FxSupport.await(() -> ctr.fxStatusLbl.getText().equals("upload status : 1/2 upload completed") ? true : null);
		// Any error box opened by the failed send is closed before waiting for DEAD's failed
		// result.
		closeErrorBoxes();
		FxSupport.await(() -> items.get(1).getSendResult().getText().equals("failed") ? true : null);
		assertEquals("succeed", items.get(0).getSendResult().getText());
		// At least the two images reached storescp's output folder.
		assertTrue(tmp.resolve("pacs").toFile().list().length >= 2);
		assertEquals("LIVE", Config.getInstance().getString("common/sendscu/lastqrn"));
		// Both entries in the saved server list now have isUsed true, since DEAD was checked for
		// this upload. Spaces are removed so that formatting does not affect the match.
		assertTrue(Files.readString(tmp.resolve("cwd/qrservers.json")).replace(" ", "").matches("(?s).*\"isUsed\":true.*\"isUsed\":true.*"));
		// The stub log server records the send under this text.
		assertTrue(Files.readString(tmp.resolve("log.txt")).contains("Send DICOM to PACS"));
	}

	@Test
	void cdImportedStudyIsSentWithEditedTags() throws Exception {
		StudyModel study = Example.studyOf(files);
		PopDcmSendCdImportedController ctr = FxSupport.onFx(() -> {
			PopDcmSendCdImportedController c = (PopDcmSendCdImportedController) Example.openDcmSend(host, true, USER, study);
			c.getStage().show();
			return c;
		});
		FxSupport.run(() -> {
			assertEquals("P001", ctr.originalPatientIdLabel.getText());
			// Only servers whose names start with LIVE are checked, giving one target and a status
			// of 1/1.
			ctr.fxServerListView.getItems().forEach(i -> i.setSelected(i.getServerName().startsWith("LIVE")));
			ctr.patientIdCheckBox.setSelected(true);
			ctr.patientIdTextField.setText("P777");
			ctr.bodyPartCheckBox.setSelected(true);
			ctr.bodyPartComboBox.getSelectionModel().select("breast=breast|mammography|");
			ctr.modalityCheckBox.setSelected(true);
			ctr.modalityComboBox.getSelectionModel().select("MG");
			// leaving each combo box, as a click on Upload does, commits what its editor shows
			ctr.bodyPartComboBox.requestFocus();
			ctr.modalityComboBox.requestFocus();
			ctr.fxUploadBtn.requestFocus();
			ctr.fxUploadBtn.fire();
		});
		FxSupport.await(() -> ctr.fxStatusLbl.getText().equals("upload status : 1/1 upload completed") ? true : null);
		// Edited copies are written beside each source file, with _cdImported appended to the
		// name.
		String edited = dump(files.get(1) + "_cdImported");
		assertTrue(edited.contains("[P777]") && edited.contains("[breast]") && edited.contains("[MG]"), edited);
		assertTrue(dump(files.get(1)).contains("[P001]"), "the study's own file stays");
		boolean received = false;
		// At least one file in storescp's folder must carry the new patient ID. Files from the
		// other test may also be there.
		for (File f : tmp.resolve("pacs").toFile().listFiles())
			received |= dump(f.getPath()).contains("[P777]");
		assertTrue(received, "the edited copy reached the server");

		// again with the boxes checked but no entry chosen, and a first file that is gone: the
		// files keep their own body part and modality, and every file there is edited
		for (String file : files)
			Files.delete(Path.of(file + "_cdImported"));
		// The path placed first in the study points at a file that does not exist.
		study.getLocalPaths().add(0, tmp.resolve("gone.dcm").toString());
		FxSupport.run(() -> {
			ctr.fxStatusLbl.setText("");
			// With both combo values cleared, only the patient ID edit still has a value. The
			// copies must get P777 while keeping the BREAST and US written by `image`.
			ctr.bodyPartComboBox.setValue(null);
			ctr.modalityComboBox.setValue(null);
			ctr.fxUploadBtn.fire();
		});
		// Only the end of the status text is matched, so the completed count is not fixed here.
		FxSupport.await(() -> ctr.fxStatusLbl.getText().endsWith("upload completed") ? true : null);
		closeErrorBoxes();
		for (String file : files) {
			String copy = dump(file + "_cdImported");
			assertTrue(copy.contains("[P777]") && copy.contains("[BREAST]") && copy.contains("[US]"), copy);
		}
	}
}
