/*
 * Helper that treats a null string like an empty one.
 */
package utils;

public class StringUtils {
	public static boolean IsNullOrEmpty(String str) {
		if (str == null) {
			return true;
		}
		if (str.isEmpty()) {
			return true;
		}
		
		return false;
	}
}
