/*
 * Backs a JavaFX dialog for viewing, resetting and saving diagnosis thresholds kept in the Config
 * singleton under keys beginning "bus/diagnosis/". initialize sets up seven groups that share no
 * fields. Each group loads its current value from Config and keeps its controls in step through
 * listeners. Its Default button restores Config's default value, and its Save button writes the
 * shown value back with setString and then calls Save(null). Slider groups pair each slider with a
 * text field. The two spinner groups hold their values in strict order by reverting any change
 * that would break that order.
 */
package elbelor.ctr;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.util.EtcUtil;

public class PopSetThresholdsController extends MyFxSceneController {

    @FXML
    ScrollPane fxScrollPane;

    /**
     * Malignancy group: a slider limited to 0..1 and a text field kept in step with it.
     */
    @FXML
    Slider fxMalignancySlider;
    @FXML
    TextField fxMalignancyTextField;
    @FXML
    Button fxMalignancyDefaultBtn;
    @FXML
    Button fxMalignancySaveBtn;

    /**
     * setBiRadsThresholds keeps these four spinners strictly decreasing in declaration order, C5 >
     * C4C > C4B > C4A, each within 0.01..0.99.
     */
    @FXML
    Spinner<Double> C5;
    @FXML
    Spinner<Double> C4C;
    @FXML
    Spinner<Double> C4B;
    @FXML
    Spinner<Double> C4A;
    @FXML
    Button fxBiRadsDefaultBtn;
    @FXML
    Button fxBiRadsSaveBtn;

    /**
     * These echo spinners are held strictly increasing, anechoic < hypoechoic < isoechoic, each
     * within 0.01..2.0.
     */
    @FXML
    Spinner<Double> fxAnEchoic;
    @FXML
    Spinner<Double> fxHypoEchoic;
    @FXML
    Spinner<Double> fxIsoEchoic;
    @FXML
    Button fxEchoPatternDefaultBtn;
    @FXML
    Button fxEchoPatternSaveBtn;

    /**
     * Both shape sliders are capped at 1.0, but their minimum is not set in this code.
     */
    @FXML
    Slider fxIrregularitySlider;
    @FXML
    Slider fxOvalitySlider;
    @FXML
    TextField fxIrregularityTextField;
    @FXML
    TextField fxOvalityTextField;
    @FXML
    Button fxShapeDefaultBtn;
    @FXML
    Button fxShapeSaveBtn;

    @FXML
    Slider fxSizeRatioSlider;
    @FXML
    TextField fxSizeRatioTextField;
    @FXML
    Button fxOrientationDefaultBtn;
    @FXML
    Button fxOrientationSaveBtn;

    /**
     * The margin controls hold whole numbers: sharpness runs 0..100 and the three counts 0..10.
     * Typed text is parsed with Integer.parseInt, and values are shown without fraction digits.
     */
    @FXML
    Slider fxSharpnessSlider;
    @FXML
    TextField fxSharpnessTextField;
    @FXML
    Slider fxLobulateCountSlider;
    @FXML
    TextField fxLobulateCountTextField;
    @FXML
    Slider fxAngularCountSlider;
    @FXML
    TextField fxAngularCountTextField;
    @FXML
    Slider fxSpicularCountSlider;
    @FXML
    TextField fxSpicularCountTextField;
    @FXML
    Button fxMarginDefaultBtn;
    @FXML
    Button fxMarginSaveBtn;

    /**
     * Halo intensity pair, on a 0..1 slider.
     */
    @FXML
    Slider fxHaloIntensitySlider;
    @FXML
    TextField fxHaloIntensityTextField;
    @FXML
    Button fxLesionBoundaryDefaultBtn;
    @FXML
    Button fxLesionBoundarySaveBtn;


    @FXML
    Button fxCloseBtn;

    /**
     * The FXML loader calls this after injection. Each setup method reads Config at this moment,
     * so the dialog shows the values current when it opens. If one of these calls throws, the
     * calls after it and the close handler are never set up.
     */
    @Override
    public void initialize (URL location, ResourceBundle resources) {
        // Resizes the content to the viewport width instead of letting it scroll sideways.
        fxScrollPane.setFitToWidth(true);

        setMalignancyThreshold();
        setBiRadsThresholds();
        setEchoPatternThresholds();
        setShapeThresholds();
        setOrientationThresholds();
        setMarginThresholds();
        setLesionBoundaryThresholds();

        fxCloseBtn.setOnAction(e -> {
            // getStage is inherited from MyFxSceneController. Closing does not persist edits that
            // were not written with a group's Save button.
            this.getStage().close();
        });
    }

    /**
     * Sets the pattern that every slider group below repeats. Text and slider are filled from
     * Config, and a slider listener reformats the text. Enter or focus loss pushes the text into
     * the slider, and Default and Save read or write Config. Save stores the text field's string,
     * not the slider's number.
     */
    private void setMalignancyThreshold() {
        String malignancy = Config.getInstance().getString("bus/diagnosis/benignormalignant/malignancy");
        fxMalignancyTextField.setText (malignancy);
        fxMalignancySlider.setValue (EtcUtil.safeCastDbl(malignancy));
        // A Slider clamps its value into [min, max] whenever either bound changes. A stored 1.5
        // therefore leaves the slider at 1.0, and because no listener is attached yet, the text
        // field keeps showing 1.5.
        fxMalignancySlider.setMax(1.0);
        fxMalignancySlider.setMin(0.0);

        fxMalignancySlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The "#.##" pattern keeps at most two fraction digits and has no required integer
                // digit, with half-even rounding. So 0.456 shows as ".46", 0.5 as ".5", 1.0 as "1"
                // and 0.0 as "0".
                DecimalFormat df = new DecimalFormat("#.##");
                fxMalignancyTextField.setText(df.format(newValue));
            }
        });

        // Enter applies the typed text, and the slider clamps it to 0..1. If the value changed,
        // the slider listener rewrites the text in "#.##" form, e.g. "0.456" becomes ".46". If the
        // parsed number equals the current value, no change fires and the text stays as typed.
        fxMalignancyTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxMalignancySlider.setValue(EtcUtil.safeCastDbl(fxMalignancyTextField.getText()));
                // Puts the caret at the end of whatever text is now shown, which may be the
                // reformatted value rather than what was typed.
                fxMalignancyTextField.positionCaret(fxMalignancyTextField.getText().length());
            }
        });

        fxMalignancyTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Focus turning false means the user left the field. The text is applied just as
                // with Enter, so an edit is not lost when the user clicks elsewhere without
                // pressing Enter.
                if (!newValue) {
                    fxMalignancySlider.setValue(EtcUtil.safeCastDbl(fxMalignancyTextField.getText()));
                }
            }
        });

        // The text is set first and the slider second. If the slider value actually changes, its
        // listener replaces the default string with its "#.##" form, so a default "0.50" ends up
        // displayed as ".5".
        fxMalignancyDefaultBtn.setOnAction(e -> {
            String malignancyDefault = Config.getInstance().getStringDefault("bus/diagnosis/benignormalignant/malignancy");
            if (malignancyDefault != null) {
                fxMalignancyTextField.setText(malignancyDefault);
                fxMalignancySlider.setValue(EtcUtil.safeCastDbl(malignancyDefault));
            } else {
                log.trace("get default from config is null");
            }
        });

        fxMalignancySaveBtn.setOnAction(e -> {
            if (fxMalignancyTextField.getText() != null) {
                // The string stored is exactly what the field shows, such as ".46", not
                // Double.toString of the slider value.
                Config.getInstance().setString("bus/diagnosis/benignormalignant/malignancy", fxMalignancyTextField.getText());
                Config.getInstance().Save(null);
            } else {
                log.trace("textField.getText() null");
            }
        });
    }

    /**
     * Each listener compares a new value with its neighbours' current values. On a tie or a
     * crossing, it writes the old value back through the value factory. That write fires the
     * listener again with an already valid value, so a revert never cascades further.
     */
    private void setBiRadsThresholds() {
        SpinnerValueFactory.DoubleSpinnerValueFactory c5Vf = new SpinnerValueFactory.DoubleSpinnerValueFactory (0.01, 0.99, EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/birads/C5")), 0.01);
        // Listeners are attached only after the factory holds the stored value, so loading never
        // triggers a revert, even when the stored values are out of order.
        C5.setValueFactory(c5Vf);
        C5.valueProperty().addListener((obs, oldValue, newValue) -> {
            // Ties count as crossings. With C4C at 0.50, stepping C5 down from 0.51 to 0.50 is
            // reverted to 0.51.
            if (newValue <= C4C.getValue()) {
                C5.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory c4cVf = new SpinnerValueFactory.DoubleSpinnerValueFactory (0.01, 0.99, EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/birads/C4C")), 0.01);
        C4C.setValueFactory(c4cVf);
        // Checked against both neighbours. If both checks fail, the second revert writes the same
        // old value again and changes nothing.
        C4C.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue >= C5.getValue()) {
                C4C.getValueFactory().setValue(oldValue);
            }
            if (newValue <= C4B.getValue()) {
                C4C.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory c4bVf = new SpinnerValueFactory.DoubleSpinnerValueFactory (0.01, 0.99, EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/birads/C4B")), 0.01);
        C4B.setValueFactory(c4bVf);
        C4B.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue >= C4C.getValue()) {
                C4B.getValueFactory().setValue(oldValue);
            }
            if (newValue <= C4A.getValue()) {
                C4B.getValueFactory().setValue(oldValue);
            }
        });


        SpinnerValueFactory.DoubleSpinnerValueFactory c4aVf = new SpinnerValueFactory.DoubleSpinnerValueFactory (0.01, 0.99, EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/birads/C4A")), 0.01);
        C4A.setValueFactory(c4aVf);
        // C4A has only an upper neighbour; below, it is bounded only by the factory minimum of
        // 0.01.
        C4A.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue >= C4B.getValue()) {
                C4A.getValueFactory().setValue(oldValue);
            }
        });

        // Defaults are read once here and captured by the Default handler, which never re-reads
        // them from Config.
        double c5Default = EtcUtil.safeCastDbl (Config.getInstance().getStringDefault ("bus/diagnosis/birads/C5"));
        double c4cDefault = EtcUtil.safeCastDbl (Config.getInstance().getStringDefault ("bus/diagnosis/birads/C4C"));
        double c4bDefault = EtcUtil.safeCastDbl (Config.getInstance().getStringDefault ("bus/diagnosis/birads/C4B"));
        double c4aDefault = EtcUtil.safeCastDbl (Config.getInstance().getStringDefault ("bus/diagnosis/birads/C4A"));

        // Example: the spinners hold 0.99, 0.98, 0.97, 0.96 and the defaults are 0.90, 0.70, 0.50,
        // 0.30 for C5, C4C, C4B and C4A. Pass 1 accepts only C4A, since each higher default is at
        // or below the old value still held below it. Passes 2, 3 and 4 then accept C4B, C4C and
        // C4A's upper neighbours in turn, C5 last. If the defaults are not strictly ordered
        // themselves, some spinners keep their old values.
        fxBiRadsDefaultBtn.setOnAction(e -> {
            // repeated: the ordering listeners may revert a value until its neighbours are reset too
            for (int i = 0; i < 4; i++) {  // four passes: each may settle only one spinner
                c5Vf.setValue(c5Default);
                c4cVf.setValue(c4cDefault);
                c4bVf.setValue(c4bDefault);
                c4aVf.setValue(c4aDefault);
            }
        });

        // Each value is written with Double.toString, so 0.5 is stored as "0.5". Save(null) runs
        // once, after all four keys are set.
        fxBiRadsSaveBtn.setOnAction(e -> {
            Config.getInstance().setString("bus/diagnosis/birads/C5", C5.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/birads/C4C", C4C.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/birads/C4B", C4B.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/birads/C4A", C4A.getValue().toString());
            Config.getInstance().Save(null);
        });

    }

    /**
     * Uses the same revert scheme as setBiRadsThresholds, but ascending and on 0.01..2.0 with a
     * step of 0.01.
     */
    private void setEchoPatternThresholds() {
        SpinnerValueFactory.DoubleSpinnerValueFactory anEchoicVf = new SpinnerValueFactory.DoubleSpinnerValueFactory (0.01, 2.0, EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/echopattern/anechoic")), 0.01);
        fxAnEchoic.setValueFactory(anEchoicVf);
        fxAnEchoic.valueProperty().addListener((obs, oldValue, newValue) -> {
            // Example: with hypoechoic at 0.40, raising anechoic from 0.39 to 0.40 is reverted to
            // 0.39.
            if (newValue >= fxHypoEchoic.getValue()) {
                fxAnEchoic.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory hypoEchoicVf = new SpinnerValueFactory.DoubleSpinnerValueFactory (0.01, 2.0, EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/echopattern/hypoechoic")), 0.01);
        fxHypoEchoic.setValueFactory(hypoEchoicVf);
        fxHypoEchoic.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue <= fxAnEchoic.getValue()) {
                fxHypoEchoic.getValueFactory().setValue(oldValue);
            }
            // Checked independently of the check above. A double failure just repeats the same
            // revert.
            if (newValue >= fxIsoEchoic.getValue()) {
                fxHypoEchoic.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory isoEchoicVf = new SpinnerValueFactory.DoubleSpinnerValueFactory (0.01, 2.0, EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/echopattern/isoechoic")), 0.01);
        fxIsoEchoic.setValueFactory(isoEchoicVf);
        fxIsoEchoic.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue <= fxHypoEchoic.getValue()) {
                fxIsoEchoic.getValueFactory().setValue(oldValue);
            }
        });


        // Read once and captured by the Default handler below.
        double anEchoicDefault = EtcUtil.safeCastDbl (Config.getInstance().getStringDefault ("bus/diagnosis/echopattern/anechoic"));
        double hypoEchoicDefault = EtcUtil.safeCastDbl (Config.getInstance().getStringDefault ("bus/diagnosis/echopattern/hypoechoic"));
        double isoEchoicDefault = EtcUtil.safeCastDbl (Config.getInstance().getStringDefault ("bus/diagnosis/echopattern/isoechoic"));

        // Example: the current values are 0.01, 0.02, 0.03 and the defaults are 0.50, 1.00, 1.50
        // for anechoic, hypoechoic and isoechoic. Pass 1 accepts only isoechoic, pass 2 accepts
        // hypoechoic and pass 3 accepts anechoic.
        fxEchoPatternDefaultBtn.setOnAction(e -> {
            for (int i = 0; i < 3; i++) {  // repeated, once per spinner: the ordering listeners may revert a value until its neighbours are reset too
                anEchoicVf.setValue(anEchoicDefault);
                hypoEchoicVf.setValue(hypoEchoicDefault);
                isoEchoicVf.setValue(isoEchoicDefault);
            }
        });

        fxEchoPatternSaveBtn.setOnAction(e -> {
            // Persists all three keys with a single Save(null) after the last setString.
            Config.getInstance().setString("bus/diagnosis/echopattern/anechoic", fxAnEchoic.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/echopattern/hypoechoic", fxHypoEchoic.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/echopattern/isoechoic", fxIsoEchoic.getValue().toString());
            Config.getInstance().Save(null);
        });
    }

    /**
     * Two slider and text pairs wired like setMalignancyThreshold. Only setMax(1.0) is called
     * here, so the lower bound is whatever the slider already had.
     */
    private void setShapeThresholds() {
        String irregularity = Config.getInstance().getString("bus/diagnosis/shape/irregular");
        fxIrregularityTextField.setText (irregularity);
        fxIrregularitySlider.setValue (EtcUtil.safeCastDbl(irregularity));
        fxIrregularitySlider.setMax (1.0);

        fxIrregularitySlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                DecimalFormat df = new DecimalFormat("#.##");
                fxIrregularityTextField.setText (df.format(newValue));
            }
        });

        fxIrregularityTextField.setOnKeyPressed (event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxIrregularitySlider.setValue(EtcUtil.safeCastDbl(fxIrregularityTextField.getText()));
                fxIrregularityTextField.positionCaret (fxIrregularityTextField.getText().length());
            }
        });

        fxIrregularityTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    fxIrregularitySlider.setValue (EtcUtil.safeCastDbl (fxIrregularityTextField.getText()));
                }
            }
        });

        String ovality = Config.getInstance().getString("bus/diagnosis/shape/ovality");
        fxOvalityTextField.setText (ovality);
        fxOvalitySlider.setValue (EtcUtil.safeCastDbl(ovality));
        // The stored value is set before the cap, so a value above 1.0 is clamped on the slider
        // while the text keeps the stored string.
        fxOvalitySlider.setMax (1.0);

        fxOvalitySlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                DecimalFormat df = new DecimalFormat("#.##");
                fxOvalityTextField.setText (df.format(newValue));
            }
        });

        fxOvalityTextField.setOnKeyPressed (event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxOvalitySlider.setValue (EtcUtil.safeCastDbl (fxOvalityTextField.getText()));
                fxOvalityTextField.positionCaret (fxOvalityTextField.getText().length());
            }
        });


        fxOvalityTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    fxOvalitySlider.setValue (EtcUtil.safeCastDbl (fxOvalityTextField.getText()));
                }
            }
        });

        fxShapeDefaultBtn.setOnAction(e -> {
            String irregularityDefault = Config.getInstance().getStringDefault ("bus/diagnosis/shape/irregular");
            String ovalityDefault = Config.getInstance().getStringDefault("bus/diagnosis/shape/ovality");

            // Neither default is applied unless both are non-null, so the two fields are never
            // reset one without the other.
            if (irregularityDefault != null && ovalityDefault != null) {
                fxIrregularityTextField.setText(irregularityDefault);
                fxOvalityTextField.setText(ovalityDefault);
                fxIrregularitySlider.setValue(EtcUtil.safeCastDbl(irregularityDefault));
                fxOvalitySlider.setValue(EtcUtil.safeCastDbl(ovalityDefault));
            } else {
                log.trace("get default from config is null");
            }
        });

        fxShapeSaveBtn.setOnAction(e -> {
            // Both texts must be non-null. Both keys are then written and persisted by one
            // Save(null).
            if (fxIrregularityTextField.getText() != null && fxOvalityTextField.getText() != null) {
                Config.getInstance().setString("bus/diagnosis/shape/irregular", fxIrregularityTextField.getText());
                Config.getInstance().setString("bus/diagnosis/shape/ovality", fxOvalityTextField.getText());
                Config.getInstance().Save(null);
            } else {
                log.trace("textField.getText() null");
            }
        });
    }

    /**
     * Wired like setMalignancyThreshold, but for one value on a 0..5 slider. Any parsed value
     * above 5 is clamped to 5, and the listener then shows "5".
     */
    private void setOrientationThresholds() {
        String sizeRatio = Config.getInstance().getString("bus/diagnosis/orientation/sizeratio");
        fxSizeRatioTextField.setText (sizeRatio);
        fxSizeRatioSlider.setValue (EtcUtil.safeCastDbl(sizeRatio));
        fxSizeRatioSlider.setMax (5.0);
        fxSizeRatioSlider.setMin (0.0);

        fxSizeRatioSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                DecimalFormat df = new DecimalFormat("#.##");
                fxSizeRatioTextField.setText (df.format(newValue));
            }
        });

        fxSizeRatioTextField.setOnKeyPressed (event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxSizeRatioSlider.setValue(EtcUtil.safeCastDbl(fxSizeRatioTextField.getText()));
                fxSizeRatioTextField.positionCaret (fxSizeRatioTextField.getText().length());
            }
        });

        fxSizeRatioTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    fxSizeRatioSlider.setValue (EtcUtil.safeCastDbl (fxSizeRatioTextField.getText()));
                }
            }
        });

        // On a null default nothing changes and only a trace message is logged.
        fxOrientationDefaultBtn.setOnAction(e -> {
            String sizeRatioDefault = Config.getInstance().getStringDefault("bus/diagnosis/orientation/sizeratio");

            if (sizeRatioDefault != null) {
                fxSizeRatioTextField.setText (sizeRatioDefault);
                fxSizeRatioSlider.setValue (EtcUtil.safeCastDbl(sizeRatioDefault));
            } else {
                log.trace("get default from config is null");
            }
        });

        fxOrientationSaveBtn.setOnAction(e -> {
            if (fxSizeRatioTextField.getText() != null) {
                Config.getInstance().setString("bus/diagnosis/orientation/sizeratio", fxSizeRatioTextField.getText());
                Config.getInstance().Save(null);
            } else {
                log.trace("textField.getText() null");
            }
        });
    }

    /**
     * Four whole-number pairs share one formatter. Unlike the other groups, stored and typed text
     * goes through Integer.parseInt, which throws NumberFormatException for text such as "", "3.5"
     * or null. In initialize that aborts the rest of the setup; inside a key or focus handler, the
     * slider keeps its previous value.
     */
    private void setMarginThresholds() {
        // The "##" pattern has no fraction digits, so values round half-even to whole numbers:
        // 37.6 shows as "38", 2.5 as "2" and 3.5 as "4".
        DecimalFormat df = new DecimalFormat("##");

        String sharpness = Config.getInstance().getString("bus/diagnosis/margin/sharpness");
        fxSharpnessTextField.setText (sharpness);
        fxSharpnessSlider.setValue (Integer.parseInt(sharpness));
        fxSharpnessSlider.setMax (100.0);
        fxSharpnessSlider.setMin (0.0);

        fxSharpnessSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                fxSharpnessTextField.setText(df.format(newValue));
            }
        });

        fxSharpnessTextField.setOnKeyPressed (event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // The text must be an integer. The slider then clamps it to 0..100, so "150"
                // becomes 100 and the listener shows "100".
                fxSharpnessSlider.setValue(Integer.parseInt(fxSharpnessTextField.getText()));
                fxSharpnessTextField.positionCaret(fxSharpnessTextField.getText().length());
            }
        });

        fxSharpnessTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    fxSharpnessSlider.setValue(Integer.parseInt(fxSharpnessTextField.getText()));
                }
            }
        });


        // Wired like sharpness, but with a 0..10 range; entering "12" leaves slider and text at
        // 10.
        String lobulateCount = Config.getInstance().getString("bus/diagnosis/margin/lobulatecount");
        fxLobulateCountTextField.setText (lobulateCount);
        fxLobulateCountSlider.setValue(Integer.parseInt(lobulateCount));
        fxLobulateCountSlider.setMax(10.0);
        fxLobulateCountSlider.setMin (0.0);

        fxLobulateCountSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                fxLobulateCountTextField.setText (df.format(newValue));
            }
        });

        fxLobulateCountTextField.setOnKeyPressed (event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxLobulateCountSlider.setValue(Integer.parseInt(fxLobulateCountTextField.getText()));
                fxLobulateCountTextField.positionCaret(fxLobulateCountTextField.getText().length());
            }
        });

        fxLobulateCountTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    fxLobulateCountSlider.setValue(Integer.parseInt(fxLobulateCountTextField.getText()));
                }
            }
        });


        // Same wiring and 0..10 range as the lobulate count.
        String angularCount = Config.getInstance().getString("bus/diagnosis/margin/angularcount");
        fxAngularCountTextField.setText (angularCount);
        fxAngularCountSlider.setValue(Integer.parseInt(angularCount));
        fxAngularCountSlider.setMax(10.0);
        fxAngularCountSlider.setMin (0.0);

        fxAngularCountSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                fxAngularCountTextField.setText (df.format(newValue));
            }
        });

        fxAngularCountTextField.setOnKeyPressed (event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxAngularCountSlider.setValue(Integer.parseInt(fxAngularCountTextField.getText()));
                fxAngularCountTextField.positionCaret(fxAngularCountTextField.getText().length());
            }
        });

        fxAngularCountTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    fxAngularCountSlider.setValue(Integer.parseInt(fxAngularCountTextField.getText()));
                }
            }
        });


        // Same wiring and 0..10 range as the other two counts.
        String spicularCount = Config.getInstance().getString("bus/diagnosis/margin/spicularcount");
        fxSpicularCountTextField.setText (spicularCount);
        fxSpicularCountSlider.setValue(Integer.parseInt(spicularCount));
        fxSpicularCountSlider.setMax(10.0);
        fxSpicularCountSlider.setMin (0.0);

        fxSpicularCountSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                fxSpicularCountTextField.setText(df.format(newValue));
            }
        });

        fxSpicularCountTextField.setOnKeyPressed (event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxSpicularCountSlider.setValue(Integer.parseInt(fxSpicularCountTextField.getText()));
                fxSpicularCountTextField.positionCaret(fxSpicularCountTextField.getText().length());
            }
        });

        fxSpicularCountTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    fxSpicularCountSlider.setValue(Integer.parseInt(fxSpicularCountTextField.getText()));
                }
            }
        });


        // Unlike the other Default buttons, this one has no null check. Defaults go through
        // EtcUtil.safeCastDbl rather than Integer.parseInt, and each slider change rewrites its
        // text through "##".
        fxMarginDefaultBtn.setOnAction(e -> {
            String sharpnessDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/sharpness");
            String lobulateCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/lobulatecount");
            String angularCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/angularcount");
            String spicularCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/spicularcount");

            fxSharpnessTextField.setText(sharpnessDefault);
            fxLobulateCountTextField.setText(lobulateCountDefault);
            fxAngularCountTextField.setText(angularCountDefault);
            fxSpicularCountTextField.setText(spicularCountDefault);
            fxSharpnessSlider.setValue(EtcUtil.safeCastDbl(sharpnessDefault));
            fxLobulateCountSlider.setValue(EtcUtil.safeCastDbl(lobulateCountDefault));
            fxAngularCountSlider.setValue(EtcUtil.safeCastDbl(angularCountDefault));
            fxSpicularCountSlider.setValue(EtcUtil.safeCastDbl(spicularCountDefault));
        });

        // Writes all four sliders as whole numbers and persists once. Text that was never applied,
        // such as an empty or fractional entry, is not stored, so the next open can parse it.
        fxMarginSaveBtn.setOnAction(e -> {
            // Example: a slider at 7.5 is stored as "8" and one at 6.5 as "6", under half-even
            // rounding.
            Config.getInstance().setString("bus/diagnosis/margin/sharpness", df.format(fxSharpnessSlider.getValue()));
            Config.getInstance().setString("bus/diagnosis/margin/lobulatecount", df.format(fxLobulateCountSlider.getValue()));
            Config.getInstance().setString("bus/diagnosis/margin/angularcount", df.format(fxAngularCountSlider.getValue()));
            Config.getInstance().setString("bus/diagnosis/margin/spicularcount", df.format(fxSpicularCountSlider.getValue()));
            Config.getInstance().Save(null);
        });

    }

    /**
     * Wired like setMalignancyThreshold, for one halo intensity value on a 0..1 slider.
     */
    private void setLesionBoundaryThresholds() {

        String haloIntensity = Config.getInstance().getString("bus/diagnosis/lesionboundary/halointensity");
        fxHaloIntensityTextField.setText (haloIntensity);
        fxHaloIntensitySlider.setValue (EtcUtil.safeCastDbl(haloIntensity));
        fxHaloIntensitySlider.setMax(1.0);
        fxHaloIntensitySlider.setMin(0.0);

        fxHaloIntensitySlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                DecimalFormat df = new DecimalFormat("#.##");
                fxHaloIntensityTextField.setText(df.format(newValue));
            }
        });

        fxHaloIntensityTextField.setOnKeyPressed (event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxHaloIntensitySlider.setValue(EtcUtil.safeCastDbl(fxHaloIntensityTextField.getText()));
                fxHaloIntensityTextField.positionCaret(fxHaloIntensityTextField.getText().length());
            }
        });

        fxHaloIntensityTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    // Applied on focus loss just as on Enter, so a typed value reaches the slider
                    // before another control is used.
                    fxHaloIntensitySlider.setValue(EtcUtil.safeCastDbl(fxHaloIntensityTextField.getText()));
                }
            }
        });


        fxLesionBoundaryDefaultBtn.setOnAction(e -> {
            String haloIntensityDefault = Config.getInstance().getStringDefault("bus/diagnosis/lesionboundary/halointensity");
            // On a null default, both the text and the slider keep their current values.
            if (haloIntensityDefault != null) {
                fxHaloIntensityTextField.setText(haloIntensityDefault);
                fxHaloIntensitySlider.setValue(EtcUtil.safeCastDbl(haloIntensityDefault));
            } else {
                log.trace("get default from config is null");
            }
        });

        fxLesionBoundarySaveBtn.setOnAction(e -> {
            if (fxHaloIntensityTextField.getText() != null) {
                // Stores the displayed text, which after any slider change is the "#.##" form,
                // e.g. ".75".
                Config.getInstance().setString("bus/diagnosis/lesionboundary/halointensity", fxHaloIntensityTextField.getText());
                Config.getInstance().Save(null);
            } else {
                log.trace("textField.getText() null");
            }
        });
    }
}
