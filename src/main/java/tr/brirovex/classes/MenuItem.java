/*
 * Holds one menu category as five strings fixed at construction and read through getters; even
 * visible is kept as a String, so deciding what it means is left to the caller.
 */
package tr.brirovex.classes;

/** One menu category row. */
public class MenuItem {
	private String id;
	private String title;
	private String desc;
	private String image;
	private String visible;

	public MenuItem(String id, String title, String desc, String image, String visible) {
		this.id = id;
		this.title = title;
		this.desc = desc;
		this.image = image;
		this.visible = visible;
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

	public String getVisible() {
		return visible;
	}
}
