/*
 * Stores the app's settings and any saved game in one private SharedPreferences file: two boolean
 * flags, for language and easy mode, each false when unset, plus the game as a Gson JSON string.
 * Every call opens the file again from the given Context, and each setter writes synchronously
 * with commit before it returns.
 */
package com.welrorix.piticot;

import android.content.Context;
import android.content.SharedPreferences;

public class Utils {
    private static final String PREFS = "com.welrorix.piticot.PREFS";
    private static final String GAME = "game";
    private static final String LANG = "lang";
    private static final String EASY = "easy";

    public static boolean getLang(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sp.getBoolean(LANG, false);
    }

    public static void setLang(Context c, boolean lang) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(LANG, lang);
        editor.commit();
    }

    public static boolean getEasy(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sp.getBoolean(EASY, false);
    }

    public static void setEasy(Context c, boolean easy) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(EASY, easy);
        editor.commit();
    }

    public static Game getGame(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key yields null, so callers get null when no game was ever saved or after
        // setGame(c, null).
        String serialized = sp.getString(GAME, null);
        return serialized == null ? null : Game.create(serialized);
    }

    public static void setGame(Context c, Game game) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Passing null deletes the saved game rather than storing an empty value.
        if (game != null) {
            editor.putString(GAME, game.serialize());
        } else {
            editor.remove(GAME);
        }
        editor.commit();
    }
}
