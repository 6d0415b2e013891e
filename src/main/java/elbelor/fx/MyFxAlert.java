/*
 * Shows JavaFX pop-ups: information, error, warning and confirmation dialogs, a dialog with an
 * extra button that opens a file's folder, and a borderless toast that fades in and out. Each
 * dialog method builds a fresh Alert, gives it the owner window from EtcUtil.getOwner() when one
 * exists, sets a window icon and keeps it on top, then shows it. The methods with an nSec argument
 * replace the content with the message plus a countdown label, which a daemon thread updates once
 * per second through Platform.runLater until it closes the dialog. No state is shared between
 * calls except the logger and the two wait constants.
 */
package elbelor.fx;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.StringJoiner;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxAlert
{
  /**
   * Shared by every method here; only the Open button handler in showOpenBox writes to it.
   */
  protected static Logger log = LoggerFactory.getLogger( MyFxAlert.class );

  /**
   * Countdown length in seconds, used by showOpenBox when a folder fails to open.
   */
  public static int NORMAL_WAIT = 20;
  /**
   * Passing 0 as nSec skips the countdown branch, so the dialog stays until the user closes it.
   */
  public static int INFINITE_WAIT = 0;

  //--------------------------------------------------------
  // 概要  : メッセージ・ボックスを表示する
  // 引数  :
  //          msg  - メッセージ
  //          nSec - 自動で閉じるまでの秒数
  // 戻り値: なし
  //--------------------------------------------------------
  public static void showMsgBox( String msg, int nSec )
  {
    // Returns at once: show() does not block, so the caller continues while the dialog and its
    // optional countdown run.
    Alert alert = new Alert( Alert.AlertType.INFORMATION );
    alert.setResizable( true );

    // Without an owner the dialog is not tied to any application window and appears as a separate
    // top-level window.
    if( EtcUtil.getOwner() != null )
    {
      alert.initOwner( EtcUtil.getOwner() );
    }

    // An Alert's window is a Stage, which is what gives access to its icons and always-on-top
    // flag.
    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
    try
    {
      // Image throws IllegalArgumentException when the resource cannot be resolved, so the second
      // path is tried; if both fail the window keeps its default icon.
      stage.getIcons().add( new Image( "/ico/msg.png" ) );
    }
    catch( IllegalArgumentException ex )
    {
      try
      {
        stage.getIcons().add( new Image( "/res/ico/msg.png" ) );
      }
      catch( IllegalArgumentException e )
      {
      }
    }
    // Keeps a non-blocking dialog above other windows so it is not lost behind them while it
    // counts down.
    stage.setAlwaysOnTop( true );
    stage.toFront();

    alert.setTitle( "Infomation" );
    alert.setHeaderText( null );

    // Used as is when nSec is 0 or less; when a content node is set below, the DialogPane shows
    // that node instead of this text.
    alert.setContentText( msg );
    if( nSec > 0 )
    {
      VBox vbox = new VBox();
      vbox.setSpacing( 15.0 );

      Label labelmsg = new Label( msg );
      labelmsg.setWrapText( true );
      labelmsg.setMaxWidth( Double.MAX_VALUE );
      labelmsg.setMaxHeight( Double.MAX_VALUE );
      vbox.getChildren().add( labelmsg );
      vbox.getChildren().add( new Separator() );

      Label label = new Label( "close in " + nSec + " second(s)." );
      label.setFont( new Font( 11.0 ) );
      label.setAlignment( Pos.CENTER_RIGHT );
      label.setTextAlignment( TextAlignment.RIGHT );
      label.setMaxWidth( Double.MAX_VALUE );
      label.setWrapText( true );

      vbox.getChildren().add( label );
      // The message is repeated in its own wrapping label because the content node takes the place
      // of the content text.
      alert.getDialogPane().setContent( vbox );
      VBox.setMargin( vbox, new Insets( 5.0, 5.0, 5.0, 5.0 ) );

      // Countdown worker: for nSec = 3 it sleeps 1 s and shows 2, sleeps and shows 1, sleeps and
      // shows 0, then closes the dialog about 3 s after it appeared.
      Thread thread = new Thread( () -> {
        try
        {
          for( int sec = 0; sec < nSec; sec++ )
          {
            Thread.sleep( 1000 );
            // Stops early when the user has already closed the dialog, so no further updates or
            // close calls are queued.
            if( !alert.isShowing() )
            {
              break;
            }

            // Seconds left after this tick: sec = 0 with nSec = 5 gives 4.
            int nRemains = ( nSec - sec - 1 );
            // Label and focus changes are handed to the JavaFX application thread because scene
            // nodes may only be changed there.
            Platform.runLater( () -> {
              label.setText( "close in " + nRemains + " second(s)." );

              // Moves keyboard focus to the dialog pane on every tick.
              alert.getDialogPane().requestFocus();
            } );
          }

          // Reached after the full countdown or an early break; the check keeps a dialog the user
          // already closed from being closed again.
          if( alert.isShowing() )
          {
            Platform.runLater( () -> {
              alert.close();
            } );
          }
        }
        catch( Exception exp )
        {
          exp.printStackTrace();
        }
      } );

      // A daemon thread does not keep the JVM running if the application exits before the
      // countdown ends.
      thread.setDaemon( true );
      thread.start();
    }

    alert.show();
    // show()を使用 -> showAndWaitだとOKクリックされるまで待っている
  }

  //--------------------------------------------------------
  // 概要  : OKボタンが押されるまで、メッセージ・ボックスを表示する
  // 引数  :
  //          msg  - メッセージ
  // 戻り値: なし
  //--------------------------------------------------------
  public static void showMsgBoxUntilChecked( String msg )
  {
    // Same setup as showMsgBox but without a countdown, so the dialog only closes through user
    // action.
    Alert alert = new Alert( Alert.AlertType.INFORMATION );
    alert.setResizable( true );

    if( EtcUtil.getOwner() != null )
    {
      alert.initOwner( EtcUtil.getOwner() );
    }

    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
    try
    {
      stage.getIcons().add( new Image( "/ico/msg.png" ) );
    }
    catch( IllegalArgumentException ex )
    {
      try
      {
        stage.getIcons().add( new Image( "/res/ico/msg.png" ) );
      }
      catch( IllegalArgumentException e )
      {
      }
    }

    stage.setAlwaysOnTop( true );
    stage.toFront();

    alert.setTitle( "Infomation" );
    alert.setHeaderText( null );
    alert.setContentText( msg );

    // Blocks the calling thread until the user closes the dialog, so the caller's next step waits
    // for acknowledgement.
    alert.showAndWait();
  }

//--------------------------------------------------------
  // 概要  : エラー・ボックスを表示する
  // 引数  :
  //          err  - エラー・メッセージ
  // 戻り値: なし
  //--------------------------------------------------------
  public static void showErrBox( String err )
  {
    // Error variant: same owner, icon and on-top setup, no countdown, blocking until dismissed.
    Alert alert = new Alert( Alert.AlertType.ERROR );
    alert.setResizable( true );

    if( EtcUtil.getOwner() != null )
    {
      alert.initOwner( EtcUtil.getOwner() );
    }

    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
    try
    {
      stage.getIcons().add( new Image( "/ico/msg.png" ) );
    }
    catch( IllegalArgumentException ex )
    {
      try
      {
        stage.getIcons().add( new Image( "/res/ico/msg.png" ) );
      }
      catch( IllegalArgumentException e )
      {
      }
    }
    stage.setAlwaysOnTop( true );
    stage.toFront();

    alert.setTitle( "Error!!!" );
    alert.setHeaderText( null );
    alert.setContentText( err );

    alert.showAndWait();
  }

  //--------------------------------------------------------
  // 概要  : 警告メッセージ・ボックスを表示する
  // 引数  :
  //          wng  - 警告メッセージ
  //          nSec - 自動で閉じるまでの秒数
  // 戻り値: なし
  //--------------------------------------------------------
  public static void showWarningBox( String wng, int nSec )
  {
    // Warning variant of showMsgBox with the same countdown logic; showOpenBox also calls it to
    // report a folder that could not be opened.
    Alert alert = new Alert( Alert.AlertType.WARNING );
    alert.setResizable( true );

    if( EtcUtil.getOwner() != null )
    {
      alert.initOwner( EtcUtil.getOwner() );
    }

    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
    try
    {
      stage.getIcons().add( new Image( "/ico/msg.png" ) );
    }
    catch( IllegalArgumentException ex )
    {
      try
      {
        stage.getIcons().add( new Image( "/res/ico/msg.png" ) );
      }
      catch( IllegalArgumentException e )
      {
      }
    }
    stage.setAlwaysOnTop( true );
    stage.toFront();

    alert.setTitle( "Warning!!!" );
    alert.setHeaderText( null );
    alert.setContentText( wng );
    // An nSec of 0 or less leaves the plain content text and no timer, as with INFINITE_WAIT.
    if( nSec > 0 )
    {
      VBox vbox = new VBox();
      vbox.setSpacing( 15.0 );

      Label labelmsg = new Label( wng );
      labelmsg.setWrapText( true );
      labelmsg.setMaxWidth( Double.MAX_VALUE );
      labelmsg.setMaxHeight( Double.MAX_VALUE );
      vbox.getChildren().add( labelmsg );
      vbox.getChildren().add( new Separator() );

      Label label = new Label( "close in " + nSec + " second(s)." );
      label.setFont( new Font( 11.0 ) );
      label.setAlignment( Pos.CENTER_RIGHT );
      label.setTextAlignment( TextAlignment.RIGHT );
      label.setMaxWidth( Double.MAX_VALUE );
      label.setWrapText( true );

      vbox.getChildren().add( label );
      alert.getDialogPane().setContent( vbox );
      VBox.setMargin( vbox, new Insets( 5.0, 5.0, 5.0, 5.0 ) );

      Thread thread = new Thread( () -> {
        try
        {
          for( int sec = 0; sec < nSec; sec++ )
          {
            Thread.sleep( 1000 );
            if( !alert.isShowing() )
            {
              break;
            }

            int nRemains = ( nSec - sec - 1 );
            Platform.runLater( () -> {
              label.setText( "close in " + nRemains + " second(s)." );

              alert.getDialogPane().requestFocus();
            } );
          }

          if( alert.isShowing() )
          {
            Platform.runLater( () -> {
              alert.close();
            } );
          }
        }
        catch( Exception exp )
        {
          exp.printStackTrace();
        }
      } );

      thread.setDaemon( true );
      thread.start();
    }

    alert.show();

    // show()を使用 -> showAndWaitだとOKクリックされるまで待っている
  }

  //--------------------------------------------------------
  // 概要  : 確認メッセージ・ボックスを表示する
  // 引数  :
  //          title - タイトル
  //          conf  - 確認メッセージ
  // 戻り値: OKが押された場合 true
  //--------------------------------------------------------
  public static boolean showConfirmBox( String title, String conf )
  {
    // Passing OK and CANCEL here replaces the alert's default buttons with these two, and conf
    // becomes the content text.
    Alert alert = new Alert(
            Alert.AlertType.WARNING,
            conf,
            ButtonType.OK,
            ButtonType.CANCEL );
    alert.setResizable( true );

    if( EtcUtil.getOwner() != null )
    {
      alert.initOwner( EtcUtil.getOwner() );
    }

    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
    try
    {
      stage.getIcons().add( new Image( "/ico/msg.png" ) );
    }
    catch( IllegalArgumentException ex )
    {
      try
      {
        stage.getIcons().add( new Image( "/res/ico/msg.png" ) );
      }
      catch( IllegalArgumentException e )
      {
      }
    }
    stage.setAlwaysOnTop( true );
    stage.toFront();

    // Only the title is set; the header text is left as the alert type's default.
    alert.setTitle( title );

    // Blocks until the dialog closes; closing it with CANCEL or the window's close control yields
    // a result other than OK.
    Optional<ButtonType> rs = alert.showAndWait();
    // Only an OK result returns true; every other result returns false.
    if( rs.get() == ButtonType.OK )
    {
      return true;
    }

    return false;
  }

  //--------------------------------------------------------
  // 概要  : オープンボタン付き情報メッセージ・ボックスを表示する
  // 引数  :
  //          msg  - 表示メッセージ
  //			    filepath - ファイル・フルパス
  //          nSec - 自動で閉じるまでの秒数
  // 戻り値: なし
  //--------------------------------------------------------
  public static void showOpenBox( String msg, String filepath, int nSec )
  {
    // Information dialog with an extra button that opens the folder containing filepath,
    // optionally closing itself after nSec seconds.
    Alert alert = new Alert( Alert.AlertType.INFORMATION );

    ButtonType okButtonType = ButtonType.OK;
    // ButtonData.OTHER gives the button no OK or cancel meaning, so it does not count as either.
    ButtonType openButtonType = new ButtonType( "Open folder", ButtonBar.ButtonData.OTHER );
    // setAll replaces the alert's default buttons, leaving exactly OK and the Open button.
    alert.getButtonTypes().setAll( okButtonType, openButtonType );

    alert.setResizable( true );

    if( EtcUtil.getOwner() != null )
    {
      alert.initOwner( EtcUtil.getOwner() );
    }

    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();

    try
    {
      stage.getIcons().add( new Image( "/ico/msg.png" ) );
    }
    catch( IllegalArgumentException ex )
    {
      try
      {
        stage.getIcons().add( new Image( "/res/ico/msg.png" ) );
      }
      catch( IllegalArgumentException e )
      {
      }
    }

    stage.setAlwaysOnTop( true );
    stage.toFront();

    alert.setTitle( "Infomation" );
    alert.setHeaderText( null );
    alert.setContentText( msg );
    if( nSec > 0 )
    {
      VBox vbox = new VBox();
      vbox.setSpacing( 15.0 );

      Label labelmsg = new Label( msg );
      labelmsg.setWrapText( true );
      labelmsg.setMaxWidth( Double.MAX_VALUE );
      labelmsg.setMaxHeight( Double.MAX_VALUE );
      vbox.getChildren().add( labelmsg );
      vbox.getChildren().add( new Separator() );

      Label label = new Label( "close in " + nSec + " second(s)." );
      label.setFont( new Font( 11.0 ) );
      label.setAlignment( Pos.CENTER_RIGHT );
      label.setTextAlignment( TextAlignment.RIGHT );
      label.setMaxWidth( Double.MAX_VALUE );
      label.setWrapText( true );

      vbox.getChildren().add( label );
      alert.getDialogPane().setContent( vbox );
      VBox.setMargin( vbox, new Insets( 5.0, 5.0, 5.0, 5.0 ) );

      Thread thread = new Thread( () -> {
        try
        {
          for( int sec = 0; sec < nSec; sec++ )
          {
            Thread.sleep( 1000 );
            if( !alert.isShowing() )
            {
              break;
            }

            int nRemains = ( nSec - sec - 1 );
            Platform.runLater( () -> {
              label.setText( "close in " + nRemains + " second(s)." );

              alert.getDialogPane().requestFocus();
            } );
          }

          if( alert.isShowing() )
          {
            Platform.runLater( () -> {
              // Unlike the other countdowns, this one ends by setting the result to OK instead of
              // calling close().
              alert.setResult( ButtonType.OK );
            } );
          }
        }
        catch( Exception exp )
        {
          exp.printStackTrace();
        }
      } );

      thread.setDaemon( true );
      thread.start();
    }

    alert.show();

    // show()を使用 -> showAndWaitだとOKクリックされるまで待っている

    // オープンボタン押下でファイルの親フォルダを開く
    DialogPane dialogPane = alert.getDialogPane();
    // lookupButton returns the Button the pane created for openButtonType, so a handler can be
    // attached to it.
    Button btnOpen = (Button) dialogPane.lookupButton( openButtonType );
    btnOpen.setOnAction( event -> {
      log.trace( "Open clicked. path = {}", filepath );

      // The path is made absolute first so a relative name still has a parent: "out/a.csv" run
      // from /home/u gives /home/u/out.
      File parentfolder = ( new File( filepath ) ).getAbsoluteFile().getParentFile();
      try
      {
        // Desktop.open hands the folder to the platform's default handler, usually the file
        // manager.
        Desktop.getDesktop().open( parentfolder );
      }
      catch( IOException e )
      {
        StringJoiner sj = new StringJoiner( System.lineSeparator() );
        sj.add( "Failed to open directory : " + parentfolder.getAbsolutePath() );
        sj.add( "Error : " + e.getMessage() );
        // The failure is shown as a warning that closes itself after NORMAL_WAIT (20) seconds,
        // listing the folder and the exception message on separate lines.
        showWarningBox( sj.toString(), MyFxAlert.NORMAL_WAIT );
      }
    } );
  }

  //--------------------------------------------------------
  // 概要  : トースト通知を表示する
  // 引数  :
  //          msg          - 表示メッセージ
  //          nSec         - 表示秒数
  //          position     - 表示位置
  // 戻り値: なし
  //--------------------------------------------------------
  public static void showToast( String msg, int nSec, Pos position )
  {
    // Gap in pixels between the toast and the edge of the area it is placed in.
    final int PADDING = 20;

    // A separate borderless Stage, so the toast can float above the owner window without blocking
    // it.
    Stage toastStage = new Stage();
    if( EtcUtil.getOwner() != null )
    {
      toastStage.initOwner( EtcUtil.getOwner() );
    }
    toastStage.setResizable( false );
    // TRANSPARENT style, together with the null scene fill below, lets the rounded corners of root
    // show through with nothing drawn around them.
    toastStage.initStyle( StageStyle.TRANSPARENT );
    toastStage.setAlwaysOnTop( true );

    Label label = new Label( msg );
    label.setStyle(
            "-fx-background-color: rgba(0, 0, 0, 0.8); " +
                    "-fx-text-fill: white; " +
                    "-fx-font-size: 14px;"
    );

    StackPane root = new StackPane( label );
    root.setStyle(
            "-fx-background-radius: 20px; " +
                    "-fx-background-color: rgba(0, 0, 0, 0.75);  " +
                    "-fx-border-color: yellow; " +
                    "-fx-border-width: 1px; " +
                    "-fx-border-radius: 20px; " +
                    "-fx-padding: 20px; " +
                    "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.8), 10, 0, 0, 10);"
    );

    // Matches the fade-out start value of 0.9, so fading out begins without a jump in opacity.
    root.setOpacity( 0.9 );

    //----------------------------------------------------
    // クリックで非表示とする
    //----------------------------------------------------
    label.setOnMouseClicked( e -> {
      // A click on the toast starts the same 0.5 s fade-out as the timer and closes the stage when
      // it finishes.
      FadeTransition fadeOut = new FadeTransition( Duration.seconds( 0.5 ), root );
      fadeOut.setFromValue( 0.9 );
      fadeOut.setToValue( 0.0 );
      fadeOut.setOnFinished( event -> toastStage.close() );
      fadeOut.play();
    } );
    // The same fade-out is attached to root so clicks on the padding around the label also dismiss
    // the toast.
    root.setOnMouseClicked( e -> {
      FadeTransition fadeOut = new FadeTransition( Duration.seconds( 0.5 ), root );
      fadeOut.setFromValue( 0.9 );
      fadeOut.setToValue( 0.0 );
      fadeOut.setOnFinished( event -> toastStage.close() );
      fadeOut.play();
    } );

    toastStage.setScene( new Scene( root ) );
    // A null fill leaves the scene background transparent, so only root's styled background is
    // drawn.
    toastStage.getScene().setFill( null );

    // Placement depends on root's width and height, which are only known after the stage is shown;
    // when showToast runs on the FX thread this runnable executes after the show() call below.
    Platform.runLater( () -> {
      // Defaults to the primary screen's usable area, excluding task bars, when the toast has no
      // owner.
      Rectangle2D bounds = Screen.getPrimary().getVisualBounds();

      // オーナーのステージを取得し、画面範囲を取得する
      if( toastStage.getOwner() != null )
      {
        // With an owner, the toast is placed relative to the owner window's frame instead of the
        // screen.
        Stage ownerStage = (Stage) toastStage.getOwner();
        bounds = new Rectangle2D(
                ownerStage.getX(),
                ownerStage.getY(),
                ownerStage.getWidth(),
                ownerStage.getHeight()
        );
      }

      double x = 0.0;
      double y = 0.0;

      // Each case places the toast against an edge or the centre of bounds, keeping PADDING from
      // the edges it touches.
      switch( position )
      {
        //--------------------------------------------------------------------
        // 上
        //--------------------------------------------------------------------
        case TOP_LEFT:
          x = bounds.getMinX() + PADDING;
          y = bounds.getMinY() + PADDING;
          break;
        case TOP_RIGHT:
          // Right-aligned example: owner at x = 100 with width 800 and a root 200 wide gives x =
          // 900 - 200 - 20 = 680.
          x = bounds.getMaxX() - root.getWidth() - PADDING;
          y = bounds.getMinY() + PADDING;
          break;

        //--------------------------------------------------------------------
        // 中央
        //--------------------------------------------------------------------
        case CENTER_LEFT:
        // Baseline positions are treated the same as the matching centre positions.
        case BASELINE_LEFT:
          x = bounds.getMinX() + PADDING;
          y = bounds.getMinY() + (bounds.getHeight() - root.getHeight() ) / 2;
          break;
        case CENTER:
        case BASELINE_CENTER:
          x = bounds.getMinX() + ( bounds.getWidth() - root.getWidth() ) / 2;
          y = bounds.getMinY() + ( bounds.getHeight() - root.getHeight() ) / 2;
          break;
        case CENTER_RIGHT:
        case BASELINE_RIGHT:
          x = bounds.getMaxX() - root.getWidth() - PADDING;
          y = bounds.getMinY() + ( bounds.getHeight() - root.getHeight() ) / 2;
          break;

        //--------------------------------------------------------------------
        // 下
        //--------------------------------------------------------------------
        case BOTTOM_LEFT:
          x = bounds.getMinX() + PADDING;
          y = bounds.getMaxY() - root.getHeight() - PADDING;
          break;
        case BOTTOM_CENTER:
          x = bounds.getMinX() + ( bounds.getWidth() - root.getWidth() ) / 2;
          y = bounds.getMaxY() - root.getHeight() - PADDING;
          break;
        case BOTTOM_RIGHT:
          x = bounds.getMaxX() - root.getWidth() - PADDING;
          y = bounds.getMaxY() - root.getHeight() - PADDING;
          break;

        // Any other position, for example TOP_CENTER, is centred horizontally at the top edge.
        default:
          x = bounds.getMinX() + ( bounds.getWidth() - root.getWidth() ) / 2;
          y = bounds.getMinY() + PADDING;
          break;
      }

      toastStage.setX( x );
      toastStage.setY( y );
    } );

    // The stage appears at its default location first and moves once the queued placement runs.
    toastStage.show();

    // Fades from invisible to the 0.9 resting opacity over half a second.
    FadeTransition fadeIn = new FadeTransition( Duration.seconds( 0.5 ), root );
    fadeIn.setFromValue( 0.0 );
    fadeIn.setToValue( 0.9 );
    fadeIn.play();

    // The pause starts together with the fade-in, so the toast begins to fade out nSec seconds
    // after appearing and is gone about half a second later.
    PauseTransition delay = new PauseTransition( Duration.seconds( nSec ) );
    delay.setOnFinished( e -> {
      FadeTransition fadeOut = new FadeTransition( Duration.seconds( 0.5 ), root );
      fadeOut.setFromValue( 0.9 );
      fadeOut.setToValue( 0.0 );
      fadeOut.setOnFinished( event -> toastStage.close() );
      fadeOut.play();
    } );
    // Nothing here waits for the toast; the method returns while the fade-in and the pause are
    // still running.
    delay.play();
  }
}
