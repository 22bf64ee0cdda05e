package telteVo.STLView2;

/**
 * One row of a chooser list: the name shown, its data line (size or "Folder") and its path.
 * Rows sort by name.
 */
public class Option implements Comparable<Option> {
	private final String name;
	private final String data;
	private final String path;

	public Option(String name, String data, String path) {
		this.name = name;
		this.data = data;
		this.path = path;
	}

	public Option(String name, String data) {
		this(name, data, null);
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int compareTo(Option other) {
		return name.compareToIgnoreCase(other.getName());
	}
}
