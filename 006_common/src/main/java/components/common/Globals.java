package components.common;

import components.base.utils.StringUtils;

public class Globals {
	public final static int unset = -1;
	public final static int unsetValue = -99999;
	public final static int unkownValue = -99998;
	public final static int systemDefault = -1;
	public final static int syncRecipientGroupId = -99;
	public final static int syncReceiveRecipientGroupId = -98;
	public final static String hashBase = "HUjkcvh1GXoq8a6B0ktHuuoE2NbsWCxz";
	//dev strings for string ID fields
	public final static String id1 = "11111111111111111111111111111111";
	public final static String id2 = "22222222222222222222222222222222";
	public final static String id3 = "33333333333333333333333333333333";
	public final static String id4 = "44444444444444444444444444444444";
	public final static String id5 = "55555555555555555555555555555555";
	//flag whether db is still/already compacted
	public static boolean isCompacted = false;
	public static boolean isDefracted = false;
	public final static boolean useFastFullHSQLExport = true;
	public final static boolean useFastFullHSQLImport = true;
	
	
	
	/**
	 * Indicates that the passed id is unset.
	 * 
	 * @param id
	 *            Id to check for not set.
	 * @return True if id is not set.
	 */
	public static boolean idIsDefault(final String id) {
		if (StringUtils.isNullOrEmpty0(id)) {
			return false;
		}
		if (id.equals(String.valueOf(unset))) {
			return true;
		}
		return false;
	}
	
	
	
}
