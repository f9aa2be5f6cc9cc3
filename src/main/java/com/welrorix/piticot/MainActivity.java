/*
 * Runs a race board game on one screen: a tap on the dice schedules a Roll on a Timer thread,
 * whose message returns through handler to callback on the main thread. There a random 1 to 6 is
 * drawn, the current player's pawn moves along the squares and the rule of the landing square is
 * applied. Squares 1 to 65 are kept in allPositions as screen pixels, scaled by getPosition from a
 * 2048 by 1536 design board. Rule squares open a non-cancelable dialog whose OK button finishes
 * the turn, and the rolling flag blocks further taps until the turn is handed on. The Game object
 * is saved through Utils on pause and back, and reloaded in onCreate with an offer to resume.
 */
package com.welrorix.piticot;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * While false, handleDiceRoll moves pawns under its entry rule; set to true, every roll takes
     * the branch that only passes the turn after 700 ms.
     */
    private static final boolean MANUAL_MODE_ENABLED = false;
    /**
     * Length of each one-square slide, kept below the 350 ms spacing between path steps so one
     * slide ends before the next one starts.
     */
    private static final int PIECE_MOVE_TIME_MS = 300;
    private Random mRandom = new Random();
    private Game mGame;
    private RelativeLayout rootView;
    private View redView, greenView, yellowView, blackView;
    private ImageView diceImageView;
    private LayoutInflater inflater;
    private Timer timer = new Timer();
    /**
     * Set when a roll starts and cleared only when the turn is handed on, so taps on the dice
     * between those points are ignored.
     */
    private boolean rolling = false;
    private Handler handler;
    private int _xDelta;
    private int _yDelta;
    private int pieceSize;
    private SoundPool mDiceSoundPool;
    private int mDiceSoundId;
    /**
     * Stream of the last dice sound, paused and resumed together with the activity.
     */
    private int mDiceStreamId;
    private int marginLeft;
    private int marginTop;
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Chooses the _ro string resources when true; loaded from Utils and flipped by the language
     * button in the player dialog.
     */
    private boolean isRo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        isRo = Utils.getLang(this);

        setContentView(R.layout.activity_main);
        // Sound and views are set up before the saved game is read, so resetDice inside initUI
        // sees no game and shows the red dice.
        initSound();
        initUI();

        // A saved game counts as running only if some player has left the start (position above
        // 0); otherwise the player count is asked again and initGame replaces the loaded game.
        mGame = Utils.getGame(this);
        if (mGame != null) {
            boolean gamePlaying = false;
            for (Player player : mGame.players) {
                if (player.position > 0) {
                    gamePlaying = true;
                    break;
                }
            }
            if (gamePlaying) {
                showResumeDialog();
            } else {
                showPickNumberPlayersDialog();
            }
        } else {
            showPickNumberPlayersDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Saves whatever game is held, even a finished or null one; onPause, which runs afterwards
        // as the activity finishes, overwrites it under its own in-progress check.
        Utils.setGame(this, mGame);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDiceSoundPool.resume(mDiceStreamId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a game still in progress is kept; a finished or absent game clears the stored one,
        // so onCreate does not offer to resume it.
        if (mGame != null && mGame.inProgress) {
            Utils.setGame(this, mGame);
        } else {
            Utils.setGame(this, null);
        }
        mDiceSoundPool.pause(mDiceStreamId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer drops any Roll still pending, so no message reaches handler after
        // the activity is gone.
        timer.cancel();
        mDiceSoundPool.release();
    }

    private void initUI() {
        rootView = (RelativeLayout) findViewById(R.id.root_view);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The display size drives both the pawn stack positions and the board scaling in
        // getPosition, so it must be read before calculatePositions and resetPieces below.
        Point size = new Point();
        WindowManager w = ((WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE));
        w.getDefaultDisplay().getSize(size);
        mDisplayWidth = size.x;
        mDisplayHeight = size.y;
        pieceSize = (int) getResources().getDimension(R.dimen.piece_size);

        // Pawns are inflated without a parent; initPiece attaches them to rootView.
        redView = inflater.inflate(R.layout.pawn_red, null);
        greenView = inflater.inflate(R.layout.pawn_green, null);
        yellowView = inflater.inflate(R.layout.pawn_yellow, null);
        blackView = inflater.inflate(R.layout.pawn_black, null);
        diceImageView = (ImageView) findViewById(R.id.dice);
        diceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap starts at most one roll: the neutral dice is shown, the shake sound plays
                // and the result is drawn 400 ms later through Roll.
                if (!rolling) {
                    rolling = true;
                    resetDice();
                    mDiceStreamId = mDiceSoundPool.play(mDiceSoundId, 1, 1, 0, 0, 1);
                    timer.schedule(new Roll(), 400);
                }
            }
        });

        // handleMessage changes views, so it has to run on the main thread; Roll runs on the Timer
        // thread and only posts to this Handler, which is created here on the main thread.
        handler = new Handler(callback);

        findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, RulesActivity.class));
            }
        });

        statusBarHeight = statusBarHeight();

        // Order matters: positions need the display size read above, and resetDice runs while
        // mGame is still null, so it shows red.
        calculatePositions();
        resetDice();
        resetPieces();
    }

    /**
     * Timer task that hands the roll back to the main thread; the message's what value is not read
     * by callback.
     */
    class Roll extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Draws the roll, shows its face in the colour of the player to move and hands the number to
     * handleDiceRoll. nextInt(6) + 1 gives 1 to 6, so each case below can occur; a colour outside
     * 0 to 3 leaves the previous image in place.
     */
    Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            int dice = mRandom.nextInt(6) + 1;
            // Colours follow Player.index, which parts from the list position after a removal.
            int colour = mGame.players.get(mGame.playerToMove).index;

            switch (dice) {
                case 1:
                    if (colour == 0) {
                        diceImageView.setImageResource(R.mipmap.dice_red_1);
                    } else if (colour == 1) {
                        diceImageView.setImageResource(R.mipmap.dice_green_1);
                    } else if (colour == 2) {
                        diceImageView.setImageResource(R.mipmap.dice_yellow_1);
                    } else if (colour == 3) {
                        diceImageView.setImageResource(R.mipmap.dice_black_1);
                    }
                    break;
                case 2:
                    if (colour == 0) {
                        diceImageView.setImageResource(R.mipmap.dice_red_2);
                    } else if (colour == 1) {
                        diceImageView.setImageResource(R.mipmap.dice_green_2);
                    } else if (colour == 2) {
                        diceImageView.setImageResource(R.mipmap.dice_yellow_2);
                    } else if (colour == 3) {
                        diceImageView.setImageResource(R.mipmap.dice_black_2);
                    }
                    break;
                case 3:
                    if (colour == 0) {
                        diceImageView.setImageResource(R.mipmap.dice_red_3);
                    } else if (colour == 1) {
                        diceImageView.setImageResource(R.mipmap.dice_green_3);
                    } else if (colour == 2) {
                        diceImageView.setImageResource(R.mipmap.dice_yellow_3);
                    } else if (colour == 3) {
                        diceImageView.setImageResource(R.mipmap.dice_black_3);
                    }
                    break;
                case 4:
                    if (colour == 0) {
                        diceImageView.setImageResource(R.mipmap.dice_red_4);
                    } else if (colour == 1) {
                        diceImageView.setImageResource(R.mipmap.dice_green_4);
                    } else if (colour == 2) {
                        diceImageView.setImageResource(R.mipmap.dice_yellow_4);
                    } else if (colour == 3) {
                        diceImageView.setImageResource(R.mipmap.dice_black_4);
                    }
                    break;
                case 5:
                    if (colour == 0) {
                        diceImageView.setImageResource(R.mipmap.dice_red_5);
                    } else if (colour == 1) {
                        diceImageView.setImageResource(R.mipmap.dice_green_5);
                    } else if (colour == 2) {
                        diceImageView.setImageResource(R.mipmap.dice_yellow_5);
                    } else if (colour == 3) {
                        diceImageView.setImageResource(R.mipmap.dice_black_5);
                    }
                    break;
                case 6:
                    if (colour == 0) {
                        diceImageView.setImageResource(R.mipmap.dice_red_6);
                    } else if (colour == 1) {
                        diceImageView.setImageResource(R.mipmap.dice_green_6);
                    } else if (colour == 2) {
                        diceImageView.setImageResource(R.mipmap.dice_yellow_6);
                    } else if (colour == 3) {
                        diceImageView.setImageResource(R.mipmap.dice_black_6);
                    }
                    break;
            }
            // The face is set before the move starts, so it stays visible while the pawn slides.
            handleDiceRoll(dice);
            return true;
        }
    };

    /**
     * Main-thread handler created with the activity; it times every pawn step, rule dialog and
     * turn change.
     */
    private Handler mAnimationHandler = new Handler();

    /**
     * Advances to the next seat modulo numberPlayers and skips each player whose skipTurn is set,
     * clearing that flag so the player loses one turn only. Example with 3 players, seat 0 to move
     * and seat 1 flagged: seat 1 is passed and cleared, seat 2 moves next. The loop ends because
     * each flag is cleared as it is passed.
     */
    private void updatePlayerToMove() {
        boolean skip;
        do {
            mGame.playerToMove = (mGame.playerToMove + 1) % mGame.numberPlayers;
            skip = mGame.players.get(mGame.playerToMove).skipTurn;
            if (skip) {
                mGame.players.get(mGame.playerToMove).skipTurn = false;
            }
        } while (skip);
        // The neutral dice switches to the new player's colour.
        resetDice();
    }

    /**
     * Shows the start rule text chosen by language and easy mode; OK only closes the dialog.
     */
    private void showStartDialog() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.dialog_rule);
        if (isRo) {
            if (mGame.isEasy) {
                ((TextView) dialog.findViewById(R.id.text)).setText(getText(R.string.rule0_easy_ro));
            } else {
                ((TextView) dialog.findViewById(R.id.text)).setText(getText(R.string.rule0_ro));
            }
        } else {
            if (mGame.isEasy) {
                ((TextView) dialog.findViewById(R.id.text)).setText(getText(R.string.rule0_easy));
            } else {
                ((TextView) dialog.findViewById(R.id.text)).setText(getText(R.string.rule0));
            }
        }
        ((ImageView) dialog.findViewById(R.id.image)).setImageResource(R.drawable.img0);
        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Lets the user pick 2 to 4 players, the language and easy mode before a new game. It cannot
     * be cancelled, so it closes only through OK or the language button, which reopens it.
     */
    private void showPickNumberPlayersDialog() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.dialog_num_players);
        if (isRo) {
            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.number_players_ro);
            ((TextView) dialog.findViewById(R.id.original)).setText(R.string.original_ro);
            ((TextView) dialog.findViewById(R.id.easy)).setText(R.string.easy_ro);
            ((TextView) dialog.findViewById(R.id.easy_rules)).setText(R.string.easy_rules_ro);
        } else {
            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.number_players);
            ((TextView) dialog.findViewById(R.id.original)).setText(R.string.original);
            ((TextView) dialog.findViewById(R.id.easy)).setText(R.string.easy);
            ((TextView) dialog.findViewById(R.id.easy_rules)).setText(R.string.easy_rules);
        }
        final CustomFontTextView nbPlayersTextView = (CustomFontTextView) dialog.findViewById(R.id.nbPlayers);
        // The count is read back from the text on each press and clamped: more stops at 4, less
        // stops at 2.
        dialog.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nbPlayers = getNbPlayersFromTextView(nbPlayersTextView);
                nbPlayers++;
                if (nbPlayers > 4) {
                    nbPlayers = 4;
                }
                nbPlayersTextView.setText(Integer.toString(nbPlayers));
            }
        });
        dialog.findViewById(R.id.less).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nbPlayers = getNbPlayersFromTextView(nbPlayersTextView);
                nbPlayers--;
                if (nbPlayers < 2) {
                    nbPlayers = 2;
                }
                nbPlayersTextView.setText(Integer.toString(nbPlayers));
            }
        });
        // initGame reads the easy setting from Utils, which the switch below writes on each
        // change.
        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int nbPlayers = getNbPlayersFromTextView(nbPlayersTextView);
                initGame(nbPlayers);
                showStartDialog();
            }
        });
        // Flips the stored language and shows this dialog again in it.
        dialog.findViewById(R.id.lang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                isRo = !isRo;
                Utils.setLang(MainActivity.this, isRo);
                showPickNumberPlayersDialog();
            }
        });
        // Checked means easy mode. The listener is attached before setChecked, so restoring the
        // stored value also writes it back through Utils.setEasy.
        SwitchCompat originalSwitch = (SwitchCompat) dialog.findViewById(R.id.original_switch);
        originalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.setEasy(MainActivity.this, isChecked);
            }
        });
        originalSwitch.setChecked(Utils.getEasy(this));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Integer.valueOf throws NumberFormatException if the trimmed text is not a number; the
     * buttons above write only Integer.toString values.
     */
    private int getNbPlayersFromTextView(CustomFontTextView nbPlayersTextView) {
        return Integer.valueOf(nbPlayersTextView.getText().toString().trim());
    }

    /**
     * Seats 0 and 1 are always created, seat 2 for three or more players and seat 3 only for
     * exactly four, so 5 would give three players; the dialog keeps the value within 2 to 4.
     * numberPlayers is set to the list size because updatePlayerToMove wraps with it.
     */
    private void initGame(int playersNum) {
        mGame = new Game();
        mGame.inProgress = true;
        mGame.isEasy = Utils.getEasy(this);
        mGame.players = new ArrayList<>();
        mGame.players.add(new Player(0, 0, false));
        mGame.players.add(new Player(1, 0, false));
        if (playersNum >= 3) {
            mGame.players.add(new Player(2, 0, false));
        }
        if (playersNum == 4) {
            mGame.players.add(new Player(3, 0, false));
        }
        mGame.numberPlayers = mGame.players.size();
        mGame.playerToMove = 0;
    }

    /**
     * Maps a colour index to its pawn view; any other value falls back to red.
     */
    private View getView(int index) {
        switch (index) {
            case 0:
                return redView;
            case 1:
                return greenView;
            case 2:
                return yellowView;
            case 3:
                return blackView;
        }
        return redView;
    }

    /**
     * Removes every pawn and adds it again at the start stack, since addView throws if a view
     * already has a parent. The stack sits on the left edge, a third of a piece off screen, with
     * pawns two thirds of a piece apart around mid-height. Example with pieceSize 90 and height
     * 1080: left margin -30, tops 405, 465, 525 and 585.
     */
    private void resetPieces() {
        resetPiece(redView);
        resetPiece(greenView);
        resetPiece(yellowView);
        resetPiece(blackView);

        initPiece(redView, -pieceSize / 3, mDisplayHeight / 2 - pieceSize - pieceSize / 2);
        initPiece(greenView, -pieceSize / 3, mDisplayHeight / 2 - pieceSize / 3 - pieceSize / 2);
        initPiece(yellowView, -pieceSize / 3, mDisplayHeight / 2 + pieceSize / 3 - pieceSize / 2);
        initPiece(blackView, -pieceSize / 3, mDisplayHeight / 2 + pieceSize - pieceSize / 2);
    }

    /**
     * Shows the undecorated dice in the colour of the player to move. Red is used when no game is
     * running or no player is left.
     */
    private void resetDice() {
        if (mGame == null || !mGame.inProgress || mGame.players.isEmpty()) {
            diceImageView.setImageResource(R.mipmap.dice_red_three_d);
            return;
        }
        switch (mGame.players.get(mGame.playerToMove).index) {
            case 0:
                diceImageView.setImageResource(R.mipmap.dice_red_three_d);
                break;
            case 1:
                diceImageView.setImageResource(R.mipmap.dice_green_three_d);
                break;
            case 2:
                diceImageView.setImageResource(R.mipmap.dice_yellow_three_d);
                break;
            case 3:
                diceImageView.setImageResource(R.mipmap.dice_black_three_d);
                break;
            default:
                diceImageView.setImageResource(R.mipmap.dice_red_three_d);
        }
    }

    /**
     * On the first call from initUI the pawns are not yet in rootView, and removeView leaves the
     * layout unchanged.
     */
    private void resetPiece(View pieceView) {
        if (pieceView != null) {
            rootView.removeView(pieceView);
        }
    }

    /**
     * Gives the pawn a fixed pieceSize square at the given margins and attaches it; the view must
     * not already have a parent.
     */
    private void initPiece(View pieceView, int marginLeft, int marginTop) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                pieceSize, pieceSize);
        layoutParams.leftMargin = marginLeft;
        layoutParams.topMargin = marginTop;
        layoutParams.bottomMargin = -pieceSize;
        layoutParams.rightMargin = -pieceSize;
        pieceView.setLayoutParams(layoutParams);

        rootView.addView(pieceView);
    }

    /**
     * Same layout as initPiece but without addView, for a pawn that is already in rootView.
     */
    private void movePieceBackToStack(View pieceView, int marginLeft,int marginTop) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                pieceSize, pieceSize);
        layoutParams.leftMargin = marginLeft;
        layoutParams.topMargin = marginTop;
        layoutParams.bottomMargin = -pieceSize;
        layoutParams.rightMargin = -pieceSize;
        pieceView.setLayoutParams(layoutParams);
    }

    /**
     * Sets up the sound pool once per activity: API 21 and later use SoundPool.Builder with
     * sonification attributes, older devices go through PreLollipopSoundPool. The returned sound
     * id is what a dice tap plays.
     */
    @SuppressWarnings("deprecation")
    private void initSound() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            mDiceSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            mDiceSoundPool = PreLollipopSoundPool.NewSoundPool();
        }
        mDiceSoundId = mDiceSoundPool.load(this, R.raw.shake_dice, 1);
    }

    /**
     * Slides a pawn to the given margins after delayMs. The params are read when the step runs,
     * not when it is scheduled, so each step starts where the previous one ended. Left and top
     * margins are driven by two ValueAnimators that share that params object and start together,
     * giving a straight 300 ms move.
     */
    private void animatePiece(final View pieceView, final int marginLeft,
                              final int marginTop, int delayMs) {
        mAnimationHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                final RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) pieceView.getLayoutParams();

                final ValueAnimator animatorLeft = ValueAnimator.ofInt(layoutParams.leftMargin, marginLeft);
                animatorLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                        int animatedValueLeft = (int) updatedAnimation.getAnimatedValue();
                        layoutParams.leftMargin = animatedValueLeft;
                        pieceView.requestLayout();
                    }
                });
                animatorLeft.setDuration(PIECE_MOVE_TIME_MS);

                final ValueAnimator animatorTop = ValueAnimator.ofInt(layoutParams.topMargin, marginTop);
                animatorTop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                        int animatedValueTop = (int) updatedAnimation.getAnimatedValue();
                        layoutParams.topMargin = animatedValueTop;
                        pieceView.requestLayout();
                    }
                });
                animatorTop.setDuration(PIECE_MOVE_TIME_MS);

                animatorLeft.start();
                animatorTop.start();
            }
        }, delayMs);
    }

    /**
     * Status bar height in pixels, set in initUI; 0 when the system dimension is not found.
     */
    int statusBarHeight;

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it
     * is missing, which leaves the result at 0.
     */
    private int statusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same lookup for navigation_bar_height, with 0 as the fallback.
     */
    private int navigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Design space the square coordinates are written in: a 2048 by 1536 canvas holding a 1995 by
     * 1536 board.
     */
    int dDisplayWidth = 2048;
    int dDisplayHeight = 1536;

    int dBoardHeight = 1536;
    int dBoardWidth = 1995;

    /**
     * Horizontal offset of the board in design space: (2048 - 1995) / 2 = 26 with integer
     * division.
     */
    int dBoardX = (dDisplayWidth - dBoardWidth) / 2;
    int dBoardY = 0;

    /**
     * A board square in screen pixels; value is the square number, 1 to 65.
     */
    class Position {
        public int x, y, value;

        public Position(int x, int y, int v) {
            this.x = x;
            this.y = y;
            this.value = v;
        }
    }

    /**
     * Holds squares in order, so the square numbered n is at index n - 1; buildPath relies on
     * that.
     */
    private ArrayList<Position> allPositions = new ArrayList<>();

    /**
     * Fills allPositions with the 65 squares, converting design coordinates through getPosition,
     * so it must run after the display size is known. Square 65 is the last one, and reaching it
     * ends the game.
     */
    private void calculatePositions() {
        allPositions = new ArrayList<Position>();

        allPositions.add(getPosition(158, 1369, 1));
        allPositions.add(getPosition(448, 1379, 2));
        allPositions.add(getPosition(583, 1380, 3));
        allPositions.add(getPosition(743, 1242, 4));
        allPositions.add(getPosition(909, 1404, 5));
        allPositions.add(getPosition(1042, 1420, 6));
        allPositions.add(getPosition(1157, 1389, 7));
        allPositions.add(getPosition(1317, 1357, 8));
        allPositions.add(getPosition(1412, 1193, 9));
        allPositions.add(getPosition(1527, 1151, 10));
        allPositions.add(getPosition(1704, 1142, 11));
        allPositions.add(getPosition(1802, 1035, 12));
        allPositions.add(getPosition(1812, 875, 13));
        allPositions.add(getPosition(1841, 754, 14));
        allPositions.add(getPosition(1842, 635, 15));
        allPositions.add(getPosition(1816, 514, 16));
        allPositions.add(getPosition(1773, 400, 17));
        allPositions.add(getPosition(1727, 277, 18));
        allPositions.add(getPosition(1680, 144, 19));
        allPositions.add(getPosition(1471, 196, 20));
        allPositions.add(getPosition(1388, 139, 21));
        allPositions.add(getPosition(1266, 46, 22));
        allPositions.add(getPosition(1127, 40, 23));
        allPositions.add(getPosition(984, 186, 24));
        allPositions.add(getPosition(844, 15, 25));
        allPositions.add(getPosition(701, 11, 26));
        allPositions.add(getPosition(555, 36, 27));
        allPositions.add(getPosition(468, 267, 28));
        allPositions.add(getPosition(353, 282, 29));
        allPositions.add(getPosition(178, 311, 30));
        allPositions.add(getPosition(193, 461, 31));

        allPositions.add(getPosition(83, 567, 32));
        allPositions.add(getPosition(91, 750, 33));
        allPositions.add(getPosition(109, 888, 34));
        allPositions.add(getPosition(282, 880, 35));
        allPositions.add(getPosition(338, 982, 36));
        allPositions.add(getPosition(471, 1010, 37));
        allPositions.add(getPosition(580, 1109, 38));
        allPositions.add(getPosition(728, 1028, 39));
        allPositions.add(getPosition(879, 1027, 40));
        allPositions.add(getPosition(1027, 997, 41));
        allPositions.add(getPosition(1128, 971, 42));
        allPositions.add(getPosition(1376, 1096, 43));
        allPositions.add(getPosition(1394, 955, 44));
        allPositions.add(getPosition(1550, 914, 45));
        allPositions.add(getPosition(1485, 787, 46));
        allPositions.add(getPosition(1610, 647, 47));
        allPositions.add(getPosition(1452, 585, 48));
        allPositions.add(getPosition(1406, 490, 49));
        allPositions.add(getPosition(1348, 302, 50));
        allPositions.add(getPosition(1188, 298, 51));
        allPositions.add(getPosition(1016, 307, 52));
        allPositions.add(getPosition(881, 282, 53));
        allPositions.add(getPosition(757, 256, 54));
        allPositions.add(getPosition(590, 335, 55));
        allPositions.add(getPosition(511, 498, 56));
        allPositions.add(getPosition(302, 614, 57));
        allPositions.add(getPosition(469, 700, 58));
        allPositions.add(getPosition(570, 768, 59));
        allPositions.add(getPosition(689, 871, 60));
        allPositions.add(getPosition(837, 923, 61));
        allPositions.add(getPosition(990, 875, 62));
        allPositions.add(getPosition(1132, 871, 63));
        allPositions.add(getPosition(1225, 768, 64));

        allPositions.add(getPosition(1046, 647, 65));
    }

    /**
     * Plays the path one square at a time, step i starting i * 350 ms after the call. If the last
     * square is 65, the end dialog is scheduled for when the last step has finished: a 4-step path
     * opens it after 1400 ms. The path must not be empty.
     */
    private void animatePiece(final View view, Path path) {
        for (int i = 0; i < path.path.size(); i++) {
            animatePiece(view, path.path.get(i).x, path.path.get(i).y, i * 350);
        }
        if (path.path.get(path.path.size() - 1).value == 65) {
            handleRuleEnd(path.path.size() * 350);
        }
    }

    /**
     * Scales a design coordinate to the screen. The board fills the display height, its width is
     * height * 3516 / 2706 and it is centred horizontally; x first loses the 26 px design offset.
     * Example on 1920 by 1080: width 1403, bX 258, so square 1 at (158, 1369) lands at (350, 962).
     */
    private Position getPosition(int x, int y, int value) {
        int bHeight = mDisplayHeight;
        int bWidth = bHeight * 3516 / 2706;

        int bX = (mDisplayWidth - bWidth) / 2;
        int bY = 0;

        x = (((x - dBoardX) * bWidth / dBoardWidth) + bX);
        y = (((y - dBoardY) * bHeight / dBoardHeight) + bY);

        return new Position(x, y, value);
    }

    /**
     * Ordered squares a pawn visits; the last entry is where it stops.
     */
    class Path {
        public ArrayList<Position> path = new ArrayList<>();

        public Path(ArrayList<Position> path) {
            this.path = path;
        }
    }

    /**
     * Turns square numbers into screen positions. Each entry but the last is copied from
     * allPositions; the last is shifted down and right by 20 px for each player whose stored
     * position already equals that square, so pawns sharing a square do not cover each other
     * exactly. posEnd must hold at least one number from 1 to 65.
     */
    private Path buildPath(int[] posEnd) {
        ArrayList<Position> path = new ArrayList<>();
        int i;
        for (i = 0; i < posEnd.length - 1; i++) {
            path.add(new Position(allPositions.get(posEnd[i] - 1).x, allPositions.get(posEnd[i] - 1).y, allPositions.get(posEnd[i] - 1).value));
        }
        int x = allPositions.get(posEnd[i] - 1).x;
        int y = allPositions.get(posEnd[i] - 1).y;

        int value = allPositions.get(posEnd[i] - 1).value;
        // handleDiceRoll calls this before storing the mover's new position, so the mover is not
        // counted there; showResumeDialog calls it after positions are set, so each pawn counts
        // itself and is shifted at least 20 px.
        int playersOnSquare = 0;
        for (Player player : mGame.players) {
            if (player.position == value) {
                playersOnSquare++;
            }
        }
        int offset = 20 * playersOnSquare;
        path.add(new Position(x + offset, y + offset, value));
        return new Path(path);
    }

    /**
     * Moves the current player by roll. Outside easy mode a player still at square 0 moves only on
     * a 1; in easy mode, or once on the board, every roll moves. Otherwise the turn passes after
     * 700 ms with no move.
     */
    private void handleDiceRoll(int roll) {
        if (!MANUAL_MODE_ENABLED && (mGame.isEasy || mGame.players.get(mGame.playerToMove).position > 0 || (!mGame.isEasy && roll == 1))) {
            // Lists every square passed, bouncing back from 65: from 62 with a 5 the steps are 63,
            // 64, 65, 64, 63.
            int[] posEnd = new int[roll];
            for (int i = 0; i < roll; i++) {
                posEnd[i] = mGame.players.get(mGame.playerToMove).position + 1 + i;
                if (posEnd[i] > 65) {
                    int more = posEnd[i] - 65;
                    posEnd[i] = 65 - more;
                }
            }

            final View passedView = getView(mGame.players.get(mGame.playerToMove).index);

            Path path = buildPath(posEnd);
            animatePiece(passedView, path);

            // The stop square uses the same bounce, so it equals the last path step; it is stored
            // before handleRule so later lookups see the new position.
            int posEndFinal = mGame.players.get(mGame.playerToMove).position + roll;
            if (posEndFinal > 65) {
                int more = posEndFinal - 65;
                posEndFinal = 65 - more;
            }
            mGame.players.get(mGame.playerToMove).position = posEndFinal;
            // handleRule waits roll * 350 ms, which is when the last step of this move starts.
            handleRule(roll, posEndFinal);
        } else {
            mAnimationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rolling = false;
                    updatePlayerToMove();
                }
            }, 700);
        }
    }

    /**
     * Applies the rule of the landing square. Squares 5, 52 and 60 skip the next turn; 10, 14, 18,
     * 28, 33, 39, 43, 47, 55, 58 and 64 send the pawn to another square; 24 sends it to 1 in easy
     * mode and removes the player otherwise. Any other square, 65 included, only passes the turn.
     * Each branch waits roll * 350 ms so it lines up with the end of the move.
     */
    private void handleRule(final int roll, final int position) {
        switch (position) {
            case 5:
            case 52:
            case 60:
                handleRuleSkip(position, roll);
                break;
            case 10:
            case 14:
            case 18:
                // Targets: 10 to 1, 14 to 17, 18 to 15.
                handleRuleMove(position, roll, position == 10 ? 1 : position == 14 ? 17 : position == 18 ? 15 : 0);
                break;
            case 28:
            case 33:
            case 39:
            case 43:
            case 47:
            case 55:
            case 58:
            case 64:
                // Targets: 28 to 27, 33 to 40, 39 to 34, 43 to 46, 47 to 46; when this gives 0 the
                // second lookup covers 55 to 51, 58 to 61 and 64 to 65.
                int moveTo = position == 28 ? 27 : position == 33 ? 40 : position == 39 ? 34 : position == 43 ? 46 : position == 47 ? 46 : 0;
                if (moveTo == 0) {
                    moveTo = position == 55 ? 51 : position == 58 ? 61 : position == 64 ? 65 : 0;
                }
                handleRuleMove(position, roll, moveTo);
                break;
            case 24:
                if (mGame.isEasy) {
                    handleRuleMove(position, roll, 1);
                } else {
                    handleRemovePlayer(position, roll);
                }
                break;
            default:
                // Clearing rolling here is what lets the next player tap the dice.
                mAnimationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rolling = false;
                        updatePlayerToMove();
                    }
                }, roll * 350);

                break;
        }
    }

    /**
     * After ms, shows the final dialog and marks the game as no longer in progress, so onPause
     * clears the saved game and resetDice falls back to red. OK resets the board and offers a new
     * game. The default branch of handleRule still passes the turn meanwhile.
     */
    private void handleRuleEnd(long ms) {
        mAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = isRo ? getStartEndDialog(R.drawable.img65, R.string.rule65_ro) : getStartEndDialog(R.drawable.img65, R.string.rule65);
                dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        resetDice();
                        resetPieces();
                        showPlayAgainDialog();
                    }
                });
                dialog.show();
                mGame.inProgress = false;
            }
        }, ms);
    }

    /**
     * After the move, shows the square's dialog; on OK the current player is flagged to skip their
     * next turn and the turn passes. The flag is set before updatePlayerToMove, which clears it
     * only when play comes round to that player.
     */
    private void handleRuleSkip(final int rulePosition, final int roll) {
        mAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = getDialogForRule(rulePosition);
                dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mGame.players.get(mGame.playerToMove).skipTurn = true;
                        rolling = false;
                        updatePlayerToMove();
                    }
                });
                dialog.show();
            }
        }, roll * 350);

    }

    /**
     * After the move, shows the square's dialog; on OK the pawn slides in one step to position,
     * the stored position is updated and the turn passes 350 ms later. The rule of the target
     * square is not applied, but reaching 65 this way still opens the end dialog through
     * animatePiece.
     */
    private void handleRuleMove(final int rulePosition, final int roll, final int position) {
        mAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = getDialogForRule(rulePosition);
                dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        final View passedView = getView(mGame.players.get(mGame.playerToMove).index);

                        int[] posEnd = {position};
                        Path path = buildPath(posEnd);
                        animatePiece(passedView, path);

                        mGame.players.get(mGame.playerToMove).position = position;
                        mAnimationHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rolling = false;
                                updatePlayerToMove();
                            }
                        }, 350);

                    }
                });
                dialog.show();
            }
        }, roll * 350);
    }

    /**
     * Non-easy square 24: on OK the pawn returns to its stack slot and the player leaves the list.
     */
    private void handleRemovePlayer(final int rulePosition, final int roll) {
        mAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = getDialogForRule(rulePosition);
                dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        int colour = mGame.players.get(mGame.playerToMove).index;
                        // Stack coordinates match those used in resetPieces for the same colour.
                        if (colour == 0) {
                            movePieceBackToStack(redView, -pieceSize / 3, mDisplayHeight / 2 - pieceSize - pieceSize / 2);
                        } else if (colour == 1) {
                            movePieceBackToStack(greenView, -pieceSize / 3, mDisplayHeight / 2 - pieceSize / 3 - pieceSize / 2);
                        } else if (colour == 2) {
                            movePieceBackToStack(yellowView, -pieceSize / 3, mDisplayHeight / 2 + pieceSize / 3 - pieceSize / 2);
                        } else {
                            movePieceBackToStack(blackView, -pieceSize / 3, mDisplayHeight / 2 + pieceSize - pieceSize / 2);
                        }

                        mGame.players.remove(mGame.playerToMove);
                        mGame.numberPlayers = mGame.players.size();

                        // Only an empty list ends the game here; with one player left, turns keep
                        // going to that player.
                        if (mGame.numberPlayers == 0) {
                            rolling = false;
                            resetDice();
                            resetPieces();
                            showPlayAgainDialog();
                        } else {
                            // After remove, later players shift down one index, so stepping back
                            // one lets the + 1 in updatePlayerToMove land on the player who moved
                            // into this seat. Example with 3 players: removing seat 0 gives -1,
                            // wrapped to 1, and the update gives (1 + 1) % 2 = 0, the former seat
                            // 1.
                            mGame.playerToMove--;
                            if (mGame.playerToMove == -1) {
                                mGame.playerToMove = mGame.players.size() - 1;
                            }
                            rolling = false;
                            updatePlayerToMove();
                        }
                    }
                });
                dialog.show();
            }
        }, roll * 350);
    }

    /**
     * Builds a non-cancelable rule dialog for a square: text chosen by language, and for 24 also
     * by easy mode, plus the square's image. Any other number falls back to square 5's text and
     * image. The caller attaches the OK listener and shows it.
     */
    private Dialog getDialogForRule(int rule) {
        int text, image;
        switch (rule) {
            case 5:
                text = isRo ? R.string.rule5_ro : R.string.rule5;
                image = R.drawable.img5;
                break;
            case 10:
                text = isRo ? R.string.rule10_ro : R.string.rule10;
                image = R.drawable.img10;
                break;
            case 14:
                text = isRo ? R.string.rule14_ro : R.string.rule14;
                image = R.drawable.img14;
                break;
            case 18:
                text = isRo ? R.string.rule18_ro : R.string.rule18;
                image = R.drawable.img18;
                break;
            case 24:
                text = (mGame.isEasy ? (isRo ? R.string.rule24_easy_ro : R.string.rule24_easy) : (isRo ? R.string.rule24_ro : R.string.rule24));
                image = R.drawable.img24;
                break;
            case 28:
                text = isRo ? R.string.rule28_ro : R.string.rule28;
                image = R.drawable.img28;
                break;
            case 33:
                text = isRo ? R.string.rule33_ro : R.string.rule33;
                image = R.drawable.img33;
                break;
            case 39:
                text = isRo ? R.string.rule39_ro : R.string.rule39;
                image = R.drawable.img39;
                break;
            case 43:
                text = isRo ? R.string.rule43_ro : R.string.rule43;
                image = R.drawable.img43;
                break;
            case 47:
                text = isRo ? R.string.rule47_ro : R.string.rule47;
                image = R.drawable.img47;
                break;
            case 52:
                text = isRo ? R.string.rule52_ro : R.string.rule52;
                image = R.drawable.img52;
                break;
            case 55:
                text = isRo ? R.string.rule55_ro : R.string.rule55;
                image = R.drawable.img55;
                break;
            case 58:
                text = isRo ? R.string.rule58_ro : R.string.rule58;
                image = R.drawable.img58;
                break;
            case 60:
                text = isRo ? R.string.rule60_ro : R.string.rule60;
                image = R.drawable.img60;
                break;
            case 64:
                text = isRo ? R.string.rule64_ro : R.string.rule64;
                image = R.drawable.img64;
                break;
            case 65:
                text = isRo ? R.string.rule65_ro : R.string.rule65;
                image = R.drawable.img65;
                break;
            default:
                text = isRo ? R.string.rule5_ro : R.string.rule5;
                image = R.drawable.img5;
        }
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.dialog_rule);
        ((TextView) dialog.findViewById(R.id.text)).setText(getText(text));
        ((ImageView) dialog.findViewById(R.id.image)).setImageResource(image);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Like getDialogForRule but with the start and end layout; the caller sets the OK listener.
     */
    private Dialog getStartEndDialog(int image, int text) {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.dialog_start_end);
        ((TextView) dialog.findViewById(R.id.text)).setText(getText(text));
        ((ImageView) dialog.findViewById(R.id.image)).setImageResource(image);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Play-again dialog with its text and both button labels in the chosen language.
     */
    private Dialog getPlayAgainDialog() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.dialog_play_again);
        if (isRo) {
            ((CustomFontTextView) dialog.findViewById(R.id.text)).setText(R.string.play_again_ro);
            ((CustomFontTextView) dialog.findViewById(R.id.dialogButtonOK)).setText(R.string.ok_ro);
            ((CustomFontTextView) dialog.findViewById(R.id.dialogButtonExit)).setText(R.string.exit_ro);
        } else {
            ((CustomFontTextView) dialog.findViewById(R.id.text)).setText(R.string.play_again);
            ((CustomFontTextView) dialog.findViewById(R.id.dialogButtonOK)).setText(R.string.ok);
            ((CustomFontTextView) dialog.findViewById(R.id.dialogButtonExit)).setText(R.string.exit);
        }
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Resume dialog with its text and yes and no labels in the chosen language.
     */
    private Dialog getResumeGameDialog() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.dialog_resume_game);
        if (isRo) {
            ((CustomFontTextView) dialog.findViewById(R.id.text)).setText(R.string.resume_game_ro);
            ((CustomFontTextView) dialog.findViewById(R.id.dialogButtonYes)).setText(R.string.yes_ro);
            ((CustomFontTextView) dialog.findViewById(R.id.dialogButtonNo)).setText(R.string.no_ro);
        } else {
            ((CustomFontTextView) dialog.findViewById(R.id.text)).setText(R.string.resume_game);
            ((CustomFontTextView) dialog.findViewById(R.id.dialogButtonYes)).setText(R.string.yes);
            ((CustomFontTextView) dialog.findViewById(R.id.dialogButtonNo)).setText(R.string.no);
        }
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * OK goes back to choosing players, which creates a new game; exit finishes the activity.
     */
    private void showPlayAgainDialog() {
        final Dialog dialog = getPlayAgainDialog();
        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showPickNumberPlayersDialog();
            }
        });
        dialog.findViewById(R.id.dialogButtonExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Offers to continue a saved game. Yes places each pawn that has left the start on its stored
     * square with a single-step path, then shows the dice for the player to move; pawns still at 0
     * stay on the stack set up in initUI. No drops the game and asks for a new one.
     */
    private void showResumeDialog() {
        final Dialog dialog = getResumeGameDialog();
        dialog.findViewById(R.id.dialogButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                for (Player player : mGame.players) {
                    if (player.position > 0) {
                        int[] posEnd = {player.position};
                        animatePiece(getView(player.index), buildPath(posEnd));
                    }
                }
                resetDice();
            }
        });
        dialog.findViewById(R.id.dialogButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With the game dropped, onPause stores none if the activity is paused before a
                // new game starts.
                mGame = null;
                showPickNumberPlayersDialog();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }
}
