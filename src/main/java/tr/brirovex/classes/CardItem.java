/*
 * Holds one card's values as strings that are set in the constructor and exposed only through
 * getters.
 */
package tr.brirovex.classes;

public class CardItem {
    private String number;
    private String date;
    private String security;
    private String type;
    private String last4;

    /**
     * last4 is a separate argument and is never derived from number here, so the two disagree if a
     * caller passes mismatched values.
     */
    public CardItem(String number, String date, String security, String type, String last4) {
        this.number = number;
        this.date = date;
        this.security = security;
        this.type = type;
        this.last4 = last4;
    }

    public String getLast4() {
        return last4;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }

    public String getSecurity() {
        return security;
    }

    public String getType() {
        return type;
    }
}
