/*
 * Represents one key combination: a JavaFX KeyCode plus Control, Alt and Shift flags, built
 * directly, from a KeyEvent or from text. toString writes the modifiers in the fixed order
 * Control, Alt, Shift, then the key, all joined by "+". fromString reads that form back, so the
 * text can be stored and parsed again. hashCode uses all four fields, which lets a Hotkey serve as
 * a hash map key.
 */
package elbelor.shortcut;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class Hotkey {
	KeyCode key;
	boolean isControl = false;
	boolean isAlt = false;
	boolean isShift = false;
	public Hotkey(KeyCode key) {
		init();
		this.key = key;
	}
	public Hotkey(KeyCode key, boolean isControl, boolean isAlt, boolean isShift) {
		init();
		this.key = key;
		this.isAlt = isAlt;
		this.isShift= isShift;
		this.isControl = isControl;
	}
	
	protected void init() {
        this.key = KeyCode.UNDEFINED;
        this.isAlt = false;
        this.isShift = false;
        this.isControl = false;
	}
	
	public KeyCode getKey() {
		return key;
	}
	public boolean isAlt() {
		return isAlt;
	}
	public boolean isShift() {
		return isShift;
	}
	public boolean isControl() {
		return isControl;
	}
	
	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner("+");
		if(isControl)
			sj.add("Control");
		if(isAlt)
			sj.add("Alt");
		if(isShift)
			sj.add("Shift");
		
		sj.add(key.toString());
		return sj.toString();
	}
	
	public static Hotkey fromKeyEvent(KeyEvent ke) {
		Hotkey hotkey = new Hotkey(ke.getCode(), ke.isControlDown(), ke.isAltDown(), ke.isShiftDown());
		return hotkey;
	}
	
	/**
	 * The last "+"-separated token must be a KeyCode constant name. Each earlier token counts only
	 * if it is exactly Control, Alt or Shift, and any other token is ignored. For
	 * "Control+Shift+F3" the key is F3, with Control and Shift set. Any exception, such as an
	 * unknown key name or a null string, is printed and null is returned.
	 */
	public static Hotkey fromString(String s) {
		try {
			String[] ss = s.split("\\+");
			if(ss.length < 1)
				return null;
			
			List<String> slist = Arrays.asList(ss);
			KeyCode key = KeyCode.valueOf(slist.get(slist.size()-1));
			slist = slist.subList(0, slist.size()-1);
				
			boolean isControl = slist.contains("Control");
			boolean isAlt = slist.contains("Alt");
			boolean isShift = slist.contains("Shift");
			
			return new Hotkey(key, isControl, isAlt, isShift);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Hotkey) {
			Hotkey lo = (Hotkey)obj;
			if(lo.getKey() != getKey())
			    return false;
			if(lo.isControl() != isControl())
			    return false;
			if(lo.isAlt() != isAlt())
			    return false;
			if(lo.isShift() != isShift())
			    return false;
			
			return true;
		}
		else if(obj instanceof KeyCode) {
			// A bare KeyCode matches only a hotkey that has no modifiers and the same key.
			if(isControl() || isAlt() || isShift())
				return false;
			if((KeyCode)obj == getKey())
				return true;
			
		    return false;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return key.hashCode() + (isAlt() ? 10000 : 0) + (isControl() ? 100000 : 0) + (isShift() ? 1000000 : 0);
	}
}
