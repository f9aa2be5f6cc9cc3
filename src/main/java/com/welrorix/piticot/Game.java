/*
 * Holds a board game's state (players, whose turn, difficulty and in-progress flags) and converts
 * it to and from JSON through Gson.
 */
package com.welrorix.piticot;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Game {
    public ArrayList<Player> players = new ArrayList<>();
    public boolean inProgress, isEasy;
    public int numberPlayers, playerToMove;

    public String serialize() {
        return new Gson().toJson(this);
    }

    public static Game create(String data) {
        return new Gson().fromJson(data, Game.class);
    }
}
