package elbelor.fx;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Base for dialog controllers whose view fills a stage of its own: create loads the view, puts it
 * in a scene of the given size with the style sheet and sets that scene on the stage.
 */
public abstract class MyFxSceneController extends MyFxController
{
  /**
   * Returns null when the FXML cannot be read. With show the stage is shown at once; otherwise the
   * caller shows it (show or showAndWait).
   */
  public static MyFxSceneController create(
          URL    fxml,
          Stage  stg,
          int    width,
          int    height,
          URL    css,
          boolean show )
  {
    FXMLLoader loader = new FXMLLoader( fxml );
    loader.setBuilderFactory( new JavaFXBuilderFactory() );
    Parent root;
    try
    {
      root = loader.load();
    }
    catch( IOException e )
    {
      log.error( "MyFxSceneController create failed.", e );
      return null;
    }

    Scene scene = new Scene( root, width, height );
    if( css != null )
    {
      scene.getStylesheets().add( css.toExternalForm() );
    }
    stg.setScene( scene );

    MyFxSceneController ctr = (MyFxSceneController) loader.getController();
    ctr.setRoot( root );
    ctr.setStage( stg );
    if( show )
    {
      stg.show();
    }
    return ctr;
  }

  @Override
  public void afterInit()
  {
  }
}
