package in2test.util;

import java.text.DecimalFormat;

public class Num {

	/**
	 * Convert a String to a double. Convert (if necessary) Spanish/English decimal separator,
	 * thousand separators are omitted. Spaces are trimmed.
	 * If conversion fails or the string does not represent a double, an exception is thrown.
	 * @param s Number to convert
	 * @return double value
	 */
	public static Double stringToDouble(String s) {
		String sn = Str.getNormalizedDecimalString(s); //Convert , and . to the SO standard decimal separator
		//NaN means not a number but in our tests this is maybe a not valid number because always Nan is due to an error
		try {
			Double d = Double.parseDouble(sn);
			// parseDouble accepts "NaN", so it is rejected here; infinities still pass.
			if (d.isNaN()) throw new In2testException("Num.stringToDouble","Wrong format for a decimal number: "+sn);
			else return d;
		} catch (NumberFormatException e) {
			throw new In2testException("Num.stringToDouble","Wrong format for a decimal number: "+sn,e);
		}
	}
	
	/**
	 * Transforms a Double to a String with the specified number of decimals and decimal separator "."
	 * Thousands separators are not used.
	 * @param d Value to convert
	 * @param digits Number of decimal digits to output, 0 to use the default representation and a negative
	 * value to use the default representation without a trailing ".0"
	 * @return String rounded to that number of digits, empty string if d is null
	 */
	public static String doubleToString(Double d, int digits) {
		String s = "";
		if (d != null) {
			if (digits<=0) {
				// Double.toString may switch to exponent form, e.g. 10000000.0 gives "1.0E7".
				s = d.toString();
				if (digits<0 && s.endsWith(".0")) {
					// With a negative digits value, 3.0 gives "3" and 3.5 stays "3.5".
					s = s.substring(0,s.length()-2);
				}
			} else {
				//Use DecimalFormat that allows to round in a fancy way
				DecimalFormat df = new DecimalFormat("0.0");
				// DecimalFormat rounds half-even by default, so 0.125 with 2 digits gives "0.12".
				df.setMaximumFractionDigits(digits);
				df.setMinimumFractionDigits(digits);
				// The pattern has no grouping, so only a locale decimal comma needs replacing.
				s = df.format(d).replace(',','.'); //enforce use . as decimal separator
			}
		}
		return s;
	}
}
