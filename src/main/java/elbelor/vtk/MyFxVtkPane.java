/*
 * Shows a VTK scene inside JavaFX by rendering a Swing vtkCanvas that is kept hidden in a
 * SwingNode and showing each frame as a PNG-decoded image in an ImageView on top. JavaFX mouse,
 * scroll and key events on the ImageView are turned into AWT events for the canvas, and each
 * conversion can ask for a new frame. Requests are flags in a shared synchronized set; a Swing
 * Timer created by renderStart polls it every updateInterval ms and renders at most one frame per
 * tick. Actor edits run later on the Swing thread between renderPause and renderResume, so a frame
 * is requested after each edit. renderStart must be called before input is handled or any frame is
 * drawn.
 */
package elbelor.vtk;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.embed.swing.SwingNode;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkMath;
import vtk.vtkNativeLibrary;
import vtk.vtkPNGWriter;
import vtk.vtkProp;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkTextActor;
import vtk.vtkUnsignedCharArray;
import vtk.vtkWindowToImageFilter;

public class MyFxVtkPane extends StackPane {
	protected static Logger log = LoggerFactory.getLogger(MyFxVtkPane.class);
	/**
	 * Read only by getName and the key-event trace log.
	 */
	private String name = "";
	
	/**
	 * Render target at a fixed CANVAS_SIZE; it never draws on screen itself, since its window is
	 * only read back into the ImageView.
	 */
	private vtkCanvas canvas3D = new vtkCanvas();
	/**
	 * Interactor style installed on the canvas; left clicks ask it to pick, and it reports the
	 * result back through a listener set in addEvents.
	 */
	private MouseInteractorHighLightActor style = new MouseInteractorHighLightActor();
	
	/**
	 * Hidden host for the Swing canvas, so the canvas has a parent component to render into.
	 */
	SwingNode swingNode = new SwingNode();
	/**
	 * Visible node: receives all user input and shows the latest rendered frame.
	 */
	private ImageView iv = new ImageView();
	
	// update stop/start timer in Swing context
	private Timer timerUpdate = null;
	/**
	 * Used both as the timer period and its initial delay, so the first frame comes no sooner than
	 * 250 ms after renderStart.
	 */
	private int updateInterval = 250;	// ms
	
	// time the current rendering started; 0 when no rendering is in progress
	private long renderStartTime = 0;
	// maximum delay between rendering requests = 2000ms  
	private long MAXIMUM_UPDATE_DELAY = 2000;
	
	/**
	 * Axis and side of the scene centre the camera moves to in setCamera(CameraDir); NX puts it on
	 * the negative X side, PZ on the positive Z side.
	 */
	public enum CameraDir {
		NX, PX, NY, PY, NZ, PZ
	}
	/**
	 * Only used by setCameraDistance when given a length of zero or less.
	 */
	private double DEFAULT_CAMERA_DISTANCE = 20;
	/**
	 * Last factor passed to zoomCamera since the last resetCamera, not the product of all zooms.
	 */
	private double zoomFactor = 1.0;
		
	/**
	 * Size of every rendered frame; the ImageView scales it to the pane with the aspect ratio
	 * kept.
	 */
	Dimension CANVAS_SIZE = new Dimension(1080, 720);
	
	/**
	 * Set from the style's listener after a primary click picks something; observers can bind or
	 * listen to it.
	 */
	protected ObjectProperty<vtkActor> pickedActor = new SimpleObjectProperty<vtkActor>();
	public ObjectProperty<vtkActor> getPickedActor() {
		return pickedActor;
	}

	/**
	 * Frame request states: never blocks all rendering, init draws the first frame after moving to
	 * the default camera, need draws one ordinary frame.
	 */
	protected enum needUpdate {
		never, init, need
	}

	/**
	 * Synchronized because FX event handlers add flags while the Swing timer reads and clears
	 * them; it starts with init so the first tick sets the camera.
	 */
	private Set<needUpdate> needUpdateFlags = Collections.synchronizedSet(EnumSet.<needUpdate> of(needUpdate.init));

	/**
	 * Reused for each frame to encode the window image to PNG in memory.
	 */
	vtkPNGWriter writer = new vtkPNGWriter();
	/**
	 * Camera framing uses only this list; its props, like subActors and overlay text, are made
	 * unpickable, while props in actors are pickable.
	 */
	List<vtkProp> mainActors = new ArrayList<vtkProp>();
	List<vtkProp> subActors = new ArrayList<vtkProp>();
	List<vtkTextActor> overlayActors = new ArrayList<vtkTextActor>();
	List<vtkProp> actors = new ArrayList<vtkProp>();

	static {
		// Loading VTK native packages
		if (!vtkNativeLibrary.LoadAllNativeLibraries()) {
			// Reports only at trace level, so a missing library goes unnoticed unless tracing is
			// on.
			for (vtkNativeLibrary lib : vtkNativeLibrary.values()) {
				if (!lib.IsLoaded()) {
					log.trace(lib.GetLibraryName() + " not loaded");
				}
			}
		}
		// Runs once when the class loads, before the first vtkCanvas field of any instance is
		// created.
		vtkNativeLibrary.DisableOutputWindow(null);
	}

	/**
	 * The pane is built but idle until renderStart binds sizes, attaches input handlers and starts
	 * the timer.
	 */
	public MyFxVtkPane() {
		super();
		init();
	}

	/**
	 * Configures the renderer and window, then stacks the hidden SwingNode under the ImageView so
	 * that only frames copied into the ImageView are seen.
	 */
	private void init() {
		setMinSize(1.0, 1.0);

		// Two-colour gradient background, dark grey at the bottom going to lighter grey at the
		// top.
		canvas3D.GetRenderer().SetAutomaticLightCreation(1);
		canvas3D.GetRenderer().GradientBackgroundOn();
		canvas3D.GetRenderer().SetBackground(new double[] { 0.05, 0.05, 0.05 });
		canvas3D.GetRenderer().SetBackground2(new double[] { 0.2, 0.2, 0.2 });
		canvas3D.setSize(CANVAS_SIZE);

		vtkRenderWindowInteractor interactor = canvas3D.getRenderWindowInteractor();
		if (interactor != null) {
			interactor.SetInteractorStyle(style);
		}

		// Alpha bit planes plus multisampling off are what VTK needs for depth peeling; peeling
		// stops after 50 passes or once fewer than 10% of pixels change.
		canvas3D.GetRenderWindow().SetAlphaBitPlanes(1);

		canvas3D.GetRenderWindow().SetMultiSamples(0);
		canvas3D.GetRenderer().SetUseDepthPeeling(1);
		canvas3D.GetRenderer().SetMaximumNumberOfPeels(50);
		canvas3D.GetRenderer().SetOcclusionRatio(0.1);

		// Frames are drawn only by updateImage_imp on a timer tick, not by the interactor after
		// each event.
		canvas3D.getRenderWindowInteractor().SetEnableRender(false);  // disable automatic rendering

		// capture rendered frame to image
		getChildren().add(swingNode);
		swingNode.setVisible(false);
		swingNode.setFocusTraversable(false);

		// Added after the SwingNode so it lies on top and receives the mouse and keys.
		getChildren().add(iv);
		iv.setFocusTraversable(false);
		iv.setVisible(true);
		iv.autosize();
		iv.setPreserveRatio(true);
		

		// The canvas fills a BorderLayout panel pinned to CANVAS_SIZE, so the Swing side keeps a
		// fixed size whatever size the pane takes.
		JPanel jcomp = new JPanel();
		jcomp.setLayout(new BorderLayout());
		jcomp.add(canvas3D, BorderLayout.CENTER);
		swingNode.setContent(jcomp);

		// disable expand iv
		jcomp.setMaximumSize(CANVAS_SIZE);
		jcomp.setMinimumSize(CANVAS_SIZE);

		iv.toFront();
	}

	/**
	 * Called once, from renderStart; calling it again would attach every handler twice.
	 */
	private void addEvents() {
		log.trace("3d pane - add event handler");
		iv.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
			if (e.getButton() == MouseButton.PRIMARY) {
				// Rendering is paused while the style picks, so a tick cannot render in the middle
				// of the pick; resuming also asks for a frame that shows the highlight.
				renderPause();
				style.OnLeftButtonDown();   // update picked actor
				renderResume();
			}
			canvas3D.mouseClicked(convertMouseEvent(e));
		});
		iv.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> canvas3D.mousePressed(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> canvas3D.mouseDragged(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> canvas3D.mouseReleased(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_MOVED, e -> canvas3D.mouseMoved(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> canvas3D.mouseEntered(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_EXITED, e -> canvas3D.mouseExited(convertMouseEvent(e)));
		// Scroll goes through mouseWheelEvent, which builds an AWT wheel event and a follow-up
		// release.
		iv.addEventHandler(ScrollEvent.SCROLL, e -> mouseWheelEvent(e));

		iv.addEventHandler(KeyEvent.KEY_TYPED, e -> canvas3D.keyTyped(convertKeyEvent(e)));
		iv.addEventHandler(KeyEvent.KEY_PRESSED, e -> canvas3D.keyPressed(convertKeyEvent(e)));
		iv.addEventHandler(KeyEvent.KEY_RELEASED, e -> canvas3D.keyReleased(convertKeyEvent(e)));

		// The hidden SwingNode may hold focus too, so typed keys there also reach the canvas.
		swingNode.addEventHandler(KeyEvent.KEY_TYPED, e -> canvas3D.keyTyped(convertKeyEvent(e)));

		// Copies the style's pick into pickedActor, so FX code can observe picks without touching
		// VTK.
		style.setLsnrGetPickedActor(new MouseInteractorHighLightActor.GetPickedActorListener() {
			@Override
			public void setPickedActor(vtkActor picked) {
				log.trace("style.listener setPickedActor - " + picked);
				MyFxVtkPane.this.pickedActor.set(picked);
			}
		});

	}

	/**
	 * Only sets a flag; the frame is drawn on the next timer tick, and several calls before a tick
	 * give one frame.
	 */
	public void updateImage() {
		needUpdateFlags.add(needUpdate.need);
	}

	/**
	 * Renders the canvas, reads its window back as RGBA, encodes it to PNG in memory, decodes that
	 * with ImageIO and hands the result to the ImageView on the FX thread.
	 */
	protected void updateImage_imp() {
		// A render that began under MAXIMUM_UPDATE_DELAY ago blocks this one; one begun at t=1000
		// blocks a call at t=2500 but not at t=3100.
		if (renderStartTime > 0) {
			long now = System.currentTimeMillis();
			if (now - renderStartTime < MAXIMUM_UPDATE_DELAY) {
				// previous request is still not completed
				return;
			}
		}
		renderStartTime = System.currentTimeMillis();
		
		// A pane not yet laid out has nothing to show; the flags were already cleared by the
		// timer, so this frame is dropped until the next request.
		if ((getWidth() <= 0) || (getHeight() <= 0)) {
			renderStartTime = 0;
			return;
		}
		
		try {
			// Explicit render, since the interactor's own rendering is disabled in init.
			canvas3D.Render();


			// create image
			vtkWindowToImageFilter w2if = new vtkWindowToImageFilter();
			// A new filter per frame ensures the current window contents are read, not an earlier
			// frame.
			w2if.SetInput(canvas3D.GetRenderWindow());
			w2if.SetInputBufferTypeToRGBA();
			w2if.Update();

			// update screen : write PNG to main memory
			writer.SetInputData(w2if.GetOutput());
			// In-memory output, so GetResult holds the PNG bytes and nothing is written to disk.
			writer.SetWriteToMemory(1);
			writer.Write();
			vtkUnsignedCharArray result = writer.GetResult();

			// Decoding the PNG gives a BufferedImage that SwingFXUtils can convert.
			BufferedImage newBi = ImageIO.read(new ByteArrayInputStream(result.GetJavaArray()));

			// convert to JavaFX Image
			Image img = SwingFXUtils.toFXImage(newBi, null);

			// An image with no size leaves the previous frame on screen. The shown node changes on
			// the FX thread, since this runs on the Swing thread.
			if ((img.getWidth() != 0) && (img.getHeight() != 0))
				Platform.runLater(() -> iv.setImage(img));
		} catch (Exception e) { 
			// Any failure is only printed; the guard below is still reset, so the next request
			// renders again.
			e.printStackTrace();
		}
		// Marks that no render is in progress, so the next tick may render at once.
		renderStartTime = 0;
	}

	/**
	 * Lets parents size the pane freely; the ImageView fit bindings scale the fixed-size frame to
	 * it.
	 */
	public boolean isResizable() {
		return true;
	}

	/**
	 * Does nothing, so the canvas keeps CANVAS_SIZE.
	 */
	public void setSize(int w, int h) {
		// resize generates OpenGL exception
	}

	public vtkCanvas getCanvas3D() {
		return canvas3D;
	}

	/**
	 * Null until renderStart is called.
	 */
	public Timer getTimer() {
		return timerUpdate;
	}

	/**
	 * Runs later on the Swing thread; a prop already in actors or mainActors is ignored, so adding
	 * twice has no effect.
	 */
	public void addMainActor(vtkProp actor) {
		assert actor != null;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (!actors.contains(actor) && !mainActors.contains(actor)) {
					renderPause();
					canvas3D.GetRenderer().AddActor(actor);
					// Unpickable, so VTK pickers skip it; only addActor makes props pickable.
					actor.PickableOff();
					mainActors.add(actor);
					renderResume();
				}
			}
		});
	}

	/**
	 * Does nothing for a prop not in mainActors; otherwise it leaves the renderer and the list and
	 * a frame is requested.
	 */
	public void removeMainActor(vtkProp actor) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (mainActors.contains(actor)) {
					renderPause();

					// Removes from the renderer only what it holds, so a prop taken out elsewhere
					// is still dropped from the list.
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
						canvas3D.GetRenderer().RemoveActor(actor);

					mainActors.remove(actor);

					// Sets the same style object on the interactor again before the redraw.
					vtkRenderWindowInteractor interactor = canvas3D.getRenderWindowInteractor();
					if (interactor != null) {
						interactor.SetInteractorStyle(style);
					}

					// render() is renderResume, so this lifts the pause above and requests a
					// frame.
					render();
				}
			}
		});
	}

	/**
	 * Only called from finalize; an empty list returns without pausing.
	 */
	private void clearMainActor() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (mainActors.isEmpty()) return;
				renderPause();
				for (vtkProp actor : mainActors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
						canvas3D.GetRenderer().RemoveActor(actor);
				}
				mainActors.clear();

				renderResume();
			}
		});
	}

	/**
	 * Same rules as addMainActor, checked against subActors; sub props play no part in camera
	 * framing.
	 */
	public void addSubActor(vtkProp actor) {
		assert actor != null;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (!actors.contains(actor) && !subActors.contains(actor)) {
					renderPause();
					canvas3D.GetRenderer().AddActor(actor);
					actor.PickableOff();
					subActors.add(actor);
					renderResume();
				}
			}
		});
	}

	/**
	 * Same as removeMainActor for subActors.
	 */
	public void removeSubActor(vtkProp actor) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (subActors.contains(actor)) {
					renderPause();

					if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
						canvas3D.GetRenderer().RemoveActor(actor);

					subActors.remove(actor);

					vtkRenderWindowInteractor interactor = canvas3D.getRenderWindowInteractor();
					if (interactor != null) {
						interactor.SetInteractorStyle(style);
					}

					render();
				}
			}
		});
	}

	/**
	 * Removes every sub prop the renderer holds, empties the list and requests one frame.
	 */
	public void clearSubActor() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (subActors.isEmpty()) return;
				renderPause();
				for (vtkProp actor : subActors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
						canvas3D.GetRenderer().RemoveActor(actor);
				}
				subActors.clear();

				renderResume();
			}
		});
	}

	/**
	 * The renderer and the overlay list get the actor later on the Swing thread, where the list is
	 * also cleared.
	 */
	public void addOverlayTextActor(vtkTextActor actor) {
		assert actor != null;

		// The only duplicate check is against actors, made on the calling thread before the add is
		// queued.
		if (!actors.contains(actor)) {
			renderPause();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					canvas3D.GetRenderer().AddActor(actor);
					overlayActors.add(actor);
				}
			});
			// These calls run at once on the calling thread, so the pause ends before the queued
			// add runs; the add itself requests no frame.
			actor.PickableOff();
			renderResume();
		}
	}

	/**
	 * Pauses and resumes on the calling thread at once, while the removal itself runs later on the
	 * Swing thread.
	 */
	public void clearOverlayTextActor() {
		renderPause();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Checked here, where addOverlayTextActor fills the list.
				if (overlayActors.isEmpty())
					return;
				for (vtkTextActor actor : overlayActors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
						canvas3D.GetRenderer().RemoveActor(actor);
				}

				overlayActors.clear();
			}
		});
		renderResume();
	}

	/**
	 * Pickable props: the only kind the style's click picking can return.
	 */
	public void addActor(vtkProp actor) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Pause and resume run even for a prop already present, so a call always ends with
				// a frame request.
				renderPause();
				if (!actors.contains(actor)) {
					canvas3D.GetRenderer().AddActor(actor);
					actor.PickableOn();
					actors.add(actor);
				}
				renderResume();
			}
		});
	}

	/**
	 * Runs on the Swing thread, after an addActor called before it, like the other removals.
	 */
	public void removeActor(vtkProp actor) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A prop not in actors is left alone and no frame is requested.
				if (actors.contains(actor)) {
					renderPause();
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
						canvas3D.GetRenderer().RemoveActor(actor);
					actors.remove(actor);
					renderResume();
				}
			}
		});
	}

	/**
	 * Removes every pickable prop the renderer holds, empties the list and requests one frame.
	 */
	public void clearAllActor() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (actors.isEmpty()) return;
				renderPause();
				for (vtkProp actor : actors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
						canvas3D.GetRenderer().RemoveActor(actor);
				}
				actors.clear();

				renderResume();
			}
		});
	}

	/**
	 * Needs at least one main prop; with none, or no renderer or camera, the camera is left
	 * unchanged.
	 */
	public void setCamera(CameraDir dir) {
		if (canvas3D.GetRenderer() == null)
			return;

		vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();
		if (cam == null)
			return;

		if (mainActors.isEmpty())
			return;

		// Starts inverted, so the first prop's bounds replace every entry and later props only
		// widen the box.
		double[] bounds = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };

		for (vtkProp mainactor : mainActors) {
			double[] bnds = mainactor.GetBounds();

			bounds[0] = Math.min(bounds[0], bnds[0]);
			bounds[1] = Math.max(bounds[1], bnds[1]);

			bounds[2] = Math.min(bounds[2], bnds[2]);
			bounds[3] = Math.max(bounds[3], bnds[3]);

			bounds[4] = Math.min(bounds[4], bnds[4]);
			bounds[5] = Math.max(bounds[5], bnds[5]);
		}

		// Midpoint of the union box; props with x bounds 0..2 and 4..6 give x centre 3.
		double[] center = new double[] {
				(bounds[1] + bounds[0]) / 2,
				(bounds[3] + bounds[2]) / 2,
				(bounds[5] + bounds[4]) / 2
		};

		// Keeps the current camera distance; with distance 10 and centre (3,0,0), PX places the
		// camera at (13,0,0).
		double distance = cam.GetDistance();

		// X and Z views put view-up along -Y, Y views along +Z; the vector's length is distance,
		// not one.
		switch (dir) {
		case NX:
			cam.SetPosition(center[0] - distance, center[1], center[2]);
			cam.SetViewUp(0, -distance, 0);
			break;
		case PX:
			cam.SetPosition(center[0] + distance, center[1], center[2]);
			cam.SetViewUp(0, -distance, 0);
			break;
		case NY:
			cam.SetPosition(center[0], center[1] - distance, center[2]);
			cam.SetViewUp(0, 0, distance);
			break;
		case PY:
			cam.SetPosition(center[0], center[1] + distance, center[2]);
			cam.SetViewUp(0, 0, distance);
			break;
		case NZ:
			cam.SetPosition(center[0], center[1], center[2] - distance);
			cam.SetViewUp(0, -distance, 0);
			break;
		case PZ:
			cam.SetPosition(center[0], center[1], center[2] + distance);
			cam.SetViewUp(0, -distance, 0);
			break;
		default:
			break;
		}

		// Refits the view to the scene and sets zoomFactor back to 1.0.
		resetCamera();
	}
	
	
	// direction from Camera position to focal point (center of vtk scene)
	// 2개 vector를 이용할 경우 좀더 다양한 각도에서 볼 수 있음
	public void setCamera(double[] pos, double[] up) {
		// pos gives only a direction from the origin, which is taken as the scene centre; a null
		// or wrong-length pos leaves the camera unchanged.
		if (pos == null || pos.length != 3)
			return;
		
		// limit to unit vector
		double[] position = {pos[0], pos[1], pos[2]};
		double[] upvector= new double[3];
		// A missing or wrong-length up falls back to (0,-1,0).
		if (up != null && up.length == 3) {
			upvector[0] = up[0];
			upvector[1] = up[1];
			upvector[2] = up[2];
		}
		else {  // default
			upvector[0] = 0;
			upvector[1] = -1;
			upvector[2] = 0;
		}

		// These checks run after the copies, so with no main props nothing happens even for valid
		// vectors.
		if (canvas3D.GetRenderer() == null)
			return;

		vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();
		if (cam == null)
			return;

		if (mainActors.isEmpty())
			return;

		vtkMath vtkmath = new vtkMath();
		// Normalize works in place, so position becomes unit length while pos keeps its length.
		vtkmath.Normalize(position);
		double[] tempAxis = new double[3];
		// Two cross products remove the part of up along the view; pos (0,0,5) with up (0,-1,0)
		// gives tempAxis (-1,0,0), then up (0,-5,0).
		vtkmath.Cross(upvector, position, tempAxis);
		//  up vector perpendicular to the view direction
		vtkmath.Cross(pos, tempAxis, upvector);

		// assume that the center of the scene is origin 
		cam.SetFocalPoint(0,  0, 0);
		
		// Position is one unit from the origin; resetCamera then sets the final distance.
		cam.SetPosition(position);
		cam.SetViewUp(upvector);

		// distance not changed. it is default value. sizes of mainActors could be vary
		resetCamera();
	}
	
	
	/**
	 * Applied on the first timer tick through the init flag.
	 */
	public void setDefaultCameraPos() {
		setCamera(new double[] {50.6, -147.7, -181.5}, new double[] {-0.0, -0.9, 0.4});
		// Runs even when setCamera returned early, so the camera is zoomed by 2 anyway.
		zoomCamera(2);
	}
	

	/**
	 * Any public caller, including both setCamera methods, ends with zoomFactor at 1.0.
	 */
	public void resetCamera() {
		log.trace("3D resetCamera");
		canvas3D.resetCamera();
		zoomFactor = 1.0;
	}
	
	/**
	 * Does nothing without a renderer or active camera.
	 */
	public void zoomCamera(double factor) {
		if (canvas3D.GetRenderer() == null)
			return;

		vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();
		if (cam == null)
			return;
		
		// Stores only this factor; zoomCamera(2) then zoomCamera(1.5) leaves 1.5, even though both
		// apply to the camera.
		zoomFactor = factor;
		
		cam.Zoom(factor); // this func could accumulate zoom factors 
	}
	
	public double getZoomCameraFactor() {
		return zoomFactor;
	}
	
	/**
	 * A length of zero or less uses DEFAULT_CAMERA_DISTANCE. The new position is length away from
	 * the focal point on the side of the old position, so the view keeps its direction. For
	 * example, focal (0,0,0), position (0,0,-10) and length 5 give (0,0,-5).
	 */
	public void setCameraDistance(double length) {
		if (length <= 0) {
			length = DEFAULT_CAMERA_DISTANCE;
		}
		if (canvas3D.GetRenderer() == null)
			return;

		vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();

		double[] camFocal = cam.GetFocalPoint();
		double[] camPos = cam.GetPosition();

		double[] vec = new double[] { 
			(camFocal[0]- camPos[0]),
			(camFocal[1]- camPos[1]),
			(camFocal[2]- camPos[2])
		};

		vtkMath vtkmath = new vtkMath();
		// Unit direction from position to focal point, so length sets the exact distance.
		vtkmath.Normalize(vec);
		double[] newCamPos = new double[] { camFocal[0], camFocal[1], camFocal[2] };

		for (int n = 0; n < 3; n++) {
			newCamPos[n] = newCamPos[n] - length * vec[n];
		}

		cam.SetPosition(newCamPos);
	}

	
	/**
	 * Input handlers sit on the ImageView, so it must hold focus for key events to reach the
	 * canvas.
	 */
	public void setFocus() {
		if (!iv.isFocused()) {
			iv.requestFocus();  // 사용자 명시적으로 이동
		}
	}
	
	/**
	 * Stays true after the timer is stopped by the scene listener or finalize.
	 */
	public boolean isRenderStarted() {
		return timerUpdate != null;
	}

	/**
	 * Starts the display once; later calls only log, so handlers and the timer are never added
	 * twice.
	 */
	public void renderStart() {
		if (timerUpdate != null) {
			log.trace("already render started!!!");
			return;
		}
		log.trace("3d pane - render start");
		// With preserveRatio set in init, the frame fits within the pane's width and height
		// without distortion.
		iv.fitWidthProperty().bind(widthProperty());
		iv.fitHeightProperty().bind(heightProperty());

		addEvents();

		// Runs on the Swing thread, where the actor edits also run, so one never overlaps the
		// other.
		timerUpdate = new Timer(updateInterval, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// never outranks the others, so a paused pane keeps its pending init or need for
				// after the resume.
				if (needUpdateFlags.contains(needUpdate.never)) {
					return;
				} else if (needUpdateFlags.contains(needUpdate.init)) {
					// Flags are cleared before rendering, so a request made during the render
					// stays for the next tick.
					needUpdateFlags.clear();
					// set default camera position
					setDefaultCameraPos();
					updateImage_imp();
				} else if (needUpdateFlags.contains(needUpdate.need)) {
					needUpdateFlags.clear();
					updateImage_imp();
				}
			}
		});

		// Each new scene also calls start, which does nothing on a running Swing Timer.
		timerUpdate.setInitialDelay(updateInterval);
		timerUpdate.start();
		// A pane taken out of its scene stops its timer, which would otherwise keep it alive, and
		// starts it again when put back.
		sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene == null)
				timerUpdate.stop();
			else
				timerUpdate.start();
		});
	}

	/**
	 * Same as renderResume: lifts any pause and requests a frame.
	 */
	public void render() {
		renderResume();
	}
	
	/**
	 * Passed straight to the render window.
	 */
	public void setDesiredUpdateRate(double rate) {
		canvas3D.GetRenderWindow().SetDesiredUpdateRate(rate);
	}


	/**
	 * Does nothing before renderStart. Pauses are not counted: one renderResume ends any number of
	 * them.
	 */
	public void renderPause() {
		if (timerUpdate == null)
			return;
		// Only a flag: a render already running finishes, and later ticks skip until a resume.
		needUpdateFlags.add(needUpdate.never);
	}

	/**
	 * Works before renderStart too, leaving a request for the first tick.
	 */
	public void renderResume() {
		needUpdateFlags.remove(needUpdate.never);
		needUpdateFlags.add(needUpdate.need);
	}

	/**
	 * Snapshot of the ImageView as shown, so the size is the scaled display size; Node.snapshot
	 * must run on the FX thread.
	 */
	public BufferedImage capture() {
		WritableImage wi = iv.snapshot(new SnapshotParameters(), null);
		return SwingFXUtils.fromFXImage(wi, null);
	}

	/**
	 * The clear methods only schedule work on the Swing thread, so it runs after finalize
	 * returns.
	 */
	@Override
	public void finalize() {
		// Clears are only queued; flags and timer are handled right after.
		try {
			clearAllActor();
			clearMainActor();
			clearSubActor();
			clearOverlayTextActor();

			super.finalize();

			// Blocks any tick that fires before the timer stops.
			needUpdateFlags.add(needUpdate.never);

			if (timerUpdate != null && timerUpdate.isRunning()) {
				timerUpdate.stop();
			}
			
			// Clearing also drops never and init, leaving no pending request.
			needUpdateFlags.clear();

		} catch (Throwable e) {
			log.trace("finalize : " + e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * Converts one FX scroll into an AWT wheel event for the canvas, requests a frame, then sends
	 * a release event with no button at (0,0).
	 */
	private void mouseWheelEvent(ScrollEvent e) {
		int modifiers = 0;
		// Also passed as the click count of the wheel event.
		int scrollAmount = e.getTouchCount();
		// AWT and FX wheel directions are opposite
		int wheelRotation = (int) e.getDeltaY() * -1;

		if (e.isShiftDown()) {
			modifiers += java.awt.event.InputEvent.SHIFT_DOWN_MASK;
		}
		if (e.isAltDown()) {
			modifiers += java.awt.event.InputEvent.ALT_DOWN_MASK;
		}
		if (e.isControlDown()) {
			modifiers += java.awt.event.InputEvent.CTRL_DOWN_MASK;
		}
		// Event id 0 and the FX x and y, truncated to int, are passed as they are.
		MouseWheelEvent mwe = new MouseWheelEvent(canvas3D, 0, System.currentTimeMillis(), modifiers,
				(int) e.getX(), (int) e.getY(), e.getTouchCount(), false, MouseWheelEvent.WHEEL_UNIT_SCROLL, scrollAmount, wheelRotation);

		canvas3D.mouseWheelMoved(mwe);
		// Wheel zoom needs a new frame, since the interactor does not render by itself.
		needUpdateFlags.add(needUpdate.need);
		// mouse button released
		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(
				canvas3D, 0, System.currentTimeMillis(), modifiers, 0, 0, 1, false);
		// The 8-argument constructor gives the release no button.
		canvas3D.mouseReleased(event);
	}

	/**
	 * The button index is also passed as the AWT event id, with -1 for no button. The event carries
	 * the button as AWT's BUTTON1 to BUTTON3 (NOBUTTON for none), which VTK reads on a release to
	 * end its turn. Only events with a button request a frame, so plain moves do not redraw.
	 */
	private synchronized java.awt.event.MouseEvent convertMouseEvent(MouseEvent e) {
		// Secondary with Ctrl gives button 2, modifiers CTRL_DOWN_MASK plus BUTTON3_DOWN_MASK, and
		// AWT button 3.
		int modifiers = 0;

		// button index, also passed as the event id
		int button = -1;

		// FX reports one button per event, so at most one of these branches applies.
		if (e.getButton() == MouseButton.PRIMARY) {
			button = 0;
		}
		if (e.getButton() == MouseButton.MIDDLE) {
			button = 1;
		}
		if (e.getButton() == MouseButton.SECONDARY) {
			button = 2;
		}

		if (e.isShiftDown()) {
			modifiers += java.awt.event.InputEvent.SHIFT_DOWN_MASK;
		}
		if (e.isAltDown()) {
			modifiers += java.awt.event.InputEvent.ALT_DOWN_MASK;
		}
		if (e.isControlDown()) {
			modifiers += java.awt.event.InputEvent.CTRL_DOWN_MASK;
		}

		// Only the reported button's mask is set, not every button held.
		if (e.getButton() == MouseButton.PRIMARY) {
			modifiers += java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
		}
		if (e.getButton() == MouseButton.MIDDLE) {
			modifiers += java.awt.event.InputEvent.BUTTON2_DOWN_MASK;
		}
		if (e.getButton() == MouseButton.SECONDARY) {
			modifiers += java.awt.event.InputEvent.BUTTON3_DOWN_MASK;
		}

		// button + 1 maps -1, 0, 1, 2 to NOBUTTON, BUTTON1, BUTTON2, BUTTON3.
		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(canvas3D, button, System.currentTimeMillis(),
				modifiers, (int) e.getX(), (int) e.getY(), e.getClickCount(), false, button + 1);
		if (button != -1) {
			needUpdateFlags.add(needUpdate.need);
		}
		return event;
	}

	/**
	 * Builds an AWT key event with id 0 whose key code is the character's value, and requests a
	 * frame for every key event.
	 */
	private java.awt.event.KeyEvent convertKeyEvent(KeyEvent e) {
		int id = 0;

		long when = System.currentTimeMillis();
		int modifiers = 0;
		if (e.isShiftDown()) {
			modifiers += java.awt.event.InputEvent.SHIFT_DOWN_MASK;
		}
		if (e.isControlDown()) {
			modifiers += java.awt.event.InputEvent.CTRL_DOWN_MASK;
		}
		if (e.isAltDown()) {
			modifiers += java.awt.event.InputEvent.ALT_DOWN_MASK;
		}

		// For pressed and released events FX reports KeyEvent.CHAR_UNDEFINED here, so only typed
		// events carry a real character.
		char keychar = e.getCharacter().charAt(0);
		// Typing 'r' gives keychar 'r' and keycode 114.
		int keycode = keychar;
		log.trace("3dpane " + getName() + " key event " + keycode);
		java.awt.event.KeyEvent event = new java.awt.event.KeyEvent(canvas3D, id, when, modifiers, keycode, keychar);

		// Every key event requests a frame, even when VTK does nothing with it.
		needUpdateFlags.add(needUpdate.need);
		return event;
	}

	/**
	 * Layout position, preferred size, visibility, canvas size and the four actor list sizes.
	 */
	public String toString() {
		return String.format("%s - geo %dx%dx%dx%d  visible %s  canvas size %d x %d (MainActor %d, SubActor %d, overlay %d, actor %d)",
				super.toString(), 
				(int)this.getLayoutX(), (int)this.getLayoutY(), (int)this.getPrefWidth(), (int)this.getPrefHeight(), (this.isVisible()) ? "T" : "F", 
				canvas3D.getSize().width, canvas3D.getSize().height, 
				mainActors.size(), subActors.size(), overlayActors.size(), actors.size()); 
	}

	/**
	 * Not Node.getId; this is only the string set by setName, used in trace logs.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
