/*
 * Runs one game session on a canvas: init builds the background figure, game field, score bar,
 * off-screen images and looping MIDI song, and picks the starting level from the application's
 * game mode. update turns raw key states into newly pressed keys and advances a vertical blend
 * that also sets the music volume. It then steps a state machine through level loading, countdown,
 * play, continue prompts, level and game completion, pictures and exit dialogs with optional
 * saving. render reads the same m_State to choose the field, cover blocks and status text to draw.
 * Negating m_BlendSpeed starts a blend-out; when m_BlendPos reaches zero, update releases
 * everything and makes a new Menu current, passing the score when m_GameEndWithScore is set.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Relies on inherited getKeyStates, getGraphicsContext, translateX, translateY, drawString,
 * drawBlendEffect and flushGraphics, which are called here without being defined.
 */
public class Game extends LineOutCanvas {
    /*------------------------------------------------------------------------*/

    private static final int STATE_LOADINGLEVEL = 0;
    private static final int STATE_LEVELREADY = 1;
    private static final int STATE_COUNTDOWN = 2;
    private static final int STATE_PLAYING = 3;
    /**
     * The continue prompt has one state per highlighted option: in CONTINUEYES fire reloads the
     * level, in CONTINUENO fire leaves for the menu, and left or right toggles between the two.
     */
    private static final int STATE_CONTINUEYES = 4;
    private static final int STATE_CONTINUENO = 5;
    private static final int STATE_GAMEOVER = 6;
    private static final int STATE_SHOWPICTURE = 7;
    /**
     * The picture shown between levels; the GAMEEND variant follows game completion, and fire
     * there leaves for the menu instead of loading a level.
     */
    private static final int STATE_SHOWPICTURE_GAMEEND = 8;
    private static final int STATE_LEVELCOMPLETE = 9;
    private static final int STATE_GAMECOMPLETE = 10;
    private static final int STATE_DEMOCOMPLETE = 11;
    /**
     * Exit dialogs also use one state per highlighted option. The YESNO pair is offered when there
     * is nothing new to save or the mode is neither normal nor saved-game. The YESNOSAVE trio is
     * offered otherwise.
     */
    private static final int STATE_EXITGAMEYESNO_YES = 12;
    private static final int STATE_EXITGAMEYESNO_NO = 13;
    private static final int STATE_EXITGAMEYESNOSAVE_YES = 14;
    private static final int STATE_EXITGAMEYESNOSAVE_NO = 15;
    private static final int STATE_EXITGAMEYESNOSAVE_SAVE = 16;

    /*------------------------------------------------------------------------*/
    
    private BackgroundFigure    m_BackgroundFigure;
    private GameField           m_GameField;
    private ScoreBar            m_ScoreBar;

    /*------------------------------------------------------------------------*/

    private byte                m_State;
    /**
     * Level number passed to GameField.loadLevel; random mode picks it from 1 to 36.
     */
    private byte                m_Level;
    /**
     * Levels finished in this session; a saved game starts it at the saved level minus one. It
     * drives the unlocks at 12, 24 and 36, the background frame advance and the demo end at 6.
     */
    private byte                m_PlayedLevels;
    /**
     * Shared counter: in STATE_COUNTDOWN it counts down from three frame-rate periods, and in the
     * completion states it cycles upward from 0 so render can alternate messages.
     */
    private byte                m_CountDown;
    /**
     * Key bits seen in the previous update, used to turn held keys into single presses.
     */
    private int                 m_KeysOld;

    private Random              m_Random;

    /**
     * Set only on game over or game completion in normal or saved-game mode; it makes the teardown
     * open the menu with the player's score.
     */
    private boolean             m_GameEndWithScore;

    /*------------------------------------------------------------------------*/

    private int                 m_BlendPos;
    /**
     * Signed step added to m_BlendPos on each update. A positive step blends in, and negating it
     * starts the blend-out that ends with the switch to the menu.
     */
    private int                 m_BlendSpeed;
    
    /**
     * Set by hideNotify so that the next update in STATE_PLAYING opens an exit dialog, as if pound
     * or star had been pressed.
     */
    private boolean             m_DoExit;

    /*------------------------------------------------------------------------*/

    private Image               m_FigureImage;
    /**
     * m_FigureImage holds the background picture, painted once per level; m_FigureFieldImage holds
     * the field composed over it each frame. Both are drawn into through the matching Graphics
     * fields.
     */
    private Image               m_FigureFieldImage;
    private Graphics            m_FigureGraphics;
    private Graphics            m_FigureFieldGraphics;

    /*------------------------------------------------------------------------*/
    
    private javax.microedition.media.Player m_MidiSong;
    /**
     * Volume of m_MidiSong, set on each update; it is null once the session is torn down.
     */
    private VolumeControl       m_MidiVolume;

    /*------------------------------------------------------------------------*/
    
    public Game() {
    }

    /*------------------------------------------------------------------------*/

    public void init() {
        // The whole setup sits in one try block, so an exception stops setup at that point and is
        // only printed; update and render test their objects for null before use.
        super.init();

        try {
            LineOut lineOutAppl = (LineOut)Application.getCurrent();

            // The canvas currently shown on the display supplies the clip width used to size the
            // off-screen images.
            LineOutCanvas canvas = (LineOutCanvas)Display.getDisplay(lineOutAppl).getCurrent();
            
            /*------------------------------------------------------------------------*/

            m_BackgroundFigure  = new BackgroundFigure();

            m_GameField         = new GameField();
            
            m_ScoreBar          = new ScoreBar();

            /*------------------------------------------------------------------------*/
            
            m_State             = STATE_LOADINGLEVEL;
            // Seeding with the keys already held means a key still down from the menu is not read
            // as a new press.
            m_KeysOld           = getKeyStates();

            m_Random            = new Random();

            m_GameEndWithScore  = false;

            /*------------------------------------------------------------------------*/

            m_BlendPos          = 0;
            // The blend starts at 0 and grows by 4 per update, so the screen blends in and keys
            // are ignored until m_BlendPos passes the clip height.
            m_BlendSpeed        = 4;
            
            m_DoExit            = false;

            /*------------------------------------------------------------------------*/

            int blockSize = canvas.getGraphicsContext().getClipWidth()/m_GameField.getFieldWidth();

            // blockSize is the clip width divided by the field width, rounded down. A 176-pixel
            // clip and a 16-block field give 11-pixel blocks and a 176-pixel-wide image; other
            // widths leave a few spare pixels.
            m_FigureImage           = Image.createImage(blockSize*m_GameField.getFieldWidth(), blockSize*m_GameField.getFieldHeight());
            m_FigureFieldImage      = Image.createImage(blockSize*m_GameField.getFieldWidth(), blockSize*m_GameField.getFieldHeight());

            m_FigureGraphics        = m_FigureImage.getGraphics();
            m_FigureFieldGraphics   = m_FigureFieldImage.getGraphics();

            /*------------------------------------------------------------------------*/

            // Starting level depends on the game mode
            switch (lineOutAppl.gameMode()) {
                // Normal mode starts at level 1 with nothing played. The figure modes start at 1,
                // 13 and 25, so each plays its own run of 12 levels.
                case LineOut.MODE_NORMAL:
                    m_Level         = 1;
                    m_PlayedLevels  = 0;
                    
                    break;
                    
                case LineOut.MODE_SAVEDGAME:
                    // Continue from the saved level
                    m_Level         = (byte)lineOutAppl.savedLevel();
                    // Counting the earlier levels as played keeps the 12, 24 and 36 thresholds in
                    // line with the level number; saved level 13 gives 12 played levels.
                    m_PlayedLevels  = (byte)(m_Level - 1);

                    m_GameField.getPlayer().setLives(lineOutAppl.savedLives());
                    
                    break;
                    
                case LineOut.MODE_FIGURE1:
                    m_Level         = 1;
                    m_PlayedLevels  = 0;
                    
                    break;
                    
                case LineOut.MODE_FIGURE2:
                    m_Level         = 13;
                    m_PlayedLevels  = 0;
                    
                    break;
                    
                case LineOut.MODE_FIGURE3:
                    m_Level         = 25;
                    m_PlayedLevels  = 0;
                    
                    break;

                // currentTimeMillis is non-negative, so %36 + 1 yields levels 1 to 36; random mode
                // picks again the same way after each completed level.
                case LineOut.MODE_RANDOM:
                    // Random level
                    m_Level         = (byte)(System.currentTimeMillis()%36 + 1);
                    m_PlayedLevels  = 0;

                    break;
            }

            /*------------------------------------------------------------------------*/

            // Create & start background music
            m_MidiSong = Manager.createPlayer(getClass().getResourceAsStream("/song_ingame.mid"), "audio/midi");

            // realize comes before getControl so the VolumeControl can be obtained, and a loop
            // count of -1 repeats the song without end.
            m_MidiSong.realize();
            m_MidiSong.setLoopCount(-1); // Loop
            
            m_MidiVolume = (VolumeControl)m_MidiSong.getControl("VolumeControl");
            // Volume starts at zero, and update raises it with the blend position, which gives a
            // fade-in.
            m_MidiVolume.setLevel(0);
            
            m_MidiSong.start();
            
            // In SOUND0 mode the player is still created but stopped at once; showNotify starts
            // any existing player again.
            if (lineOutAppl.soundMode() == LineOut.MODE_SOUND0) {
                m_MidiSong.stop();
            }

            /*------------------------------------------------------------------------*/
        } catch (Exception e) { e.printStackTrace(); }

    }

    /*------------------------------------------------------------------------*/

    public boolean update() {
        // update returns true on every path. The null test skips all work after teardown has
        // released these objects.
        if ((m_BackgroundFigure != null) && (m_GameField != null) && (m_ScoreBar != null)) {
            /*------------------------------------------------------------------------*/

            int keys = getKeyStates();
            
            // Keeps only newly pressed keys by removing bits that were set both last update and
            // now. Previous 0b0110 and current 0b0011 give held 0b0010 and keys 0b0001; m_KeysOld
            // then keeps the full current state for the next call.
            m_KeysOld &= keys;

            int heldKeys = m_KeysOld;
            m_KeysOld    = keys;
            keys        ^= heldKeys;
            
            /*------------------------------------------------------------------------*/

            LineOut lineOutAppl = (LineOut)Application.getCurrent();

            Player player = m_GameField.getPlayer();
            
            Graphics graphics = getGraphicsContext();

            /*------------------------------------------------------------------------*/

            if (m_MidiVolume != null) {
                // Volume follows the blend position, capped at ten times the sound mode, so it
                // fades in with the screen and fades out as m_BlendPos falls during a blend-out.
                m_MidiVolume.setLevel(Math.min(m_BlendPos, lineOutAppl.soundMode()*10));
            }

            /*------------------------------------------------------------------------*/
            // Advance blend effect

            m_BlendPos += m_BlendSpeed;
            
            // While a blend is in progress, keys are cleared. Once m_BlendPos passes the clip
            // height plus the speed it is clamped there and input is accepted. With a negative
            // speed it falls until it reaches zero or below, which triggers the teardown.
            if (m_BlendPos > graphics.getClipHeight() + m_BlendSpeed) {
                m_BlendPos   = graphics.getClipHeight() + m_BlendSpeed;
            }
            else if (m_BlendPos <= 0) {
                /*------------------------------------------------------------------------*/

                try {
                    // Teardown closes the song and drops every large object before the menu is
                    // built. From then on update and render find null fields and do nothing.
                    if (m_MidiSong != null) {
                        m_MidiSong.close();
                    }
                    m_MidiSong = null;

                    m_MidiVolume = null;
                    
                    m_BackgroundFigure  = null;

                    m_GameField         = null;
                    
                    m_ScoreBar          = null;
                    
                    m_Random            = null;

                    m_FigureImage            = null;
                    m_FigureFieldImage       = null;

                    m_FigureGraphics         = null;
                    m_FigureFieldGraphics    = null;

                    /*------------------------------------------------------------------------*/

                    Menu menu = new Menu();
                    // The menu is made current before System.gc and before its init call. player
                    // was read before m_GameField was cleared, so its score can still be passed
                    // on.
                    menu.flushGraphics();
                    Display.getDisplay(lineOutAppl).setCurrent(menu);
                    
                    /*------------------------------------------------------------------------*/
                    
                    System.gc();
                    
                    if (m_GameEndWithScore) {
                        menu.init(player.getScore());
                    }
                    else {    
                        menu.init();
                    }

                    /*------------------------------------------------------------------------*/

                    lineOutAppl.resetFrameTimer();

                    // Returning here skips the state machine, whose objects are now null.
                    return true;
                } catch (Exception e) { e.printStackTrace(); }

                /*------------------------------------------------------------------------*/
            }
            else {
                // Ignore keys while blending
                keys = 0;
            }

            /*------------------------------------------------------------------------*/
            // Update stuff

            switch (m_State) {
                // Loading takes a single update: it loads the level, paints the background
                // picture, rebuilds the field image and moves on to LEVELREADY.
                case STATE_LOADINGLEVEL:
                    m_GameField.loadLevel(m_Level);
                    
                    m_State = STATE_LEVELREADY;

                    // Create background image
                    m_BackgroundFigure.paint(m_FigureGraphics, 0, 0);

                    // Create field image
                    m_GameField.paintField(m_FigureFieldGraphics, m_FigureImage);

                    lineOutAppl.resetFrameTimer();               // Restart frame timing after loading

                    break;

                case STATE_LEVELREADY:
                    // Fire arms a countdown of three frame-rate periods; at a frame rate of 15
                    // that is 45 updates.
                    if ((keys & KEYPRESSED_FIRE) != 0) {
                        m_State = STATE_COUNTDOWN;
                        m_CountDown = (byte)(3*lineOutAppl.getFrameRate());
                    }
                    
                    break;
                
                case STATE_COUNTDOWN:
                    // The countdown waits for the blend-in to finish, and returning here skips the
                    // rest of this update.
                    if (m_BlendPos < graphics.getClipHeight()) {
                        return true;
                    }
                    
                    m_CountDown--;
                    
                    // Play starts when the counter reaches zero, or when fire or one direction is
                    // the only new key. A direction pressed this way becomes the first direction,
                    // coded 8, 4, 2 and 1 for left, right, up and down.
                    if ((m_CountDown > 0) && (keys != KEYPRESSED_FIRE) && (keys != KEYPRESSED_LEFT) && (keys != KEYPRESSED_RIGHT) && (keys != KEYPRESSED_UP) && (keys != KEYPRESSED_DOWN)) {
                        break;
                    }
                    
                    m_State = STATE_PLAYING;

                    if (keys == KEYPRESSED_LEFT) {
                        player.setNextDirection(8);
                    }
                    if (keys == KEYPRESSED_RIGHT) {
                        player.setNextDirection(4);
                    }
                    if (keys == KEYPRESSED_UP) {
                        player.setNextDirection(2);
                    }
                    if (keys == KEYPRESSED_DOWN) {
                        player.setNextDirection(1);
                    }
                    
                    break;

                case STATE_PLAYING:
                    // Update
                    m_GameField.update();

                    // Check keys
                    if (((keys & (KEYPRESSED_POUND | KEYPRESSED_STAR)) != 0) || m_DoExit) {
                        // Clearing m_DoExit means a request from hideNotify opens only one dialog.
                        m_DoExit = false;
                        
                        // If the level and lives equal the stored ones, or the mode is neither
                        // normal nor saved-game, there is nothing to save, so the yes/no dialog
                        // opens with NO highlighted. Otherwise the save dialog opens with SAVE
                        // highlighted.
                        if (((m_Level == lineOutAppl.savedLevel()) && (player.getLives() == lineOutAppl.savedLives())) || ((lineOutAppl.gameMode() != LineOut.MODE_NORMAL) && (lineOutAppl.gameMode() != LineOut.MODE_SAVEDGAME))) {
                            m_State = STATE_EXITGAMEYESNO_NO;
                        }
                        else {
                            m_State = STATE_EXITGAMEYESNOSAVE_SAVE;
                        }
                    }

                    // Each direction bit is tested on its own. When two directions are newly
                    // pressed in one update, the later call wins, in the order down, up, right,
                    // left.
                    if ((keys & KEYPRESSED_LEFT) != 0) {
                        player.setNextDirection(8);
                    }
                    if ((keys & KEYPRESSED_RIGHT) != 0) {
                        player.setNextDirection(4);
                    }
                    if ((keys & KEYPRESSED_UP) != 0) {
                        player.setNextDirection(2);
                    }
                    if ((keys & KEYPRESSED_DOWN) != 0) {
                        player.setNextDirection(1);
                    }

                    // Player dead ?
                    if (player.isDead()) {
                        // Can we continue?
                        player.setLives(player.getLives()-1);
                        // The life is taken before the test, so a player with one life left goes
                        // straight to game over.
                        if (player.getLives() > 0) {
                            m_State = STATE_CONTINUEYES;
                        }
                        else {
                            m_State = STATE_GAMEOVER;
                        }
                    }
                    
                    // Level complete ?
                    if (m_GameField.getPercents() <= 0) {
                        // This test runs after the death test, so when both happen in one update
                        // the level-complete state replaces the continue or game-over state.
                        // m_CountDown restarts at 0 for the message cycle.
                        m_State         = STATE_LEVELCOMPLETE;
                        m_CountDown     = 0;
                        
                        m_PlayedLevels++;

                        switch (lineOutAppl.gameMode()) {
                            case LineOut.MODE_NORMAL:
                            case LineOut.MODE_SAVEDGAME:
                                // In normal and saved-game modes, 12 played levels unlock FIGURE2,
                                // 24 unlock FIGURE3, and 36 end the game and unlock RANDOM.
                                // Progress is saved to the store after every completed level.
                                if (m_PlayedLevels >= 12) {
                                    lineOutAppl.setActiveModes(LineOut.MODE_FIGURE2);
                                }
                                
                                if (m_PlayedLevels >= 24) {
                                    lineOutAppl.setActiveModes(LineOut.MODE_FIGURE3);
                                }
                                
                                if (m_PlayedLevels >= 36) {
                                    m_State = STATE_GAMECOMPLETE;
                                    lineOutAppl.setActiveModes(LineOut.MODE_RANDOM);
                                }
                                else {
                                    m_Level++;
                                }
                                
                                lineOutAppl.saveToStore();
                                
                                break;
                            case LineOut.MODE_FIGURE1:
                            case LineOut.MODE_FIGURE2:
                            case LineOut.MODE_FIGURE3:
                                // Figure modes finish after 12 played levels, counted from
                                // starting levels 1, 13 or 25.
                                if (m_PlayedLevels >= 12) {
                                    m_State = STATE_GAMECOMPLETE;
                                }
                                else {
                                    m_Level++;
                                }
                                
                                break;
                                
                            case LineOut.MODE_RANDOM:
                                // Random mode keeps picking levels 1 to 36 and does not reach game
                                // completion in this branch.
                                m_Level = (byte)(System.currentTimeMillis()%36 + 1);
                                
                                break;
                        }
                    }

                    /*------------------------------------------------------------------------*/
                    // Make Items

                    int chance1 = m_Random.nextInt()%200;
                    // nextInt can be negative, so chance1 ranges from -199 to 199, randX from -15
                    // to 15 and randY from -17 to 17. Only chance1 values inside the bands below
                    // spawn an item, so most updates add nothing.
                    int randX   = m_Random.nextInt()%16;
                    int randY   = m_Random.nextInt()%18;

                    int tileIndex = m_GameField.getBlock(randX, randY);

                    int blockSize = graphics.getClipWidth()/m_GameField.getFieldWidth();

                    // Player positions are 16.16 fixed point: shifting right by 16 gives pixels,
                    // and dividing by blockSize gives the block. With 11-pixel blocks, a
                    // fixed-point x of 40<<16 is pixel 40 and block 3.
                    int playerX = (player.getHighPrecisionX()>>16)/blockSize;
                    int playerY = (player.getHighPrecisionY()>>16)/blockSize;
                    
                    // Items are placed only on blocks that are neither empty nor in the special
                    // range.
                    if ((tileIndex != GameField.BLOCK_NORMAL_EMPTY) && (tileIndex < GameField.BLOCK_SPECIAL_FIRST)) {
                        int itemID = 0;

                        // The bands exclude their ends, so values such as 10, 20, 40 to 50 and 82
                        // upward give no item. Band widths set the odds: 9 values each for the
                        // bonuses, speed and inverse energy, 4 for the shield, 2 for energy and
                        // only 81 for an extra life.
                        if ((chance1 > 0) && (chance1 < 10)) {
                            itemID = GameField.OBJECT_BONUS10;
                        }
                        if ((chance1 > 10) && (chance1 < 20)) {
                            itemID = GameField.OBJECT_BONUS30;
                        }
                        if ((chance1 > 20) && (chance1 < 30)) {
                            itemID = GameField.OBJECT_BONUS50;
                        }
                        if ((chance1 > 30) && (chance1 < 40)) {
                            itemID = GameField.OBJECT_SPEEDINCREASE;
                        }
                        if ((chance1 > 50) && (chance1 < 60)) {
                            itemID = GameField.OBJECT_INVERSEENERGY;
                        }
                        if ((chance1 > 60) && (chance1 < 65)) {
                            itemID = GameField.OBJECT_SHIELD;
                        }
                        if ((chance1 > 70) && (chance1 < 73)) {
                            itemID = GameField.OBJECT_ENERGY;
                        }
                        if ((chance1 > 80) && (chance1 < 82)) {
                            itemID = GameField.OBJECT_EXTRALIVE;
                        }
                        // Don't make special items near player
                        if (((itemID == GameField.OBJECT_SPEEDINCREASE) || (itemID == GameField.OBJECT_INVERSEENERGY)) && ((Math.abs(randX-playerX) < 3) || (Math.abs(randY-playerY) < 3))) {
                            // The distance test uses "or", so a speed or inverse-energy item is
                            // dropped whenever its column or its row is within 2 blocks of the
                            // player. With the player at (5,5), a roll at (12,6) is dropped
                            // because the rows differ by 1.
                            itemID = 0;
                        }
                        // Don't make items on player
                        if ((randX == playerX) && (randY == playerY)) {
                            itemID = 0;
                        }
                        
                        if (itemID != 0) {
                            // Item coordinates use the same 16.16 fixed-point pixels as the player
                            // position.
                            m_GameField.addItem(itemID, (randX*blockSize)<<16, (randY*blockSize)<<16);
                            System.gc();
                        }

                    }

                    /*------------------------------------------------------------------------*/

                    break;
                
                case STATE_CONTINUEYES:
                    // Fire in CONTINUEYES reloads m_Level, which was not advanced, with the
                    // reduced life count.
                    if ((keys & KEYPRESSED_FIRE) != 0) {
                        m_State = STATE_LOADINGLEVEL;
                    }
                    if ((keys & (KEYPRESSED_LEFT | KEYPRESSED_RIGHT)) != 0) {
                        m_State = STATE_CONTINUENO;
                    }
                    
                    break;

                case STATE_CONTINUENO:
                    // Here fire must be the only new key; it reverses the blend to leave for the
                    // menu without a score.
                    if (keys == KEYPRESSED_FIRE) {
                        m_BlendSpeed    = -m_BlendSpeed;
                    }
                    if ((keys & (KEYPRESSED_LEFT | KEYPRESSED_RIGHT)) != 0) {
                        m_State = STATE_CONTINUEYES;
                    }

                    break;

                case STATE_GAMEOVER:
                    // Game over leaves by reversing the blend; the score is passed on only in
                    // normal and saved-game modes.
                    if (keys == KEYPRESSED_FIRE) {
                        m_BlendSpeed        = -m_BlendSpeed;
                        
                        if ((lineOutAppl.gameMode() == LineOut.MODE_NORMAL) || (lineOutAppl.gameMode() == LineOut.MODE_SAVEDGAME)) {
                            m_GameEndWithScore  = true;
                        }
                    }

                    break;

                case STATE_SHOWPICTURE:
                    // Fire loads the next level, since m_Level was already advanced, and the
                    // background picture moves on after every second played level.
                    if (keys == KEYPRESSED_FIRE) {
                        m_State = STATE_LOADINGLEVEL;

                        if ((m_PlayedLevels%2) == 0) {
                            m_BackgroundFigure.nextFrame();
                        }

                        lineOutAppl.resetFrameTimer();       // Restart frame timing

                        /*------------------------------------------------------------------------*/
                        // Game ends after six played levels

                        if (m_PlayedLevels == 6) {
                            // This replaces the LOADINGLEVEL state set above, after the picture
                            // frame has already advanced.
                            m_State = STATE_DEMOCOMPLETE;
                        }

                        /*------------------------------------------------------------------------*/
                    }
                    
                    break;

                case STATE_SHOWPICTURE_GAMEEND:
                    if ((keys & KEYPRESSED_FIRE) != 0) {
                        m_BlendSpeed = -m_BlendSpeed;
                    }

                    break;

                case STATE_LEVELCOMPLETE:
                    // m_CountDown runs from 1 up to twice the frame rate and then wraps to 0;
                    // render uses its place in this cycle to alternate the second line of text.
                    m_CountDown++;

                    if (m_CountDown > 2*lineOutAppl.getFrameRate()) {
                        m_CountDown = 0;
                    }

                    if (keys == KEYPRESSED_FIRE) {
                        m_State = STATE_SHOWPICTURE;
                    }
                    
                    break;

                case STATE_GAMECOMPLETE:
                    m_CountDown++;

                    if (m_CountDown > 2*lineOutAppl.getFrameRate()) {
                        m_CountDown = 0;
                    }

                    if ((keys & KEYPRESSED_FIRE) != 0) {
                        // Game completion first shows the final picture; fire on that picture then
                        // blends out.
                        m_State = STATE_SHOWPICTURE_GAMEEND;
                        
                        if ((lineOutAppl.gameMode() == LineOut.MODE_NORMAL) || (lineOutAppl.gameMode() == LineOut.MODE_SAVEDGAME)) {
                            m_GameEndWithScore  = true;
                        }
                    }

                    break;

                case STATE_DEMOCOMPLETE:
                    if ((keys & KEYPRESSED_FIRE) != 0) {
                        m_BlendSpeed = -m_BlendSpeed;
                    }

                    break;
                    
                case STATE_EXITGAMEYESNO_YES:
                    // Fire on YES leaves without saving, and left or right moves to NO.
                    if ((keys & KEYPRESSED_FIRE) != 0) {
                        m_BlendSpeed = -m_BlendSpeed;
                    }

                    if ((keys & (KEYPRESSED_LEFT | KEYPRESSED_RIGHT)) != 0) {
                        m_State = STATE_EXITGAMEYESNO_NO;
                    }

                    break;

                case STATE_EXITGAMEYESNO_NO:
                    // Fire on NO returns to play, and either direction moves to YES.
                    if ((keys & KEYPRESSED_FIRE) != 0) {
                        m_State = STATE_PLAYING;
                    }

                    if ((keys & KEYPRESSED_LEFT) != 0) {
                        m_State = STATE_EXITGAMEYESNO_YES;
                    }

                    if ((keys & KEYPRESSED_RIGHT) != 0) {
                        m_State = STATE_EXITGAMEYESNO_YES;
                    }

                    break;
                    
                case STATE_EXITGAMEYESNOSAVE_YES:
                    if ((keys & KEYPRESSED_FIRE) != 0) {
                        m_BlendSpeed = -m_BlendSpeed;
                    }

                    // The three save-dialog states form a ring: left goes from YES to SAVE to NO
                    // and back to YES, and right goes the other way.
                    if ((keys & KEYPRESSED_LEFT) != 0) {
                        m_State = STATE_EXITGAMEYESNOSAVE_SAVE;
                    }

                    if ((keys & KEYPRESSED_RIGHT) != 0) {
                        m_State = STATE_EXITGAMEYESNOSAVE_NO;
                    }

                    break;

                case STATE_EXITGAMEYESNOSAVE_NO:
                    if ((keys & KEYPRESSED_FIRE) != 0) {
                        m_State = STATE_PLAYING;
                    }

                    if ((keys & KEYPRESSED_LEFT) != 0) {
                        m_State = STATE_EXITGAMEYESNOSAVE_YES;
                    }

                    if ((keys & KEYPRESSED_RIGHT) != 0) {
                        m_State = STATE_EXITGAMEYESNOSAVE_SAVE;
                    }

                    break;

                case STATE_EXITGAMEYESNOSAVE_SAVE:
                    if ((keys & KEYPRESSED_FIRE) != 0) {
                        // Saving writes the level and lives to the store, then switches to the
                        // two-option dialog with NO highlighted, because the stored values now
                        // match.
                        m_State = STATE_EXITGAMEYESNO_NO;

                        lineOutAppl.setSavedLevel(m_Level);
                        lineOutAppl.setSavedLives(player.getLives());

                        lineOutAppl.saveToStore();

                        lineOutAppl.resetFrameTimer();
                    }

                    if ((keys & KEYPRESSED_LEFT) != 0) {
                        m_State = STATE_EXITGAMEYESNOSAVE_NO;
                    }

                    if ((keys & KEYPRESSED_RIGHT) != 0) {
                        m_State = STATE_EXITGAMEYESNOSAVE_YES;
                    }

                    break;
            }
            
            return true;
        }
        
        return true;
    }

    /*------------------------------------------------------------------------*/

    public void hideNotify() {
        // Stops the music whenever the canvas is hidden; any failure is printed and ignored.
        try {
            if (m_MidiSong != null) {
                m_MidiSong.stop();
            }
        } catch (Exception e) { e.printStackTrace(); }

        // Outside the exit dialogs, being hidden requests an exit dialog. m_DoExit is read only in
        // STATE_PLAYING, so in any other state the request waits until play resumes.
        if ((m_State != STATE_EXITGAMEYESNO_YES) &&
            (m_State != STATE_EXITGAMEYESNO_NO) &&
            (m_State != STATE_EXITGAMEYESNOSAVE_YES) &&
            (m_State != STATE_EXITGAMEYESNOSAVE_NO) &&
            (m_State != STATE_EXITGAMEYESNOSAVE_SAVE)) {
                m_DoExit = true;
        }
    }

    /*------------------------------------------------------------------------*/

    public void showNotify() {
        try {
            // Restarts the music when the canvas is shown again, whatever the sound mode; the
            // volume set in update still applies.
            if (m_MidiSong != null) {
                m_MidiSong.start();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /*------------------------------------------------------------------------*/

    public void render() {
        // Skips drawing once teardown has released the images and game objects.
        if ((m_FigureImage != null) && (m_FigureFieldImage != null) && (m_GameField != null) && (m_ScoreBar != null)) {
            /*------------------------------------------------------------------------*/

            LineOut lineOutAppl = (LineOut)Application.getCurrent();
            
            Graphics graphics = getGraphicsContext();
            
            /*------------------------------------------------------------------------*/

            int mapElementSize  = graphics.getClipWidth()/m_GameField.getFieldWidth();

            // gameField chooses the live field over the bare picture. hideField covers the whole
            // field with hide blocks, and textField covers only a centred 14 by 4 block area
            // behind the text.
            boolean gameField  = true;
            boolean hideField  = false;
            boolean textField  = true;
            
            String text1 = "";
            String text2 = "";
            String text3 = "";
            
            switch (m_State) {
                case STATE_LOADINGLEVEL:
                    hideField  = true;

                    text1 = "LOADING LEVEL";
                    text2 = "PLEASE WAIT";
                    
                    break;
                
                case STATE_LEVELREADY:
                    hideField  = true;

                    text1 = "LEVEL READY";
                    text2 = "PRESS BUTTON";
                    
                    break;
                
                case STATE_COUNTDOWN:
                    text1 = "GET READY";

                    // Later tests overwrite earlier ones. With a frame rate of 10, counter values
                    // 30 to 21 show 3, 20 to 11 show 2, and 10 to 1 show 1.
                    if (m_CountDown <= 3*lineOutAppl.getFrameRate()) {
                        text2 = "3";
                    }
                    if (m_CountDown <= 2*lineOutAppl.getFrameRate()) {
                        text2 = "2";
                    }
                    if (m_CountDown <= 1*lineOutAppl.getFrameRate()) {
                        text2 = "1";
                    }
                    
                    break;
                
                case STATE_PLAYING:
                    textField  = false;
                    
                    break;
                
                case STATE_CONTINUEYES:
                    text1 = "CONTINUE GAME";
                    // text2 in font A and text3 in font B are drawn at the same spot, so the
                    // spaces line the options up and the highlighted option appears in font B.
                    text2     = "    NO";
                    text3     = "YES   ";
                    
                    break;
                
                case STATE_CONTINUENO:
                    text1 = "CONTINUE GAME";
                    text2     = "YES   ";
                    text3     = "    NO";
                    
                    break;
                
                case STATE_GAMEOVER:
                    text1 = "GAME OVER";
                    text2 = "PRESS BUTTON";
                    
                    break;

                case STATE_SHOWPICTURE:
                case STATE_SHOWPICTURE_GAMEEND:
                    gameField  = false;

                    textField = false;

                    break;
                    
                case STATE_LEVELCOMPLETE:
                    text1 = "LEVEL COMPLETE";
                    // The hint alternates with PRESS BUTTON every frame-rate updates. It appears
                    // only after a multiple of 12 played levels, and only for modes ordered before
                    // FIGURE1.
                    text2 = ((m_CountDown)%(2*lineOutAppl.getFrameRate()) >= (1*lineOutAppl.getFrameRate())) && ((m_PlayedLevels%12) == 0) && (lineOutAppl.gameMode() < LineOut.MODE_FIGURE1) ? "AND SEE OPTIONS" : "PRESS BUTTON";
                    
                    break;
                
                case STATE_GAMECOMPLETE:
                    text1 = "GAME COMPLETE";
                    // Here the hint shows during the second part of each cycle, again only for
                    // modes ordered before FIGURE1.
                    text2 = (m_CountDown >= (1*lineOutAppl.getFrameRate())) && (lineOutAppl.gameMode() < LineOut.MODE_FIGURE1) ? "AND SEE OPTIONS" : "PRESS BUTTON";
                    
                    break;

                case STATE_DEMOCOMPLETE:
                    hideField  = true;
                    
                    text1 = "DEMO COMPLETE";
                    text2 = "PRESS BUTTON";
                    text3 = "";
                    
                    break;

                case STATE_EXITGAMEYESNO_YES:
                    hideField  = true;

                    text1 = "EXIT GAME";
                    text2 = "    NO";
                    text3 = "YES   ";

                    break;

                case STATE_EXITGAMEYESNO_NO:
                    hideField  = true;
                    textField  = false;
                    
                    text1 = "EXIT GAME";
                    text2 = "YES   ";
                    text3 = "    NO";

                    break;

                case STATE_EXITGAMEYESNOSAVE_YES:
                    hideField  = true;
                    textField  = false;

                    text1 = "EXIT GAME";
                    text2 = "    NO SAVE";
                    text3 = "YES        ";

                    break;

                case STATE_EXITGAMEYESNOSAVE_NO:
                    hideField  = true;
                    textField  = false;

                    text1 = "EXIT GAME";
                    text2 = "YES    SAVE";
                    text3 = "    NO     ";

                    break;

                case STATE_EXITGAMEYESNOSAVE_SAVE:
                    hideField  = true;
                    textField  = false;

                    text1 = "EXIT GAME";
                    text2 = "YES NO     ";
                    text3 = "       SAVE";

                    break;
            }
            
            int translateX = translateX();
            int translateY = translateY();
            
            /*------------------------------------------------------------------------*/

            // Paint Background
            if (!gameField) {
                // Picture states draw only the background image.
                graphics.drawImage(m_FigureImage, translateX, translateY, Graphics.TOP | Graphics.LEFT);
            }

            /*------------------------------------------------------------------------*/

            else {
                /*------------------------------------------------------------------------*/

                // Paint Field & Obstacles
                m_GameField.paintField(m_FigureFieldGraphics, m_FigureImage);
                // The field image is rebuilt from the background image every frame before it is
                // drawn; obstacles are then painted straight onto the screen.
                graphics.drawImage(m_FigureFieldImage, translateX, translateY, Graphics.TOP | Graphics.LEFT);
                m_GameField.paintObstacles(graphics, translateX, translateY);
            }

            /*------------------------------------------------------------------------*/

            // Paint Covered Screen
            if (hideField) {
                m_GameField.paintHideBlocks(graphics, translateX, translateY, 0, 0, m_GameField.getFieldWidth(), m_GameField.getFieldHeight());
            }

            /*------------------------------------------------------------------------*/

            // Paint Covered Text Area
            if (textField){
                // The 14 by 4 text cover is centred in block units; a 16 by 18 field places it at
                // block (1, 7).
                m_GameField.paintHideBlocks(graphics, translateX, translateY, (m_GameField.getFieldWidth()-14)/2, (m_GameField.getFieldHeight()-4)/2, 14, 4);
            }

            /*------------------------------------------------------------------------*/

            // Paint Text Status
            drawString(graphics,
                       lineOutAppl.bitmapFontA(),
                       text1,
                       graphics.getClipWidth()/2 + translateX,
                       (m_GameField.getFieldHeight()*mapElementSize)/2 - mapElementSize/6 + translateY,
                       Graphics.BOTTOM | Graphics.HCENTER);

            // text1 ends a sixth of a block above the vertical middle of the field, and text2 and
            // text3 start a sixth of a block below it.
            drawString(graphics,
                       lineOutAppl.bitmapFontA(),
                       text2,
                       graphics.getClipWidth()/2 + translateX,
                       (m_GameField.getFieldHeight()*mapElementSize)/2 + mapElementSize/6 + translateY,
                       Graphics.TOP | Graphics.HCENTER);

            drawString(graphics,
                       lineOutAppl.bitmapFontB(),
                       text3,
                       graphics.getClipWidth()/2 + translateX,
                       (m_GameField.getFieldHeight()*mapElementSize)/2 + mapElementSize/6 + translateY,
                       Graphics.TOP | Graphics.HCENTER);

            /*------------------------------------------------------------------------*/

            m_ScoreBar.paint(graphics, translateX, translateY);
            
            /*------------------------------------------------------------------------*/

            drawBlendEffect(graphics, m_BlendPos, m_BlendSpeed);

            // The blend overlay is drawn last, over the score bar and text, before the frame is
            // flushed.
            flushGraphics();
        }
    }

    /*------------------------------------------------------------------------*/

    public GameField getGameField() {
        // Returns null after teardown.
        return m_GameField;
    }

    /*------------------------------------------------------------------------*/
}
