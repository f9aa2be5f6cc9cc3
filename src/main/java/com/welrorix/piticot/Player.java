/*
 * One player's index, board position and skip-turn flag, converted to and from JSON through Gson;
 * Game keeps these in its players list.
 */
package com.welrorix.piticot;

import com.google.gson.Gson;

public class Player {
    public boolean skipTurn;
    public int position, index;

    public Player(int idx, int pos, boolean skip) {
        index = idx;
        position = pos;
        skipTurn = skip;
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    public static Player create(String data) {
        return new Gson().fromJson(data, Player.class);
    }
}
