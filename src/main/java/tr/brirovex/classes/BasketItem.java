/*
 * Holds one basket line as plain strings given to the constructor, each with a getter. Only count
 * has a setter, so a line's quantity can change in place while id, title, price, discount, prom
 * and extra stay as built.
 */
package tr.brirovex.classes;

/** One basket line: the "#" fields of an APP.parent entry plus its APP.child extras. */
public class BasketItem {
	private String id;
	private String count;
	private String title;
	private String price;
	private String discount;
	private String prom;
	private String extra;

	public BasketItem(String id, String count, String title, String price, String discount, String prom, String extra) {
		this.id = id;
		this.count = count;
		this.title = title;
		this.price = price;
		this.discount = discount;
		this.prom = prom;
		this.extra = extra;
	}

	public String getId() {
		return id;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDiscount() {
		return discount;
	}

	public String getProm() {
		return prom;
	}

	public String getExtra() {
		return extra;
	}
}
