/*
 * Each row's only value comes from its "result" child, stored at index 0.
 */
package iec.utils.xml;

/** An answer whose rows hold one value, "result". */
public class SimpleHandler extends XMLHandler {

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public String getElementAt(int index) {
		return "result";
	}
}
