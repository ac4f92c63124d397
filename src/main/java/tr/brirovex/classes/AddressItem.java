/*
 * Holds one address record as ten strings that are set once by the constructor and only read
 * afterwards through getters. No value is checked, so any of them may be null or empty.
 */
package tr.brirovex.classes;

public class AddressItem {
    private String id;
    private String title;
    private String complete;
    private String line1;
    private String line2;
    private String additional;
    private String city;
    private String sub;
    private String post;
    /**
     * Kept as plain text; nothing here parses it as a date.
     */
    private String date;

    /**
     * All ten parameters are Strings, so a swapped argument compiles silently, and callers must
     * follow the declared field order.
     */
    public AddressItem(String id, String title, String complete, String line1, String line2, String additional, String city, String sub, String post, String date) {
        this.id = id;
        this.title = title;
        this.complete = complete;
        this.line1 = line1;
        this.line2 = line2;
        this.additional = additional;
        this.city = city;
        this.sub = sub;
        this.post = post;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getComplete() {
        return complete;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getAdditional() {
        return additional;
    }

    public String getCity() {
        return city;
    }

    public String getSub() {
        return sub;
    }

    public String getPost() {
        return post;
    }

    public String getDate() {
        return date;
    }
}
