package tr.brirovex.classes;

/** One size choice of a product: name, price and the price of each extra. */
public class ProductSizeItem {
	private String name;
	private String price;
	/**
	 * One string holds the price of each extra; this class does not split or parse it.
	 */
	private String extra;

	public ProductSizeItem(String name, String price, String extra) {
		this.name = name;
		this.price = price;
		this.extra = extra;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public String getExtra() {
		return extra;
	}
}
