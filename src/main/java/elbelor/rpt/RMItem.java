/*
 * Forms one node of a report tree. Each node holds a type, a name, display settings held as JavaFX
 * properties, optional DICOM images, a parent link and ordered children. addChild links both ways,
 * and totalIndent sums indents up that chain. isValid decides whether a node or any node below it
 * has content worth showing, and addValidChild uses it to prune the tree as it is built. getText
 * builds the printable line from prefix, text, empty fallback and additional_text, while find and
 * getAdditionalText walk the subtree depth-first.
 */
package elbelor.rpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import elbelor.cmn.DicomImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RMItem {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public enum Type {
		UNKNOWN,
		BREASTIMAGE,
		IMAGE,
		LABEL,
		CONTEXT,
		BLANK,
		CONTAINER,
		TABLE_COL4,
		COLUMN_2
	}

	//기본 property
	public StringProperty item_name	= new SimpleStringProperty("");			// 항목명
	public ObjectProperty<Type> itemType = new SimpleObjectProperty<>(Type.UNKNOWN);
	public BooleanProperty visible	= new SimpleBooleanProperty(true);	// false일 경우 화면 및 인쇄에 해당 항목 및 자식 항목을 출력하지 않도록.
	public IntegerProperty indent		= new SimpleIntegerProperty(0);

	//Text type
	public StringProperty prefix 		= new SimpleStringProperty("");			// 텍스트 출력전에 인쇄될 prefix.
	public StringProperty empty		= new SimpleStringProperty("");			// 텍스트가 없을시 인쇄할 내용.
	public StringProperty text			= new SimpleStringProperty("");			// 텍스트 option 속성
	public StringProperty additional_text			= new SimpleStringProperty("");

	//view/print option
	public ObjectProperty<Font> font	= new SimpleObjectProperty<>( Font.font("NanumGothic", FontWeight.NORMAL, FontPosture.REGULAR, 18) );
	public ObjectProperty<Pos> align 	= new SimpleObjectProperty<>( Pos.CENTER_LEFT );
	protected final double BLANK_HEIGHT = 10;

	//계층 구조
	RMItem parent 				= null;
	List<RMItem> children 	= new LinkedList<>();

	//image
	protected List<DicomImage> images = new ArrayList<>();

	public RMItem(Type type, String name) {
		this.item_name.set(name);
		this.itemType.set( type );
		if (type == Type.BLANK) {
			// BLANK items use a 10-point font instead of the 18-point default.
			this.font.set(Font.font("NanumGothic", FontWeight.NORMAL, 10));
		}
	}
	/**
	 * Adds the indents of this item and all its ancestors: an item at 2 under a parent at 1 and a
	 * root at 0 gives 3.
	 */
	public int totalIndent() {
		int indent = this.indent.get();
		RMItem parent = this.parent;
		while( parent!=null ) {
			indent += parent.indent.get();
			parent = parent.parent;
		}
		return indent;
	}
	/**
	 * Null or invalid items are dropped silently, and validity is judged only at the moment of
	 * adding.
	 */
	public void addValidChild(RMItem item, Boolean bShowEmptyString) {
		if( item==null ) {
			return;
		}
		if( !item.isValid(bShowEmptyString) ) {
			return;
		}
		this.addChild(item);
	}
	public void addChild(RMItem item) {
		// The back link set here is what totalIndent climbs.
		item.parent = this;
		this.children.add( item );
	}

	public Boolean hasChild() {
		if( children.size() > 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * A hidden item is invalid with its whole subtree, even when a child would pass. Any valid
	 * child makes the item valid whatever its type. Otherwise BREASTIMAGE is always valid, IMAGE
	 * needs at least one image, and CONTEXT needs text, images, an empty-string fallback when
	 * bShowEmptyString is true, or non-blank additional_text. Every other type is valid only
	 * through its children.
	 */
	public Boolean isValid(Boolean bShowEmptyString) {

		if( !visible.get() ) {
			return false;
		}

		// 일단 먼저 children을 체크하자.
		if( this.hasChild() ) {
			for( RMItem child : children ) {
				if( child.isValid(bShowEmptyString) ){
					return true;
				}
			}
		}

		//step 2. 자신 valid check
		if( this.itemType.get()==Type.BREASTIMAGE ){
			return true;
		}

		if( this.itemType.get()==Type.IMAGE && this.images.size() != 0 ){
			return true;
		}

		if( this.itemType.get()==Type.CONTEXT ){
			if( !this.text.get().isEmpty() ) {
				return true;
			}
			if( this.images.size()!=0 ) {
				return true;
			}
			if( bShowEmptyString && !this.empty.get().isEmpty() ) {
				return true;
			}
			if( !this.additional_text.get().isBlank() ) {
				return true;
			}
		}

		//그 이외에는 false
		assert( this.itemType.get()==Type.UNKNOWN ||
				this.itemType.get()==Type.LABEL ||
				this.itemType.get()==Type.CONTEXT ||
				this.itemType.get()==Type.BLANK ||
				this.itemType.get()==Type.CONTAINER ||
				this.itemType.get()==Type.TABLE_COL4 ||
				this.itemType.get()==Type.COLUMN_2
				);
		return false;
	}

	public void setImages(List<DicomImage> imgs) {
		// Keeps the caller's list itself, so later changes to that list show up here and addImage
		// writes into it.
		this.images = imgs;
	}
	public void addImage(DicomImage img) {
		this.images.add(img);
	}
	public List<DicomImage> getImages() {
		return this.images;
	}

	//printable text
	//return String
	public String getText() {
		// additional_text, when not blank, replaces the text or the empty fallback, but only if
		// one of those is non-empty. With prefix "- ", text "", empty "N/A": blank additional_text
		// gives "- N/A", and additional_text "x" gives "- x". With text and empty both empty, the
		// result is "" whatever the prefix or additional_text.
		StringBuilder sb = new StringBuilder();

		if( text.get().isEmpty() && !empty.get().isEmpty() ) {
			sb.append(prefix.get());

			if( additional_text.get().isBlank() ) {
				sb.append(empty.get());
			} else {
				sb.append(additional_text.get());
			}

		} else if( text.get().isEmpty() ){
			// 텍스트도 없고, empty string도 없을 경우 공백 리턴
			return "";

		} else {
			sb.append(prefix.get());

			if( additional_text.get().isBlank() ) {
				sb.append(text.get());
			} else {
				sb.append(additional_text.get());
			}
		}

		return sb.toString();
	}

	/**
	 * Same as getText, except additional_text is ignored.
	 */
	public String getOriginalText() {
		StringBuilder sb = new StringBuilder();

		if( text.get().isEmpty() && !empty.get().isEmpty() ) {
			sb.append(prefix.get());
			sb.append(empty.get());

		} else if( text.get().isEmpty() ){
			// 텍스트도 없고, empty string도 없을 경우 공백 리턴
			return "";

		} else {
			sb.append(prefix.get());
			sb.append(text.get());
		}

		return sb.toString();
	}

	/**
	 * Pre-order depth-first search by exact name; the first match wins, so a duplicate name deeper
	 * or later in the tree is never found.
	 */
	RMItem find(String item_name) {
		if (this.item_name.get().compareTo(item_name) == 0) {
			return this;
		}
		if (this.hasChild()) {
			for (RMItem child : children) {
				RMItem found = child.find(item_name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Maps each item name in the subtree to its additional_text. The duplicate check compares each
	 * child's map only against this item's own name; among siblings, a later name silently
	 * overwrites an earlier one through putAll, and the assert has an effect only when assertions
	 * are enabled.
	 */
	public HashMap<String, String> getAdditionalText() {
		HashMap<String, String> additional = new HashMap<>();

		additional.put(item_name.get(), additional_text.get());

		if (this.hasChild()) {
			for (RMItem child : children) {
				HashMap<String, String> childadditional = child.getAdditionalText();
				if( childadditional.containsKey(item_name.get()) ) {
					log.trace("item name이 중복됩니다. " + item_name.get());
					assert(false);
				}
				additional.putAll(childadditional);
			}
		}

		return additional;
	}


	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(", ");
		sj.add("Type:"+itemType.get().toString());
		sj.add("Name:"+item_name.get());
		return sj.toString();
	}
}
