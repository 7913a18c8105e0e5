/*
 * Plain holder with public mutable fields; StationDatabase.getCategories builds the six fixed
 * categories. brief is a subtitle such as "Le SP98 le moins cher", and fuelCode keeps its casing,
 * as in "sp98" but "GPLc".
 */
package model;

/**
 * A fuel category: its title is the fuel title the stations API sends, fuelCode the code the
 * settings and the cheapest-stations request use, icon and color are resource ids.
 */
public class ShopCategory {

    public String title;
    public String brief;
    public int icon;
    public int color;
    public String fuelCode;

    public ShopCategory(String title, String brief, int icon, int color, String fuelCode) {
        this.title = title;
        this.brief = brief;
        this.icon = icon;
        this.color = color;
        this.fuelCode = fuelCode;
    }
}
