/*
 * Hands out the fixed fuel category list, and keeps favourite station ids as a string set under
 * "favoris". Each favourite change reads the whole set, copies it, edits the copy and writes it
 * back, so ids stay unique and their order is not kept.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mobile.carburant.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.ShopCategory;

/**
 * The fuel categories and the favourite stations, kept by id in the default SharedPreferences.
 */
public class StationDatabase {

    private static final String FAVORITES = "favoris";

    public static List<ShopCategory> getCategories(Context context) {
        // Returns a new fixed-size list on each call, so add or remove on it throw
        // UnsupportedOperationException. This order is the order of the cheapest screen's rows.
        // context is not used.
        return Arrays.asList(
                new ShopCategory("Gazole", "Le gazole le moins cher", R.drawable.ic_fuel, R.color.fuel_gazole, "gazole"),
                new ShopCategory("SP98", "Le SP98 le moins cher", R.drawable.ic_fuel, R.color.fuel_sp98, "sp98"),
                new ShopCategory("SP95", "Le SP95 le moins cher", R.drawable.ic_fuel, R.color.fuel_sp95, "sp95"),
                new ShopCategory("E10", "Le E10 le moins cher", R.drawable.ic_fuel, R.color.fuel_e10, "e10"),
                new ShopCategory("E85", "Le E85 le moins cher", R.drawable.ic_fuel, R.color.fuel_e85, "e85"),
                new ShopCategory("GPLc", "Le GPLc le moins cher", R.drawable.ic_fuel, R.color.fuel_gplc, "GPLc"));
    }

    public static List<String> getFavorites(Context context) {
        // Copied into a new list so that callers never change the set SharedPreferences returned.
        // The list is empty when nothing is stored.
        return new ArrayList<>(prefs(context).getStringSet(FAVORITES, new HashSet<String>()));
    }

    public static boolean isFavorite(String id, Context context) {
        return getFavorites(context).contains(id);
    }

    public static void addFavorite(String id, Context context) {
        // Adding an id that is already present leaves the set unchanged.
        Set<String> ids = new HashSet<>(getFavorites(context));
        ids.add(id);
        // A fresh HashSet is stored, not the one that was read, so the change is written.
        prefs(context).edit().putStringSet(FAVORITES, ids).apply();
    }

    public static void removeFavorite(String id, Context context) {
        Set<String> ids = new HashSet<>(getFavorites(context));
        // Removing an absent id changes nothing, but the set is still written.
        ids.remove(id);
        prefs(context).edit().putStringSet(FAVORITES, ids).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
