package elbelor.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for FXML controllers. It holds the loaded root, its stage and an owner controller, and
 * numbers instances per concrete class.
 */
public abstract class MyFxController implements Initializable
{
  //--------------------------------------------------------
  // 静的フィールド: static field(s)
  //--------------------------------------------------------

  //--------------------------------------------------------
  // ロガー: logger
  //--------------------------------------------------------
  protected static Logger log = LoggerFactory.getLogger( MyFxController.class );

  //--------------------------------------------------------
  // タブ領域非表示下限: bottom limit of tab hide
  //--------------------------------------------------------
  public final static int _TAP_HIDE_OFFSET = 35;

  //--------------------------------------------------------
  // 概 要： コントローラ生成
  // 引 数： fxml     - FXMLファイル
  //         stg      - 親ステージ
  //         ownerctr - 親コントローラ
  // 戻り値： コントローラ
  //--------------------------------------------------------
  public static MyFxController create(
          URL            fxml,
          Stage          stg,
          Initializable  ownerctr )
  {
    // Returns null when the FXML cannot be read; callers must check.
    MyFxController ctr = null;
    Parent         root = null;

    FXMLLoader loader = new FXMLLoader();
    loader.setLocation( fxml );
    loader.setBuilderFactory( new JavaFXBuilderFactory() );

    // The location is set as well, so relative references inside the FXML resolve against the
    // file. The stream is closed once loaded.
    try( InputStream in = fxml.openStream() )
    {
      root = (Parent) loader.load( in );
    }
    catch( IOException e )
    {
      log.error( "MyFxController create failed.", e );
    }

    if( root != null )
    {
      // The FXML must name a MyFxController subclass as its controller, or this cast fails.
      ctr = (MyFxController) loader.getController();
      // These are set only after load() returns. While initialize() runs, root, stage and owner
      // are still null.
      ctr.setRoot( root );
      ctr.setStage( stg );
      ctr.setOwnerController( ownerctr );
    }
    else
    {
      log.warn("create : Parent is empty(null)" );
    }

    return ctr;
  }

  //--------------------------------------------------------
  // I/F   ： 初期化
  // 概 要 ： コンポーネントの初期化を行う
  // 引 数 ： location  - ロケーション
  //        ： resouces - リソース
  // 戻り値 ：  なし
  //--------------------------------------------------------
  @Override
  public abstract void initialize( URL location, ResourceBundle resources );

  //--------------------------------------------------------
  // I/F   ： 後初期化
  // 概 要 ： コンポーネントの初期化処理を行う
  // 引 数 ： なし
  // 戻り値 ：  なし
  //--------------------------------------------------------
  public abstract void afterInit();

  //--------------------------------------------------------
  // フィールド
  //--------------------------------------------------------
  //--------------------------------------------------------
  // ルート：root
  //--------------------------------------------------------
  protected Parent root = null;

  //--------------------------------------------------------
  // ステージ：stage
  //--------------------------------------------------------
  protected Stage stg = null;

  //--------------------------------------------------------
  // 親コントローラ：owner controller
  //--------------------------------------------------------
  protected Initializable ownerctr = null;

  //--------------------------------------------------------
  // 静的フィールド
  //--------------------------------------------------------
  //--------------------------------------------------------
  // インスタンス・マップ：instances - key:クラス名、value:最新のインスタンス番号
  //--------------------------------------------------------
  protected static Map<String,Integer> instances = Collections.synchronizedMap( new HashMap<>() );

  //--------------------------------------------------------
  // インスタンス番号：instance number
  //--------------------------------------------------------
  protected int instanceNo = 0;

  /**
   * 概 要 ： ルート設定
   * 引 数　： prt - ルート：Parent
   * 戻り値 ：なし
   */
  public void setRoot( Parent prt )
  {
    root = prt;
  }

  /**
   * 概 要 ： ステージ設定
   * 引 数　： stg - ステージ：Stage
   * 戻り値 ：なし
   */
  public void setStage( Stage stg )
  {
    this.stg = stg;
  }

  /**
   * 概 要 ： 親コントローラ設定
   * 引 数　： ctr - コントローラ：Initializable
   * 戻り値 ：なし
   */
  public void setOwnerController( Initializable ctr )
  {
    this.ownerctr = ctr;
  }

  /**
   * 概 要 ： ルート取得
   * 引 数　： なし
   * 戻り値 ：ルート
   */
  public Parent getRoot()
  {
    return root;
  }

  /**
   * 概 要 ： ステージ取得
   * 引 数　： なし
   * 戻り値 ：ステージ
   */
  public Stage getStage()
  {
    return stg;
  }

  /**
   * 概 要 ： 親コントローラ取得
   * 引 数　： なし
   * 戻り値 ：親コントローラ
   */
  public Initializable getOwnerController()
  {
    return ownerctr;
  }

  public int getInstanceNo()
  {
    return instanceNo;
  }
  //--------------------------------------------------------
  // コンストラクタ
  // 引 数　：なし
  //--------------------------------------------------------
  public MyFxController()
  {
    String className = this.getClass().getName();
    // The number comes from the runtime class, so each subclass counts on its own. The first
    // instance of a class gets 1, the next 2, and so on.
    instanceNo = getNextInstanceNo();

    instances.put( className, instanceNo );
  }

  /**
   * Returns the highest number stored for this class plus one, or 1 if there is none yet.
   */
  protected int getNextInstanceNo()
  {
    int n = 0;

    Iterator<Map.Entry<String, Integer>> itr = instances.entrySet().iterator();
    while( itr.hasNext() )
    {
      Map.Entry<String,Integer> et = itr.next();
      if( et.getKey().equals( this.getClass().getName() ) )
      {
        int tmp = et.getValue().intValue();
        if( tmp > n )
        {
          n = tmp;
        }
      }
    }

    return ( n + 1 );
  }

  /**
   * The number of instances of this object's class made so far: the latest number its entry
   * holds.
   */
  public int getInstanceCnt()
  {
    int n = 0;
    Iterator<Map.Entry<String, Integer>> itr = instances.entrySet().iterator();
    while( itr.hasNext() )
    {
      Map.Entry<String,Integer> et = itr.next();
      if( et.getKey().equals( this.getClass().getName() ) )
      {
        n = et.getValue().intValue();
      }
    }

    return n;
  }
}
