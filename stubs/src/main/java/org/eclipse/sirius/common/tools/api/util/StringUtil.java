// Stand-in for Sirius' string helper.
package org.eclipse.sirius.common.tools.api.util;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
