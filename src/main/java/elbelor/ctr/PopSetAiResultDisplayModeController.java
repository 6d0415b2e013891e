package elbelor.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.fx.MyFxSceneController;

public class PopSetAiResultDisplayModeController extends MyFxSceneController {
    @FXML ComboBox<String> fxModeComboBox;
    @FXML Button fxApplyAndCloseBtn;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        fxModeComboBox.getItems().addAll(Enums.AIResultDisplayMode.getStrings());
        
        // Falls back to BIRADs when the stored value is missing or getType rejects it.
        Enums.AIResultDisplayMode previousMode = Enums.AIResultDisplayMode.BIRADs; // default as birads
        try {
        	// with wrong code, getType() throws an exception
        	previousMode = Enums.AIResultDisplayMode.getType(Config.getInstance().getString("bus/diagnosis/displaymode"));
        }catch(Exception e) {
        	previousMode = Enums.AIResultDisplayMode.BIRADs;
        }
        
        // The combo shows the mode's string. Apply writes the selected string back to the same
        // config key read here.
        fxModeComboBox.setValue(previousMode.toString());
    }

    // 선택 후 확인 버튼을 클릭하면,
    // Config 상의 bus/diagnosis/displaymode 값을 선택한 값으로 설정 후 Save 하고, close 함
	@FXML private void fxApplyAndCloseBtnButtonAction() {
		String curMode = fxModeComboBox.getValue();
		
		Config.getInstance().setString("bus/diagnosis/displaymode", curMode);
		// Saved right away, so the chosen mode persists after the dialog closes.
		Config.getInstance().Save(null);
		
		getStage().close();
	}
}
