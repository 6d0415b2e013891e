/*
 * Keeps the shortcut table: for each Group, a map from Hotkey to ShortcutItem. The single shared
 * instance is filled first with built-in defaults and then overridden by values read from Config.
 * Each change of an item's hotkey re-keys its map entry, so every map key equals its item's
 * current hotkey. The change methods reject a hotkey held by another item of the same group, while
 * one key may still be bound in several groups. save writes the table back to Config under
 * common/shortcut, in the path layout that load walks.
 */
package elbelor.shortcut;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.input.KeyCode;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Shortcuts {
	/**
	 * Each text is the config path segment for its group and may itself contain '/', so TOOLBAR is
	 * stored below mView; title is the readable name.
	 */
	public static enum Group {
		NONE("none", ""),
		MVIEW("mView", "mView"),
		TOOLBAR("mView/toolbar", "mView - Toolbar"),
		BUS("bus", "bus"),
		SMARTREPORT("bus/smartreport", "BUS - SmartReport"),
		PREVIEW("bus/preview", "BUS - Preview");

		private final String text;
		private final String title;
		
		private Group(String text, String title) {
			this.text = text;
			this.title = title;
		}
		
		@Override
		public String toString() {
			return text;
		}
		
		public String getTitle() {
			return title;
		}
		
		/**
		 * Matches text case-insensitively, so "BUS/SMARTREPORT" gives SMARTREPORT; unknown text
		 * gives NONE.
		 */
		public static Group parse(String s) {
			for(Group type : values()) {
				if(type.toString().equalsIgnoreCase(s))
					return type;
			}
			return NONE;
		}
	}
	
	protected static Logger log = LoggerFactory.getLogger(Shortcuts.class);
	
	private Map<Group, Map<Hotkey, ShortcutItem>> groupShortcuts = new HashMap<>();
	final String CONFIG_ROOT = "common/shortcut";

	private static final Shortcuts instance = new Shortcuts();
	
	/**
	 * Defaults are added before load so that load has items to override. A stored entry whose name
	 * has no default is not added.
	 */
	private Shortcuts() {
		initDefaultShortcut();
		load();
	}
	
	public static Shortcuts getInstance() {
		return instance;
	}
	
	/**
	 * Fails when the group already has an item with this name. The item is keyed by its current
	 * hotkey, and put replaces any item already stored under an equal hotkey.
	 */
	public boolean addShortcut(Group group, ShortcutItem item) {
		groupShortcuts.putIfAbsent(group, new HashMap<>());
		
		if(getShortcut(group, item.getName()) != null) {
			log.warn("addShortcut failed. A shortcut with the same name already exists");
			return false;
		}
		
		groupShortcuts.get(group).put(item.getKeycode(), item);
		return true;
	}
	
	public ShortcutItem getShortcut(Group group, Hotkey keycode) {
		Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
		if(shortcuts != null)
			return shortcuts.get(keycode);
		
		return null;
	}
	
	public ShortcutItem getShortcut(Group group, String shortcutName) {
		Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
		if(shortcuts != null) {
			for(ShortcutItem item : shortcuts.values()) {
				if(item.getName().equals(shortcutName))
					return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the map's live values view, or null for a group with no items.
	 */
	public Collection<ShortcutItem> getShortcuts(Group group) {
		Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
		if(shortcuts != null) {
			return shortcuts.values();
		}
		
		return null;
	}

	/**
	 * When an item has a temporary hotkey, that key is compared instead of its current one, so a
	 * key being edited counts as taken. The exclude item, matched by group and name, is skipped so
	 * that an item never conflicts with itself. A null hotkey is never a duplicate.
	 */
	public boolean isDuplicated(Group group, Hotkey keycode, ShortcutItem exclude) {
		if(keycode == null)
			return false;
		
		Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
		if(shortcuts != null) {
			for(ShortcutItem item : shortcuts.values()) {
				if(item.equals(exclude))
					continue;
				
				if(item.getTempKeycode() != null) {
					if(item.getTempKeycode().equals(keycode))
						return true;
				}
				else {
					if(item.getKeycode() != null)
					if(item.getKeycode().equals(keycode))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same scan as isDuplicated, but it returns the conflicting item instead of true, or null when
	 * there is none.
	 */
	public ShortcutItem getDuplicated(Group group, Hotkey keycode, ShortcutItem exclude) {
		Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
		if(shortcuts != null) {
			for(ShortcutItem item : shortcuts.values()) {
				if(item.equals(exclude))
					continue;
				
				if(item.getTempKeycode() != null) {
					if(item.getTempKeycode().equals(keycode))
						return item;
				}
				else {
					if(item.getKeycode() != null)
						if(item.getKeycode().equals(keycode))
							return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Rejects NONE and null arguments. Moving TOOLBAR Zoom from F3 to Shift+F3 fails because Zoom
	 * Fit holds Shift+F3; moving it to F5 re-keys its entry from F3 to F5.
	 */
	public boolean changeShortcutKey(Group group, Hotkey oldKeycode, Hotkey newKeycode) {
		if(group == null || group == Group.NONE || oldKeycode == null || newKeycode == null) {
			log.warn("changeShortcutKey failed. parameter is invalid");
			return false;
		}
		
		Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
		if(shortcuts != null && shortcuts.containsKey(oldKeycode)) {
			ShortcutItem item = shortcuts.get(oldKeycode);
			if(isDuplicated(group, newKeycode, item)) {
				ShortcutItem already = getDuplicated(group, newKeycode, item); 
				log.warn("changeShortcutKey failed. A hotkey {} {} - {} already used", already.getGroup().toString(), already.getName(),  newKeycode.toString());
				return false;
			}
			shortcuts.remove(oldKeycode);
			item.setKeycode(newKeycode);
			shortcuts.put(newKeycode, item);
			return true;
		}else
			return false;
	}
	public boolean changeShortcutKey(Group group, String shortcutName, Hotkey newKeycode) {
		if(group == null || group == Group.NONE || shortcutName == null || shortcutName.isBlank() || newKeycode == null) {
			log.warn("changeShortcutKey failed. parameter is invalid");
			return false;
		}
		
		Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
		if(shortcuts != null) {
			Hotkey oldKeycode = null;
			for(Map.Entry<Hotkey, ShortcutItem> entry : shortcuts.entrySet()) {
				if(entry.getValue().getName().equals(shortcutName)) {
					if(isDuplicated(group, newKeycode, entry.getValue())) {
						ShortcutItem already = getDuplicated(group, newKeycode, entry.getValue()); 
						log.warn("changeShortcutKey failed. A hotkey {} {} - {} already used", already.getGroup().toString(), already.getName(), newKeycode.toString());
						return false;
					}
					// Only the key is recorded here, and the map is changed after the loop.
					// Removing an entry while iterating over entrySet would throw
					// ConcurrentModificationException.
					oldKeycode = entry.getKey();
					break;
				}
			}
			
			if(oldKeycode != null) {
				ShortcutItem item = shortcuts.remove(oldKeycode);
				item.setKeycode(newKeycode);
				shortcuts.put(newKeycode, item);
				return true;
			}
			else
				return false;
		}else
			return false;
	}

	public void clear() {
		groupShortcuts.clear();
	}
	
	/**
	 * Within each group the default hotkeys all differ, so no put here replaces an earlier item;
	 * F3 and Control+S recur only across groups.
	 */
	public void initDefaultShortcut() {
		addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "OCR Search",    "This shortcut performs the 'OCR Search' action.",                                                                 new Hotkey(KeyCode.F1)));
		addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "History Scroll","This shortcut scrolls the visible part of the 'History'.",                                                        new Hotkey(KeyCode.TAB)));
		
		addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Select",    "This shortcut changes the current state to 'Select' by clicking the 'Select' button on the toolbar.",    new Hotkey(KeyCode.F2)));
		addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Zoom",      "This shortcut changes the current state to 'Zoom' by clicking the 'Zoom' button on the toolbar.",          new Hotkey(KeyCode.F3)));
		addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Zoom Fit" , "This shortcut toggled the current state to 'Zoom Fit' or not by clicking the 'Zoom Fit' button on the toolbar.", new Hotkey(KeyCode.F3, false, false, true)));
		addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Pan",       "This shortcut changes the current state to 'Pan' by clicking the 'Pan' button on the toolbar.",            new Hotkey(KeyCode.F4)));

		addShortcut(Group.SMARTREPORT, new ShortcutItem(Group.SMARTREPORT, "Save", "Save BUS report", new Hotkey(KeyCode.S, true, false, false)));
		addShortcut(Group.SMARTREPORT, new ShortcutItem(Group.SMARTREPORT, "Save Close", "Save BUS report and close the BUS plugin.", new Hotkey(KeyCode.S, true, false, true)));
		addShortcut(Group.SMARTREPORT, new ShortcutItem(Group.SMARTREPORT, "Back", "Back to the bus screen", new Hotkey(KeyCode.F3)));
		addShortcut(Group.SMARTREPORT, new ShortcutItem(Group.SMARTREPORT, "Forward", "Go to the preview screen", new Hotkey(KeyCode.F4)));

		addShortcut(Group.PREVIEW, new ShortcutItem(Group.PREVIEW, "Back", "Back to the smart report screen", new Hotkey(KeyCode.F3)));
		addShortcut(Group.PREVIEW, new ShortcutItem(Group.PREVIEW, "Save", "Save BUS report", new Hotkey(KeyCode.S, true, false, false)));
		addShortcut(Group.PREVIEW, new ShortcutItem(Group.PREVIEW, "Save Close", "Save BUS report and close the BUS plugin.", new Hotkey(KeyCode.F5)));
	}

	/**
	 * Each item goes to common/shortcut/<group text>/<name>, for example
	 * common/shortcut/bus/smartreport/Save = "Control+S", with ",disabled" appended for a disabled
	 * item. The default hotkey text and the description are passed to Config as well. The value
	 * written is the map key, which equals the item's current hotkey.
	 */
	public boolean save() {
		Config cfg = Config.getInstance();
		
		for(Map.Entry<Group, Map<Hotkey, ShortcutItem>> group : groupShortcuts.entrySet()) {
			String key = CONFIG_ROOT + "/" + group.getKey().toString();
			
			for(Map.Entry<Hotkey, ShortcutItem> entry : group.getValue().entrySet()) {
				log.trace("shortcut save : {}, hotkey = {}", key + "/" + entry.getValue().getName(), entry.getKey().toString());
				String defaultkeycode = entry.getValue().getDefaultKeycode() == null ? "" : entry.getValue().getDefaultKeycode().toString();
				String description = entry.getValue().getDescription();
				String disabled = entry.getValue().isDisabled() ? ",disabled" : ""; 
				cfg.setString(key + "/" + entry.getValue().getName(), entry.getKey().toString() + disabled, defaultkeycode, description);
			}				
		}
		
		return true;
	}

	/**
	 * Returns false when nothing is stored under the root, which leaves the defaults in place;
	 * otherwise every group path below the root is walked.
	 */
	protected boolean load() {
		Config cfg = Config.getInstance();
		
		List<String> groups = cfg.getChildrenKey(CONFIG_ROOT);
		if(groups == null)
			return false;
		
		for(String group : groups) {
			_load(CONFIG_ROOT, group);
		}
		
		return true;
	}
	
	/**
	 * Recurses until a path has no children. The leaf's name is the shortcut name, and its parent
	 * path minus the root is the group text. For example, common/shortcut/mView/toolbar/Zoom gives
	 * group text mView/toolbar, which parses to TOOLBAR, and the name Zoom. A null child list ends
	 * the walk.
	 */
	private void _load(String _parent, String key) {
		Config cfg = Config.getInstance();
		List<String> childrenKeys = cfg.getChildrenKey(_parent + "/" + key);
		
		if(childrenKeys == null)
			return;
		
		if(!childrenKeys.isEmpty()) {
			for(String childKey : childrenKeys)
				_load(_parent + "/" + key, childKey);
			return;
		}	

		String groupKey = _parent.replace(CONFIG_ROOT + "/", "");
		Group group = Group.parse(groupKey);
		if(group == Group.NONE) {
			log.warn("_load failed. config path = {}, group string = {}", _parent+"/", groupKey);
			return;
		}
		
		String hotkey = cfg.getString(_parent + "/" + key);
		ShortcutItem item = getShortcut(group, key);
		if(item != null)
		{
			// Strips the 9-character ",disabled" suffix that save writes, so "Control+S,disabled"
			// becomes "Control+S", and records the flag. For an unknown name the text is left as
			// read.
			if(hotkey.endsWith(",disabled")) {
				item.setDisabled(true);
				
				//Remove suffix
				hotkey = hotkey.substring(0, hotkey.length() - 9);
			}else {
				item.setDisabled(false);
			}
		}
		
		Hotkey newKeycode = Hotkey.fromString(hotkey);
		// A saved key may still be held by another item whose own saved key is read later, as
		// after two keys were swapped: that item takes this one's key until its own is read.
		ShortcutItem holder = getShortcut(group, newKeycode);
		// The holder takes the item's current key and the item takes the new one. Both puts
		// overwrite the old entries, so the map stays keyed by current hotkeys. The following
		// changeShortcutKey then finds the item under its new key, with no conflict from the
		// holder.
		if(item != null && holder != null && holder != item) {
			Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
			holder.setKeycode(item.getKeycode());
			shortcuts.put(item.getKeycode(), holder);
			item.setKeycode(newKeycode);
			shortcuts.put(newKeycode, item);
		}
		// Logs a warning and fails when the parsed hotkey is null or is used by another item. It
		// also returns false for a name that has no default. In each of these cases the stored
		// value is not applied.
		changeShortcutKey(group, key, newKeycode);
	}
}
