package elbelor.vtk;

import vtk.vtkActor;
import vtk.vtkInteractorStyleTrackballCamera;
import vtk.vtkPropPicker;
import vtk.vtkProperty;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;

/**
 * Trackball camera style that picks the actor under the last mouse position on a left button
 * press, shows it highlighted (the previous one gets its look back) and reports it, or null for
 * none, to its listener.
 */
public class MouseInteractorHighLightActor extends vtkInteractorStyleTrackballCamera {
	public interface GetPickedActorListener {
		void setPickedActor(vtkActor picked);
	}

	private GetPickedActorListener lsnrGetPickedActor = null;
	private vtkActor lastPickedActor = null;
	private final vtkProperty lastPickedProperty = new vtkProperty();

	public void setLsnrGetPickedActor(GetPickedActorListener lsnr) {
		this.lsnrGetPickedActor = lsnr;
	}

	@Override
	public void OnLeftButtonDown() {
		vtkRenderWindowInteractor interactor = GetInteractor();
		if (interactor == null)
			return;
		int[] pos = interactor.GetEventPosition();
		vtkRenderer renderer = interactor.FindPokedRenderer(pos[0], pos[1]);
		vtkPropPicker picker = new vtkPropPicker();
		picker.Pick(pos[0], pos[1], 0, renderer);
		vtkActor picked = picker.GetActor();

		if (lastPickedActor != null)
			lastPickedActor.GetProperty().DeepCopy(lastPickedProperty);
		lastPickedActor = picked;
		if (picked != null) {
			lastPickedProperty.DeepCopy(picked.GetProperty());
			picked.GetProperty().SetColor(1.0, 0.0, 0.0);
			picked.GetProperty().SetDiffuse(1.0);
			picked.GetProperty().SetSpecular(0.0);
		}
		if (lsnrGetPickedActor != null)
			lsnrGetPickedActor.setPickedActor(picked);
	}
}
