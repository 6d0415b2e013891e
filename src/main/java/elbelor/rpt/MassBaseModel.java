/*
 * Holds the findings for one lesion as JavaFX properties that can be bound or observed, and moves
 * them to and from a Gson JsonObject. Every constructor and both load methods pass through the
 * protected set method. It assigns all fields in a fixed order and then lets a category parsed
 * from the position text replace the modifiable category. Whenever malignancy is assigned as 0,
 * the category is forced to C3. The surrounding tissue flags are kept so that the EMPTY marker
 * appears only when no other flag is set. The column check flags sit outside set: saveJson writes
 * them and both load methods restore them, while constructors leave them at their defaults and
 * set(MassBaseModel) leaves them untouched.
 */
package elbelor.rpt;

import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import elbelor.cmn.Enums;
import elbelor.cmn.IJsonArchive;
import elbelor.cmn.OCRParsingUtil;
import elbelor.etc.Pair;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MassBaseModel implements IJsonArchive {

  /**
   * Created per instance from getClass(), so a subclass logs under its own class name.
   */
  protected Logger log=LoggerFactory.getLogger(this.getClass());

  /**
   * Raw and user-defined values are held side by side. When rawsize or rawposition is missing or
   * unreadable, both load methods fill them from size and position. set assigns each of the two
   * values separately.
   */
  protected StringProperty RawSize               = new SimpleStringProperty("");
  protected StringProperty RawPosition           = new SimpleStringProperty("");
  protected StringProperty Size                  = new SimpleStringProperty("");
  protected StringProperty Position              = new SimpleStringProperty("");

  /**
   * These column check flags start true. Only saveJson and the two load methods read or write
   * them, under keys ending in ColumnCheck; set and the constructors never touch them.
   */
  protected BooleanProperty Echo_pattern_B             = new SimpleBooleanProperty(true);
  protected BooleanProperty Shape_B                    = new SimpleBooleanProperty(true);
  protected BooleanProperty Orientation_B              = new SimpleBooleanProperty(true);
  protected BooleanProperty Margin_B                   = new SimpleBooleanProperty(true);
  protected BooleanProperty Lesion_boundary_B          = new SimpleBooleanProperty(true);
  protected BooleanProperty Acoustic_posterior_B       = new SimpleBooleanProperty(true);
  protected BooleanProperty Surrounding_tissue_B       = new SimpleBooleanProperty(true);
  protected BooleanProperty Calcifications_B           = new SimpleBooleanProperty(true);
  protected BooleanProperty Lymph_nodes_B              = new SimpleBooleanProperty(true);
  protected BooleanProperty Vascularity_B              = new SimpleBooleanProperty(true);
  /**
   * These three start false and, unlike the column checks, are neither written by saveJson nor
   * read by either load method.
   */
  protected BooleanProperty SAArea_B                   = new SimpleBooleanProperty(false);
  protected BooleanProperty AXArea_B                   = new SimpleBooleanProperty(false);
  protected BooleanProperty Checked                    = new SimpleBooleanProperty(false);

  protected StringProperty SegmentComment   = new SimpleStringProperty("");
  /**
   * These initial values are replaced at once, because every constructor runs set after the field
   * initializers.
   */
  protected ObjectProperty<Enums.Nature> Nature          = new SimpleObjectProperty<Enums.Nature>(Enums.Nature.MASS);
  protected ObjectProperty<Enums.AnatomicalPlane> AnatomicalPlane = new SimpleObjectProperty<Enums.AnatomicalPlane>(Enums.AnatomicalPlane.AXIAL);
  protected ObjectProperty<Enums.EchoPattern> EchoPattern     = new SimpleObjectProperty<Enums.EchoPattern>(Enums.EchoPattern.EMPTY);
  protected ObjectProperty<Enums.Shape> Shape                 = new SimpleObjectProperty<Enums.Shape>(Enums.Shape.EMPTY);
  protected ObjectProperty<Enums.Orientation> Orientation     = new SimpleObjectProperty<Enums.Orientation>(Enums.Orientation.EMPTY);
  protected ObjectProperty<Enums.Margin> Margin               = new SimpleObjectProperty<Enums.Margin>(Enums.Margin.EMPTY);
  protected ObjectProperty<Enums.LesionBoundary> LesionBoundary          = new SimpleObjectProperty<Enums.LesionBoundary>(Enums.LesionBoundary.EMPTY);
  protected ObjectProperty<Enums.AcousticPosterior> AcousticPosterior    = new SimpleObjectProperty<Enums.AcousticPosterior>(Enums.AcousticPosterior.EMPTY);
  /**
   * The flag getter and setter keep one invariant: EMPTY is present only as the sole member, so an
   * empty selection reads back as {EMPTY}. A null given to the setter, as the no-argument
   * constructor does, stores a truly empty set until the getter next runs.
   */
  protected ObjectProperty<EnumSet<Enums.SurroundingTissue>> SurroundingTissue_flags = new SimpleObjectProperty<EnumSet<Enums.SurroundingTissue>>(EnumSet.noneOf(Enums.SurroundingTissue.class));
  protected ObjectProperty<Enums.Calcification> Calcifications    = new SimpleObjectProperty<Enums.Calcification>(Enums.Calcification.EMPTY);
  protected ObjectProperty<Enums.LymphNode> LymphNodes            = new SimpleObjectProperty<Enums.LymphNode>(Enums.LymphNode.EMPTY);
  protected ObjectProperty<Enums.Vascularity> Vascularity       = new SimpleObjectProperty<Enums.Vascularity>(Enums.Vascularity.EMPTY);
  /**
   * Inside set, ModifiableCategory can be replaced by a category parsed from the position text.
   * Category changes only through setCategory, including the C3 that setMalignancy applies for a
   * zero malignancy. getMergedCategory shows both.
   */
  protected ObjectProperty<Enums.Category> ModifiableCategory     = new SimpleObjectProperty<Enums.Category>(Enums.Category.C0);
  protected ObjectProperty<Enums.Category> Category             = new SimpleObjectProperty<Enums.Category>(Enums.Category.C0);
  /**
   * A plain double rather than a property, so no listener is told when it changes; getMalignancy
   * boxes it.
   */
  private double malignancy = 0;

  /**
   * Field initializers run first, then set overwrites every finding field, while the column
   * checks, Checked, SAArea_B and AXArea_B keep their initial values.
   */
  public MassBaseModel(Enums.AnatomicalPlane anatomicalPlane, String rawsize, String size, Enums.Nature nature, String rawposition, String position,
                       Enums.Category modifiableCategory, Enums.Category category, Enums.EchoPattern echo_pattern, Enums.Shape shape, Enums.Orientation orientation,
                       Enums.Margin margin, Enums.LesionBoundary lesion_boundary, Enums.AcousticPosterior acoustic_posterior,
                       EnumSet<Enums.SurroundingTissue> surrounding_tissue_flags, Enums.Calcification calcifications, Enums.LymphNode lymph_nodes,
                       Enums.Vascularity vascularity, String comment, double malignancy) {
    set(anatomicalPlane,rawsize,size,nature,rawposition,position,modifiableCategory,category,echo_pattern,shape,orientation,margin,lesion_boundary,acoustic_posterior,
        surrounding_tissue_flags,calcifications,lymph_nodes,vascularity,comment,malignancy);
  }

  /**
   * Copies through the full constructor, so the same rules as set apply. The column check flags,
   * Checked, SAArea_B and AXArea_B are not copied and keep their field defaults. The surrounding
   * tissue EnumSet is copied, so changing the copy's flags leaves the original's alone.
   */
  public MassBaseModel(MassBaseModel model) {
    // Reading the source's flags through getSurroundingTissueFlags normalises the source's own
    // stored set in place, adding EMPTY if it was empty. Because set runs with the source's
    // malignancy, a source malignancy of 0 gives the copy category C3, even if the source's
    // category was changed after its malignancy was set.
    this(model.getAnatomicalPlane(), model.getRawSize().get(), model.getSizeAsMm_UserDefined().get(), model.getNature(),
        model.getRawPosition().get(), model.getPosition().get(), model.getModifiableCategory(), model.getCategory(), model.getEchoPattern(), model.getShape(), model.getOrientation(),
        model.getMargin(), model.getLesionBoundary(), model.getAcousticPosterior(), EnumSet.copyOf(model
            .getSurroundingTissueFlags()), model.getCalcifications(), model.getLymphNodes(),
    model.getVascularity(), model.getSegmentComment(), model.getMalignancy());
    
  }

  /**
   * Worked default: the null tissue flags become an empty set, and the malignancy of 0.0 makes
   * setMalignancy replace the C0 category with C3, so a new default model reports category C3. The
   * empty position is still passed to OCRParsingUtil.Position inside set.
   */
  public MassBaseModel() {
    this(Enums.AnatomicalPlane.AXIAL, "", "", Enums.Nature.MASS, "", "", Enums.Category.C0, Enums.Category.C0, Enums.EchoPattern.EMPTY, Enums.Shape.EMPTY, Enums.Orientation.EMPTY, Enums.Margin.EMPTY, Enums.LesionBoundary.EMPTY, Enums.AcousticPosterior.EMPTY,
    null, Enums.Calcification.EMPTY, Enums.LymphNode.EMPTY, Enums.Vascularity.EMPTY, "", 0.0D);
  }

  /**
   * Order matters here. setCategory runs before setMalignancy, so a zero malignancy overrides the
   * category argument with C3. The position parse runs last, so it can replace the modifiable
   * category argument. The tissue set passed in is normalised and stored as the same object, not
   * copied.
   */
  protected void set(Enums.AnatomicalPlane anatomicalPlane, String rawsize, String size, Enums.Nature nature, String rawposition, String position,
                     Enums.Category modifiableCategory, Enums.Category category, Enums.EchoPattern echo_pattern, Enums.Shape shape, Enums.Orientation orientation,
                     Enums.Margin margin, Enums.LesionBoundary lesion_boundary, Enums.AcousticPosterior acoustic_posterior,
                     EnumSet<Enums.SurroundingTissue> surrounding_tissue_flag, Enums.Calcification calcifications,
                     Enums.LymphNode lymph_nodes, Enums.Vascularity vascularity, String comment, double malignancy) {
    setAnatomicalPlane(anatomicalPlane);
    // Size is written through its property directly because setSizeAsMm_UserDefined takes a
    // property rather than a String.
    getSizeAsMm_UserDefined().set(size);
    setRawSize(rawsize);
    setNature(nature);
    setRawPosition(rawposition);
    // The String is wrapped only because setPosition takes a property. setPosition copies the
    // value, so the Position property object, and anything bound to it, is kept.
    setPosition(new SimpleStringProperty(position));
    setModifiableCategory(modifiableCategory);
    setCategory(category);
    setEchoPattern(echo_pattern);
    setShape(shape);
    setOrientation(orientation);
    setMargin(margin);
    setLesionBoundary(lesion_boundary);
    setAcousticPosterior(acoustic_posterior);
    setSurroundingTissueFlags(surrounding_tissue_flag);
    setCalcifications(calcifications);
    setLymphNodes(lymph_nodes);
    setVascularity(vascularity);
    setSegmentComment(comment);
    setMalignancy(malignancy);
    // a category parsed from the position text overrides the modifiable category
    Pair<String,Enums.Category> result = OCRParsingUtil.Position(position);
    // Only a non-C0 result overrides; a C0 result keeps the modifiable category argument. Because
    // this runs last, it also wins over the modifiableCategory that either load method read from
    // the JSON.
    if (result.getV()!=Enums.Category.C0)
      setModifiableCategory(result.getV());
  }

  /**
   * Same effect as the copy constructor. The source's surrounding tissue EnumSet is copied, and
   * the column check flags are left untouched.
   */
  public void set(MassBaseModel model) {
    set(model.getAnatomicalPlane(), model.getRawSize().get(), model.getSizeAsMm_UserDefined().get(), model.getNature(),
        model.getRawPosition().get(), model.getPosition().get(),
        model.getModifiableCategory(), model.getCategory(), model.getEchoPattern(), model.getShape(), model.getOrientation(),
        model.getMargin(), model.getLesionBoundary(), model.getAcousticPosterior(), EnumSet.copyOf(model
            .getSurroundingTissueFlags()), model.getCalcifications(), model.getLymphNodes(),
        model.getVascularity(), model.getSegmentComment(), model.getMalignancy());
  }

  /**
   * Each column check flag has a getter and setter pair like this one. The getter hands out the
   * live property for binding. The setter copies the argument's value into the existing property,
   * so bindings stay attached, and a null argument throws NullPointerException.
   */
  public BooleanProperty getEcho_pattern_B() {
    return this.Echo_pattern_B;
  }

  public void setEcho_pattern_B(BooleanProperty echo_pattern_B) {
    this.Echo_pattern_B.set(echo_pattern_B.get());
  }

  public BooleanProperty getShape_B() {
    return this.Shape_B;
  }

  public void setShape_B(BooleanProperty shape_B) {
    this.Shape_B.set(shape_B.get());
  }

  public BooleanProperty getOrientation_B() {
    return this.Orientation_B;
  }

  public void setOrientation_B(BooleanProperty orientation_B) {
    this.Orientation_B.set(orientation_B.get());
  }

  public BooleanProperty getMargin_B() {
    return this.Margin_B;
  }

  public void setMargin_B(BooleanProperty margin_B) {
    this.Margin_B.set(margin_B.get());
  }

  public BooleanProperty getLesion_boundary_B() {
    return this.Lesion_boundary_B;
  }

  public void setLesion_boundary_B(BooleanProperty lesion_boundary_B) {
    this.Lesion_boundary_B.set(lesion_boundary_B.get());
  }

  public BooleanProperty getAcoustic_posterior_B() {
    return this.Acoustic_posterior_B;
  }

  public void setAcoustic_posterior_B(BooleanProperty acoustic_posterior_B) {
    this.Acoustic_posterior_B.set(acoustic_posterior_B.get());
  }

  public BooleanProperty getSurrounding_tissue_B() {
    return this.Surrounding_tissue_B;
  }

  public void setSurrounding_tissue_B(BooleanProperty surrounding_tissue_B) {
    this.Surrounding_tissue_B.set(surrounding_tissue_B.get());
  }

  public BooleanProperty getCalcifications_B() {
    return this.Calcifications_B;
  }

  public void setCalcifications_B(BooleanProperty calcifications_B) {
    this.Calcifications_B.set(calcifications_B.get());
  }

  public BooleanProperty getLymph_nodes_B() {
    return this.Lymph_nodes_B;
  }

  public void setLymph_nodes_B(BooleanProperty lymph_nodes_B) {
    this.Lymph_nodes_B.set(lymph_nodes_B.get());
  }

  /**
   * SAArea_B uses the same value-copying setter as the column checks, but it starts false and is
   * not persisted.
   */
  public BooleanProperty getSAArea_B() {
    return this.SAArea_B;
  }

  public void setSAArea_B(BooleanProperty saArea_B) {
    this.SAArea_B.set(saArea_B.get());
  }

  public BooleanProperty getVascularity_B() {
    return this.Vascularity_B;
  }

  public void setVascularity_B(BooleanProperty vascularity_B) {
    this.Vascularity_B.set(vascularity_B.get());
  }

  /**
   * Unlike SAArea_B, whose setter copies a value, setAXArea_B replaces this property object. Code
   * holding the object returned here will not see values set after a replacement.
   */
  public BooleanProperty getAXArea_B() {
    return this.AXArea_B;
  }

  /**
   * Returns the plain String value; no property accessor is offered for the comment.
   */
  public String getSegmentComment() {
    return this.SegmentComment.getValue();
  }

  public void setSegmentComment(String comment) {
    this.SegmentComment.set(comment);
  }

  public Enums.AnatomicalPlane getAnatomicalPlane() {
    return this.AnatomicalPlane.get();
  }

  public void setAnatomicalPlane(Enums.AnatomicalPlane anatomical_Plane) {
    this.AnatomicalPlane.set(anatomical_Plane);
  }

  public StringProperty getRawSize() {
    return this.RawSize;
  }

  public void setRawSize(String rawsize) {
    getRawSize().set(rawsize);
  }

  /**
   * Returns the Size property itself. Its setter copies the given property's value instead of
   * replacing the object, and throws NullPointerException for a null argument.
   */
  public StringProperty getSizeAsMm_UserDefined() {
    return this.Size;
  }

  public void setSizeAsMm_UserDefined(StringProperty size) {
    this.Size.set(size.get());
  }

  public Enums.Nature getNature() {
    return this.Nature.get();
  }

  public ObjectProperty<Enums.Nature> getNatureProperty() {
    return this.Nature;
  }

  public void setNature(Enums.Nature nature) {
    this.Nature.set(nature);
  }

  public StringProperty getRawPosition() {
    return this.RawPosition;
  }

  public void setRawPosition(String rawposition) {
    getRawPosition().set(rawposition);
  }

  public StringProperty getPosition() {
    return this.Position;
  }

  /**
   * Copies only the text. It does not repeat the position parse that set performs, so changing the
   * position here leaves the modifiable category as it is.
   */
  public void setPosition(StringProperty position) {
    this.Position.set(position.get());
  }

  /**
   * Sets the value directly; unlike in set, no category from the position text can override it
   * here.
   */
  public void setModifiableCategory(Enums.Category modifiableCategory) {
    ModifiableCategory.set(modifiableCategory);
  }

  public Enums.Category getModifiableCategory() {
    return ModifiableCategory.get();
  }
  public ObjectProperty<Enums.Category> getModifiableCategoryProperty() {
    return this.ModifiableCategory;
  }

  /**
   * Built from each enum's toString: the modifiable category, a space, then the category in
   * parentheses. For example, texts A and B give "A (B)".
   */
  public String getMergedCategory(){
    return getModifiableCategory().toString()+" ("+ getCategory().toString()+")";
  }

  public Enums.Category getCategory() {
    return this.Category.get();
  }

  public void setCategory(Enums.Category category) {
    this.Category.set(category);
  }

  public Double getMalignancy() {
    return this.malignancy;
  }

  /**
   * Worked case: 0.0 sets the category to C3 before the value is stored, while 0.35 leaves the
   * category as it is. A null argument throws NullPointerException when unboxed.
   */
  public void setMalignancy(Double malignancy) {
    if (malignancy.doubleValue() == 0.0D)
        setCategory(Enums.Category.C3);
    this.malignancy = malignancy.doubleValue();
  }

  public Enums.EchoPattern getEchoPattern() {
    return this.EchoPattern.get();
  }

  public ObjectProperty<Enums.EchoPattern> getEchoPatternProperty() {
    return this.EchoPattern;
  }

  public void setEchoPattern(Enums.EchoPattern echo_pattern) {
    this.EchoPattern.set(echo_pattern);
  }

  public Enums.Shape getShape() {
    return this.Shape.get();
  }

  public ObjectProperty<Enums.Shape> getShapeProperty() {
    return this.Shape;
  }

  public void setShape(Enums.Shape shape) {
    this.Shape.set(shape);
  }

  public Enums.Orientation getOrientation() {
    return this.Orientation.get();
  }

  public ObjectProperty<Enums.Orientation> getOrientationProperty() {
    return this.Orientation;
  }

  public void setOrientation(Enums.Orientation orientation) {
    this.Orientation.set(orientation);
  }

  public Enums.Margin getMargin() {
    return this.Margin.get();
  }

  public ObjectProperty<Enums.Margin> getMarginProperty() {
    return this.Margin;
  }

  public void setMargin(Enums.Margin margin) {
    this.Margin.set(margin);
  }

  public Enums.LesionBoundary getLesionBoundary() {
    return this.LesionBoundary.get();
  }

  public ObjectProperty<Enums.LesionBoundary> getLesionBoundaryProperty() {
    return this.LesionBoundary;
  }

  public void setLesionBoundary(Enums.LesionBoundary lesion_boundary) {
    this.LesionBoundary.set(lesion_boundary);
  }

  public Enums.AcousticPosterior getAcousticPosterior() {
    return this.AcousticPosterior.get();
  }

  public ObjectProperty<Enums.AcousticPosterior> getAcousticPosteriorProperty() {
    return this.AcousticPosterior;
  }

  public void setAcousticPosterior(Enums.AcousticPosterior acoustic_posterior) {
    this.AcousticPosterior.set(acoustic_posterior);
  }

  /**
   * Normalises the stored set in place before returning it: {EMPTY, X} becomes {X} and {} becomes
   * {EMPTY}. The live set is returned, so a caller that changes it changes the model without going
   * through the setter.
   */
  public EnumSet<Enums.SurroundingTissue> getSurroundingTissueFlags() {
    this.SurroundingTissue_flags.get().remove(Enums.SurroundingTissue.EMPTY);
    if (this.SurroundingTissue_flags.get().size() == 0)
      this.SurroundingTissue_flags.get().add(Enums.SurroundingTissue.EMPTY);
    return this.SurroundingTissue_flags.get();
  }
  
  /**
   * Gives raw access to the stored set, skipping the EMPTY normalisation that the getter and
   * setter apply.
   */
  public ObjectProperty<EnumSet<Enums.SurroundingTissue>> getSurroundingTissueProperty() {
    return this.SurroundingTissue_flags;
  }

  /**
   * The argument set itself is normalised and stored, so the caller and the model share one
   * object. null is the only case that stores an empty set without the EMPTY marker.
   */
  public void setSurroundingTissueFlags(EnumSet<Enums.SurroundingTissue> surrounding_tissue_flag) {
    if (surrounding_tissue_flag==null) {this.SurroundingTissue_flags.set(EnumSet.noneOf(Enums.SurroundingTissue.class));return;}
    surrounding_tissue_flag.remove(Enums.SurroundingTissue.EMPTY);
    if (surrounding_tissue_flag.size() == 0)
      surrounding_tissue_flag.add(Enums.SurroundingTissue.EMPTY);
    this.SurroundingTissue_flags.set(surrounding_tissue_flag);
  }

  /**
   * Reads through the getter, then removes EMPTY from the stored set itself. After this call an
   * empty stored set has no marker until the getter runs again. Flags are joined by commas as
   * short names in EnumSet order, which is the enum's declaration order.
   */
  public String getSurroundingTissueString() {

    EnumSet<Enums.SurroundingTissue> tissues=getSurroundingTissueFlags();
    if (tissues==null) return Enums.EMPTYSTRING;
    tissues.remove(Enums.SurroundingTissue.EMPTY);
    if (tissues.size() == 0) return Enums.EMPTYSTRING;
    StringJoiner sj=new StringJoiner(",");
    for (Enums.SurroundingTissue tissue : tissues) {
      sj.add(tissue.toStringShort());
    }
    return sj.toString();
  }
  /**
   * null or an empty string gives the normalised {EMPTY}. Otherwise each comma-separated piece
   * goes to getType untrimmed, so "A, B" passes " B" with its space. A piece for which getType
   * throws, or returns null so that the add throws, is logged and skipped. If every piece fails,
   * the result is {EMPTY}.
   */
  public void setSurroundingTissueString(String tissue_value){
    if (tissue_value==null ||tissue_value.isEmpty()) {
      EnumSet<Enums.SurroundingTissue> empty_flags = EnumSet.noneOf(Enums.SurroundingTissue.class);
      setSurroundingTissueFlags(empty_flags);
      return;
    }
    String[] values=tissue_value.split(",");
    EnumSet<Enums.SurroundingTissue> temp_flags = EnumSet.noneOf(Enums.SurroundingTissue.class);
    for (int i=0 ; i<values.length ; i++) {
      try{
        temp_flags.add(Enums.SurroundingTissue.getType(values[i]));
      }catch(Exception e) {
        log.trace("setSurroundingTissueString : "+ e.getMessage());
        e.printStackTrace();
      }
    }
    setSurroundingTissueFlags(temp_flags);
  }

  public Enums.Calcification getCalcifications() {
    return this.Calcifications.get();
  }

  public ObjectProperty<Enums.Calcification> getCalcificationsProperty() {
    return this.Calcifications;
  }

  public void setCalcifications(Enums.Calcification calcifications) {
    this.Calcifications.set(calcifications);
  }

  public Enums.LymphNode getLymphNodes() {
    return this.LymphNodes.get();
  }

  public ObjectProperty<Enums.LymphNode> getLymphNodesProperty() {
    return this.LymphNodes;
  }

  public void setLymphNodes(Enums.LymphNode lymph_nodes) {
    this.LymphNodes.set(lymph_nodes);
  }

  public Enums.Vascularity getVascularity() {
    return this.Vascularity.get();
  }

  public ObjectProperty<Enums.Vascularity> getVascularityProperty() {
    return this.Vascularity;
  }

  public void setVascularity(Enums.Vascularity vascularity) {
    this.Vascularity.set(vascularity);
  }

  /**
   * Returns whichever property object setChecked last installed.
   */
  public BooleanProperty getChecked() {
    return this.Checked;
  }

  /**
   * Replaces the property object instead of copying its value. Listeners and bindings on the
   * previous object stay on it and see no later changes.
   */
  public void setChecked(BooleanProperty checked) {
    this.Checked = checked;
  }

  /**
   * Replaces the object in the same way as setChecked, unlike the other flag setters, which copy
   * values.
   */
  public void setAXArea_B(BooleanProperty axArea_B) {
    this.AXArea_B = axArea_B;
  }


  /**
   * Writes one key per finding, each enum as its getValue() result, and returns false only for a
   * null target. Tissue flags are read through the normalising getter, so an empty set is saved as
   * the conversion of {EMPTY}. Checked, SAArea_B and AXArea_B are not written.
   */
  public boolean saveJson(JsonObject modelObj) {

    if (modelObj == null) return false;
    modelObj.addProperty("anatomical_plane", getAnatomicalPlane().getValue());
    modelObj.addProperty("size", this.getSizeAsMm_UserDefined().get());
    modelObj.addProperty("rawsize", this.getRawSize().get());
    modelObj.addProperty("position", this.getPosition().get());
    modelObj.addProperty("rawposition", this.getRawPosition().get());
    modelObj.addProperty("nature", getNature().getValue());
    modelObj.addProperty("modifiableCategory", getModifiableCategory().getValue());
    modelObj.addProperty("category", getCategory().getValue());
    modelObj.addProperty("echo_pattern", getEchoPattern().getValue());
    modelObj.addProperty("shape", getShape().getValue());
    modelObj.addProperty("orientation", getOrientation().getValue());
    modelObj.addProperty("margin", getMargin().getValue());
    modelObj.addProperty("lesion_boundary", getLesionBoundary().getValue());
    modelObj.addProperty("acoustic_posterior", getAcousticPosterior().getValue());
    modelObj.addProperty("tissue", Enums.convertSurroundingTissue(getSurroundingTissueFlags()));
    modelObj.addProperty("calcifications", getCalcifications().getValue());
    modelObj.addProperty("lymph_nodes", getLymphNodes().getValue());
    modelObj.addProperty("vascularity", getVascularity().getValue());
    // Stored as a JSON number; loadJson reads it back with getAsString, which Gson also allows for
    // numbers.
    modelObj.addProperty("malignancy", getMalignancy());
    
    modelObj.addProperty("echopatternColumnCheck", getEcho_pattern_B().get());
    modelObj.addProperty("shapeColumnCheck", getShape_B().get());
    modelObj.addProperty("orientationColumnCheck", getOrientation_B().get());
    modelObj.addProperty("marginColumnCheck", getMargin_B().get());
    modelObj.addProperty("lesionBoundaryColumnCheck", getLesion_boundary_B().get());
    modelObj.addProperty("acousticPosteriorColumnCheck", getAcoustic_posterior_B().get());
    modelObj.addProperty("surroundingTissueColumnCheck", getSurrounding_tissue_B().get());
    modelObj.addProperty("calcificationsColumnCheck", getCalcifications_B().get());
    modelObj.addProperty("lymphNodesColumnCheck", getLymph_nodes_B().get());
    modelObj.addProperty("vascularityColumnCheck", getVascularity_B().get());

    modelObj.addProperty("segmentComment", getSegmentComment());

    return true;
  }


  /**
   * Reads every value into locals before changing the model, so a missing required key or a
   * non-integer enum value throws and leaves the model untouched; fields change only from the
   * malignancy step on. Keys read without a has() guard must be present, because JsonObject.get
   * returns null for an absent key. These are anatomical_plane, size, position, nature, category,
   * modifiableCategory, tissue and each enum key.
   */
  public boolean loadJson(JsonObject modelObj) {

    if (modelObj == null) return false;
    // Read with toString() and quotes stripped, so both a JSON number 1 and a string "1" yield the
    // text 1 for parseInt.
    String strAnatomicalPlane = modelObj.get("anatomical_plane").toString().replace("\"", "");
    String strSize = modelObj.get("size").getAsString().replace("\"", "");
    // A missing or unreadable rawsize falls back to the size value, so both end up equal.
    String strRawSize = strSize;
    try {
      if (modelObj.has("rawsize"))
      strRawSize = modelObj.get("rawsize").getAsString().replace("\"", "");
    } catch (Exception ex) {
      log.trace("read rawsize failed", ex);
    }
    String strPosition = modelObj.get("position").getAsString().replace("\"", "");
    String strRawPosition = strPosition;
    try {
      if (modelObj.has("rawposition"))
      strRawPosition = modelObj.get("rawposition").getAsString().replace("\"", "");
    } catch (Exception ex) {
      log.trace("read rawposition failed", ex);
    }
    String strNature = modelObj.get("nature").getAsString().replace("\"", "");

    // Worked path: a number, or a numeric string such as "3", succeeds at getAsInt and uses
    // getType(int). A non-numeric string makes getAsInt throw and is retried with getType(String).
    // If both attempts fail, the category stays C0.
    Enums.Category category=Enums.Category.C0;
    try{
      int nCategory= modelObj.get("category").getAsInt();
      category=Enums.Category.getType(nCategory);
    }
    catch(Exception e){
      log.trace("read category int failed", e);
      try {
        String sCategory = modelObj.get("category").getAsString();
        category=Enums.Category.getType(sCategory);
      }
      catch(Exception ex){
        log.trace("read category string failed", ex);
      }
    }
    // Warns only when the stored text is neither blank nor "0", so a category stored as 0 loads
    // without a warning.
    if (category==Enums.Category.C0 && !modelObj.get("category").getAsString().isBlank() && !modelObj.get("category").getAsString().equals("0"))
      log.warn("Read Category failed : {}", modelObj.get("category").getAsString());

    Enums.Category modifiableCategory=Enums.Category.C0;
    try{
      int nCategory= modelObj.get("modifiableCategory").getAsInt();
      modifiableCategory=Enums.Category.getType(nCategory);
    }
    catch(Exception e){
      log.trace("read modifiableCategory int failed", e);
      try {
        String sCategory = modelObj.get("modifiableCategory").getAsString();
        modifiableCategory=Enums.Category.getType(sCategory);
      }
      catch(Exception ex){
        log.trace("read modifiableCategory string failed", ex);
      }
    }
    // Unlike the category check, this warns on every C0 result, including a value stored as 0.
    if (modifiableCategory==Enums.Category.C0)
      log.warn("Read modifiableCategory failed : {}", modelObj.get("modifiableCategory").getAsString());

    String strEchoPattern = modelObj.get("echo_pattern").getAsString().replace("\"", "");
    String strShape = modelObj.get("shape").getAsString().replace("\"", "");
    String strOrientation = modelObj.get("orientation").getAsString().replace("\"", "");
    String strMargin = modelObj.get("margin").getAsString().replace("\"", "");
    String strLesionBoundary = modelObj.get("lesion_boundary").getAsString().replace("\"", "");
    String strAcousticPosterior = modelObj.get("acoustic_posterior").getAsString().replace("\"", "");
    String strTissue = modelObj.get("tissue").getAsString().replace("\"", "");
    String strCalcifications = modelObj.get("calcifications").getAsString().replace("\"", "");
    String strLymphNodes = modelObj.get("lymph_nodes").getAsString().replace("\"", "");
    String strVascularity = modelObj.get("vascularity").getAsString().replace("\"", "");
    
    String strSegmentComment = "";
    // The comment is the user's own text, so its double quote characters are kept.
    if (modelObj.has("segmentComment"))
      strSegmentComment = modelObj.get("segmentComment").getAsString();


    //* 변환한다.

    Enums.AnatomicalPlane anatomicalPlane = Enums.AnatomicalPlane.getType(Integer.parseInt(strAnatomicalPlane));
    // Each enum, the anatomical plane included, comes from parseInt of its stored text. Text that
    // is not an integer throws NumberFormatException out of loadJson instead of making it return
    // false.
    Enums.Nature nature = Enums.Nature.getType(Integer.parseInt(strNature));
    Enums.EchoPattern echoPattern = Enums.EchoPattern.getType(Integer.parseInt(strEchoPattern));
    Enums.Shape shape = Enums.Shape.getType(Integer.parseInt(strShape));
    Enums.Orientation orientation = Enums.Orientation.getType(Integer.parseInt(strOrientation));
    Enums.Margin margin = Enums.Margin.getType(Integer.parseInt(strMargin));
    Enums.LesionBoundary lesionBoundary = Enums.LesionBoundary.getType(Integer.parseInt(strLesionBoundary));
    Enums.AcousticPosterior acousticPosterior = Enums.AcousticPosterior.getType(Integer.parseInt(strAcousticPosterior));
    Enums.Calcification calcification = Enums.Calcification.getType(Integer.parseInt(strCalcifications));
    Enums.LymphNode lymphNode = Enums.LymphNode.getType(Integer.parseInt(strLymphNodes));
    Enums.Vascularity vascularity = Enums.Vascularity.getType(Integer.parseInt(strVascularity));
    
    // Resetting first means a missing malignancy key loads as 0. set later reuses this field, so a
    // loaded malignancy of 0 ends with category C3 whatever category was read.
    setMalignancy(0.0);
    if (modelObj.has("malignancy")) {
      String strMalignancy = modelObj.get("malignancy").getAsString().replace("\"", "");
      setMalignancy(EtcUtil.safeCastDbl(strMalignancy,0.0));
    }

    // Missing check keys default to true, matching the field initializers.
    boolean echopatternChk = true;
    boolean shapeChk = true;
    boolean orientationChk = true;
    boolean marginChk = true;
    boolean lesionBoundaryChk = true;
    boolean acousticPosteriorChk = true;
    boolean surroundingTissueChk = true;
    boolean calcificationsChk = true;
    boolean lymphNodesChk = true;
    boolean vascularityChk = true;
    // All checks share one try block. A value that getAsBoolean cannot read stops the reading
    // there: checks read before it keep their loaded values and the rest stay true.
    try {
      if (modelObj.has("echopatternColumnCheck"))
        echopatternChk = modelObj.get("echopatternColumnCheck").getAsBoolean();
      if (modelObj.has("shapeColumnCheck"))
        shapeChk = modelObj.get("shapeColumnCheck").getAsBoolean();
      if (modelObj.has("orientationColumnCheck"))
        orientationChk = modelObj.get("orientationColumnCheck").getAsBoolean();
      if (modelObj.has("marginColumnCheck"))
        marginChk = modelObj.get("marginColumnCheck").getAsBoolean();
      if (modelObj.has("lesionBoundaryColumnCheck"))
        lesionBoundaryChk = modelObj.get("lesionBoundaryColumnCheck").getAsBoolean();
      if (modelObj.has("acousticPosteriorColumnCheck"))
        acousticPosteriorChk = modelObj.get("acousticPosteriorColumnCheck").getAsBoolean();
      if (modelObj.has("surroundingTissueColumnCheck"))
        surroundingTissueChk = modelObj.get("surroundingTissueColumnCheck").getAsBoolean();
      if (modelObj.has("calcificationsColumnCheck"))
        calcificationsChk = modelObj.get("calcificationsColumnCheck").getAsBoolean();
      if (modelObj.has("lymphNodesColumnCheck"))
        lymphNodesChk = modelObj.get("lymphNodesColumnCheck").getAsBoolean();
      if (modelObj.has("vascularityColumnCheck"))
        vascularityChk = modelObj.get("vascularityColumnCheck").getAsBoolean();
    }
    catch(Exception ex){
      log.trace("get checks : "+ex.getMessage());
      ex.printStackTrace();
    }
    // Parentheses are removed and the ends trimmed before conversion, so "(a,b)" and "a,b" give
    // the same text.
    String newText=strTissue.replace("(","").replace(")","").trim();
    EnumSet<Enums.SurroundingTissue> tissue_flags = Enums.convertSurroundingTissue(newText);


    set(anatomicalPlane, strRawSize, strSize, nature, strRawPosition, strPosition, modifiableCategory, category, echoPattern, shape, orientation, margin, lesionBoundary, acousticPosterior,
        tissue_flags, calcification, lymphNode, vascularity, strSegmentComment, malignancy);
    // The set call above received this object's malignancy field, loaded just before, because
    // loadJson declares no local of that name. The check flags are applied after set, which does
    // not touch them, by copying into the existing properties.
    setEcho_pattern_B(new SimpleBooleanProperty(echopatternChk));
    setShape_B(new SimpleBooleanProperty(shapeChk));
    setOrientation_B(new SimpleBooleanProperty(orientationChk));
    setMargin_B(new SimpleBooleanProperty(marginChk));
    setLesion_boundary_B(new SimpleBooleanProperty(lesionBoundaryChk));
    setAcoustic_posterior_B(new SimpleBooleanProperty(acousticPosteriorChk));
    setSurrounding_tissue_B(new SimpleBooleanProperty(surroundingTissueChk));
    setCalcifications_B(new SimpleBooleanProperty(calcificationsChk));
    setLymph_nodes_B(new SimpleBooleanProperty(lymphNodesChk));
    setVascularity_B(new SimpleBooleanProperty(vascularityChk));

    return true;
  }

  /**
   * Same flow as loadJson, with four differences. Categories are read as strings first. A missing
   * modifiableCategory key copies the category. The comment has its double quotes stripped.
   * Malignancy is not read from the object.
   */
  public boolean loadJson_legacy(JsonObject modelObj) {

    if (modelObj == null) return false;
    String strAnatomicalPlane = modelObj.get("anatomical_plane").toString().replace("\"", "");
    String strSize = modelObj.get("size").getAsString().replace("\"", "");
    String strRawSize = strSize;
    try {
      if (modelObj.has("rawsize"))
      strRawSize = modelObj.get("rawsize").getAsString().replace("\"", "");
    } catch (Exception ex) {
      log.trace("read rawsize failed", ex);
    }
    String strPosition = modelObj.get("position").getAsString().replace("\"", "");
    String strRawPosition = strPosition;
    try {
      if (modelObj.has("rawposition"))
      strRawPosition = modelObj.get("rawposition").getAsString().replace("\"", "");
    } catch (Exception ex) {
      log.trace("read rawposition failed", ex);
    }
    String strNature = modelObj.get("nature").getAsString().replace("\"", "");

    // Only the String overload is tried. For a JSON number, getAsString yields its digits, and
    // those go to getType(String).
    Enums.Category category=Enums.Category.C0;
    try{
      String sCategory = modelObj.get("category").getAsString();
      category=Enums.Category.getType(sCategory);
    }
    catch(Exception e){
      log.trace("read category string failed", e);
    }
    if (category==Enums.Category.C0 && !modelObj.get("category").getAsString().isBlank() && !modelObj.get("category").getAsString().equals("0"))
      log.warn("Read Category failed : {}", modelObj.get("category").getAsString());

    // With no modifiableCategory key, the category just read is reused. If the key exists but
    // getType(String) throws, the int form is tried, and if that also throws the value stays C0.
    Enums.Category modifiableCategory=Enums.Category.C0;
    try{
      if (modelObj.has("modifiableCategory")) {
        String sCategory = modelObj.get("modifiableCategory").getAsString();
        modifiableCategory = Enums.Category.getType(sCategory);
      } else
        modifiableCategory=category;
    }
    catch(Exception e){
      log.trace("read modifiableCategory string failed", e);
      try {
        int nCategory = modelObj.get("modifiableCategory").getAsInt();
        modifiableCategory=Enums.Category.getType(nCategory);
      }
      catch(Exception ex){
        log.trace("read modifiableCategory int failed", ex);
      }
    }
    // The has() guard lets an absent key log an empty value instead of throwing. A missing key
    // that copied a C0 category also warns.
    if (modifiableCategory==Enums.Category.C0)
      log.warn("Read modifiableCategory failed : {}", modelObj.has("modifiableCategory") ? modelObj.get("modifiableCategory").getAsString() : "");

    String strEchoPattern = modelObj.get("echo_pattern").getAsString().replace("\"", "");
    String strShape = modelObj.get("shape").getAsString().replace("\"", "");
    String strOrientation = modelObj.get("orientation").getAsString().replace("\"", "");
    String strMargin = modelObj.get("margin").getAsString().replace("\"", "");
    String strLesionBoundary = modelObj.get("lesion_boundary").getAsString().replace("\"", "");
    String strAcousticPosterior = modelObj.get("acoustic_posterior").getAsString().replace("\"", "");
    String strTissue = modelObj.get("tissue").getAsString().replace("\"", "");
    String strCalcifications = modelObj.get("calcifications").getAsString().replace("\"", "");
    String strLymphNodes = modelObj.get("lymph_nodes").getAsString().replace("\"", "");
    String strVascularity = modelObj.get("vascularity").getAsString().replace("\"", "");

    // Unlike loadJson, double quotes inside the comment are removed.
    String strSegmentComment = "";
    if (modelObj.has("segmentComment"))
      strSegmentComment = modelObj.get("segmentComment").getAsString().replace("\"", "");


    //* 변환한다.

    Enums.AnatomicalPlane anatomicalPlane = Enums.AnatomicalPlane.getType(Integer.parseInt(strAnatomicalPlane));
    // Same parseInt conversion as loadJson; a non-integer value throws before the model is
    // changed.
    Enums.Nature nature = Enums.Nature.getType(Integer.parseInt(strNature));
    Enums.EchoPattern echoPattern = Enums.EchoPattern.getType(Integer.parseInt(strEchoPattern));
    Enums.Shape shape = Enums.Shape.getType(Integer.parseInt(strShape));
    Enums.Orientation orientation = Enums.Orientation.getType(Integer.parseInt(strOrientation));
    Enums.Margin margin = Enums.Margin.getType(Integer.parseInt(strMargin));
    Enums.LesionBoundary lesionBoundary = Enums.LesionBoundary.getType(Integer.parseInt(strLesionBoundary));
    Enums.AcousticPosterior acousticPosterior = Enums.AcousticPosterior.getType(Integer.parseInt(strAcousticPosterior));
    Enums.Calcification calcification = Enums.Calcification.getType(Integer.parseInt(strCalcifications));
    Enums.LymphNode lymphNode = Enums.LymphNode.getType(Integer.parseInt(strLymphNodes));
    Enums.Vascularity vascularity = Enums.Vascularity.getType(Integer.parseInt(strVascularity));


    // Check flags are read exactly as in loadJson, with the same default of true and the same
    // shared try block.
    boolean echopatternChk = true;
    boolean shapeChk = true;
    boolean orientationChk = true;
    boolean marginChk = true;
    boolean lesionBoundaryChk = true;
    boolean acousticPosteriorChk = true;
    boolean surroundingTissueChk = true;
    boolean calcificationsChk = true;
    boolean lymphNodesChk = true;
    boolean vascularityChk = true;
    try {
      if (modelObj.has("echopatternColumnCheck"))
        echopatternChk = modelObj.get("echopatternColumnCheck").getAsBoolean();
      if (modelObj.has("shapeColumnCheck"))
        shapeChk = modelObj.get("shapeColumnCheck").getAsBoolean();
      if (modelObj.has("orientationColumnCheck"))
        orientationChk = modelObj.get("orientationColumnCheck").getAsBoolean();
      if (modelObj.has("marginColumnCheck"))
        marginChk = modelObj.get("marginColumnCheck").getAsBoolean();
      if (modelObj.has("lesionBoundaryColumnCheck"))
        lesionBoundaryChk = modelObj.get("lesionBoundaryColumnCheck").getAsBoolean();
      if (modelObj.has("acousticPosteriorColumnCheck"))
        acousticPosteriorChk = modelObj.get("acousticPosteriorColumnCheck").getAsBoolean();
      if (modelObj.has("surroundingTissueColumnCheck"))
        surroundingTissueChk = modelObj.get("surroundingTissueColumnCheck").getAsBoolean();
      if (modelObj.has("calcificationsColumnCheck"))
        calcificationsChk = modelObj.get("calcificationsColumnCheck").getAsBoolean();
      if (modelObj.has("lymphNodesColumnCheck"))
        lymphNodesChk = modelObj.get("lymphNodesColumnCheck").getAsBoolean();
      if (modelObj.has("vascularityColumnCheck"))
        vascularityChk = modelObj.get("vascularityColumnCheck").getAsBoolean();
    }
    catch(Exception ex){
      log.trace("get checks : "+ex.getMessage());
      ex.printStackTrace();
    }
    // Same parenthesis stripping and trimming as loadJson before conversion.
    String newText=strTissue.replace("(","").replace(")","").trim();
    EnumSet<Enums.SurroundingTissue> tissue_flags = Enums.convertSurroundingTissue(newText);


    set(anatomicalPlane, strRawSize, strSize, nature, strRawPosition, strPosition, modifiableCategory, category, echoPattern, shape, orientation, margin, lesionBoundary, acousticPosterior,
        tissue_flags, calcification, lymphNode, vascularity, strSegmentComment, malignancy);
    // No malignancy is read, so set above reused this object's current malignancy field. When that
    // field is 0, as on a new default model, the loaded category is replaced by C3.
    setEcho_pattern_B(new SimpleBooleanProperty(echopatternChk));
    setShape_B(new SimpleBooleanProperty(shapeChk));
    setOrientation_B(new SimpleBooleanProperty(orientationChk));
    setMargin_B(new SimpleBooleanProperty(marginChk));
    setLesion_boundary_B(new SimpleBooleanProperty(lesionBoundaryChk));
    setAcoustic_posterior_B(new SimpleBooleanProperty(acousticPosteriorChk));
    setSurrounding_tissue_B(new SimpleBooleanProperty(surroundingTissueChk));
    setCalcifications_B(new SimpleBooleanProperty(calcificationsChk));
    setLymph_nodes_B(new SimpleBooleanProperty(lymphNodesChk));
    setVascularity_B(new SimpleBooleanProperty(vascularityChk));

    return true;
  }

}
