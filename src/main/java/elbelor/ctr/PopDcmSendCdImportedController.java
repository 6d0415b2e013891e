/*
 * Lets a user send a CD-imported study to chosen DICOM servers, with the option to override its
 * patient ID, body part and modality first. initialize fills the server list and the two value
 * combo boxes from config, ties each override field to its check box, and wires the echo, close
 * and upload buttons. On upload, updateDicomFileToNewTags gathers one tag-value pair per field.
 * updateAllTagsInPaths then turns the non-blank pairs into tag, VR and value maps for each file,
 * and editEveryDicomTagValues writes an edited copy beside each source file under the
 * "_cdImported" suffix. Finally the chosen servers are marked as used, the server list is saved,
 * and the copies, not the originals, are uploaded.
 */
package elbelor.ctr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Pair;
import javafx.util.StringConverter;

import elbelor.cmn.Config;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.mod.StudyModel;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

/**
 * Members used here but not declared here, such as smo, user, log, successCount, totalUploads, the
 * fx buttons and fxServerListView, come from PopDcmSendController.
 */
public class PopDcmSendCdImportedController extends PopDcmSendController{
    
    /**
     * When ticked, the text field's value is written as the patient ID of every copy; when
     * unticked, the study's own patient ID is written instead.
     */
    @FXML
    CheckBox patientIdCheckBox;
    
    @FXML
    CheckBox bodyPartCheckBox;

    @FXML
    CheckBox modalityCheckBox;
    
    @FXML
    TextField patientIdTextField;
    
    @FXML
    ComboBox<String> bodyPartComboBox;

    @FXML
    ComboBox<String> modalityComboBox;
    

    @FXML
    Label originalPatientIdLabel;
    
    @FXML
    Label originalBodyPartLabel;

    @FXML
    Label originalModalityLabel;

    /**
     * The suffix is shared by two places that must agree: editEveryDicomTagValues writes each copy
     * at source path plus this suffix, and the upload handler builds the paths it sends the same
     * way.
     */
    private final static String stringAfterUpdated = "_cdImported";
    /**
     * Tracks which of its two roles the echo button has, echo or clear, so each press flips
     * between them.
     */
    private boolean echoed = false;
    
    
    /**
     * Runs the setup in order: combo box formatting, then server list, button handlers, combo box
     * items, override toggles, and last the list's cell factory.
     */
    public void initialize(URL location, ResourceBundle resources) {
        
    	initialize_multisearch_combobox();   	
    	
        QRServers svrs = QRServers.getInstance();
        // The server list is loaded before getAll is read, so the rows and their ticks reflect the
        // saved isUsed flags.
        svrs.loadJson();

        for (QRServerModel svr : svrs.getAll()) {
           // A server saved as used starts ticked; each row gets its own ImageView and Text, which
           // the cell factory later puts on screen.
           ServerItem serverItem = new ServerItem(svr.getIsUsed(), 
            			svr.toString(),
            			new ImageView(), 
            			svr, 
            			new Text());
           fxServerListView.getItems().add(serverItem);
        }
        
        fxCloseBtn.setOnAction(e -> {
        	Stage stg = (Stage)getRoot().getScene().getWindow();
            stg.close();
        });

        /***********************************************
         * Echo Test Event Handler 
         ***********************************************/
        
        fxEchoBtn.setOnAction(e -> {
        	// The first press runs the echoes and relabels the button "Clear"; the next clears the
        	// results and restores "Echo".
        	if (!echoed) {
	        	// The echo tests run in turn on a thread of their own, so the dialog stays usable
	        	// and each icon shows as its server answers.
	        	echoAll();
        		fxEchoBtn.setText("Clear");
        		echoed = true;
        	} else {
        		clearAllEchoes();
        		fxEchoBtn.setText("Echo");
        		echoed = false;
        	}
        });

        Config cfg = Config.getInstance();

        // Get the modality types from the config
        
        String[] modalityTypes = cfg.getString("common/dicom/type/modality").split(",");
        // The config value is split on commas, so "CT,MR" gives two items; an item may also take
        // the form "name=kw1|kw2", which the cell factories render.
        modalityComboBox.getItems().addAll(modalityTypes);
        // Remove All from the modalityComboBox
        int idx_modality = modalityComboBox.getItems().indexOf("All");
        // "All" is dropped because it cannot be written as a tag value; remove(int) takes out only
        // its first occurrence.
        if (idx_modality >= 0) modalityComboBox.getItems().remove(idx_modality);
        
        // Get the bodypart types from the config
        
        String[] bodypartTypes = cfg.getString("common/dicom/type/bodypart").split(",");
        bodyPartComboBox.getItems().addAll(bodypartTypes);
        // Remove All from the bodyPartComboBox
        int idx_bodypart = bodyPartComboBox.getItems().indexOf("All");
        if (idx_bodypart >= 0) bodyPartComboBox.getItems().remove(idx_bodypart);
        
        // The three override fields start disabled, and each listener below enables its field only
        // while its box is ticked.
        patientIdTextField.setDisable(true);
        modalityComboBox.setDisable(true);
        bodyPartComboBox.setDisable(true);
        
        patientIdCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                patientIdTextField.setDisable(false);
            } else {
                patientIdTextField.setDisable(true);
            }
        });
        
        bodyPartCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                bodyPartComboBox.setDisable(false);
            } else {
                bodyPartComboBox.setDisable(true);
            }
        });

        modalityCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                modalityComboBox.setDisable(false);
            } else {
                modalityComboBox.setDisable(true);
            }
        });

        /***********************************************
         * Upload Image File(s)
         ***********************************************/

        fxUploadBtn.setOnAction(e -> {
        	// The edited copies are written first, so they exist on disk before their paths are
        	// built and handed to the upload.
        	updateDicomFileToNewTags(smo);
            
        	// Get selected server items
            List<ServerItem> selectedServerItemList = new ArrayList<ServerItem>();
        	for (ServerItem serverItem : fxServerListView.getItems()) {
        		if (serverItem.isSelected()) selectedServerItemList.add(serverItem);
        	}
        	
        	// First, initialize and update all QRServerModel
            for (QRServerModel svr : svrs.getAll()) {
                // Servers are matched to ticked rows by their toString name. Every server is first
                // reset to unused, so the saved list records exactly the current selection.
                String savedServerItemName = svr.toString();
                svr.setIsUsed(false);
            	for (ServerItem serverItem : selectedServerItemList) {
            		String selectedServerItemName = serverItem.getServerName();
            		if(savedServerItemName.equals(selectedServerItemName)) {
            			svr.setIsUsed(true);
            		}
                }
            }
                        
            // Set tag updated dicom paths - added new string for updated tags
            List<String> tagUpdatedDicomPaths = new ArrayList<String>();
            // Each source path gets the suffix, e.g. "/tmp/a.dcm" becomes "/tmp/a.dcm_cdImported".
            // This happens even for sources that were skipped because they did not exist, so those
            // paths are still listed.
            for (String s : smo.getLocalPaths()) {
            	tagUpdatedDicomPaths.add(s + stringAfterUpdated);
            }
            
            // Saving here persists the isUsed flags just set, so the same servers come up ticked
            // next time.
            svrs.saveJson();
            
            // totalUploads counts selected servers, not files.
            totalUploads = selectedServerItemList.size();
            uploadItemsSequentially(user,
					    		    selectedServerItemList,
					    		    tagUpdatedDicomPaths,
					    		    successCount);
        });


        // A fresh row is built on each update. Its check box writes into the item one way only, so
        // a later change to the item's flag does not tick the box.
        fxServerListView.setCellFactory(listView -> new ListCell<ServerItem>() {
            @Override
            protected void updateItem(ServerItem item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    HBox row = new HBox(10);
            		CheckBox checkBox = new CheckBox();
            		checkBox.setSelected(item.isSelected());
            		checkBox.selectedProperty().addListener(
            				(observable, 
            					wasSelected, isSelected)-> 
            						item.setSelected(isSelected));
                    Text serverName = new Text(item.getServerName());
                    
                    // The item's own echo icon and send-result text are placed in the row rather
                    // than copies, so updates made to them show in the list; JavaFX moves a node
                    // into the newest row that adds it.
                    ImageView imageView = item.echoResult;
                    Text text = item.getSendResult();
                    
                    row.getChildren().addAll(checkBox, serverName, imageView, text);
                    setGraphic(row);
                }
            }
        });
        // Clear the default focus highlight
        fxServerListView.setFocusTraversable(false);
    }
    
    /**
     * Both combo boxes get the same treatment: list cells show the part before "=" with the
     * keywords in a tooltip, and the editor text is converted the same way.
     */
    private void initialize_multisearch_combobox() {
 
        
        // Set CellFactory to modalityComboBox
        
        modalityComboBox.setCellFactory( listView-> {    	
        	ListCell<String> cell = new ListCell<String>() {
    		    @Override
    		    public void updateItem(String name, boolean empty) {
    		    	super.updateItem(name, empty);
    		    
    		    	if (!empty) { 
    		    		// "MR=brain|head" shows "MR" with tooltip "MR - brain,head". "MR=" splits
    		    		// into one piece, because trailing empty parts are dropped, and so is
    		    		// shown as is, as is "a=b=c", which splits into three.
    		    		if (name.contains("=") && name.split("=").length == 2) {
    		    			String[] substrs = name.split("=");
		                    // A zero-width space is appended to the displayed name;
		                    // updateDicomFileToNewTags strips it before using the value.
		                    setText( substrs[0] + "\u200B" );
		                    String keywords = substrs[1].replace("|", ",");
		                    setTooltip(new Tooltip(substrs[0] + " - " + keywords));
		    			} else {
                    		setText(name);
                    		setTooltip(new Tooltip(name));
	    				}
    		    	}
    		    }
    		};
    		return cell;
        });
      
    
        // Set TextFormatter to modalityComboBox editor

        modalityComboBox.getEditor().setTextFormatter(new TextFormatter<String>(new StringConverter<String>()
        {
            @Override
            public String fromString(String text)
            {
                return text;
            }

            @Override
            public String toString(String entry)
            {
                // A null entry shows as an empty editor.
                if (entry == null)
                    return "";
                // Unlike the cells, any "=" is cut here regardless of piece count; "=x" leaves
                // only the zero-width space.
                if (entry.contains("=")) {
                	String[] substrs = entry.split("=");
                	return substrs[0] + "\u200B";
                } else {
                	return entry;
                }
            }
        }));
        

        // Set CellFactory to bodyPartComboBox
        
        bodyPartComboBox.setCellFactory( listView-> {
        	ListCell<String> cell = new ListCell<String>() {
    		    @Override
    		    public void updateItem(String name, boolean empty) {
    		    	super.updateItem(name, empty);
    		    
    		    	if (!empty) { 
    		    		// Same rule as the modality cells: only a single "=" with text on both
    		    		// sides is split.
    		    		if (name.contains("=") && name.split("=").length == 2) {
    		    			String[] substrs = name.split("=");
		                    setText( substrs[0] + "\u200B" );
		                    String keywords = substrs[1].replace("|", ",");
		                    setTooltip(new Tooltip(substrs[0] + " - " + keywords));
		    			} else {
                    		setText(name);
                    		setTooltip(new Tooltip(name));
	    				}
    		    	}
    		    }
    		};
    		return cell;            
        });
        
    	// Set TextFormatter to bodyPartComboBox editor
        
        bodyPartComboBox.getEditor().setTextFormatter(new TextFormatter<String>(new StringConverter<String>()
        {
            @Override
            public String fromString(String text)
            {
                return text;
            }

            @Override
            public String toString(String entry)
            {
                if (entry == null)
                    return "";
                if (entry.contains("=")) {
                	String[] substrs = entry.split("=");
                	return substrs[0] + "\u200B";
                } else {
                	return entry;
                }
            }
        }));    	
    }
    
    // To set information of the cd-imported series
    public void setOriginalValues() {
    	
        // Reads smo, so it shows the study only once smo holds it.
        originalPatientIdLabel.setText(smo.getPid());
        originalBodyPartLabel.setText(smo.getBodypart());
        originalModalityLabel.setText(smo.getModality());
    }
    
    /**
     * Builds exactly three pairs, keyed "PatientId", "BodyPart" and "Modality", and passes them
     * with the study's file paths to updateAllTagsInPaths.
     */
    private void updateDicomFileToNewTags(StudyModel smo) {
    	
    	List<String> smoDcmFileList = smo.getLocalPaths();
        
        List<Pair<String, String>> tagValuePairList = new ArrayList<Pair<String, String>>();
        
        // An unticked field still yields a pair carrying the study's own value, which is then
        // written into each copy; only a blank value leaves the file's tag untouched.
        if(patientIdCheckBox.isSelected()) {
            Pair<String, String> p = new Pair<String, String>("PatientId", patientIdTextField.getText());
            tagValuePairList.add(p);
        } else {
            Pair<String, String> p = new Pair<String, String>("PatientId", smo.getPid());
            tagValuePairList.add(p);
        }

        if(bodyPartCheckBox.isSelected()) {
        	// No entry chosen gives an empty value, which leaves the file's own tag.
        	String strBodyPart = Objects.toString(bodyPartComboBox.getSelectionModel().getSelectedItem(), "");
        	// Strips the zero-width space that the display formatting adds, so it is not written
        	// into the tag.
        	strBodyPart = strBodyPart.replace("\u200B", "");
            Pair<String, String> p = new Pair<String, String>("BodyPart", strBodyPart);
            tagValuePairList.add(p);
        } else {
            Pair<String, String> p = new Pair<String, String>("BodyPart", smo.getBodypart());
            tagValuePairList.add(p);
        }
        
        if(modalityCheckBox.isSelected()) {
        	String strModality = Objects.toString(modalityComboBox.getSelectionModel().getSelectedItem(), "");
        	strModality = strModality.replace("\u200B", "");
            Pair<String, String> p = new Pair<String, String>("Modality", strModality);
            tagValuePairList.add(p);
        } else {
            Pair<String, String> p = new Pair<String, String>("Modality", smo.getModality());
            tagValuePairList.add(p);
        }

        // Every path is processed with the same pair list; the source files themselves are only
        // read.
        updateAllTagsInPaths(smoDcmFileList, tagValuePairList);
    }
    
    // This method is for CD Imported feature of DICOM Send Panel
    private void updateAllTagsInPaths(List<String> dcmFileList, List<Pair<String, String>> tagAndValues) {
    	
    	// Each path is handled on its own, so one missing or unreadable file does not stop the
    	// rest.
    	for (String s: dcmFileList) {
    		File dicomFile = new File(s);
    		
    		// Edit all tags regarding each dicom file
    		
    		if (!dicomFile.exists()) {
    			// A path that does not exist is skipped; the paths after it are still edited.
    			continue;
    		}
    		
            // Declearing variables to use

            int intTag;
            VR vr = null;
            String newValue;

            // The map list is rebuilt for every file, although its content depends only on
            // tagAndValues.
            List<Map<String, Object>> intTagVrNewValueMapList = new ArrayList<>();
            
            
            for (Pair<String, String> p : tagAndValues) {
            	// A value made only of spaces, such as "  ", is empty once they are removed, so no
            	// map is added and the tag keeps its value in the copy.
            	if (p.getValue().replace(" ", "").length() > 0) {
		            switch (p.getKey()) {
		            case "PatientId":
		            	intTag = Tag.PatientID;
		                vr = VR.LO;
		                break;
		            case "BodyPart":
		            	intTag = Tag.BodyPartExamined;
		                vr = VR.CS;
		                break;
		            case "Modality":
		                intTag = Tag.Modality;
		                vr = VR.CS;
		                break;
		            // Unreachable with the three keys built by updateDicomFileToNewTags.
		            default:
		            	intTag = 0;
		            	vr = null;
		            }
		            
		            // Collected attributes are passed to editEveryDicomTagValues method
		            newValue = p.getValue();
		            
		            Map<String, Object> map = new HashMap<>();
		            map.put("intTag", intTag);
		            map.put("vr", vr);
		            map.put("newValue", newValue);
		            
		            intTagVrNewValueMapList.add(map);
            	}
            }
            
            editEveryDicomTagValues(dicomFile, intTagVrNewValueMapList);
        }
    }
    
    /**
     * Each map holds "intTag", "vr" and "newValue". An IOException is logged and printed, not
     * rethrown, so the caller carries on; the edited copy is then removed.
     */
    private void editEveryDicomTagValues(File dicomFile, List<Map<String, Object>> mapList) {
        // try-with-resources closes the input even when reading or writing fails.
        try (DicomInputStream dis = new DicomInputStream(dicomFile)) {

            // Reads the full dataset into memory so the edited values can be written out together
            // with everything else.
            Attributes dicomAttributes = dis.readDataset();
            
            for (Map<String, Object> map : mapList) {
            	
            	int intTag = (int) map.get("intTag");
	            VR vr = (VR) map.get("vr");
	            String newValue = (String) map.get("newValue");
            	
	            // setString replaces whatever value the tag held with the single new string under
	            // the given VR.
	            dicomAttributes.setString(intTag, vr, newValue);
            }
            
            // The copy sits beside the source with the suffix appended, and the original is left
            // unchanged.
            File tagUpdatedDicomFile = new File(dicomFile.toString() + stringAfterUpdated);
            
            try (DicomOutputStream dos = new DicomOutputStream(tagUpdatedDicomFile)) {
                // The file meta header is built from the dataset with the source's transfer
                // syntax, so the copy is encoded the same way as the file it was read from.
                dos.writeDataset(dicomAttributes.createFileMetaInformation(dis.getTransferSyntax()), dicomAttributes);
            }	                
                
            log.trace("DICOM tag modified successfully");
            
    	} catch (IOException e) {
    		log.trace("error occured while modifying dicom tag");
            e.printStackTrace();
            // No copy is left from an earlier run, so the upload reports this file as failed.
            new File(dicomFile.toString() + stringAfterUpdated).delete();
    	}
    }
}
