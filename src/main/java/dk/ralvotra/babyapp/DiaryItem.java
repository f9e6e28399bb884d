package dk.ralvotra.babyapp;

/**
 * Plain holder of a subsection's fields; every field is a boxed type and starts as null.
 */
public class DiaryItem {

	public Integer s_id;
	public Integer s_isFrontpage;
	public String s_dateFrom;
	public String s_dateTo;
	public Integer s_parent;
	public Integer s_ageFrom;
	public Integer s_ageTo;
	public Integer s_status;
	public String s_name;
	public String s_timestamp;

}
