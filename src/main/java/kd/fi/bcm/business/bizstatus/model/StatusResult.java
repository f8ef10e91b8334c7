package kd.fi.bcm.business.bizstatus.model;

/**
 * The business status of one cell (its key): the status code that locks it and the color it is shown in.
 */
public class StatusResult {

    private final String key;
    private final int statusCode;
    private String color;

    public StatusResult(String key, int statusCode) {
        this.key = key;
        this.statusCode = statusCode;
    }

    public String getKey() {
        return key;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return key + "=" + statusCode + (color == null ? "" : "(" + color + ")");
    }
}
