/*
 * Controls a small floating window of six check boxes for surrounding-tissue findings, whose
 * loader CreateTissueWindowLoader builds from res/surroundingTissue.fxml. The check boxes and
 * setTissue both write into sur_data, an array of 0/1 slots that getTissue turns back into an
 * EnumSet. Once the scene is shown, afterInit makes the window close itself and raise lostFocused
 * when it loses focus. Dragging the pane moves the window, and pos is a value held for the caller.
 */
package elbelor.rpt;

import java.net.URL;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import elbelor.cmn.Enums.SurroundingTissue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TissueWindow implements Initializable {
    protected static Logger log = LoggerFactory.getLogger(TissueWindow.class);
    @FXML
    private CheckBox tissueChkidx0;

    @FXML
    private CheckBox tissueChkidx1;

    @FXML
    private CheckBox tissueChkidx2;

    @FXML
    private CheckBox tissueChkidx3;

    @FXML
    private CheckBox tissueChkidx4;

    @FXML
    private CheckBox tissueChkidx5;

    @FXML
    private AnchorPane checkBoxSetPane;
    private Stage stage = null;
    private double xOffset = 0;
    private double yOffset = 0;

    private int pos = 0;
    /**
     * Slots run from 0 to 6; the check boxes write slots 1 to 6, while setTissue and getTissue
     * touch every slot.
     */
    private int[] sur_data = new int[7];
    public BooleanProperty lostFocused = new SimpleBooleanProperty();
    
    /**
     * Returns a loader that has not loaded yet, and the URL is null if the resource is not on the
     * class path.
     */
    public static FXMLLoader CreateTissueWindowLoader() {
		
		URL urlResource = TissueWindow.class.getClassLoader().getResource("res/surroundingTissue.fxml");
		log.trace("TissueWindow fxml url = {}", urlResource);
		return new FXMLLoader(urlResource);
	}
    
    private void stageDragableMoveWindow() {
    	
    	// Stores the press point inside the scene so dragging keeps that point under the cursor:
    	// pressed at (20,10) and dragged to screen (500,300), the window moves to (480,290).
    	checkBoxSetPane.setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
    	
    	checkBoxSetPane.setOnMouseDragged(event -> {
            stage = (Stage) checkBoxSetPane.getScene().getWindow();
            stage.setX(event.getScreenX() - xOffset);
            stage.setY(event.getScreenY() - yOffset);
            // The window is 80% opaque while it moves; a mouse release or drag-done event restores
            // full opacity.
            stage.setOpacity(0.80f);
        });
    	checkBoxSetPane.setOnDragDone(event -> {
            stage = (Stage) checkBoxSetPane.getScene().getWindow();
            stage.setOpacity(1.0f);
        });
    	
    	checkBoxSetPane.setOnMouseReleased(event -> {
    		stage = (Stage) checkBoxSetPane.getScene().getWindow();
            stage.setOpacity(1.0f);
        });
	}

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	
    	stageDragableMoveWindow();
        // Each box mirrors its state into one slot shifted by one, so box 0 writes slot 1 and box
        // 5 writes slot 6.
        tissueChkidx0.selectedProperty().addListener((observable, oldValue, newValue)-> {
            sur_data[1] = newValue ? 1 : 0;
        });
        tissueChkidx1.selectedProperty().addListener((observable, oldValue, newValue)-> {
            sur_data[2] = newValue ? 1 : 0;
        });
        tissueChkidx2.selectedProperty().addListener((observable, oldValue, newValue)-> {
            sur_data[3] = newValue ? 1 : 0;
        });
        tissueChkidx3.selectedProperty().addListener((observable, oldValue, newValue)-> {
            sur_data[4] = newValue ? 1 : 0;
        });
        tissueChkidx4.selectedProperty().addListener((observable, oldValue, newValue)-> {
            sur_data[5] = newValue ? 1 : 0;
        });
        tissueChkidx5.selectedProperty().addListener((observable, oldValue, newValue)-> {
            sur_data[6] = newValue ? 1 : 0;
        });
    }
    /**
     * Must run after the pane sits in a scene attached to a window, because getScene returns null
     * before that and the call would throw.
     */
    public void afterInit() {
    	
    	Stage windowStage = (Stage) checkBoxSetPane.getScene().getWindow();
    	if (windowStage != null) {
			windowStage.focusedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// close the window once it loses focus
					if(oldValue) {
						lostFocused.set(true);
						windowStage.close();
					}
				}
			});
		}
    	
    	
    }
    /**
     * Clears every slot and then sets the slot at each flag's ordinal. Each box is then set from
     * the slot its enum getValue points to, and a changed box fires its listener, which writes its
     * own slot. With null, the slots are cleared but the boxes keep their previous state.
     */
    public void setTissue(EnumSet<SurroundingTissue> tissues_flags) {
    	for(int j = 0; j < sur_data.length; j++) {
            sur_data[j] = 0;
        }
        if(tissues_flags == null) {
            return;
        }
        for(SurroundingTissue tissue : tissues_flags) {
            sur_data[tissue.ordinal()]=1;
        }

        tissueChkidx0.selectedProperty().set(sur_data[SurroundingTissue.DUCT_CHANGES.getValue()]==1);
        tissueChkidx1.selectedProperty().set(sur_data[SurroundingTissue.COOPERS_LIGAMENT_CHANGES.getValue()]==1);
        tissueChkidx2.selectedProperty().set(sur_data[SurroundingTissue.EDEMA.getValue()]==1);
        tissueChkidx3.selectedProperty().set(sur_data[SurroundingTissue.ARCHITECTURAL_DISTORTION.getValue()]==1);
        tissueChkidx4.selectedProperty().set(sur_data[SurroundingTissue.SKIN_THICKENING.getValue()]==1);
        tissueChkidx5.selectedProperty().set(sur_data[SurroundingTissue.SKIN_RETRACTION_IRREGULARITY.getValue()]==1);


    }

    public EnumSet<SurroundingTissue> getTissue() {
        EnumSet<SurroundingTissue> tissue_flags = EnumSet.noneOf(SurroundingTissue.class);
    	
        // Each nonzero slot maps back through getType with its index; an index that getType
        // rejects is logged and skipped.
        for(int j = 0; j < sur_data.length; j++) {
            try {
                    if(sur_data[j] > 0) {
                        tissue_flags.add(SurroundingTissue.getType(j));
                    }
            }catch(Exception e) {
                log.trace("surrounding tissue type : " + e.getMessage());
                e.printStackTrace();
            }
        }

        // An empty selection comes back as the single EMPTY flag instead of an empty set.
        if(tissue_flags.isEmpty()) {
            tissue_flags.add(SurroundingTissue.EMPTY);
        }

        return tissue_flags;
    }

	/**
	 * pos is only stored and returned here, and nothing in this class reads it.
	 */
	public void setPos(int pos) {
		this.pos = pos;
	}
	
	public int getPos() {
		return this.pos;
	}

}
