/*
 * Sets a listener on the StageModeMgr singleton, switches it to the AMS stage mode and checks the
 * default mouse and wheel modes, how they vary with modifier keys, and what a lookup gives when a
 * mode map has no entry for the no-modifier case. The listener records each notification, so their
 * order is checked too.
 */
package elbelor.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import elbelor.vm.StageModeMgr.Modifier;
import elbelor.vm.StageModeMgr.MouseMode;
import elbelor.vm.StageModeMgr.StageMode;
import elbelor.vm.StageModeMgr.WheelMode;

class StageModeMgrTest {
	@Test
	void modesByModifierFallbacksAndListener() {
		StageModeMgr mgr = StageModeMgr.getInstance();
		List<String> calls = new ArrayList<>();
		mgr.setListener(new StageModeMgr.IModeChangeListener() {
			public void onStageModeChanged(StageMode stage) { calls.add("stage " + stage); }
			public void onLeftMouseModeChanged(MouseMode mode) { calls.add("left " + mode); }
			public void onMiddleMouseModeChanged(MouseMode mode) { calls.add("middle " + mode); }
			public void onRightMouseModeChanged(MouseMode mode) { calls.add("right " + mode); }
			public void onMouseWheelModeChanged(WheelMode wheel) { calls.add("wheel " + wheel); }
		});
		mgr.setStageMode(StageMode.AMS);
		// A stage change notifies the stage first, then the left, middle and right buttons, then
		// the wheel, each with its AMS default.
		assertEquals(List.of("stage AMS", "left DFT", "middle PAN", "right BRT", "wheel SCROLL"), calls);

		EnumSet<Modifier> none = EnumSet.noneOf(Modifier.class), shift = EnumSet.of(Modifier.SHIFT);
		assertEquals(MouseMode.PAN, mgr.getRightMouseMode(shift));
		// Shift with Control has no entry of its own and gives BRT, the same as the plain right
		// button.
		assertEquals(MouseMode.BRT, mgr.getRightMouseMode(EnumSet.of(Modifier.SHIFT, Modifier.CONTROL)));
		assertEquals(WheelMode.ZOOM, mgr.getWheelMode(shift));
		assertTrue(mgr.IsLeftMouseDefault(StageMode.AMS));

		mgr.setLeftMouseMode(MouseMode.ZOOM);
		// Setting a single mode notifies the listener and means the left button no longer counts
		// as the AMS default.
		assertEquals("left ZOOM", calls.get(calls.size() - 1));
		assertFalse(mgr.IsLeftMouseDefault(StageMode.AMS));
		mgr.setRightMouseMode(Map.of(shift, MouseMode.MAG));
		// A map keyed only by Shift leaves no plain entry, so each lookup without modifiers falls
		// back to that control's fixed default.
		assertEquals(MouseMode.BRT, mgr.getRightMouseMode(none), "no plain entry: BRT");
		mgr.setLeftMouseMode(Map.of(shift, MouseMode.MAG));
		assertEquals(MouseMode.DFT, mgr.getLeftMouseMode(none), "no plain entry: DFT");
		mgr.setWheelMode(Map.of(shift, WheelMode.ZOOM));
		assertEquals(WheelMode.SCROLL, mgr.getWheelMode(none));
	}
}
