/*
 * Shows the example's VTK scene in a JavaFX stage once for the class and tests it through captured
 * frames: it counts actor-coloured pixels, picks with synthetic clicks, and checks camera
 * direction, zoom, distance, pausing, resuming and removing an actor. The methods run in their
 * Order values because the first one turns the camera and removes the sphere, and the last builds
 * a fresh pane with show() before it clicks. The helpers capture on the FX thread and wait by
 * polling, since a new frame appears some time after the change that asks for it.
 */
package elbelor.vtk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;

import elbelor.Example;
import elbelor.FxSupport;
import vtk.vtkActor;
import vtk.vtkCamera;

/** The 3D pane on the real VTK with the example's scene: a sphere on the left, a cube on the right. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MyFxVtkPaneTest {
	static MyFxVtkPane pane;

	@BeforeAll
	static void show() throws Exception {
		// Set before FxSupport.start, so the property is already in place when JavaFX starts.
		System.setProperty("javafx.embed.singleThread", "true");
		FxSupport.start();
		pane = FxSupport.onFx(() -> {
			MyFxVtkPane p = Example.vtkScene();
			Stage stage = new Stage();
			stage.setScene(new Scene(p, 1080, 720));
			stage.show();
			// Rendering is started only after the stage has been shown.
			p.renderStart();
			return p;
		});
	}

	/** How many pixels of the captured frame show the actors' beige. */
	static int actorPixels() throws Exception {
		return FxSupport.onFx(MyFxVtkPaneTest::actorPixelsOnFx);
	}

	static int actorPixelsOnFx() {
		BufferedImage img = pane.capture();
		int n = 0;
		// Samples every second pixel in each direction, so the count covers about a quarter of the
		// matching pixels; a pixel counts when red is above 120, green above 90 and red exceeds
		// blue by more than 40.
		for (int y = 0; y < img.getHeight(); y += 2)
			for (int x = 0; x < img.getWidth(); x += 2) {
				int rgb = img.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
				if (r > 120 && r - b > 40 && g > 90)
					n++;
			}
		return n;
	}

	/** Runs the action on the JavaFX thread and waits for the new frame it brings; the actor pixels of it. */
	static int afterChange(FxSupport.ThrowingRunnable action) throws Exception {
		// Polls every 100 ms for up to 5 seconds; a frame counts as new when its size changed or
		// more than 1% of its pixels differ, which would be over 7,776 pixels for a 1080 by 720
		// frame.
		int[] old = frame();
		FxSupport.run(action);
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			int[] now = frame();
			int differ = 0;
			for (int k = 0; k < Math.min(old.length, now.length); k++)
				if (old[k] != now[k])
					differ++;
			if (old.length != now.length || differ > old.length / 100)
				return actorPixels();
		}
		throw new AssertionError("the frame did not change");
	}

	static int[] frame() throws Exception {
		BufferedImage img = FxSupport.onFx(pane::capture);
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	static void click(double x, double y) throws Exception {
		mouse(MouseButton.PRIMARY, x, y, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED);
	}

	/** Fires the events at (x, y) on the pane's image, as JavaFX does, with the given button. */
	@SafeVarargs
	static void mouse(MouseButton button, double x, double y, javafx.event.EventType<MouseEvent>... types) throws Exception {
		// The pane's second child is cast to the ImageView that receives the events.
		ImageView iv = (ImageView) pane.getChildren().get(1);
		FxSupport.run(() -> {
			// Scene coordinates are worked out from the view-local point, and the
			// primary-button-down flag is set only for the primary button.
			Point2D scene = iv.localToScene(x, y);
			boolean primary = button == MouseButton.PRIMARY;
			for (javafx.event.EventType<MouseEvent> type : types)
				iv.fireEvent(new MouseEvent(type, scene.getX(), scene.getY(), x, y, button, 1, false, false, false, false, primary, false, false, true, false, false, null));
		});
	}

	@Test
	@Order(1)
	void drawsPicksTurnsZoomsAndRemoves() throws Exception {
		// await repeats the supplier until it returns non-null; here it waits for a captured frame
		// with over 1000 actor pixels.
		int drawn = FxSupport.await(() -> pane.capture() != null && actorPixelsOnFx() > 1000 ? actorPixelsOnFx() : null);
		assertTrue(drawn > 1000, "the default camera shows both actors");
		assertEquals(2, pane.getZoomCameraFactor(), 1e-9);

		// (200, 250) lies on the sphere on the left, while (5, 5) is empty background.
		click(200, 250);
		vtkActor sphere = FxSupport.await(() -> pane.getPickedActor().get());
		assertNotNull(sphere, "the sphere is picked");
		click(5, 5);
		FxSupport.await(() -> pane.getPickedActor().get() == null ? Boolean.TRUE : null);
		assertNull(pane.getPickedActor().get(), "empty space picks nothing");

		afterChange(() -> {
			pane.setCamera(MyFxVtkPane.CameraDir.PX);
			pane.updateImage();
		});
		// After setCamera(PX), zoomCamera(2) leaves the reported factor at 2.
		int zoomed = afterChange(() -> {
			pane.zoomCamera(2);
			pane.updateImage();
		});
		assertEquals(2, pane.getZoomCameraFactor(), 1e-9);

		FxSupport.run(() -> {
			pane.setCamera(MyFxVtkPane.CameraDir.PZ);
			// While paused, updateImage gives no new frame: after 800 ms the count still equals
			// the one after zooming, and resuming brings a new frame.
			pane.renderPause();
			pane.updateImage();
		});
		Thread.sleep(800);
		assertEquals(zoomed, actorPixels(), "paused: no new frame");
		int front = afterChange(pane::renderResume);

		// Removing the sphere must lower the actor pixel count below the front view's.
		assertTrue(afterChange(() -> pane.removeActor(sphere)) < front, "the sphere is gone");
	}

	@Test
	@Order(2)
	void cameraDistanceAlongTheViewDirection() throws Exception {
		FxSupport.run(() -> {
			vtkCamera cam = pane.getCanvas3D().GetRenderer().GetActiveCamera();
			cam.SetFocalPoint(0, 0, 0);
			cam.SetPosition(0, 0, -10);
			pane.setCameraDistance(5);
			// The camera moves along the line from the focal point toward its old position:
			// distance 5 from (0,0,0) toward z -10 gives z -5.
			assertEquals(-5, cam.GetPosition()[2], 1e-9, "nearer, on the same side");
			pane.setCameraDistance(-1);
			// A negative distance selects the default one, which here is 20 along the same
			// direction.
			assertEquals(-20, cam.GetPosition()[2], 1e-9, "the default distance, still from the focal point");
		});
	}

	@Test
	@Order(2)
	void cameraDirectionsLookAtTheMiddleOfTheMainActors() throws Exception {
		FxSupport.run(() -> {
			// a box off the origin, below it on y: x 10..30, y -40..-20, z -10..10, middle (20, -30, 0)
			vtk.vtkOutlineSource box = new vtk.vtkOutlineSource();
			box.SetBounds(10, 30, -40, -20, -10, 10);
			vtk.vtkPolyDataMapper mapper = new vtk.vtkPolyDataMapper();
			mapper.SetInputConnection(box.GetOutputPort());
			vtkActor boxActor = new vtkActor();
			boxActor.SetMapper(mapper);
			// The pane's main actors are swapped for the box and put back afterwards, so the later
			// tests see the original scene.
			java.util.List<vtk.vtkProp> main = new java.util.ArrayList<>(pane.mainActors);
			pane.mainActors.clear();
			pane.mainActors.add(boxActor);
			vtkCamera cam = pane.getCanvas3D().GetRenderer().GetActiveCamera();
			cam.SetFocalPoint(20, -30, 0);
			pane.setCamera(MyFxVtkPane.CameraDir.PX);
			// A projection along -x puts the camera on the +x side of the box's middle, looking
			// toward it.
			assertArrayEquals(new double[] { -1, 0, 0 }, cam.GetDirectionOfProjection(), 1e-9);
			pane.mainActors.clear();
			pane.mainActors.addAll(main);
		});
	}

	static double[] cameraPosition() throws Exception {
		return FxSupport.onFx(() -> pane.getCanvas3D().GetRenderer().GetActiveCamera().GetPosition());
	}

	@Test
	@Order(3)
	void onlyADragTurnsTheCameraAfterAClick() throws Exception {
		// show() builds and shows a new pane from the example, so this test starts from the full
		// scene rather than the one the first test changed.
		show();
		FxSupport.await(() -> pane.capture() != null && actorPixelsOnFx() > 1000 ? Boolean.TRUE : null);
		click(200, 250);
		assertNotNull(FxSupport.await(() -> pane.getPickedActor().get()), "the sphere is picked");
		double[] before = cameraPosition();
		// Moves with no button pass through points from (300, 275) to (800, 400), with y = 200 + x
		// / 4 in integer arithmetic.
		for (int x = 300; x <= 800; x += 100)
			mouse(MouseButton.NONE, x, 200 + x / 4, MouseEvent.MOUSE_MOVED);
		assertArrayEquals(before, cameraPosition(), "plain moves");

		// A press, a drag and a release with the primary button must change the camera position.
		mouse(MouseButton.PRIMARY, 540, 650, MouseEvent.MOUSE_PRESSED);
		mouse(MouseButton.PRIMARY, 700, 600, MouseEvent.MOUSE_DRAGGED);
		mouse(MouseButton.PRIMARY, 700, 600, MouseEvent.MOUSE_RELEASED);
		assertFalse(java.util.Arrays.equals(before, cameraPosition()), "a drag turns it");
	}
}
