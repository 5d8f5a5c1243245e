/*
 * Plain holder for a product's id, name, price and total; its string form is the name alone.
 */
package app.data;

public class ProductItem {
	public Integer id;
	public String name;
	public Double price;
	public Double total;

	public ProductItem(Integer id, String name, Integer i, Double price, Double total) {
		this.id = id;
		this.name = name;
		this.price = price;
		this.total = total;
	}

	@Override
	public String toString() {
		return name;
	}

}
