/*
 * Holds one imaging study's patient, timing, device and content details as JavaFX properties that
 * can back table columns. Setters trim values and turn null into an empty string, reformat date
 * and time, and keep a combined date-time string up to date, while a binding builds the display
 * name from the patient name and an optional changed name. The class also holds the study's image
 * series, file paths and thumbnail. Static helpers set up icon cells for the content and report
 * type columns and convert raw date and time text for display.
 */
package elbelor.mod;

import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Enums.ReportType;
import elbelor.rpt.LoadedReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyModel
{
	protected static Logger log = LoggerFactory.getLogger(StudyModel.class);

	// Property
	private StringProperty acsno = new SimpleStringProperty("");
	/**
	 * Study identity fields; along with modality and body part, these five are the fields that
	 * equals and hashCode use.
	 */
	private StringProperty stdinstuid = new SimpleStringProperty("");
	private StringProperty stddt = new SimpleStringProperty("");
	private StringProperty stdtm = new SimpleStringProperty("");
	/**
	 * Derived field: it is rebuilt by setStddt and setStdtm and is not meant to be set on its own.
	 */
	private StringProperty stddttm = new SimpleStringProperty("");
	private StringProperty pid = new SimpleStringProperty("");
	private StringProperty pnm = new SimpleStringProperty("");
	private StringProperty sex = new SimpleStringProperty("");
	private StringProperty age = new SimpleStringProperty("");
	private StringProperty birthdate = new SimpleStringProperty("");
	private StringProperty modality = new SimpleStringProperty("");
	private StringProperty bodypart = new SimpleStringProperty("");
	private IntegerProperty imgcnt = new SimpleIntegerProperty(0);
	private StringProperty stdkey = new SimpleStringProperty("");
	private StringProperty refPhysicianName = new SimpleStringProperty("");
	private StringProperty operatorName = new SimpleStringProperty("");
	private StringProperty studyDescription = new SimpleStringProperty("");
	private StringProperty seriesDescription = new SimpleStringProperty("");
	/**
	 * Each instance starts with its own empty, mutable enum set; the add, remove and clear methods
	 * change this set in place.
	 */
	private ObjectProperty<EnumSet<ContentType>> contentTypes = new SimpleObjectProperty<>(
			EnumSet.noneOf(ContentType.class));
	private ObjectProperty<EnumSet<ReportType>> reportTypes = new SimpleObjectProperty<>(
			EnumSet.noneOf(ReportType.class));
	private StringProperty institutionName = new SimpleStringProperty("");
	private StringProperty manufacturer = new SimpleStringProperty("");
	private StringProperty manufacturerModelName = new SimpleStringProperty("");

	/**
	 * Stays null until setUserReportShow is called, so callers must check for null before use.
	 */
	private List<LoadedReport> userReportShow = null;

	private StringProperty modifiedName = new SimpleStringProperty("");
	/**
	 * Bound in the constructors to pnm and modifiedName, so setting it directly would throw; read
	 * it through getFullPatientName.
	 */
	private StringProperty fullPatientName = new SimpleStringProperty("");

	private String iViewReportKey = "";

	/**
	 * The getters return these lists themselves, so callers that change them change this model's
	 * state.
	 */
	private List<String> remotePaths = new ArrayList<String>();
	private List<String> localPaths = new ArrayList<String>();
	/**
	 * Replaced with a new instance by clearImages; it is kept apart from seriesImageModels, which
	 * has its own setter.
	 */
	private SeriesImages sis = new SeriesImages();
	private List<SeriesImageModel> seriesImageModels = new ArrayList<>();

	private BufferedImage thumb = null;

	// Getter
	public String getAcsno()
	{
		return acsno.get();
	}

	public String getStdinstuid()
	{
		return stdinstuid.get();
	}

	public String getStddt()
	{
		return stddt.get();
	}

	public String getStdtm()
	{
		return stdtm.get();
	}

	public String getStddttm()
	{
		return stddttm.get();
	}

	public String getPid()
	{
		return pid.get();
	}

	public String getPnm()
	{
		return pnm.get();
	}

	public String getFullPatientName()
	{
		return fullPatientName.get();
	}

	public String getSex()
	{
		return sex.get();
	}

	public String getBirthdate()
	{
		return birthdate.get();
	}

	public String getAge()
	{
		return age.get();
	}

	public String getModality()
	{
		return modality.get();
	}

	public String getBodypart()
	{
		return bodypart.get();
	}

	public int getImgcnt()
	{
		return imgcnt.get();
	}

	public String getStdkey()
	{
		return stdkey.get();
	}

	public String getRefPhysicianName()
	{
		return refPhysicianName.get();
	}

	public String getOperatorName()
	{
		return operatorName.get();
	}

	public String getStudyDescription()
	{
		return studyDescription.get();
	}

	public String getSeriesDescription()
	{
		return seriesDescription.get();
	}

	public EnumSet<ContentType> getContentTypes()
	{
		return contentTypes.get();
	}

	public boolean hasContentType(ContentType type)
	{
		return contentTypes.get().contains(type);
	}

	/**
	 * Returns true if any requested type is present; an empty argument set gives false.
	 */
	public boolean hasContentType(EnumSet<ContentType> types)
	{
		for (ContentType type : types)
		{
			if (contentTypes.get().contains(type))
				return true;
		}
		return false;
	}

	public EnumSet<ReportType> getReportTypes()
	{
		return reportTypes.get();
	}

	public boolean hasReportType(ReportType type)
	{
		return reportTypes.get().contains(type);
	}

	/**
	 * Works like the content type overload: true on any overlap, false for an empty argument.
	 */
	public boolean hasReportType(EnumSet<ReportType> types)
	{
		for (ReportType type : types)
		{
			if (reportTypes.get().contains(type))
				return true;
		}
		return false;
	}

	public String getInstitutionName()
	{
		return institutionName.get();
	}

	public String getManufacturer()
	{
		return manufacturer.get();
	}

	public String getManufacturerModelname()
	{
		return manufacturerModelName.get();
	}

	public List<LoadedReport> getUserReportShow()
	{
		return userReportShow;
	}

	public String getModifiedName()
	{
		return modifiedName.get();
	}

	/**
	 * Matches the body part "BREAST-MAMMOUS" ignoring case; a null or blank body part gives false.
	 */
	public Boolean isMammousN()
	{
		if (bodypart.get() == null || bodypart.get().isBlank())
			return false;
		if (bodypart.get().compareToIgnoreCase("BREAST-MAMMOUS") == 0)
			return true;
		return false;
	}

	/**
	 * True as soon as any series image model in sis has a non-blank external path.
	 */
	public boolean hasExternalPath()
	{
		if (sis == null)
			return false;

		for (SeriesImageModel si : sis.getSims())
		{
			if (si.getExternalPath() != null && !si.getExternalPath().isBlank())
				return true;
		}

		return false;
	}

	// Setter
	public void setAcsno(String s)
	{
		acsno.set(s != null ? s.trim() : "");
	}

	public void setStdinstuid(String s)
	{
		stdinstuid.set(s != null ? s.trim() : "");
	}

	/**
	 * After reformatting, rebuilds stddttm as "date time"; if the time is still empty, the
	 * trailing space is trimmed by setStddttm.
	 */
	public void setStddt(String s)
	{
		s = s != null ? s.trim() : "";
		stddt.set(translateDateFormat(s));
		this.setStddttm(this.getStddt() + " " + this.getStdtm());
	}

	/**
	 * Mirrors setStddt, so the two may be called in either order and stddttm ends up right after
	 * the second call.
	 */
	public void setStdtm(String s)
	{
		s = s != null ? s.trim() : "";
		stdtm.set(translateTimeFormat(s));
		this.setStddttm(this.getStddt() + " " + this.getStdtm());
	}

	public void setStddttm(String s)
	{
		stddttm.set(s != null ? s.trim() : "");
	}

	public void setPid(String s)
	{
		pid.set(s != null ? s.trim() : "");
	}

	public void setPnm(String s)
	{
		pnm.set(s != null ? s.trim() : "");
	}

	public void setSex(String s)
	{
		sex.set(s != null ? s.trim() : "");
	}

	public void setAge(String s)
	{
		age.set(s != null ? s.trim() : "");
	}

	/**
	 * Stores the birthdate as given, without trimming, and always sets age as a side effect; a
	 * null input clears both fields.
	 */
	public void setBirthday(String s)
	{
		if (s == null)
		{
			birthdate.set("");
			this.setAge(null);
			return;
		}

		birthdate.set(s);

		// Compute age from a yyyyMMdd date, or take a short age string such as "45Y"
		if (s.length() >= 8)
		{
			try
			{
				// Reads digit positions of a yyyyMMdd string; any text after the eighth character
				// is ignored.
				int day = Integer.parseInt(s.substring(6, 8));
				int month = Integer.parseInt(s.substring(4, 6));
				int year = Integer.parseInt(s.substring(0, 4));

				// A year field below 1000, such as 23, has 2000 added and becomes 2023.
				if (year < 1000)
					year = year + 2000;

				LocalDate birthDate = LocalDate.of(year, month, day);
				LocalDate curDate = LocalDate.now();
				// Period.getYears gives whole completed years, so the age goes up only once the
				// birthday has passed in the current year.
				this.setAge(String.format("%d", Period.between(birthDate, curDate).getYears()));
			}
			catch (Exception ex)
			{
				// Non-numeric parts or an invalid calendar date, such as month 13, end here and
				// leave the age empty.
				log.trace("rstAge is not number : ", ex);
				this.setAge("");
			}
		}
		else if (s.length() < 6)
		{
			// Treats short input as a ready-made age: "45Y" or "045y" both become "45", because
			// parseInt drops leading zeros.
			s = s.toLowerCase().replace("y", "");
			try
			{
				int changeAge = Integer.parseInt(s);
				s = Integer.toString(changeAge);
				this.setAge(s);
			}
			catch (Exception ex)
			{
				log.trace("rstAge is not number : ", ex);
				this.setAge("");
			}
		}
		else
		{
			// Lengths 6 and 7 are neither a full date nor a short age string, so the age is
			// cleared.
			this.setAge("");
		}
	}

	public void setModality(String s)
	{
		modality.set(s != null ? s.trim() : "");
	}

	public void setBodypart(String s)
	{
		bodypart.set(s != null ? s.trim() : "");
	}

	public void setImgcnt(int n)
	{
		imgcnt.set(n);
	}

	public void setStdkey(String s)
	{
		stdkey.set(s != null ? s.trim() : "");
	}

	/**
	 * Unlike the identifier setters above, these name and description setters replace null but do
	 * not trim.
	 */
	public void setRefPhysicianName(String s)
	{
		refPhysicianName.set(s != null ? s : "");
	}

	public void setOperatorName(String s)
	{
		operatorName.set(s != null ? s : "");
	}

	public void setStudyDescription(String s)
	{
		studyDescription.set(s != null ? s : "");
	}

	public void setSeriesDescription(String s)
	{
		seriesDescription.set(s != null ? s : "");
	}

	public void setContentTypes(EnumSet<ContentType> types)
	{
		contentTypes.set(types);
	}

	/**
	 * Changes the current set in place, so listeners on the contentTypes property are not
	 * notified.
	 */
	public void addContentType(ContentType type)
	{
		contentTypes.get().add(type);
	}

	public void removeContentType(ContentType type)
	{
		contentTypes.get().remove(type);
	}

	public void clearContentType()
	{
		contentTypes.get().clear();
	}

	public void setReportTypes(EnumSet<ReportType> types)
	{
		reportTypes.set(types);
	}

	public void addReportType(ReportType type)
	{
		reportTypes.get().add(type);
	}

	public void removeReportType(ReportType type)
	{
		reportTypes.get().remove(type);
	}

	public void clearReportType()
	{
		reportTypes.get().clear();
	}

	public void setInstitutionName(String s)
	{
		institutionName.set(s != null ? s : "");
	}

	public void setManufacturer(String manufacturer)
	{
		this.manufacturer.set(manufacturer);
	}

	public void setManufacturerModelName(String manufacturerModelName)
	{
		this.manufacturerModelName.set(manufacturerModelName);
	}

	public void setUserReportShow(List<LoadedReport> userReportShow)
	{
		this.userReportShow = userReportShow;
	}

	public void setModifiedName(String s)
	{
		modifiedName.set(s != null ? s.trim() : "");
	}

	// Special
	public String getiViewReportKey()
	{
		return this.iViewReportKey;
	}

	public void setiViewReportKey(String iViewReportKey)
	{
		this.iViewReportKey = iViewReportKey;
	}

	public SeriesImages getSis()
	{
		return this.sis;
	}

	public List<String> getRemotePaths()
	{
		return this.remotePaths;
	}

	public List<String> getLocalPaths()
	{
		return this.localPaths;
	}

	public void setThumb(BufferedImage bi)
	{
		this.thumb = bi;
	}

	public BufferedImage getThumb()
	{
		return this.thumb;
	}

	/**
	 * Releases the images held by the current collection, then starts a fresh empty one.
	 */
	public void clearImages()
	{
		sis.clearImages();
		sis = new SeriesImages();
	}

	public void clearLocalPaths()
	{
		this.localPaths.clear();
	}

	public List<SeriesImageModel> getSeriesImageModels()
	{
		return seriesImageModels;
	}

	public void setSeriesImageModels(List<SeriesImageModel> sims)
	{
		this.seriesImageModels = sims;
	}

	// Constructor
	public StudyModel()
	{
		bindFullName();
	}

	/**
	 * Fields set here skip the setters' trimming and null handling, except study date and time,
	 * which go through setStddt and setStdtm so they are reformatted and stddttm is built.
	 */
	public StudyModel(String acsno, String stdinstuid, String stddt, String stdtm, String pid, String pnm, String sex,
			String birthdate, String age, String modality, String bodypart, int imgcnt, String stdkey,
			String refPhysicianName, String operatorName, String studyDescription, String seriesDescription,
			EnumSet<ContentType> contentTypes, String institutionName, String manufacturer,
			String manufacturerModelname)
	{
		this.acsno.set(acsno);
		this.stdinstuid.set(stdinstuid);
		this.setStddt(stddt);
		this.setStdtm(stdtm);
		this.pid.set(pid);
		this.pnm.set(pnm);
		this.sex.set(sex);
		this.birthdate.set(birthdate);
		this.age.set(age);
		this.modality.set(modality);
		this.bodypart.set(bodypart);
		this.imgcnt.set(imgcnt);
		this.stdkey.set(stdkey);
		this.refPhysicianName.set(refPhysicianName);
		this.operatorName.set(operatorName);
		this.studyDescription.set(studyDescription);
		this.seriesDescription.set(seriesDescription);
		this.contentTypes.set(contentTypes);
		this.institutionName.set(institutionName);
		this.manufacturer.set(manufacturer);
		this.manufacturerModelName.set(manufacturerModelname);
		bindFullName();
	}

	/**
	 * Must run in every constructor so fullPatientName tracks pnm and modifiedName from the start.
	 */
	private void bindFullName()
	{
		fullPatientName.bind(Bindings.createStringBinding(() ->
		{
			// Shows the changed name with the original in brackets, for example "Alias (PNM)",
			// only when the changed name is non-blank and differs from pnm ignoring case;
			// otherwise it shows pnm alone.
			if (!modifiedName.get().isBlank() && !pnm.get().equalsIgnoreCase(modifiedName.get()))
				return modifiedName.get() + " (" + pnm.get() + ")";
			else
				return pnm.get();
		}, pnm, modifiedName));
	}

	/**
	 * Two studies are equal when modality, body part, instance UID, date and time match ignoring
	 * case; patient and accession fields are not compared.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof StudyModel))
			return false;

		StudyModel smo = (StudyModel) o;

		if (this.getModality().compareToIgnoreCase(smo.getModality()) != 0)
			return false;

		if (this.getBodypart().compareToIgnoreCase(smo.getBodypart()) != 0)
			return false;

		if (this.getStdinstuid().compareToIgnoreCase(smo.getStdinstuid()) != 0)
			return false;

		if (this.getStddt().compareToIgnoreCase(smo.getStddt()) != 0)
			return false;

		if (this.getStdtm().compareToIgnoreCase(smo.getStdtm()) != 0)
			return false;

		return true;
	}

	/** From the five fields equals compares, ignoring case as it does. */
	@Override
	public int hashCode()
	{
		return Objects.hash(getModality().toLowerCase(Locale.ROOT), getBodypart().toLowerCase(Locale.ROOT),
				getStdinstuid().toLowerCase(Locale.ROOT), getStddt().toLowerCase(Locale.ROOT), getStdtm().toLowerCase(Locale.ROOT));
	}

	/**
	 * Gives a one-line summary of name, patient ID, modality, body part, date and time, and UID,
	 * joined by commas.
	 */
	@Override
	public String toString()
	{
		StringJoiner sj = new StringJoiner(",");
		sj.add("Name:" + this.getFullPatientName());
		sj.add("Patient ID:" + this.getPid());
		sj.add("Modality:" + this.getModality());
		sj.add("BodyParts:" + this.getBodypart());
		sj.add("Study Date Time:" + this.getStddt() + ", " + this.getStdtm());
		sj.add("Study Instance UID:" + this.getStdinstuid());
		return sj.toString();
	}

	// Fragment function
	public static boolean setupContentTypeIcon(TableColumn<StudyModel, EnumSet<ContentType>> tc)
	{
		if (tc == null)
			return false;

		tc.setCellFactory(column ->
		{
			TableCell<StudyModel, EnumSet<ContentType>> cell = new TableCell<>()
			{
				@Override
				protected void updateItem(EnumSet<ContentType> item, boolean empty)
				{
					// Cells are reused as the table scrolls, so empty or null rows must clear both
					// text and graphic, as the else branch does.
					super.updateItem(item, empty);
					if (item != null && !empty)
					{
						HBox iconContainer = new HBox();
						iconContainer.setSpacing(5);
						iconContainer.setAlignment(Pos.CENTER);

						item.forEach(type ->
						{
							try
							{
								// 创建ImageView并设置图标
								ImageView imageView = new ImageView(new Image(getClass().getResource(type.getIconResource()).toString()));
								imageView.setPreserveRatio(true);
								// The icon is scaled to 16 pixels wide, and its height follows
								// from the preserved ratio.
								imageView.setFitWidth(16);
								if (type.isIconInverse())
								{
									// With saturation 0 and brightness 0.9, the icon is drawn as
									// near-white grayscale for types flagged as inverse.
									ColorAdjust ca = new ColorAdjust();
									ca.setBrightness(0.9);
									ca.setContrast(0.0);
									ca.setHue(0.0);
									ca.setSaturation(0.0);
									imageView.setEffect(ca);
								}

								// 设置Tooltip
								Tooltip.install(imageView, new Tooltip(type.toString()));
								iconContainer.getChildren().add(imageView);
							}
							catch (Exception e)
							{
								// A failure to load or set up one icon is logged and skipped, so
								// the other icons in the cell are still shown.
								log.trace("setupContentTypeIcon {} icon failed.", type, e);
							}
						});

						setAlignment(Pos.CENTER);
						setGraphic(iconContainer);
					}
					else
					{
						setText(null);
						setGraphic(null);
					}
				}
			};

			return cell;
		});

		return true;
	}

	/**
	 * Has the same layout as the content type column, without the inverse effect and without a
	 * per-icon catch.
	 */
	public static boolean setupReportTypeIcon(TableColumn<StudyModel, EnumSet<ReportType>> tc)
	{
		if (tc == null)
			return false;

		tc.setCellFactory(column ->
		{
			TableCell<StudyModel, EnumSet<ReportType>> cell = new TableCell<>()
			{
				@Override
				protected void updateItem(EnumSet<ReportType> item, boolean empty)
				{
					super.updateItem(item, empty);
					if (item != null && !empty)
					{
						HBox iconContainer = new HBox();
						iconContainer.setSpacing(5);
						iconContainer.setAlignment(Pos.CENTER);

						item.forEach(type ->
						{
							// 创建ImageView并设置图标
							ImageView imageView = new ImageView(new Image(getClass().getResource(type.getIconResource()).toString()));
							imageView.setPreserveRatio(true);
							imageView.setFitWidth(16);

							// 设置Tooltip
							Tooltip.install(imageView, new Tooltip(type.toString()));

							iconContainer.getChildren().add(imageView);
						});

						setAlignment(Pos.CENTER);
						setGraphic(iconContainer);
					}
					else
					{
						setText(null);
						setGraphic(null);
					}
				}
			};

			return cell;
		});

		return true;
	}

	/**
	 * Cuts the text to 10 characters, then inserts dashes if character 4 is not already one:
	 * "yyyyMMdd" becomes "yyyy-MM-dd". Text shorter than 8 characters comes back unchanged.
	 */
	public static String translateDateFormat(String strDate)
	{
		if (strDate == null)
			return "";

		strDate = (strDate.length() > 10) ? strDate.substring(0, 10) : strDate;

		// Convert yyyyMMdd to yyyy-MM-dd
		if (strDate.length() >= 8 && strDate.charAt(4) != '-')
			strDate = strDate.substring(0, 4) + "-" + strDate.substring(4, 6) + "-" + strDate.substring(6, 8);

		return strDate;
	}

	/**
	 * Tries three patterns in turn and formats any match as HH:mm. For example, "143015.123" loses
	 * its fraction to become "143015", fails both colon patterns and then parses with HHmmss to
	 * give "14:30".
	 */
	public static String translateTimeFormat(String strSecond)
	{
		if (strSecond == null)
			return "";

		// The fractional seconds after the first dot are removed before parsing.
		int dot_index = strSecond.indexOf(".");
		strSecond = (dot_index >= 0) ? strSecond.substring(0, dot_index) : strSecond;

		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			Date date = sdf.parse(strSecond);
			return new SimpleDateFormat("HH:mm").format(date);
		}
		catch (ParseException e)
		{
		}

		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date date = sdf.parse(strSecond);
			return new SimpleDateFormat("HH:mm").format(date);
		}
		catch (ParseException e)
		{
		}

		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
			Date date = sdf.parse(strSecond);
			return new SimpleDateFormat("HH:mm").format(date);
		}
		catch (ParseException e)
		{
			log.trace("time format translate : " + e.getMessage());
			e.printStackTrace();

			// When all patterns fail, falls back to the first five characters, or the whole string
			// if it is shorter; an empty input therefore returns empty.
			return strSecond.length() > 4 ? strSecond.substring(0, 5) : strSecond;
		}
	}
}
