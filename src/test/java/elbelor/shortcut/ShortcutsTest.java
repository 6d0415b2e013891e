/*
 * Rebinds shortcuts in the Shortcuts singleton, saves them through Config to a file, resets to the
 * defaults and loads the file back to check each change survives, once for plain rebinds and once
 * for a swap. Config.Save must follow sc.save, and Config.Load must come before sc.load, because
 * the shortcuts reach the file only through Config.
 */
package elbelor.shortcut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.shortcut.Shortcuts.Group;

class ShortcutsTest {
	@Test
	void rebindSaveAndReload(@TempDir Path tmp) throws Exception {
		// The working folder points at a cwd folder inside the temporary one, while the config
		// file is written to the temporary folder itself.
		System.setProperty("user.dir", tmp.resolve("cwd").toString());
		Shortcuts sc = Shortcuts.getInstance();
		assertEquals(new Hotkey(KeyCode.F1), sc.getShortcut(Group.MVIEW, "OCR Search").getKeycode());
		assertEquals(new Hotkey(KeyCode.F3, false, false, true), sc.getShortcut(Group.TOOLBAR, "Zoom Fit").getKeycode());

		// Keys are unique within a group: F4 is refused here because Pan holds it, yet the same
		// key is accepted in the preview group.
		assertFalse(sc.changeShortcutKey(Group.TOOLBAR, "Select", new Hotkey(KeyCode.F4)), "F4 is Pan's");
		assertTrue(sc.changeShortcutKey(Group.PREVIEW, "Back", new Hotkey(KeyCode.F4)), "groups are separate");
		// This form finds the entry by its current key, F2, which belongs to Select.
		assertTrue(sc.changeShortcutKey(Group.TOOLBAR, new Hotkey(KeyCode.F2), new Hotkey(KeyCode.F9)));
		sc.getShortcut(Group.TOOLBAR, "Pan").setDisabled(true);
		assertTrue(sc.save());
		Path file = tmp.resolve("config.json");
		assertTrue(Config.getInstance().Save(file.toString()));
		// The saved text records a disabled entry as its key followed by ",disabled".
		assertTrue(Files.readString(file).contains("F4,disabled"));

		// Clearing and restoring the defaults puts Select back on F2, so the checks after the load
		// show values read from the file.
		sc.clear();
		sc.initDefaultShortcut();
		assertEquals(new Hotkey(KeyCode.F2), sc.getShortcut(Group.TOOLBAR, "Select").getKeycode());
		assertTrue(Config.getInstance().Load(file.toString()));
		assertTrue(sc.load());
		assertEquals(new Hotkey(KeyCode.F9), sc.getShortcut(Group.TOOLBAR, "Select").getKeycode());
		assertEquals(new Hotkey(KeyCode.F4), sc.getShortcut(Group.PREVIEW, "Back").getKeycode());
		assertTrue(sc.getShortcut(Group.TOOLBAR, "Pan").isDisabled());

		// two keys swapped, through a free one, stay swapped after a restart
		assertTrue(sc.changeShortcutKey(Group.MVIEW, "OCR Search", new Hotkey(KeyCode.F12)));
		assertTrue(sc.changeShortcutKey(Group.MVIEW, "History Scroll", new Hotkey(KeyCode.F1)));
		assertTrue(sc.changeShortcutKey(Group.MVIEW, "OCR Search", new Hotkey(KeyCode.TAB)));
		assertTrue(sc.save());
		assertTrue(Config.getInstance().Save(file.toString()));
		sc.clear();
		sc.initDefaultShortcut();
		assertTrue(Config.getInstance().Load(file.toString()));
		assertTrue(sc.load());
		assertEquals(new Hotkey(KeyCode.TAB), sc.getShortcut(Group.MVIEW, "OCR Search").getKeycode());
		assertEquals(new Hotkey(KeyCode.F1), sc.getShortcut(Group.MVIEW, "History Scroll").getKeycode());
		// After the reload, a lookup by key finds the same entry as a lookup by name.
		assertEquals(sc.getShortcut(Group.MVIEW, "OCR Search"), sc.getShortcut(Group.MVIEW, new Hotkey(KeyCode.TAB)));
	}
}
