/*
 * Holds one order entry as strings that are filled by the constructor and read through getters,
 * with no parsing or checks.
 */
package tr.brirovex.classes;

public class MyOrdersItem {
    private String date;
    private String time;
    private String data;
    private String method;
    private String type;
    private String amount;

    /**
     * Date and time arrive as separate strings and amount stays text, so any sorting or arithmetic
     * must parse them at the call site.
     */
    public MyOrdersItem(String date, String time, String data, String method, String type, String amount) {
        this.date = date;
        this.time = time;
        this.data = data;
        this.method = method;
        this.type = type;
        this.amount = amount;
    }

    public String getTime() {
        return time;
    }

    public String getData() {
        return data;
    }

    public String getMethod() {
        return method;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }
}
