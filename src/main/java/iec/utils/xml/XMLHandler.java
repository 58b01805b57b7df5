/*
 * Subclasses name a row's children by index. XMLParser.parse, in the same package, writes
 * statusSuccess and results directly and clears both before each parse. One handler can therefore
 * be reused, but it holds only the last answer.
 */
package iec.utils.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one answer of the server, <response><status>1</status><List>..</List>..</response>,
 * and holds it once XMLParser.parse has filled it: each list element is a row whose values are
 * the children named getElementAt(0 .. getPropertyCount()-1), "" when missing.
 */
public abstract class XMLHandler {

	boolean statusSuccess = false;
	/**
	 * Rows are added in document order, each with getPropertyCount values.
	 */
	final List<String[]> results = new ArrayList<String[]>();

	public abstract int getPropertyCount();

	public abstract String getElementAt(int index);

	/** The name of a row's element. */
	public String getListElement() {
		return "List";
	}

	/** Whether the status element read "1". */
	public boolean isStatusSuccess() {
		return statusSuccess;
	}

	public int getResultCount() {
		return results.size();
	}

	/** The row's values in getElementAt order. */
	public String[] getResultAtIndex(int index) {
		// The index must be below getResultCount, or get throws.
		return results.get(index);
	}
}
