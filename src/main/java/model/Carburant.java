/*
 * Immutable set of one fuel's display texts, filled by StationParser. A missing price, majoration
 * or ruptureInfo arrives as "", and a missing rupture arrives as "false".
 */
package model;

/**
 * One fuel of a station, with its texts as the stations API sends them. rupture is "true" or
 * "false"; when "true", ruptureInfo tells since when the fuel is out of stock.
 */
public class Carburant {

    private final String title;
    private final String price;
    /**
     * Text shown next to the price, such as "+0.02" in the main list test; it is "" when absent.
     */
    private final String majoration;
    private final String rupture;
    private final String ruptureInfo;

    public Carburant(String title, String price, String majoration, String rupture, String ruptureInfo) {
        this.title = title;
        this.price = price;
        this.majoration = majoration;
        this.rupture = rupture;
        this.ruptureInfo = ruptureInfo;
    }

    public String getTitle() { return title; }

    public String getPrice() { return price; }

    public String getMajoration() { return majoration; }

    public String getRupture() { return rupture; }

    public String getRuptureInfo() { return ruptureInfo; }
}
