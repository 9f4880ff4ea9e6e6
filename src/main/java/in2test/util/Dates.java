package in2test.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Java terminology: Date refers to days + hours, for example 2019-09-30 11:20:00.
 * SQL terminology: date refers to specific days (java.sql.Date)
 *
 */
public class Dates {
	/**
	 * Null only when a constructor was given a null Date; isNull reports this, and toString
	 * returns "" for it.
	 */
	private Date thisDate; //new Date() = current date and hour
	
	public static final int BD_DATETIME=java.sql.Types.TIMESTAMP; // DateTime (solo utilizable para el tipo de parámetro OUT)
	
	/**
	 * Creates a Dates object with the current date and hour
	 */
	public Dates() {
		this.thisDate = new Date(); //current date and hour
	}
	/**
	 * Creates a Dates object from a java.util.Date
	 * @param dateJava Date
	 */
	public Dates(Date dateJava) {
		this.thisDate = dateJava;
	}
	
	/**
	 * Creates a Dates object from a java.sql.Date
	 * @param dateSql
	 */
	public Dates(java.sql.Date dateSql) {
		this.thisDate = dateSql;
	}
	
	/**
	 * Creates a Date instance with the given date, first trying ISO format (YYYY-MM-DD or YYYYMMDD).
	 * If that fails, parses it with the default locale date format.
	 * Hour is set to current hour.
	 * @param dateStr The date
	 */
	public Dates(String dateStr){
		// Every branch below replaces this value or throws.
		this();
		//dateStr format: YYYY-MM-DD
		int[] da = Dates.parseISOString(dateStr,true);
		// Tries YYYY-MM-DD first, then YYYYMMDD, so "20160812" yields [2016,8,12].
		if (da==null) da = Dates.parseISOString(dateStr,false);
		if (da!=null) {
			GregorianCalendar cal = new GregorianCalendar();
			// Calendar months start at zero, so 8 is passed as 7. The time of day stays at the
			// current time, and the lenient calendar rolls out-of-range days over, so 2016-02-30
			// becomes 1 March.
			cal.set(da[0], da[1]-1, da[2]);
			this.thisDate = cal.getTime();
		} else {
			// The accepted text depends on the JVM default locale.
			DateFormat df = DateFormat.getDateInstance();
			try {
				this.thisDate = df.parse(dateStr);
			} catch (ParseException ex) {
				throw new In2testException("DateTime.new","Can't parse datetime",ex);
			}
		}
	}
	
	/**
	 * Creates a DateTime instance with the given date. Hour is set to current hour.
	 * @param year int
	 * @param month int
	 * @param day int
	 */
	public Dates(int year, int month, int day) {
		GregorianCalendar cal = new GregorianCalendar();
		// Same zero-based month shift and current time of day as the string constructor.
		cal.set(year, month-1, day);
		this.thisDate = cal.getTime();
	}

	 /**
  * Get current datetime as string, ex: "Thu Apr 28 13:52:49 CEST 2011".
  */
	public static String getCurrentDateTime(){
		Calendar c = Calendar.getInstance();
		return c.getTime().toString();
	}

	/**
	 * Parses a dates stored as YYYY-MM-DD or without separators (YYYYMMDD).
	 * @param dateStr Date in YYYY-MM-DD or YYYYMMDD format
	 * @param withSeparators true for YYYY-MM-DD format, false for YYYYMMDD format
	 * @return Integer array [yyyy,mm,dd], or null if format is not right.
	 */
	public static int[] parseISOString(String dateStr, boolean withSeparators){
		//Format YYYY-MM-DD
		String str = dateStr.trim();
		Pattern p;
		
		if (withSeparators)
			p = Pattern.compile("\\d\\d\\d\\d\\-\\d\\d\\-\\d\\d");
		else
			p = Pattern.compile("\\d\\d\\d\\d\\d\\d\\d\\d");

		Matcher m = p.matcher(str);

		// Only digit positions are checked, not ranges, so "2016-13-45" still returns
		// [2016,13,45].
		if (m.matches()){
			int[] arr = new int[3];

			// Month and day offsets: "2016-08-12" has them at 5 and 8, "20160812" at 4 and 6.
			int posMonth = withSeparators ? 5 : 4;
			int posDay   = withSeparators ? 8 : 6;
			arr[0] = Integer.valueOf(str.substring(0,4));
			arr[1] = Integer.valueOf(str.substring(posMonth,posMonth+2));
			arr[2] = Integer.valueOf(str.substring(posDay  ,posDay+2  ));

			return arr;
		} else
			return null;
	}

	
	/**
	 * Compares two DateTime objects on its ISO string values
	 * @param obj Date
	 * @return true if are identical, false if not
	 */
	public boolean isEqual(Object obj){
		// A null argument throws, and only the calendar day is compared, so two times on the same
		// day are equal. Subclass instances never equal this class.
		if (obj == null) 
			throw new In2testException("DateTime.isEqual","Date to compare can't be null");
		if (thisDate==null) return false;
		if (getClass() != obj.getClass())
			return false;
		String thisString = this.toISOString();
		String objString = ((Dates)obj).toISOString();
		if (thisString.equals(objString)) return true;
		else return false;
	}
	
	/**
	 * Indicate if the date is null. By default if DateTime object is not created with a specific
	 * date, the date is not "null" but instead it takes the actual date.
	 * @return true if the date is null, false otherwise
	 */
	public boolean isNull(){
		return thisDate==null;
	}
	
	/**
	 * Returns date as String. DateTime object should be created with a specific date, not without any date
	 * @return Date as string
	 */
	@Override
	public String toString(){
		if (this.thisDate==null) return "";
		// The month name comes from the default locale; any dot, such as one ending an
		// abbreviation, is removed.
		return new SimpleDateFormat("dd-MMM-yyyy").format(this.thisDate).replace(".", "");
	}

	/**
	 * Obtains [year, month, day] from a Dates object (or Date object)
	 * @return a vector with (year, month (from 1 to 12), day)
	 */
	public int[] toAnyoMesDia(){
		GregorianCalendar cal = new GregorianCalendar();
		// Requires a non-null date; toISOString checks this before calling.
		cal.setTime(this.thisDate);
		int res[] = new int[3]; 
		res[0] = cal.get(Calendar.YEAR);
		res[1] = cal.get(Calendar.MONTH)+1; //In GregorianCalendar January has value 0, so +1 needed
		res[2] = cal.get(Calendar.DAY_OF_MONTH);
		return res;
	}
	
	/**
	 * Returns a date in ISO format (YYYY-MM-DD). For example "2016-08-12".
	 * if date is null, returns null (IT HAS BEEN DECIDED NOT TO THROW EXCEPTON)
	 * @return Date in yyyy-mm-dd format
	 */
	public String toISOString(){
		if (this.thisDate==null) return null;
		int[] res = toAnyoMesDia();
		int anyo = res[0];
		int mes = res[1];
		int dia = res[2];
		// Month and day are padded to two digits, so 2016,8,5 gives "2016-08-05". The year is not
		// padded.
		return Integer.toString(anyo) + "-" + (mes<10 ? "0" : "") + Integer.toString(mes) + "-" + (dia<10 ? "0" : "") + Integer.toString(dia); 
	}

};
