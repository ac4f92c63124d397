/*
 * Holds one promotion as four strings with no setters; because it is Serializable and every field
 * is a String, it can travel in an Intent extra and be rebuilt whole on the next screen.
 */
package tr.brirovex.classes;

import java.io.Serializable;

/** One promotion, passed between screens as an extra. */
public class PromotionItem implements Serializable {
	private String id;
	private String title;
	private String size;
	private String image;

	public PromotionItem(String id, String title, String size, String image) {
		this.id = id;
		this.title = title;
		this.size = size;
		this.image = image;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSize() {
		return size;
	}

	public String getImage() {
		return image;
	}
}
