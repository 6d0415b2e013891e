/*
 * Holds one named, grouped shortcut as JavaFX properties: its default hotkey, current hotkey,
 * temporary hotkey and disabled flag. Identity rests on group and name alone, so equals and
 * hashCode stay the same while the hotkey changes. Shortcuts relies on this to skip the item
 * itself during duplicate checks. The item also formats itself for display and tests key events
 * against its current hotkey.
 */
package elbelor.shortcut;

import java.util.Objects;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortcutItem {
	protected static Logger log = LoggerFactory.getLogger(ShortcutItem.class);
	
	private final ObjectProperty<Shortcuts.Group> group = new SimpleObjectProperty<>(Shortcuts.Group.NONE);
	private final StringProperty shortcutName = new SimpleStringProperty("");
	private final StringProperty shortcutDescription = new SimpleStringProperty("");
	private final ObjectProperty<Hotkey> defKeycode = new SimpleObjectProperty<>(null);
	private final BooleanProperty disable = new SimpleBooleanProperty(false);
	private final ObjectProperty<Hotkey> keycode = new SimpleObjectProperty<>(null);
	/**
	 * Pending hotkey; when it is non-null, the duplicate checks in Shortcuts consult it instead of
	 * the current hotkey.
	 */
	private final ObjectProperty<Hotkey> tempKeycode = new SimpleObjectProperty<>(null);
	
	public ShortcutItem(Shortcuts.Group group, String shortcutName, String shortcutDescription) {
		this.group.set(group);
		this.shortcutName.set(shortcutName);
		this.shortcutDescription.set(shortcutDescription);
	}
	
	/**
	 * The same hotkey object becomes both the default and the current hotkey.
	 */
	public ShortcutItem(Shortcuts.Group group, String shortcutName, String shortcutDescription, Hotkey newKeycode) {
		this(group, shortcutName, shortcutDescription);
		setDefaultKeycode(newKeycode);
		setKeycode(newKeycode);
	}
	
	public void setDisabled(boolean value) {
		this.disable.set(value);
	}
	
	public boolean isDisabled() {
		return this.disable.get();
	}
	
	public void setKeycode(Hotkey newKeycode) {
		keycode.set(newKeycode);
	}
	
	protected void setDefaultKeycode(Hotkey newKeycode) {
		defKeycode.set(newKeycode);
	}
	
	public void setTempKeycode(Hotkey newTempKeycode) {
		tempKeycode.set(newTempKeycode);
	}
	
	public void setKeycode(KeyCode newKeycode, boolean isControl, boolean isAlt, boolean isShift) {
		keycode.set(new Hotkey(newKeycode, isControl, isAlt, isShift));
	}
	
	public Hotkey getKeycode() {
		return keycode.get();
	}
	
	public Hotkey getDefaultKeycode() {
		return defKeycode.get();
	}
	
	public Hotkey getTempKeycode() {
		return tempKeycode.get();
	}

	public Shortcuts.Group getGroup() {
		return group.get();
	}

	public String getName() {
		return shortcutName.get();
	}

	public String getDescription() {
		return shortcutDescription.get();
	}

	/**
	 * Gives group text, name and hotkey text, for example "bus/smartreport,Save,Control+S", with
	 * NO_KEYCODE in place of a missing hotkey.
	 */
	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(",");
		sj.add(getGroup().toString());
		sj.add(getName());
		
		if(getKeycode() != null)
			sj.add(getKeycode().toString());
		else
			sj.add("NO_KEYCODE");
		
		return sj.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ShortcutItem) {
			ShortcutItem item = (ShortcutItem)obj;
			if(item.getGroup() != getGroup())
				return false;
			if(!Objects.equals(item.getName(), getName()))
				return false;
			
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getGroup().hashCode() * 1000 + (getName() != null ? getName().hashCode() : 0);
	}
	
	/**
	 * A null event, a missing hotkey or a disabled item gives false. Otherwise only the event's
	 * key code is compared with the hotkey's key, and the modifier flags play no part.
	 */
	public boolean isEqual(KeyEvent event) {
		if(event == null)
			return false;
		
	    if(getKeycode() == null)
	    	return false;
	    
	    if(isDisabled())
	    	return false;
	    
	    return event.getCode().equals(getKeycode().getKey());
	}
	
	/**
	 * Appends the hotkey to a label, so "Save" becomes "Save(Control+S)". A blank label gives an
	 * empty string. The label comes back unchanged for an item that has no hotkey or is disabled.
	 */
	public String addShortcut(String btnText) {
		if(btnText.isBlank())
			return "";
		if(getKeycode() == null || isDisabled())
			return btnText;
		return btnText + "(" + getKeycode().toString() + ")"; 
	}
}
