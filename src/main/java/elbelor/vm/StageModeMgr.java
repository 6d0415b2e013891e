/*
 * A process-wide store for how mouse buttons and the wheel behave in each stage mode. Each button
 * and the wheel gets a table keyed by the set of held modifier keys. Event handlers turn an event
 * into such a set with the static Modifier helpers, then ask the getters, which fall back to the
 * unmodified entry. setStageMode copies a mode's four tables into JavaFX properties. Invalidation
 * listeners on those properties forward each change to the single registered IModeChangeListener.
 */
package elbelor.vm;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public class StageModeMgr {

	public static enum WheelMode { SCROLL, ZOOM }

	/**
	 * Each constant bundles four tables, for the left, middle and right buttons and the wheel, in
	 * that constructor order. All four constants carry the same tables, so switching among them
	 * changes only the reported stage, not the button behaviour.
	 */
	public static enum StageMode {
		SEL(
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.DFT),
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.PAN),
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.BRT,
				    EnumSet.of(Modifier.SHIFT), MouseMode.PAN),
			Map.of( EnumSet.noneOf(Modifier.class), WheelMode.SCROLL,
				   EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM)),
		AMS(
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.DFT),
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.PAN),
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.BRT,
				    EnumSet.of(Modifier.SHIFT), MouseMode.PAN),
			Map.of( EnumSet.noneOf(Modifier.class), WheelMode.SCROLL,
				   EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM)),
		SGA(
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.DFT),
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.PAN),
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.BRT,
				    EnumSet.of(Modifier.SHIFT), MouseMode.PAN),
			Map.of( EnumSet.noneOf(Modifier.class), WheelMode.SCROLL,
				   EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM)),
		SGE(
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.DFT),
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.PAN),
			Map.of(  EnumSet.noneOf(Modifier.class), MouseMode.BRT,
				    EnumSet.of(Modifier.SHIFT), MouseMode.PAN),
			Map.of( EnumSet.noneOf(Modifier.class), WheelMode.SCROLL,
				   EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM));

		Map<EnumSet<Modifier>, MouseMode> lbmode = new HashMap<>();
		Map<EnumSet<Modifier>, MouseMode> mbmode = new HashMap<>();
		Map<EnumSet<Modifier>, MouseMode> rbmode = new HashMap<>();
		Map<EnumSet<Modifier>, WheelMode> whlmode = new HashMap<>();

		/**
		 * The argument order must match the left, middle, right, wheel order used by setStageMode;
		 * swapping two maps silently rebinds the buttons.
		 */
		private StageMode(
				Map<EnumSet<Modifier>, MouseMode> lm,
				Map<EnumSet<Modifier>, MouseMode> mm,
				Map<EnumSet<Modifier>, MouseMode> rm,
				Map<EnumSet<Modifier>, WheelMode> wheel) {
			lbmode = lm;
			mbmode = mm;
			rbmode = rm;
			whlmode = wheel;
		}
	}
	public static enum MouseMode {
		DFT, ZOOM, PAN, BRT, MAG, SLP, SRL
	}

	public static enum Modifier{ SHIFT, CONTROL, META }

	public static interface IModeChangeListener {
		public void onStageModeChanged(StageMode stage);
		public void onLeftMouseModeChanged(MouseMode mode);
		public void onMiddleMouseModeChanged(MouseMode mode);
		public void onRightMouseModeChanged(MouseMode mode);
		public void onMouseWheelModeChanged(WheelMode wheel);
	}

	/**
	 * Built eagerly, so the private constructor has wired the property listeners before any caller
	 * can reach the getters or setters.
	 */
	private static final StageModeMgr instance = new StageModeMgr();

	public static StageModeMgr getInstance() {
		return instance;
	}

	/**
	 * Before the first setStageMode call these defaults hold, and they differ from SEL's tables.
	 * The right button has only the unmodified entry here, so Shift plus right button yields BRT,
	 * not PAN, until a stage mode is applied.
	 */
	ObjectProperty<StageMode> stageMode = new SimpleObjectProperty<>(StageMode.SEL);
	ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> leftMouseMode =
			 new SimpleObjectProperty<>( Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT));
	ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> middleMouseMode =
			 new SimpleObjectProperty<>( Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN));
	ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> rightMouseMode =
			 new SimpleObjectProperty<>( Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT));
	ObjectProperty<Map<EnumSet<Modifier>, WheelMode>> wheelMode =
			 new SimpleObjectProperty<>( Map.of(EnumSet.noneOf(Modifier.class), WheelMode.SCROLL,
					 EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM));

	/**
	 * One slot only; while it is null, every property change is dropped without notice.
	 */
	private IModeChangeListener lsnr = null;

	public StageMode getStageMode() {
		return stageMode.get();
	}
	/**
	 * The stage property is written only when the mode differs, but the four tables are reapplied
	 * on every call. The stage callback therefore fires before the button and wheel callbacks.
	 */
	public void setStageMode(StageMode stageMode) {
		if( getStageMode()!= stageMode) {
			this.stageMode.set(stageMode);
		}
		setLeftMouseMode(stageMode.lbmode);
		setMiddleMouseMode(stageMode.mbmode);
		setRightMouseMode(stageMode.rbmode);
		setWheelMode(stageMode.whlmode);
	}
	/**
	 * Lookup goes from the exact modifier set, to the unmodified entry, to DFT. EnumSet equality
	 * is by contents, so a freshly built set from Modifier(e) finds a matching key.
	 */
	public MouseMode getLeftMouseMode(EnumSet<Modifier> modifier) {
		if( leftMouseMode.get().containsKey(modifier))
			return leftMouseMode.get().get(modifier);
		if( leftMouseMode.get().containsKey(EnumSet.noneOf(Modifier.class)) )
			return leftMouseMode.get().get(EnumSet.noneOf(Modifier.class));
		return MouseMode.DFT;
	}

	public void setLeftMouseMode(MouseMode leftMouseMode) {
		if( leftMouseMode == null ) return;
		setLeftMouseMode(Map.of(EnumSet.noneOf(Modifier.class), leftMouseMode));
	}
	/**
	 * Replaces the whole table, so modifier entries not present in the new map are lost rather
	 * than merged.
	 */
	public void setLeftMouseMode(Map<EnumSet<Modifier>, MouseMode> leftMouseMode) {
		if( this.leftMouseMode!= leftMouseMode) {
			this.leftMouseMode.set(leftMouseMode);
		}
	}
	public MouseMode getMiddleMouseMode(EnumSet<Modifier> modifier) {
		if( middleMouseMode.get().containsKey(modifier))
			return middleMouseMode.get().get(modifier);
		if( middleMouseMode.get().containsKey(EnumSet.noneOf(Modifier.class) ))
			return middleMouseMode.get().get(EnumSet.noneOf(Modifier.class));
		return MouseMode.DFT;
	}
	public void setMiddleMouseMode(MouseMode middleMouseMode) {
		if( middleMouseMode == null ) return;
		setMiddleMouseMode( Map.of(EnumSet.noneOf(Modifier.class), middleMouseMode));
	}
	public void setMiddleMouseMode(Map<EnumSet<Modifier>, MouseMode> middleMouseMode) {
		if( this.middleMouseMode!= middleMouseMode) {
			this.middleMouseMode.set(middleMouseMode);
		}
	}

	/**
	 * Same three-step lookup as the left button, but the last fallback is BRT instead of DFT.
	 */
	public MouseMode getRightMouseMode(EnumSet<Modifier> modifier) {
		if( rightMouseMode.get().containsKey(modifier))
			return rightMouseMode.get().get(modifier);
		if( rightMouseMode.get().containsKey(EnumSet.noneOf(Modifier.class)))
			return rightMouseMode.get().get(EnumSet.noneOf(Modifier.class));
		return MouseMode.BRT;
	}

	public void setRightMouseMode(MouseMode rightMouseMode) {
		if( rightMouseMode == null ) return;
		setRightMouseMode(	 Map.of(EnumSet.noneOf(Modifier.class), rightMouseMode));
	}
	public void setRightMouseMode(Map<EnumSet<Modifier>, MouseMode>  rightMouseMode) {
		if( this.rightMouseMode!= rightMouseMode) {
			this.rightMouseMode.set(rightMouseMode);
		}
	}

	/**
	 * Worked example with SEL's table: Shift alone finds its own entry and returns ZOOM. Shift
	 * plus Control has no entry and falls back to the unmodified SCROLL. An empty table falls
	 * through to SCROLL as well.
	 */
	public WheelMode getWheelMode(EnumSet<Modifier> modifier) {
		if( wheelMode.get().containsKey(modifier) )
			return wheelMode.get().get(modifier);
		if( wheelMode.get().containsKey(EnumSet.noneOf(Modifier.class)) )
			return wheelMode.get().get(EnumSet.noneOf(Modifier.class));
		return WheelMode.SCROLL;
	}
	public void setWheelMode(Map<EnumSet<Modifier>, WheelMode> wheelMode) {
		if( this.wheelMode!= wheelMode) {
			this.wheelMode.set(wheelMode);
		}
	}
	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(", ");
		sj.add("Stage : " + getStageMode().toString());
		sj.add("Left Mouse : " + leftMouseMode.toString());
		sj.add("Middle Mouse : " + middleMouseMode.toString());
		sj.add("Right Mouse : " + rightMouseMode.toString());
		sj.add("Mouse Wheel : " + wheelMode.toString());
		return sj.toString();
	}

	/**
	 * Replaces any earlier listener rather than adding to it.
	 */
	public void setListener(IModeChangeListener lsnr) {
		this.lsnr = lsnr;
	}
	private StageModeMgr() {
		// listeners report the unmodified mode of each mapping
		stageMode.addListener((InvalidationListener) m->{
			// The cast holds because this listener is attached to the stageMode property alone;
			// the same pattern is used for each property below.
			ObjectProperty<StageMode> sm = (ObjectProperty<StageMode>)m;
			if( sm != null ) {
				if( lsnr!=null)
					lsnr.onStageModeChanged(sm.get());
			}
		});
		leftMouseMode.addListener((InvalidationListener) m->{
			ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> mm =
				(ObjectProperty<Map<EnumSet<Modifier>, MouseMode>>)m;
			// Only the empty-modifier entry is passed on. A table without that key makes get
			// return null, and the callback receives null.
			if( mm != null ) {
				if( lsnr!=null)
					lsnr.onLeftMouseModeChanged(mm.get().get(EnumSet.noneOf(Modifier.class)));
			}
		});
		middleMouseMode.addListener((InvalidationListener) m->{
			ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> mm =
					(ObjectProperty<Map<EnumSet<Modifier>, MouseMode>>)m;
			if( mm != null ) {
				if( lsnr!=null)
					lsnr.onMiddleMouseModeChanged(mm.get().get(EnumSet.noneOf(Modifier.class)));
			}
		});
		rightMouseMode.addListener((InvalidationListener) m->{
			ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> mm =
					(ObjectProperty<Map<EnumSet<Modifier>, MouseMode>>)m;
			if( mm != null ) {
				if( lsnr!=null)
					lsnr.onRightMouseModeChanged(mm.get().get(EnumSet.noneOf(Modifier.class)));
			}
		});
		wheelMode.addListener((InvalidationListener) m->{
			ObjectProperty<Map<EnumSet<Modifier>, WheelMode>> wm =
					(ObjectProperty<Map<EnumSet<Modifier>, WheelMode>>)m;
			if( wm != null ) {
				if( lsnr!=null)
					lsnr.onMouseWheelModeChanged(wm.get().get(EnumSet.noneOf(Modifier.class)));
			}
		});
	}

	/**
	 * True only when the given stage is the current one and the unmodified left-button entry is
	 * DFT. A DFT reached only through the fallback also counts, since getLeftMouseMode returns DFT
	 * when no entry exists.
	 */
	public boolean IsLeftMouseDefault(StageMode stage) {
		if( stage==getStageMode() &&
			getLeftMouseMode(EnumSet.noneOf(Modifier.class))== MouseMode.DFT) return true;
		return false;
	}

	/**
	 * Builds a new set on each call so callers may keep or change it. Shift and Control held
	 * together give {SHIFT, CONTROL}, which no stage table lists, so lookups fall back to the
	 * unmodified entry.
	 */
	public static EnumSet<Modifier> Modifier( ScrollEvent e) {
		EnumSet<Modifier> modifier = EnumSet.noneOf(Modifier.class);
		if(e.isShiftDown()) modifier.add(Modifier.SHIFT);
		if(e.isControlDown()) modifier.add(Modifier.CONTROL);
		if(e.isMetaDown()) modifier.add(Modifier.META);
		return modifier;
	}

	/**
	 * Same mapping as the scroll version. Alt is not recorded, so an Alt-held drag is looked up as
	 * if no modifier were down.
	 */
	public static EnumSet<Modifier> Modifier( MouseEvent e) {
		EnumSet<Modifier> modifier = EnumSet.noneOf(Modifier.class);
		if(e.isShiftDown()) modifier.add(Modifier.SHIFT);
		if(e.isControlDown()) modifier.add(Modifier.CONTROL);
		if(e.isMetaDown()) modifier.add(Modifier.META);
		return modifier;
	}
}
