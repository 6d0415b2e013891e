/*
 * Sends a study's DICOM files to PACS servers the user ticks in a list, and can run a DICOM echo
 * against every listed server. initialize reads the server repository, builds one ServerItem per
 * server, and wires the Close, Upload and Echo buttons plus a cell factory that shows each item's
 * checkbox, name, echo icon and send result. Upload stores the ticked state back to the
 * repository, then uploadItemsSequentially hands one server at a time to dcmSend. The sender's end
 * callback counts down a latch, and a waiting thread then starts the next server. setSmo or
 * setFilelist fills dcmFileList before Upload; until then the list is empty. cltsnd, successCount
 * and totalUploads are shared across these steps.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.dcm.CEchoSCU;
import elbelor.dcm.CltFileSender2;
import elbelor.etc.TimeSpan;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;
import elbelor.net.EssentialLOG;

public class PopDcmSendController extends MyFxSceneController {
	@FXML Label fxStdinstuidLbl;
	@FXML Label fxImgCntLbl;
	@FXML ListView<ServerItem> fxServerListView;
	@FXML Button fxUploadBtn;
	@FXML Button fxCloseBtn;
	@FXML ProgressBar fxUploadPrgs;
	@FXML Label fxStatusLbl;
	@FXML Button fxEchoBtn;
	
    CltFileSender2 cltsnd = null;
    protected StudyModel smo = new StudyModel();
    UserModel user = null;
    /**
     * setSmo and setFilelist replace this field with the list they receive, so the list handed in
     * by the caller is the one sent.
     */
    List<String> dcmFileList = new ArrayList<>(); // send할 DCM 의 file path 리스트
    /**
     * Incremented on the FX thread for each server that ends without errors, then read and reset
     * to 0 by the final status step, so the next Upload click starts counting from 0.
     */
    AtomicInteger successCount = new AtomicInteger(0);
    /**
     * Set on every Upload click and used only in the final status text; for example, 2 successes
     * of 3 ticked servers shows "2/3 upload completed".
     */
    int totalUploads=0;  //  업로드가 필요한 서버의 총 수
      
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// PACS 서버 체크박스 리스트 표와
		// echo 버튼, Close 버튼, Upload 버튼 동작 설정. 
		// PACS 서버 repository 로부터 PACS 서버 리스트를 얻어서 ListView에 추가함.
		QRServers svrs = QRServers.getInstance();
		// The saved isUsed flag becomes each item's initial checkbox state, so the servers ticked
		// at the last upload come back ticked.
		svrs.loadJson();
		for (QRServerModel svr : svrs.getAll()) {
			// Each item owns its ImageView and Text. The cell factory places these same nodes in
			// its row, so setting an image or text on them updates the visible row without
			// refreshing the list.
			ServerItem serverItem = new ServerItem(svr.getIsUsed(), svr.toString(),new ImageView(), svr, new Text());	
            fxServerListView.getItems().add(serverItem);
		}
		
		// Close 버튼: dialog 닫음.
        fxCloseBtn.setOnAction(event -> {
            Stage stg = (Stage)getRoot().getScene().getWindow();
            stg.close();
        });
		
        // Upload 버튼
        fxUploadBtn.setOnAction(event -> {
        	// 체크된 아이템만 대상으로 업로드 진행함.
        	List<ServerItem> selectedServerItemList = new ArrayList<>();
        	
        	// memorize selected server items
        	for(ServerItem serverItem : fxServerListView.getItems()) { // checkbox 체크된것만 업로드하면됨
        		// selected is kept in step with the on-screen checkbox by the listener set in the
        		// cell factory.
        		if(serverItem.isSelected()) {
        			selectedServerItemList.add(serverItem);
        		}
    		}

	    	// 서버 목록 업데이트: selectedServerItemList 에 포함된 server면 true 로 업데이트 함.
        	//                    아닌 것은 false 로 업데이트 함. 
            for(QRServerModel svr : svrs.getAll()) {
            	String savedServerItemName = svr.toString(); // QRServerModel.toString() being same with serverItem.getServerName()
            	// Every server is first marked unused and then marked used again if any ticked
            	// item has the same text. Two servers whose toString text is identical are
            	// therefore both marked if either is ticked.
            	svr.setIsUsed(false);

            	for (ServerItem serverItem : selectedServerItemList) {
            		String selectedServerItemName = serverItem.getServerName();
            		if (savedServerItemName.equals(selectedServerItemName)) {
            			svr.setIsUsed(true);
            		}
            	}
            }
			// The selection is saved before any sending starts, including when nothing is ticked.
			svrs.saveJson();

        	// sequential upload
            totalUploads = selectedServerItemList.size();
			// This first call runs on the FX thread. If nothing is ticked, it only posts the "0/0
			// upload completed" status.
			uploadItemsSequentially(user, selectedServerItemList, dcmFileList, successCount);			
        });
        

        // Echo 버튼
        fxEchoBtn.setOnAction(event -> {
        	if(!echoed) {
        		// Echoes run in turn on a thread of their own, so the dialog stays usable; each
        		// echoTest waits until its server answers or fails, then shows its icon.
        		echoAll();
        		
        		fxEchoBtn.setText("Clear");
        		echoed = true;
        	} else {
        		clearAllEchoes();
        		fxEchoBtn.setText("Echo");
        		echoed = false;
        	}
        });

        fxServerListView.setCellFactory(listView -> new ListCell<>() {
        	@Override
            protected void updateItem(ServerItem item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused, so an empty cell must drop the row it showed before.
                if (empty || item == null) {
                	setText(null);
                    setGraphic(null);
                } else {
                    HBox row = new HBox(10); // Spacing between items

                    CheckBox checkBox = new CheckBox();
                    // A new checkbox is built on every redraw. It takes its state from the item
                    // and writes changes back, so Upload reads what the user last ticked.
                    checkBox.setSelected(item.isSelected());
                    checkBox.selectedProperty().addListener(
                    		(observable, wasSelected, isSelected) -> item.setSelected(isSelected)
                    );

                    Text serverName = new Text(item.getServerName());                    
                    // These are the item's own nodes rather than copies. A JavaFX node has only
                    // one parent, so adding it to a newly built row moves it there.
                    ImageView imageView = item.echoResult;
                    Text text = item.getSendResult();

                    row.getChildren().addAll(checkBox, serverName, imageView, text);
                    setGraphic(row);
                }
            }
        });

        fxServerListView.setFocusTraversable(false);
	}

	private boolean echoed = false;

	/** Echoes every listed server in turn, off the FX thread. */
	void echoAll() {
		// The copy lets the background thread walk a fixed list instead of the live list the FX
		// thread owns.
		List<ServerItem> items = new ArrayList<>(fxServerListView.getItems());
		Thread echoes = new Thread(() -> items.forEach(this::echoTest), "echo");
		// As a daemon thread, it does not keep the application alive while echoes are still
		// pending.
		echoes.setDaemon(true);
		echoes.start();
	}
	void clearAllEchoes() {
		for (ServerItem serverItem : fxServerListView.getItems()) {
			// Runs on the FX thread from the button handler and removes the icon from every item.
			serverItem.getEchoResult().setImage(null);
		}
	}

    /*******************************************************************
     * Blocked Method: Echo Test
     *******************************************************************/
	public void echoTest(ServerItem serverItem) {
		// Blocks the calling thread until the echo answers or fails. echoAll calls it on its own
		// thread.
		QRServerModel qrsm = serverItem.getQrServerModel();
    	String aet = qrsm.getAet();
        String ip = qrsm.getIp();
        int port = qrsm.getPort();

        TimeSpan sp = new TimeSpan();
        
        sp.beg("Echo");
        
        // A new pair of single-thread pools is made for each echo and shut down in the finally
        // block.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
        
        Image color = null;
        
        try {
        	// The calling AE title comes from the config, with "MVIEW" used when the key is
        	// absent.
        	String callingAET = Config.getInstance().getString("mView/qrservice/localaet","MVIEW");
        	
        	CEchoSCU scu = new CEchoSCU(callingAET);
        	scu.setExecutor(executor);
        	scu.setScheduledExecutor(scheduledExecutor);
        	
        	try {
    			log.trace("### try echo, server : {} {}:{}", aet, ip, port);
        		// A normal return means the server answered, which selects the green icon. Any
        		// exception selects the red one.
        		scu.echo(aet, ip, port);
        		
    			// Each icon is tried under /ico and then /res/ico, because the Image constructor
    			// throws IllegalArgumentException when the resource cannot be found.
    			try { color = new Image("/ico/green.png"); 
    			} catch (IllegalArgumentException e) {
    				try { color = new Image("/res/ico/green.png"); 	} 
    				catch (IllegalArgumentException e2) { return; }
    			}
    			
        	} catch(Exception ced) {
				try {
					color = new Image("/ico/red.png");
				} catch (IllegalArgumentException e) {
					try {
						color = new Image("/res/ico/red.png");
					} catch (IllegalArgumentException e2) {
						// If neither red path loads, the finally block still runs with color null
						// and clears the icon, but sp.end() below is skipped.
						return;
					}
				}
        	}
        	
        }
        finally {
            // Runs on every exit. If neither icon loaded, color is null and the image is cleared.
            // The icon is set on the FX thread, since the echo runs off it.
            Image icon = color;
            Platform.runLater(() -> serverItem.getEchoResult().setImage(icon));
            // Shutting down lets the per-call pool threads finish once the echo is done.
            executor.shutdown();
            scheduledExecutor.shutdown();
        }
        
        // This is reached only when the method does not return early from an icon lookup.
        sp.end();
	}

	@Override
	public void afterInit() {
	}

	public void setUser(UserModel user) {
		this.user = user;
	}
	
    public void onHidded() {
        // cancel any pending sending process
    	if (cltsnd != null) {
    		// Resets the sender of the server being sent to, if any.
    		cltsnd.reset();
    		cltsnd = null;
    	}
    }

    /*******************************************************************
     * 선택된 서버 하나로 DCM 파일들을 전송하고, 끝나면 latch 를 해제함.
     *******************************************************************/
    private void dcmSend(UserModel user, ServerItem serverItem, List<String> dcmfileList, CountDownLatch latch) {
    	QRServerModel qr = serverItem.getQrServerModel();
    	if(qr!=null) {
	        // Only one sender exists at a time, and any earlier one is reset before a new one is
	        // made.
	        if (cltsnd != null) {
	            cltsnd.reset();
	            cltsnd = null;
	        }

	        cltsnd = new CltFileSender2(qr.getAet(), qr.getIp(), qr.getPort());
	        
	        // The listener changes the UI only through Platform.runLater.
	        cltsnd.send(dcmfileList, false, new CltFileSender2.ICltFileSenderListener() {
	        	Map<Integer, String> error_files = new HashMap<Integer, String>();
	
				@Override
				public void beg(int total) {
					// Per-file errors are keyed by file index and start empty for each server.
					error_files.clear();
					
					Platform.runLater(()->{
			            // The bar stays indeterminate until the first process callback reports a
			            // count.
			            fxUploadPrgs.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
			            fxStatusLbl.setText("upload status : Uploading...");
			            fxStatusLbl.setEllipsisString("");
					});
				}
	
				@Override
				public void process(int current, int total) {
					Platform.runLater(()->{
						// The check avoids dividing by zero. For example, current 3 of total 12
						// sets the bar to 0.25.
						if (total > 0)
							fxUploadPrgs.setProgress((double) current / total);

			            fxStatusLbl.setText(String.format("upload status : Uploading( %d / %d )", current, total));
			            fxStatusLbl.setEllipsisString("");
					});
				}
	
				@Override
				public void error(int current, int total, String err) {
					Platform.runLater(()->{
						if (total > 0)
							fxUploadPrgs.setProgress((double) current / total);
						
			            error_files.put(current, err);

			            fxStatusLbl.setText(String.format("upload status : failed ( %d / %d )", current, total));
			            fxStatusLbl.setEllipsisString("");
					});				
				}
	
				@Override
				public void end(int err) {
					// Any err above 0 marks the whole server as failed, shows an error box and
					// leaves successCount unchanged.
					if (err > 0) {
						Platform.runLater(()->{
							fxUploadPrgs.setProgress(0.0);
				            MyFxAlert.showErrBox("File Upload Failure !!! err=" + err);
				            
				            // set serverItem SEND_RESULT text as failed
							serverItem.getSendResult().setText("failed");
							serverItem.getSendResult().setStyle("-fx-fill: #B22222; -fx-font-weight: bold;");
						});
					} else {
						Platform.runLater(()->{							
				            // end posts this update before the latch is released, and the final
				            // status is posted later. Because runLater runs tasks in order, the
				            // summary always sees this increment.
				            successCount.incrementAndGet();
							
				            fxUploadPrgs.setProgress(1.0);
				            
				            // 마지막으로 전송한 장소 기록함
				            Config.getInstance().setString("common/sendscu/lastqrn", qr.getQrn());
				            Config.getInstance().Save(null);
				            
				            // set serverItem SEND_RESULT text as succeed
							serverItem.getSendResult().setText("succeed");
							serverItem.getSendResult().setStyle("-fx-fill: green; -fx-font-weight: bold;");
							
				        String strDetail = String.format("IP:%s,AE:%s,Port:%d,Study:%s",
				        		qr.getIp(), qr.getAet(), qr.getPort(), (smo != null) ? smo.toString() : "");

				        // The record holds the target server, the study text and the full file
				        // list.
				        EssentialLOG.log(user, EssentialLOG.LOG_OP.sendDICOM, strDetail, dcmfileList.toString());							
						});
					}
					
					// end resets and clears the sender itself, so the next server's dcmSend finds
					// none left over.
					if (cltsnd != null) {
						cltsnd.reset();
			            cltsnd = null;
					}
					
					// This runs after both success and failure, so one failed server does not stop
					// the servers after it.
					latch.countDown();
				}
			});
    	}
    }
    
    /*******************************************************************
     * 선택된 서버들에 하나씩 차례로 업로드함.
     *******************************************************************/    
    protected void uploadItemsSequentially(UserModel user, List<ServerItem> serverItems, List<String> dcmfileList, AtomicInteger successCount) {
		// The base case runs once the list is used up, and posts the summary to the FX thread.
		if (serverItems.isEmpty()) {
			Platform.runLater(() -> {
				System.out.println("All uploads completed.");
				System.out.println("Success Count: " + successCount.get());
				fxStatusLbl.setText("upload status : " + successCount.get() + "/" + totalUploads + " upload completed" );
				fxStatusLbl.setEllipsisString("");
				successCount.set(0); // 전송 끝났으면 success count 초기화
			});
			return;
		}
	
		// Removing the head consumes the caller's list. Three ticked servers mean three dcmSend
		// calls and then the base case.
		ServerItem currentItem = serverItems.remove(0);
		// Each server gets a new latch with count 1, released by that server's end callback.
		CountDownLatch latch = new CountDownLatch(1);
	
		// dcmSend only starts the send. A new thread below waits on the latch, so each later
		// server is started from that thread.
		dcmSend(user, currentItem, dcmfileList, latch);
	
		// Wait for the current upload to finish before starting the next one
		new Thread(() -> {
			try {
				// When interrupted, the trace is printed and the chain still moves on to the next
				// server.
				latch.await(); // Wait for the current upload to complete
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Recursively upload the next item
			uploadItemsSequentially(user, serverItems, dcmfileList, successCount);
		}).start();
	}
    
    public void setSmo(StudyModel smo) {
    	// Only a study with at least one local path is accepted. Otherwise the previous smo and
    	// file list stay as they were.
    	if(smo!=null && smo.getLocalPaths()!=null && smo.getLocalPaths().size() != 0) {
    		fxStdinstuidLbl.setText("Study Instance UID : " + smo.getStdinstuid());
    		fxImgCntLbl.setText("Image Count : " + smo.getLocalPaths().size());
        	this.smo = smo;
        	// The file list becomes the study's local path list itself.
        	dcmFileList = smo.getLocalPaths();
    	} else {
			log.trace("setSmo : StudyModel is empty or local file list is empty.");
    	}
    }
    
    public void setFilelist(String studyInstUid, List<String> dcmfilelist) {
    	// smo is left as it was, so the send log uses either the study set earlier or the default
    	// empty model.
    	if(studyInstUid!=null && !studyInstUid.isBlank()) {
        	if(dcmfilelist!=null && dcmfilelist.size() != 0) {
            	fxStdinstuidLbl.setText("Study Instance UID : " + studyInstUid);
            	fxImgCntLbl.setText("Image Count : " + dcmfilelist.size());
            	dcmFileList = dcmfilelist;
        	} else {
    			log.trace("setFilelist : dicom file list is empty.");
        	}
    	} else {
			log.trace("setFilelist : study Instance UID is empty.");
    	}
    }
    
    //-------------------------------------------------------------------------------
    /** 
     * server items
     */
    //-------------------------------------------------------------------------------
	/**
	 * The ServerItem class is an inner class of PopDcmSendController. 
	 * This allows ServerItem to access the controller class's members if needed.
	 */
	public class ServerItem {
	    /**
	     * Mirrors the row's checkbox and is read by Upload.
	     */
	    private boolean selected;
	    private String serverName;
	    /**
	     * Package-private so the cell factory can read it directly. The echo icon is set on this
	     * node.
	     */
	    ImageView echoResult;
	    private QRServerModel qrServerModel;
	    /**
	     * The node whose text and style show "succeed" or "failed" after a send.
	     */
	    private Text sendResult;
	    
	    public ServerItem(boolean selected, String serverName, ImageView echoResult, QRServerModel qrServerModel, Text sendResult) {
	        this.selected = selected;
	        this.serverName = serverName;
	        this.echoResult = echoResult;
	        this.qrServerModel = qrServerModel;
	        this.sendResult = sendResult;
	    }

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getServerName() {
			return serverName;
		}

		public void setServerName(String serverName) {
			this.serverName = serverName;
		}

		public ImageView getEchoResult() {
			return echoResult;
		}

		public void setEchoResult(ImageView echoResult) {
			this.echoResult = echoResult;
		}

		public QRServerModel getQrServerModel() {
			return qrServerModel;
		}

		public void setQrServerModel(QRServerModel qrServerModel) {
			this.qrServerModel = qrServerModel;
		}

		public Text getSendResult() {
			return sendResult;
		}

		public void setSendResult(Text sendResult) {
			this.sendResult = sendResult;
		}
	    
	}
}
