/*
 * Runs the title menu canvas. Each frame, update turns newly pressed keys into cursor moves and
 * actions looked up in per-menu tables, and render draws the same menu from parallel tables of
 * draw actions and label strings. Both share the current menu and item indices, the player-name
 * buffer and a wipe position that also fades the menu music in and out. init loads the images and
 * starts a looping song, while init(finalScore) also makes room in the six-entry highscore list
 * and opens name input if the score qualifies. Starting a game reverses the wipe, and once it has
 * fully closed the menu frees its resources and hands the display to a new Game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public class Menu extends LineOutCanvas
{
  /**
   * Key states from the previous frame, so a key acts once per press rather than on every frame it
   * is held.
   */
  private int mKeysOld;
  /**
   * One of the MENU_* ids, used as the row index into all three MENUITEM tables.
   */
  private int mCurrentMenu;
  /**
   * Column in the current row; the up/down handling only lets it rest on entries whose update
   * action is not ACTION_NOTHING.
   */
  private int mCurrentMenuItem;
  /**
   * Main-menu cursor, kept while a submenu is open so that returning to the main menu restores it.
   */
  private int mMainMenuItem;
  /**
   * Index 0..5 of the name letter that left/right select and fire changes.
   */
  private int mCurrentCharacter;
  /**
   * Highscore slot 0..5 that receives the new score; 6 means no slot was won.
   */
  private int mUserNamePosition;
  private StringBuffer mUserName;
  /**
   * Final score as a six-digit, zero-padded string; null unless init(finalScore) ran.
   */
  private StringBuffer mUserScore;

  private Image mBackgroundImage;
  private Image mHowToPlayImage;
  private Image mHowToPlayImage2;
  private Image mCreditsImage;

  /**
   * Wipe position in pixels, which also caps the music volume; it counts up from 0 as the menu
   * opens and back down once a game is started.
   */
  private int mBlendPos;
  /**
   * Amount added to mBlendPos each frame; a negative value closes the wipe.
   */
  private int mBlendSpeed;

  private javax.microedition.media.Player mMidiSong;
  private VolumeControl mMidiVolume;

  // possible menu ids
  private static final byte MENU_MAIN          = 0;
  /**
   * update derives a menu id by subtracting ACTION_SELECTMENU_MAIN, so MENU_MAIN..MENU_CREDITS
   * must keep the same order as ACTION_SELECTMENU_MAIN..CREDITS; MENU_USERNAMEINPUT has no select
   * action.
   */
  private static final byte MENU_SCORE         = 1;
  private static final byte MENU_HOWTOPLAY     = 2;
  private static final byte MENU_HOWTOPLAY2    = 3;
  private static final byte MENU_OPTIONS       = 4;
  private static final byte MENU_CREDITS       = 5;
  private static final byte MENU_USERNAMEINPUT = 6;

  // possible menu actions
  private static final byte ACTION_NOTHING             = 0;
  /**
   * The SELECTMENU and GETVALUE_SCORE runs must stay consecutive, because the code turns them into
   * a menu id or a highscore index by subtraction, e.g. ACTION_GETVALUE_SCORE3 -
   * ACTION_GETVALUE_SCORE0 = 3.
   */
  private static final byte ACTION_STARTGAME           = 1;
  private static final byte ACTION_EXITGAME            = 2;
  private static final byte ACTION_SELECTMENU_MAIN     = 3;
  private static final byte ACTION_SELECTMENU_SCORE    = 4;
  private static final byte ACTION_SELECTMENU_HOWTOPLAY= 5;
  private static final byte ACTION_SELECTMENU_HOWTOPLAY2=6;
  private static final byte ACTION_SELECTMENU_OPTIONS  = 7;
  private static final byte ACTION_SELECTMENU_CREDITS  = 8;
  private static final byte ACTION_GETVALUE_SCORE0     = 9;
  private static final byte ACTION_GETVALUE_SCORE1     = 10;
  private static final byte ACTION_GETVALUE_SCORE2     = 11;
  private static final byte ACTION_GETVALUE_SCORE3     = 12;
  private static final byte ACTION_GETVALUE_SCORE4     = 13;
  private static final byte ACTION_GETVALUE_SCORE5     = 14;
  private static final byte ACTION_GETVALUE_SOUND      = 15;
  private static final byte ACTION_GETVALUE_GAMEMODE   = 16;
  private static final byte ACTION_GETVALUE_USERNAME   = 17;
  private static final byte ACTION_INCVALUE_SOUND      = 18;
  private static final byte ACTION_INCVALUE_GAMEMODE   = 19;
  private static final byte ACTION_INCVALUE_USERNAME   = 20;
  private static final byte ACTION_GETIMAGE_HOWTOPLAY  = 21;
  private static final byte ACTION_GETIMAGE_HOWTOPLAY2 = 22;
  private static final byte ACTION_GETIMAGE_CREDITS    = 23;

  // look-up table of menu items
  private static final byte MENUITEM_DRAWACTIONS[][] =
  {
    { ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING },
    { ACTION_GETVALUE_SCORE0, ACTION_GETVALUE_SCORE1, ACTION_GETVALUE_SCORE2, ACTION_GETVALUE_SCORE3, ACTION_GETVALUE_SCORE4, ACTION_GETVALUE_SCORE5, ACTION_NOTHING, ACTION_NOTHING },
    { ACTION_GETIMAGE_HOWTOPLAY, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING },
    { ACTION_GETIMAGE_HOWTOPLAY2, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING },
    { ACTION_GETVALUE_SOUND, ACTION_GETVALUE_GAMEMODE, ACTION_NOTHING, ACTION_NOTHING },
    { ACTION_GETIMAGE_CREDITS, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING },
    { ACTION_NOTHING, ACTION_NOTHING, ACTION_GETVALUE_USERNAME, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING }
  };
  /**
   * Indexed [menu][item] together with MENUITEM_DRAWACTIONS and MENUITEM_TEXTSTRINGS, so each row
   * must have the same length in all three tables. Every row here holds at least one action other
   * than ACTION_NOTHING, which the up/down skip loops need in order to stop.
   */
  private static final byte MENUITEM_UPDATEACTIONS[][] =
  {
    { ACTION_STARTGAME, ACTION_SELECTMENU_SCORE, ACTION_SELECTMENU_HOWTOPLAY, ACTION_SELECTMENU_OPTIONS, ACTION_SELECTMENU_CREDITS, ACTION_NOTHING, ACTION_EXITGAME },
    { ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_SELECTMENU_MAIN },
    { ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_SELECTMENU_HOWTOPLAY2 },
    { ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_SELECTMENU_MAIN },
    { ACTION_INCVALUE_SOUND, ACTION_INCVALUE_GAMEMODE, ACTION_NOTHING, ACTION_SELECTMENU_MAIN },
    { ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_NOTHING, ACTION_SELECTMENU_MAIN },
    { ACTION_NOTHING, ACTION_NOTHING, ACTION_INCVALUE_USERNAME, ACTION_NOTHING, ACTION_NOTHING, ACTION_SELECTMENU_MAIN }
  };
  /**
   * Most items have a single label; the sound and game-mode items have one string per setting,
   * picked by the current value. Empty strings keep the indices aligned for items that draw a
   * score, a name or an image instead.
   */
  private static final String MENUITEM_TEXTSTRINGS[][][] =
  {
    { { "START GAME" }, { "HIGHSCORES" }, { "HOW TO PLAY" }, { "OPTIONS" }, { "CREDITS" }, { "" }, { "EXIT" } },
    { { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "EXIT" } },
    { { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "NEXT" } },
    { { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "EXIT" } },
    { { "SOUND OFF", "SOUND VOLUME 1", "SOUND VOLUME 2", "SOUND VOLUME 3", "SOUND VOLUME 4", "SOUND VOLUME 5", "SOUND VOLUME 6", "SOUND VOLUME 7", "SOUND VOLUME 8", "SOUND VOLUME 9", "SOUND VOLUME 10" }, { "MODE NORMAL", "MODE SAVEDGAME", "MODE GIRL AMY", "MODE GIRL LEA", "MODE GIRL ZOE", "MODE RANDOM" }, { "" }, { "EXIT" } },
    { { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "EXIT" } },
    { { "ENTER YOUR NAME" }, { "" }, { "" }, { "" }, { "" }, { "EXIT" } }
  };

  /**
   * An exception stops loading at that step and is only printed; update and render then do nothing
   * while any image they check is still null.
   */
  public void init()
  {
    super.init();

    try
    {
      LineOut app = (LineOut)(Application.getCurrent());

      mKeysOld = getKeyStates();
      mCurrentMenu = MENU_MAIN;
      mCurrentMenuItem = 0;
      mMainMenuItem = 0;
      mCurrentCharacter = 0;
      // One past the last highscore slot, meaning no entry is pending.
      mUserNamePosition = 6;
      mUserName = new StringBuffer("AAAAAA");
      mUserScore = null;

      //
      // load MENU ressources
      //
      mBackgroundImage = Image.createImage("/menu.png");
      mHowToPlayImage = Image.createImage("/howtoplay.png");
      mHowToPlayImage2 = Image.createImage("/howtoplay2.png");
      mCreditsImage = Image.createImage("/credits.png");

      mBlendPos = 0;
      mBlendSpeed = 4;

      // The song loops forever (-1) and starts at volume 0; update raises the level as mBlendPos
      // grows, so the music fades in with the wipe.
      mMidiSong = Manager.createPlayer(getClass().getResourceAsStream("/song_menu.mid"), "audio/midi");
      mMidiSong.realize();
      mMidiSong.setLoopCount(-1);
      mMidiVolume = (VolumeControl)mMidiSong.getControl("VolumeControl");
      mMidiVolume.setLevel(0);
      mMidiSong.start();
      // With sound off the player stays created but stopped; choosing the first volume step later
      // restarts it from time 0.
      if (app.soundMode() == LineOut.MODE_SOUND0)
        mMidiSong.stop();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Searches upward from the bottom slot for the new score's rank. Example: scores
   * 500,400,300,200,100,50 and finalScore 250 beat 50, 100 and 200 but not 300, so the slot
   * becomes 3 and the menu opens on the name item, column 2. An equal score does not displace an
   * entry.
   */
  public void init(int finalScore)
  {
    init();

    LineOut app = (LineOut)Application.getCurrent();

    // Each entry starts with the six-digit score, so its first six characters parse as the
    // integer.
    String currScore = app.highscoreEntry(mUserNamePosition - 1).substring(0, 6);
    while (Integer.valueOf(currScore).intValue() < finalScore)
    {
      --mUserNamePosition;
      mCurrentMenu = MENU_USERNAMEINPUT;
      mCurrentMenuItem = 2;
      // Slot 0 means the score beats every entry; stopping here avoids reading entry -1.
      if (mUserNamePosition == 0)
        break;
      currScore = app.highscoreEntry(mUserNamePosition - 1).substring(0, 6);
    }

    mUserScore = new StringBuffer();
    mUserScore.append(finalScore);
    // For example, 250 becomes "000250", matching the six-digit field read back above.
    while (mUserScore.length() < 6)
      mUserScore.insert(0, "0");

    // Shifts entries down one place from the slot, dropping the old last entry; for slot 3 this
    // copies 4→5 and then 3→4. With slot 6 the loop does not run. The slot keeps its old text
    // until leaving name input writes the new entry.
    for (int i = 4; i >= mUserNamePosition; --i)
      app.setHighscoreEntry(i + 1, app.highscoreEntry(i));
  }

  /**
   * Returns false only when EXIT is chosen and closing the song succeeds; it returns true in every
   * other case.
   */
  public boolean update()
  {
    // Once resources are freed for the switch to Game, or failed to load, the menu stays inert.
    if ((mBackgroundImage == null) ||
        (mHowToPlayImage == null) ||
        (mCreditsImage == null))
      return true;

    // keep only keys that were newly pressed since the last frame
    int curKeys = getKeyStates();
    // Newly pressed = current & ~previous. With previous UP|FIRE and current FIRE|DOWN, the held
    // set is FIRE and the XOR leaves DOWN.
    mKeysOld &= curKeys;
    int heldKeys = mKeysOld; mKeysOld = curKeys; curKeys ^= heldKeys;

    LineOut app = (LineOut)Application.getCurrent();
    Graphics g = getGraphicsContext();

    if (mMidiVolume != null)
      mMidiVolume.setLevel(Math.min(mBlendPos, app.soundMode() * 10));
    mBlendPos += mBlendSpeed;
    // Input is accepted only in this clamped state. With clip height 208 and speed 4, mBlendPos
    // reaches 212 without clamping (input ignored), then 216 clamps to 212 and keys work from then
    // on.
    if (mBlendPos > g.getClipHeight() + mBlendSpeed)
    {
      mBlendPos = g.getClipHeight() + mBlendSpeed;
    }
    else
    {
      // Only reachable after START GAME has negated the speed and the wipe has counted back down
      // past zero.
      if (mBlendPos <= 0)
      {
        try
        {
          if (mMidiSong != null)
            mMidiSong.close();
          mMidiSong = null;
          mMidiVolume = null;
          mBackgroundImage = null;
          mHowToPlayImage = null;
          mHowToPlayImage2 = null;
          mCreditsImage = null;
          mUserName = null;
          mUserScore = null;
          // The menu drops its images, song and buffers before the Game is created.
          System.gc();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        // clear the screen before switching
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        flushGraphics();

        // switch to InGame
        Game game = new Game();
        game.flushGraphics();
        Display.getDisplay(app).setCurrent(game);
        game.init();
        app.resetFrameTimer();
        return true;
      }

      // ignore input while blending
      curKeys = 0;
    }

    // up
    if ((curKeys & KEYPRESSED_UP) != 0)
    {
      // Moves until it lands on an actionable entry, wrapping from the top to the last item; only
      // the main menu updates the remembered main cursor.
      do
      {
        --mCurrentMenuItem;
        if (mCurrentMenuItem < 0)
          mCurrentMenuItem = MENUITEM_UPDATEACTIONS[mCurrentMenu].length - 1;
        mMainMenuItem = (mCurrentMenu == MENU_MAIN) ? mCurrentMenuItem : mMainMenuItem;
      } while (MENUITEM_UPDATEACTIONS[mCurrentMenu][mCurrentMenuItem] == ACTION_NOTHING);
    }
    // down
    if ((curKeys & KEYPRESSED_DOWN) != 0)
    {
      do
      {
        ++mCurrentMenuItem;
        if (mCurrentMenuItem >= MENUITEM_UPDATEACTIONS[mCurrentMenu].length)
          mCurrentMenuItem = 0;
        mMainMenuItem = (mCurrentMenu == MENU_MAIN) ? mCurrentMenuItem : mMainMenuItem;
      } while (MENUITEM_UPDATEACTIONS[mCurrentMenu][mCurrentMenuItem] == ACTION_NOTHING);
    }
    // left
    if (((curKeys & KEYPRESSED_LEFT) != 0) &&
        (MENUITEM_UPDATEACTIONS[mCurrentMenu][mCurrentMenuItem] == ACTION_INCVALUE_USERNAME))
    {
      // Left and right act only on the name item, wrapping across the six letters.
      --mCurrentCharacter;
      if (mCurrentCharacter < 0)
        mCurrentCharacter = 5;
    }
    // right
    if (((curKeys & KEYPRESSED_RIGHT) != 0) &&
        (MENUITEM_UPDATEACTIONS[mCurrentMenu][mCurrentMenuItem] == ACTION_INCVALUE_USERNAME))
    {
      ++mCurrentCharacter;
      if (mCurrentCharacter >= 6)
        mCurrentCharacter = 0;
    }
    // fire
    if ((curKeys & KEYPRESSED_FIRE) != 0)
    {
      switch (MENUITEM_UPDATEACTIONS[mCurrentMenu][mCurrentMenuItem])
      {
        case ACTION_STARTGAME:
        {
          // Negating the speed makes mBlendPos count down; the game starts once it reaches zero.
          mBlendSpeed = -mBlendSpeed;
          break;
        }
        case ACTION_EXITGAME:
        {
          try
          {
            if (mMidiSong != null)
              mMidiSong.close();
            // If close throws, the exception is printed and update falls through to return true.
            return false;
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          break;
        }
        case ACTION_SELECTMENU_MAIN:
        case ACTION_SELECTMENU_SCORE:
        case ACTION_SELECTMENU_HOWTOPLAY:
        case ACTION_SELECTMENU_HOWTOPLAY2:
        case ACTION_SELECTMENU_OPTIONS:
        case ACTION_SELECTMENU_CREDITS:
        {
          // Leaving options saves the sound and game modes. Leaving name input writes "score name"
          // into the reserved slot, e.g. "000250 AAAAAA", and saves it.
          if (mCurrentMenu == MENU_OPTIONS)
            app.saveToStore();
          if (mCurrentMenu == MENU_USERNAMEINPUT)
          {
            app.setHighscoreEntry(mUserNamePosition, new StringBuffer().append(mUserScore).append(" ").append(mUserName).toString());
            app.saveToStore();
          }

          app.resetFrameTimer();
          // The action value minus ACTION_SELECTMENU_MAIN is the target menu id, e.g.
          // ACTION_SELECTMENU_OPTIONS 7 - 3 = 4 = MENU_OPTIONS.
          mCurrentMenu = MENUITEM_UPDATEACTIONS[mCurrentMenu][mCurrentMenuItem];
          mCurrentMenu -= ACTION_SELECTMENU_MAIN;
          int numMenuItems = MENUITEM_UPDATEACTIONS[mCurrentMenu].length;
          // Submenus open with the cursor on their last item, the EXIT or NEXT entry.
          mCurrentMenuItem = (mCurrentMenu == MENU_MAIN) ? mMainMenuItem : numMenuItems - 1;
          break;
        }
        case ACTION_INCVALUE_SOUND:
        {
          try
          {
            // Cycles the setting 0..10 and wraps back to 0 after 10.
            app.setSoundMode((app.soundMode() + 1) % 11);
            if (app.soundMode() == LineOut.MODE_SOUND0)
              mMidiSong.stop();
            else if (app.soundMode() == LineOut.MODE_SOUND1)
            {
              mMidiVolume.setLevel(app.soundMode() * 10);
              mMidiSong.setMediaTime(0);
              mMidiSong.start();
            }
            else
              mMidiVolume.setLevel(app.soundMode() * 10);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          break;
        }
        case ACTION_INCVALUE_GAMEMODE:
        {
          // Wraps to MODE_NORMAL once the value passes activeModes().
          app.setGameMode(app.gameMode() + 1);
          if (app.gameMode() > app.activeModes())
            app.setGameMode(LineOut.MODE_NORMAL);
          break;
        }
        case ACTION_INCVALUE_USERNAME:
        {
          String availChars = app.bitmapFontA().availableCharacters();
          // If the letter is not in the font, indexOf returns -1, so the increment lands on index
          // 0, the first available character.
          int index = availChars.indexOf(mUserName.charAt(mCurrentCharacter));
          ++index;
          if (index >= availChars.length())
            index = 0;
          mUserName.setCharAt(mCurrentCharacter, availChars.charAt(index));
          break;
        }
      }
    }

    return true;
  }

  /**
   * Pauses the music while the canvas is hidden; showNotify resumes it.
   */
  public void hideNotify()
  {
    try
    {
      if (mMidiSong != null)
        mMidiSong.stop();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void showNotify()
  {
    try
    {
      if (mMidiSong != null)
        mMidiSong.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Draws the background, then each item of the current menu's draw row, highlighting the item
   * under the cursor. The wipe overlay is drawn last.
   */
  public void render()
  {
    if ((mBackgroundImage == null) ||
        (mHowToPlayImage == null) ||
        (mCreditsImage == null))
      return;

    LineOut app = (LineOut)Application.getCurrent();
    Graphics g = getGraphicsContext();

    int tx = translateX();
    int ty = translateY();

    //
    // background image
    //
    g.drawImage(mBackgroundImage, tx, ty, Graphics.LEFT | Graphics.TOP);

    //
    // draw menu entries
    //
    for (int i = 0; i < MENUITEM_DRAWACTIONS[mCurrentMenu].length; ++i)
    {
      String curMenuStr = null;
      Image curMenuImage = null;
      // Font A is the normal font; font B marks the selected item or letter.
      BitmapFont font = app.bitmapFontA();
      boolean currentCharOnly = false;
      switch (MENUITEM_DRAWACTIONS[mCurrentMenu][i])
      {
        case ACTION_GETVALUE_SCORE0:  
        case ACTION_GETVALUE_SCORE1:  
        case ACTION_GETVALUE_SCORE2:  
        case ACTION_GETVALUE_SCORE3:  
        case ACTION_GETVALUE_SCORE4:  
        case ACTION_GETVALUE_SCORE5:
        {
          int value = MENUITEM_DRAWACTIONS[mCurrentMenu][i] - ACTION_GETVALUE_SCORE0;
          curMenuStr = app.highscoreEntry(value);
          break;
        }
        case ACTION_GETVALUE_SOUND:
        {
          // Indexes the eleven sound labels by offset from MODE_SOUND0.
          int value = app.soundMode() - LineOut.MODE_SOUND0;
          curMenuStr = MENUITEM_TEXTSTRINGS[mCurrentMenu][i][value];
          break;
        }
        case ACTION_GETVALUE_GAMEMODE:
        {
          int value = app.gameMode() - LineOut.MODE_NORMAL;
          curMenuStr = MENUITEM_TEXTSTRINGS[mCurrentMenu][i][value];
          break;
        }
        case ACTION_GETVALUE_USERNAME:
        {
          curMenuStr = mUserName.toString();
          // On the name item the whole name stays in font A, and only the edited letter is drawn
          // over it in font B.
          currentCharOnly = (i == mCurrentMenuItem);
          break;
        }
        case ACTION_GETIMAGE_CREDITS:
        {
          curMenuImage = mCreditsImage;
          break;
        }
        case ACTION_GETIMAGE_HOWTOPLAY:
        {
          curMenuImage = mHowToPlayImage;
          break;
        }
        case ACTION_GETIMAGE_HOWTOPLAY2:
        {
          curMenuImage = mHowToPlayImage2;
          break;
        }
        default:
        {
          curMenuStr = MENUITEM_TEXTSTRINGS[mCurrentMenu][i][0];
          break;
        }
      }

      if (!currentCharOnly && (i == mCurrentMenuItem))
        font = app.bitmapFontB();
      if (curMenuStr != null)
      {
        // Items stack downward from 3/7 of the clip height. With clip height 216 and character
        // height 8, the first item is at y 92 and the spacing is 8 + 3 = 11.
        drawString(g, font, curMenuStr, g.getClipWidth() / 2 + tx, g.getClipHeight() * 3 / 7 + (font.characterHeight() + g.getClipHeight() / 72) * i + ty, Graphics.HCENTER | Graphics.TOP);
        // Letter x = centre - half the string width + characterWidth * index. With clip width 176,
        // string width 48, character width 8 and letter 2, this gives 88 - 24 + 16 = 80.
        if (currentCharOnly)
          drawString(g, app.bitmapFontB(), curMenuStr.substring(mCurrentCharacter, mCurrentCharacter + 1), g.getClipWidth() / 2 - app.bitmapFontB().stringWidth(curMenuStr) / 2 + app.bitmapFontB().characterWidth() * mCurrentCharacter + tx, g.getClipHeight() * 3 / 7 + (font.characterHeight() + g.getClipHeight() / 72) * i + ty, Graphics.LEFT | Graphics.TOP);
      }
      // Images use the same row positions as text, centred horizontally.
      if (curMenuImage != null)
        g.drawImage(curMenuImage, g.getClipWidth() / 2 + tx, g.getClipHeight() * 3 / 7 + (font.characterHeight() + g.getClipHeight() / 72) * i + ty, Graphics.HCENTER | Graphics.TOP);
    }

    //
    // screen wiping implementation
    //
    drawBlendEffect(g, mBlendPos, mBlendSpeed);

    // Pushes the finished frame, including the wipe overlay drawn on top of the menu.
    flushGraphics();
  }
}
