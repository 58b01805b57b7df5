/*
 * Builds request XML as text. Each addChildren call appends one escaped child at once and returns
 * the node for chaining, and trim wraps the children in the node's own tag. Children cannot nest,
 * and names are written unescaped.
 */
package iec.utils.xml;

/** A request element with text children, written out by trim(): <name><a>1</a><b></b></name>. */
public class Node {

	private final String name;
	private final StringBuilder children = new StringBuilder();

	public Node(String name) {
		this.name = name;
	}

	public Node addChildren(String name) {
		return addChildren(name, "");
	}

	public Node addChildren(String name, int value) {
		return addChildren(name, String.valueOf(value));
	}

	public Node addChildren(String name, String value) {
		// A null value becomes empty, so addChildren(name, null) writes <name></name>.
		children.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
		return this;
	}

	/** The element as XML text. */
	public String trim() {
		return "<" + name + ">" + children + "</" + name + ">";
	}

	static String escape(String s) {
		if (s == null)
			return "";
		// & is replaced first, so the & of the entities added later is not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
