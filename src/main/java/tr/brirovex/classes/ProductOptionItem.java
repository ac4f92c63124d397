/*
 * Holds one product option. Title, must, free, options and request are fixed at construction,
 * while extras, selected and selections are mutable state that callers change through setters.
 */
package tr.brirovex.classes;

public class ProductOptionItem {
    /**
     * Kept as raw strings; nothing in this class parses them.
     */
    private String title, must, free, options;
    private boolean request;
    private double extras;
    private boolean selected;
    private String selections;

    public ProductOptionItem(String title, String must, String free, String options, boolean request) {
        this.title = title;
        this.must = must;
        this.free = free;
        this.options = options;
        this.request = request;
        // A fresh item reports zero extras, no selection and an empty selections string until a
        // setter runs.
        extras = 0;
        selected = false;
        selections = "";
    }

    public double getExtras() {
        return extras;
    }

    public void setExtras(double extras) {
        this.extras = extras;
    }

    public String getSelections() {
        return selections;
    }

    public void setSelections(String selections) {
        this.selections = selections;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isRequest() {
        return request;
    }

    public String getTitle() {
        return title;
    }

    public String getMust() {
        return must;
    }

    public String getFree() {
        return free;
    }

    public String getOptions() {
        return options;
    }
}
