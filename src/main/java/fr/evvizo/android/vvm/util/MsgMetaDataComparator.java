/*
 * Orders MsgMetaData objects by date, earliest first when asc is true and latest first otherwise.
 * Null entries go after all others in both directions, and equal dates compare as 0.
 */
package fr.evvizo.android.vvm.util;

import java.util.Comparator;

public class MsgMetaDataComparator implements Comparator {

	boolean asc = true;

	public MsgMetaDataComparator(boolean asc) {
		this.asc = asc;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		MsgMetaData left = (MsgMetaData) lhs;
		MsgMetaData right = (MsgMetaData) rhs;

		if (left == null && right == null) {
			return 0;
		} else if (left == null) {
			return 1;
		} else if (right == null) {
			return -1;
		} else if (left.getDate() < right.getDate()) {
			return asc ? -1 : 1;
		} else {
			return left.getDate() == right.getDate() ? 0 : (asc ? 1 : -1);
		}
	}
}
