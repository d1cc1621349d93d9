import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts LineOut in MicroEmulator's headless runner, with its in-memory record store,
 * stops the game's own frame thread and steps frames and keys by hand.
 */
public class LineOutHarness
{
  /**
   * Arrows and fire use the emulator's game key codes; 35 and 42 are the MIDP codes of # and *.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35, STAR = 42;
  // Game's states
  public static final int LOADINGLEVEL = 0, LEVELREADY = 1, COUNTDOWN = 2, PLAYING = 3, CONTINUEYES = 4, CONTINUENO = 5,
    GAMEOVER = 6, SHOWPICTURE = 7, SHOWPICTURE_GAMEEND = 8, LEVELCOMPLETE = 9, GAMECOMPLETE = 10, DEMOCOMPLETE = 11,
    EXIT_YES = 12, EXIT_NO = 13, EXITSAVE_YES = 14, EXITSAVE_NO = 15, EXITSAVE_SAVE = 16;

  // the flat colours of the placeholder pictures: the fonts, the start and menu pictures, the three figures' layers
  public static final int FONT_A = 0x8C4D4D, FONT_B = 0x072D8C;
  public static final int CREDITS = 0xF20CD5, TITLE = 0xC4F285, MENU = 0x4D8C81, HOWTOPLAY = 0x8C4F07, HOWTOPLAY2 = 0xA085F2;
  public static final int[][] FIGURE = {
    { 0x8C2207, 0x858EF2, 0x62F20C, 0x8C4D77, 0x07868C, 0xF2D685 },
    { 0x750CF2, 0x4D8C57, 0x8C0718, 0x85B2F2, 0xAFF20C, 0x8C4D8C },
    { 0x078C64, 0xF2B285, 0x280CF2, 0x578C4D, 0x8C0744, 0x85D7F2 } };

  /** A line from the left border over a stop block to a dead end at the right border. */
  public static final String STOPLINE = "4-S------------8";

  /**
   * Headless.main runs once per JVM; later starts reuse the emulator.
   */
  private static boolean s_Started;

  protected LineOut app;

  /** Starts a new LineOut; the record store is kept unless cleared first. */
  protected LineOut start(boolean clearStore) throws Exception
  {
    if (!s_Started)
    {
      s_Started = true;
      // The system class loader loads the MIDlet's classes alongside the tests, so the casts to
      // LineOut, Game and Player hold.
      Headless.main(new String[] { "--usesystemclassloader", "LineOut" });
    }
    else
    {
      if (clearStore)
        MIDletBridge.getRecordStoreManager().deleteStores();
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    app = (LineOut)Application.getCurrent();
    // Pausing stops the game's frame thread. The sleep lets a frame in progress finish before the
    // tests step frames themselves.
    app.pauseApp();
    Thread.sleep(200);
    return app;
  }

  /** Starts LineOut with an empty record store and cuts the start screen short. */
  protected Menu toMenu() throws Exception
  {
    start(true);
    return skipStartScreen();
  }

  protected Menu skipStartScreen() throws Exception
  {
    // Each FIRE cuts a start picture short.
    while (!(current() instanceof Menu))
      press(FIRE);
    // 224 is the blend value at which a screen is fully shown and takes keys.
    return until(Menu.class, "mBlendPos", 224);
  }

  /** START GAME from a new start: the game, blended in, its level ready. */
  protected Game startGame() throws Exception
  {
    toMenu();
    return startGameFromMenu();
  }

  /** START GAME from the main menu on its first row. */
  protected Game startGameFromMenu() throws Exception
  {
    press(FIRE);
    return until(Game.class, "m_BlendPos", 224);
  }

  /** FIRE on the ready level, then the first direction. */
  protected Player play(Game game, int key) throws Exception
  {
    press(FIRE);
    press(key);
    return game.getGameField().getPlayer();
  }

  /** Plays the ready level and erases lines away from the ship until the level is complete. */
  protected void completeLevel(Game game) throws Exception
  {
    play(game, RIGHT);
    GameField field = game.getGameField();
    // Rows 0 to 2 stay, since the ship runs on row 0. Erasing stops as soon as no percent is left.
    for (int y = 17; (y > 2) && (field.getPercents() > 0); y--)
      for (int x = 0; x < 16; x++)
        if (field.getBlock(x, y) < GameField.BLOCK_SPECIAL_FIRST)
          field.deleteBlock(x, y, GameField.BLOCK_NORMAL_LEFTRIGHTUPDOWN);
    // The game sees the completed level only on its next frame.
    frame();
  }

  /** Plays the ready level 1 down the spur into its wall. */
  protected Player crash(final Game game) throws Exception
  {
    Player player = play(game, DOWN);
    frameUntil(() -> state(game) != PLAYING, 100);
    return player;
  }

  protected DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
  }

  protected Displayable current()
  {
    return Display.getDisplay(app).getCurrent();
  }

  /** Waits until the emulator's event thread has handled all that was queued. */
  protected void sync() throws InterruptedException
  {
    final Object done = new Object();
    // Holding the lock before callSerially means the notify cannot come before the wait. The wait
    // gives up after 5 seconds without failing.
    synchronized (done)
    {
      Display.getDisplay(app).callSerially(new Runnable()
      {
        public void run()
        {
          synchronized (done)
          {
            done.notifyAll();
          }
        }
      });
      done.wait(5000);
    }
  }

  protected void frame() throws InterruptedException
  {
    // Render after sync so the back buffer shows what the queued events did.
    app.update();
    sync();
    app.render();
  }

  protected void frames(int count) throws InterruptedException
  {
    for (int i = 0; i < count; i++)
      frame();
  }

  protected void press(int key) throws InterruptedException
  {
    // Each press costs two frames, one with the key held and one after release. Frame counts in
    // the tests include them.
    display().keyPressed(key);
    sync();
    frame();
    display().keyReleased(key);
    sync();
    frame();
  }

  /** Steps frames until the screen of the given class is current and its field has reached the value. */
  protected <T> T until(final Class<T> screen, final String field, final int value) throws Exception
  {
    // get returns byte fields as Integer, so this cast holds for them too.
    frameUntil(() -> screen.isInstance(current()) && ((Integer)get(current(), field)).intValue() >= value, 2000);
    return screen.cast(current());
  }

  /** Steps frames until the condition holds; returns the number of frames stepped. */
  protected int frameUntil(BooleanSupplier condition, int maxFrames) throws InterruptedException
  {
    // Checks up to maxFrames + 1 times and steps at most maxFrames frames. Returns 0 if the
    // condition already holds.
    for (int i = 0; i <= maxFrames; i++)
    {
      if (condition.getAsBoolean())
        return i;
      frame();
    }
    throw new AssertionError("not reached in " + maxFrames + " frames");
  }

  /**
   * Writes /level[number].lev beside the test classes: all lines may go, at most 2 enemies and 4 items,
   * the objects as {type, column, row}, then up to 12 rows of up to 16 blocks: '.' or nothing empty,
   * '-' left-right, '|' up-down, '+' crossing, 'W' wall, 'S' stop, other block codes as hex digits.
   * A closed loop on the last six rows keeps the level from being complete.
   */
  protected static void writeLevel(int number, int[][] objects, String... rows) throws Exception
  {
    ByteArrayOutputStream level = new ByteArrayOutputStream();
    // Header bytes in the order of the comment above: the share that may stay, the enemy and item
    // limits, then the number of objects.
    level.write(new byte[] { 0, 2, 4, (byte)objects.length });
    for (int i = 0; i < objects.length; i++)
      for (int j = 0; j < 3; j++)
        level.write(objects[i][j]);
    String[] loop = { "5--------------9", "|..............|", "|..............|", "|..............|", "|..............|", "6--------------a" };
    for (int y = 0; y < 18; y++)
    {
      // Rows 0 to 11 come from the caller and rows 12 to 17 are the loop. The symbols become their
      // hex block codes.
      String row = ((y < 12) ? ((y < rows.length) ? rows[y] : "") : loop[y - 12]).replace('-', 'c').replace('|', '3').replace('+', 'f');
      for (int x = 0; x < 16; x++)
        level.write((x < row.length()) ? Math.max(0, "0123456789abcdefWS".indexOf(row.charAt(x))) : 0);
    }
    // The root of the test classes on the class path, for the name /levelN.lev.
    File classes = new File(LineOutHarness.class.getResource("/").toURI());
    FileOutputStream file = new FileOutputStream(new File(classes, "level" + number + ".lev"));
    level.writeTo(file);
    file.close();
  }

  protected static int x(Object sprite)
  {
    // Positions are 16.16 fixed point; the shift gives whole pixels.
    return number(sprite, "m_HighPrecisionXpos") >> 16;
  }

  protected static int y(Object sprite)
  {
    return number(sprite, "m_HighPrecisionYpos") >> 16;
  }

  /** A private field of the game's objects; bytes read as Integer. */
  protected static Object get(Object object, String name)
  {
    try
    {
      Field field = object.getClass().getDeclaredField(name);
      field.setAccessible(true);
      Object value = field.get(object);
      // Byte values become Integer so number() can read both.
      return (value instanceof Byte) ? Integer.valueOf(((Byte)value).intValue()) : value;
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  protected static void set(Object object, String name, Object value) throws Exception
  {
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(object, value);
  }

  protected static int state(Game game)
  {
    return number(game, "m_State");
  }

  protected static int number(Object object, String name)
  {
    return ((Integer)get(object, name)).intValue();
  }

  /** The colour of a pixel of the current screen's back buffer. */
  protected int pixel(int x, int y)
  {
    int[] rgb = new int[1];
    ((Canvas2D)current()).m_BackBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte so colours compare as 0xRRGGBB.
    return rgb[0] & 0xFFFFFF;
  }
}
