/*
 * Robolectric tests that drive MainActivity through its dialogs on a landscape 800x480 mdpi
 * screen. Each test launches activities through controllers kept in one list, which the @After
 * method tears down. Dialogs are found as the latest ShadowDialog, and every click is followed by
 * running the main looper. A roll is forced by swapping the activity's private mRandom by
 * reflection, then waiting for the real Timer thread to change the dice face and advancing looper
 * time for the moves. Private fields (mGame, allPositions, pawn views) are read by reflection, and
 * resume() seeds a saved game through Utils.setGame before launching.
 */
package com.welrorix.piticot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainActivityTest {
    /**
     * Holds every controller still open, including the rules screen, with the newest last; leave()
     * removes from the end.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private MainActivity activity;

    @After
    public void destroy() {
        // onDestroy cancels the roll Timer's thread.
        for (ActivityController<?> controller : controllers) {
            // Only controllers still in the list are torn down; those taken out by leave() were
            // already destroyed there.
            controller.pause().stop().destroy();
        }
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so its first dialog is
        // already showing when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(controller);
        activity = controller.get();
    }

    /** Stops the newest activity as leaving it does; a game is saved or cleared on pause. */
    private void leave() {
        // After rules() the newest controller is the rules screen, so the first leave() closes
        // that and a second one closes MainActivity.
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
    }

    /** Saves a game as onPause stores it, then launches and resumes it. */
    private void resume(boolean easy, int... positions) {
        Game game = new Game();
        game.inProgress = true;
        game.isEasy = easy;
        for (int i = 0; i < positions.length; i++) {
            // Player i gets index i and the i-th given square, so resume(false, 22, 22, 0) seeds
            // three players on squares 22, 22 and 0.
            game.players.add(new Player(i, positions[i], false));
        }
        game.numberPlayers = positions.length;
        Utils.setGame(RuntimeEnvironment.getApplication(), game);
        launch();
        // A stored game in progress makes launch open the resume prompt instead of the players
        // dialog.
        assertEquals("Resume the saved game?", text(R.id.text));
        click(R.id.dialogButtonYes);
    }

    private static Dialog dialog() {
        // Always the newest dialog, so after a click opens another dialog, later lookups reach the
        // new one.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static void click(int id) {
        dialog().findViewById(id).performClick();
        // Runs the work posted by the click, such as showing the next dialog, before the next
        // lookup.
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due within that span; idle(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the dice so that it rolls value, lets the roll and the moves play, and returns the face shown. */
    private int roll(final int value) throws Exception {
        set(activity, "mRandom", new Random() {
            @Override
            public int nextInt(int bound) {
                // The bound is ignored, so roll(3) makes every nextInt call return 2.
                return value - 1;
            }
        });
        // The face before the tap is the baseline, and the loop below waits for it to change.
        int before = face();
        activity.findViewById(R.id.dice).performClick();
        // The roll comes 400 ms later from a real Timer thread.
        for (int i = 0; i < 200 && face() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int shown = face();
        // Looper time for the moves grows with the value: roll(5) advances 5 * 350 + 700 = 2450
        // ms.
        idle(value * 350 + 700);
        return shown;
    }

    private int face() {
        // Faces are identified by the resource they were created from, so assertions compare
        // R.mipmap ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.dice)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the rules screen through the info button, as the app starts it. */
    private RulesActivity rules() {
        activity.findViewById(R.id.info).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<RulesActivity> controller = Robolectric.buildActivity(RulesActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private Game game() throws Exception {
        return (Game) get(activity, "mGame");
    }

    /** The pawn's left margin, and below it the left margin of a lone pawn on a square (0: the stack). */
    private int pawnLeft(String pawn) throws Exception {
        // pawn names the private View field, such as "redView", and its RelativeLayout margin is
        // its x position.
        return ((RelativeLayout.LayoutParams) ((View) get(activity, pawn)).getLayoutParams()).leftMargin;
    }

    private int squareLeft(int square) throws Exception {
        if (square == 0) {
            // The unary minus applies before the integer division, which truncates toward zero: a
            // piece_size of 50 px gives -16.
            return -activity.getResources().getDimensionPixelSize(R.dimen.piece_size) / 3;
        }
        // Squares are 1-based and the list is 0-based, so square 1 reads element 0's private x.
        return (int) get(((List<?>) get(activity, "allPositions")).get(square - 1), "x");
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself and throws NoSuchFieldException
        // for an inherited or misspelt name.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @Test
    public void firstLaunchAsksForTwoPlayersInEnglish() {
        launch();
        // With nothing stored, the first dialog asks for players and starts at two.
        assertEquals("Number of players", text(R.id.text));
        assertEquals("2", text(R.id.nbPlayers));
    }

    @Test
    public void pickPlayersKeepsTwoToFourAndStoresTheMode() throws Exception {
        launch();
        // At two, less leaves the count unchanged, and three clicks on more go 3, 4, 4, so four is
        // the cap.
        click(R.id.less);
        assertEquals("2", text(R.id.nbPlayers));
        for (int i = 0; i < 3; i++) {
            click(R.id.more);
        }
        assertEquals("4", text(R.id.nbPlayers));
        click(R.id.dialogButtonOK);
        assertEquals(activity.getString(R.string.rule0), text(R.id.text));
        assertEquals(4, game().players.size());
        click(R.id.dialogButtonOK);

        // No pawn has left the start, so a relaunch asks for players again.
        leave();
        launch();
        // The switch stores easy mode as soon as it is clicked, before OK, and OK then shows the
        // easy opening rule.
        click(R.id.original_switch);
        assertTrue(Utils.getEasy(activity));
        click(R.id.dialogButtonOK);
        assertEquals(activity.getString(R.string.rule0_easy), text(R.id.text));
    }

    @Test
    public void rollShowsTheMoversFaceAndLeavesTheStartOnlyOnAOneInOriginalMode() throws Exception {
        launch();
        // The first OK closes the players dialog and the second closes the opening rule.
        click(R.id.dialogButtonOK);
        click(R.id.dialogButtonOK);
        assertEquals(R.mipmap.dice_red_3, roll(3));
        assertTrue(shadowOf((SoundPool) get(activity, "mDiceSoundPool")).wasResourcePlayed(R.raw.shake_dice));
        // A 3 leaves red on the start stack, and the dice then shows the next mover's colour.
        assertEquals(squareLeft(0), pawnLeft("redView"));
        assertEquals(R.mipmap.dice_green_three_d, face());
        assertEquals(R.mipmap.dice_green_1, roll(1));
        assertEquals(squareLeft(1), pawnLeft("greenView"));
        assertEquals(1, game().players.get(1).position);
        assertEquals(R.mipmap.dice_red_three_d, face());
    }

    @Test
    public void skipSquarePassesOverTheMoverOnceInEasyMode() throws Exception {
        launch();
        click(R.id.original_switch);
        click(R.id.dialogButtonOK);
        click(R.id.dialogButtonOK);
        // Landing on square 5 opens the rule5 dialog. The assertions expect red to lose one turn:
        // green rolls twice, and only then does the turn return to index 0.
        roll(5);
        assertEquals(activity.getString(R.string.rule5), text(R.id.text));
        click(R.id.dialogButtonOK);
        assertEquals(5, game().players.get(0).position);
        roll(1);
        assertEquals(1, game().playerToMove);
        assertEquals(R.mipmap.dice_green_three_d, face());
        roll(1);
        assertEquals(0, game().playerToMove);
    }

    @Test
    public void jumpsEndOnTheTargetAndSquare24SendsBackToOneInEasyMode() throws Exception {
        // Red starts on 12 and green on 22 in easy mode, so a 2 brings red to 14 and green to 24.
        resume(true, 12, 22);
        roll(2);
        assertEquals(activity.getString(R.string.rule14), text(R.id.text));
        click(R.id.dialogButtonOK);
        // The extra 400 ms lets the jump finish before its end square and pawn position are
        // checked.
        idle(400);
        assertEquals(17, game().players.get(0).position);
        assertEquals(squareLeft(17), pawnLeft("redView"));
        roll(2);
        assertEquals(activity.getString(R.string.rule24_easy), text(R.id.text));
        click(R.id.dialogButtonOK);
        idle(400);
        assertEquals(1, game().players.get(1).position);
        assertEquals(squareLeft(1), pawnLeft("greenView"));
    }

    @Test
    public void square24TakesThePlayerOutAndTheNextMoverKeepsItsColour() throws Exception {
        resume(false, 22, 22, 0);
        // Red goes from 22 to 24 and is removed, its pawn returns to the stack, and green, now
        // first in the list, rolls next.
        roll(2);
        assertEquals(activity.getString(R.string.rule24), text(R.id.text));
        click(R.id.dialogButtonOK);
        assertEquals(2, game().players.size());
        assertEquals(squareLeft(0), pawnLeft("redView"));
        assertEquals(R.mipmap.dice_green_2, roll(2));
        assertEquals(squareLeft(24), pawnLeft("greenView"));
        // A second removal takes out the mover, not whoever now stands first in the list.
        click(R.id.dialogButtonOK);
        assertEquals(1, game().players.size());
        assertEquals(squareLeft(0), pawnLeft("greenView"));
        assertEquals(R.mipmap.dice_yellow_three_d, face());
    }

    @Test
    public void afterTheLastPlayerIsOutANewGameRolls() throws Exception {
        // A lone player going out ends the game, and Play again leads through the players dialog
        // to a fresh game whose first roll is red's.
        resume(false, 22);
        roll(2);
        click(R.id.dialogButtonOK);
        assertEquals("Play again?", text(R.id.text));
        click(R.id.dialogButtonOK);
        assertEquals("Number of players", text(R.id.text));
        click(R.id.dialogButtonOK);
        click(R.id.dialogButtonOK);
        assertEquals(R.mipmap.dice_red_1, roll(1));
    }

    @Test
    public void overshootBouncesBackAndSquare65Wins() throws Exception {
        resume(false, 62, 30);
        // 62 + 5 = 67 overshoots 65 by 2, so red bounces back to 63. Green's 1 then passes the
        // turn, and red's 2 lands on 65.
        roll(5);
        assertEquals(63, game().players.get(0).position);
        assertEquals(squareLeft(63), pawnLeft("redView"));
        roll(1);
        roll(2);
        assertEquals(activity.getString(R.string.rule65), text(R.id.text));
        // A finished game is no longer saved.
        controllers.get(0).pause();
        assertNull(Utils.getGame(activity));
        controllers.get(0).resume();
        click(R.id.dialogButtonOK);
        assertEquals("Play again?", text(R.id.text));
        click(R.id.dialogButtonExit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGameInProgressIsSavedAndOfferedOnRelaunch() throws Exception {
        launch();
        click(R.id.dialogButtonOK);
        click(R.id.dialogButtonOK);
        roll(1);
        leave();
        // Leaving right after red's 1 stores the game with red on square 1.
        assertEquals(1, Utils.getGame(RuntimeEnvironment.getApplication()).players.get(0).position);
        launch();
        assertEquals("Resume the saved game?", text(R.id.text));
        click(R.id.dialogButtonYes);
        idle(400);
        assertEquals(Arrays.asList(1, 0), Arrays.asList(game().players.get(0).position, game().players.get(1).position));
        // A pawn stands 20 px further on for each pawn recorded on its square, itself included.
        assertEquals(squareLeft(1) + 20, pawnLeft("redView"));
        leave();
        launch();
        // No discards the stored game, so the next prompt is the players dialog.
        click(R.id.dialogButtonNo);
        assertEquals("Number of players", text(R.id.text));
    }

    @Test
    public void infoOpensTheRulesScreenAndBackClosesIt() {
        launch();
        RulesActivity rules = rules();
        assertEquals("Rules", ((TextView) rules.findViewById(R.id.title)).getText().toString());
        assertEquals(rules.getString(R.string.rules_text), ((TextView) rules.findViewById(R.id.rules)).getText().toString());
        assertEquals(rules.getString(R.string.credits), ((TextView) rules.findViewById(R.id.credits)).getText().toString());
        // The back button finishes the rules screen rather than starting another activity.
        rules.findViewById(R.id.back).performClick();
        assertTrue(rules.isFinishing());
    }

    @Test
    public void romanianIsChosenInThePickPlayersDialogAndKept() {
        launch();
        // The language switch stores the Romanian flag at once and redraws the open dialog in
        // Romanian; the relaunch below shows the choice is kept.
        click(R.id.lang);
        assertTrue(Utils.getLang(activity));
        assertEquals("Numărul de jucători", text(R.id.text));
        click(R.id.dialogButtonOK);
        assertEquals(activity.getString(R.string.rule0_ro), text(R.id.text));
        click(R.id.dialogButtonOK);
        assertEquals("Reguli", ((TextView) rules().findViewById(R.id.title)).getText().toString());
        leave(); // the rules screen
        leave();
        launch();
        assertEquals("Numărul de jucători", text(R.id.text));
    }
}
