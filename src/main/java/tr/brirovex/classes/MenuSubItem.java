package tr.brirovex.classes;

import java.io.Serializable;

/** One product of a menu category, passed between screens as an extra. */
public class MenuSubItem implements Serializable {
	/**
	 * Every field is a String, so the item serializes whole; any new field must be Serializable
	 * too.
	 */
	private String id;
	private String title;
	private String desc;
	private String image;

	public MenuSubItem(String id, String title, String desc, String image) {
		this.id = id;
		this.title = title;
		this.desc = desc;
		this.image = image;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getImage() {
		return image;
	}
}
