/*
 * Holds one notification as four strings fixed at construction and read back through getters; the
 * date stays text, so nothing here parses it.
 */
package tr.brirovex.classes;

/** One notification row. */
public class BildirimlerItem {
	private String id;
	private String title;
	private String text;
	private String date;

	public BildirimlerItem(String id, String title, String text, String date) {
		this.id = id;
		this.title = title;
		this.text = text;
		this.date = date;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getDate() {
		return date;
	}
}
