/*
 * Drives the start screen and the menus with keys and reads the results from the menu's private
 * fields and from pixel colours in the back buffer. The selected row is drawn in FONT_B and the
 * others in FONT_A, so a row's colour shows where the selection is. row turns a row index into a
 * screen point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start screen and the menus, driven with keys in the headless emulator. */
public class MenuTest extends LineOutHarness
{
  /** The colour in the middle of menu row i (rows start at 3/7 of the screen, 11 px apart). */
  int row(int i)
  {
    // 220 * 3 / 7 is 94 in integer division, so row 0 is read at y 98 and row 1 at y 109.
    return pixel(88, 220 * 3 / 7 + 11 * i + 4);
  }

  @Test
  public void startShowsCreditsThenTitleThenMenu() throws Exception
  {
    start(true);
    final StartScreen screen = (StartScreen)current();
    // m_BlendPicture 0 is the credits picture and 1 the title; once the blend is past 300 the
    // picture is fully shown.
    frameUntil(() -> number(screen, "m_BlendPicture") == 0 && number(screen, "m_BlendPos") > 300, 200);
    assertEquals(CREDITS, pixel(88, 110));
    frameUntil(() -> number(screen, "m_BlendPicture") == 1 && number(screen, "m_BlendPos") > 300, 400);
    assertEquals(TITLE, pixel(88, 110));
    frameUntil(() -> current() instanceof Menu, 400);
    until(Menu.class, "mBlendPos", 224);
    assertEquals(MENU, pixel(2, 2));

    // any key cuts each picture short
    start(true);
    final StartScreen next = (StartScreen)current();
    frames(20);
    press(FIRE);
    // After a key, the next picture starts within 30 frames instead of waiting out the full blend.
    assertTrue(frameUntil(() -> number(next, "m_BlendPicture") == 1, 400) < 30);
    frames(20);
    press(FIRE);
    assertTrue(frameUntil(() -> current() instanceof Menu, 400) < 30);
  }

  @Test
  public void mainMenuMovesWrapsAndSkipsTheEmptyRow() throws Exception
  {
    Menu menu = toMenu();
    assertEquals(FONT_B, row(0));
    press(UP);
    // UP from the first row wraps to row 6.
    assertEquals(6, number(menu, "mCurrentMenuItem"));
    press(UP);
    // Row 5 is empty and is skipped, so UP goes from 6 to 4.
    assertEquals(4, number(menu, "mCurrentMenuItem"));
    press(DOWN);
    assertEquals(6, number(menu, "mCurrentMenuItem"));
    press(DOWN);
    // DOWN from row 6 wraps back to row 0.
    assertEquals(0, number(menu, "mCurrentMenuItem"));
    press(DOWN);
    assertEquals(FONT_A, row(0));
    assertEquals(FONT_B, row(1));
    press(FIRE);
    // FIRE on row 1 opens menu 1, the highscores.
    assertEquals(1, number(menu, "mCurrentMenu"));
  }

  @Test
  public void highscoresShowSixEntriesAndExitBack() throws Exception
  {
    Menu menu = toMenu();
    press(DOWN);
    press(FIRE);
    for (int i = 0; i < 6; i++)
      assertEquals(FONT_A, row(i));
    // Row 6 shows only the menu background, and row 7 is the selected way back.
    assertEquals(MENU, row(6));
    assertEquals(FONT_B, row(7));
    press(FIRE);
    assertEquals(0, number(menu, "mCurrentMenu"));
    // Leaving the highscores selects their row again in the main menu.
    assertEquals(1, number(menu, "mCurrentMenuItem"));
  }

  @Test
  public void howToPlayHasTwoPages() throws Exception
  {
    Menu menu = toMenu();
    press(DOWN);
    press(DOWN);
    press(FIRE);
    assertEquals(HOWTOPLAY, row(2));
    press(FIRE);
    // FIRE turns to the second page, and FIRE on that page returns to the main menu.
    assertEquals(HOWTOPLAY2, row(2));
    press(FIRE);
    assertEquals(0, number(menu, "mCurrentMenu"));
    assertEquals(FONT_B, row(2));
  }

  @Test
  public void creditsShowThePictureAndExitBack() throws Exception
  {
    Menu menu = toMenu();
    press(UP);
    press(UP);
    press(FIRE);
    // Two UPs from row 0 reach row 4, credits, which opens menu 5.
    assertEquals(5, number(menu, "mCurrentMenu"));
    assertEquals(CREDITS, row(2));
    press(FIRE);
    assertEquals(0, number(menu, "mCurrentMenu"));
    assertEquals(4, number(menu, "mCurrentMenuItem"));
  }

  @Test
  public void optionsCycleSoundAndModesAndAreSaved() throws Exception
  {
    Menu menu = toMenu();
    Player song = (Player)get(menu, "mMidiSong");
    // The menu's music is playing from the start.
    assertEquals(Player.STARTED, song.getState());
    for (int i = 0; i < 3; i++)
      press(DOWN);
    press(FIRE);
    press(UP);
    press(UP);
    assertEquals(0, number(menu, "mCurrentMenuItem"));
    // A cleared store starts at sound mode 5. Each FIRE raises it by one up to 10, and the next
    // wraps to 0.
    for (int i = 6; i <= 10; i++)
    {
      press(FIRE);
      assertEquals(i, app.soundMode());
    }
    press(FIRE);
    assertEquals(0, app.soundMode());
    // Sound mode 0 stops the music (PREFETCHED), and mode 1 starts it again.
    assertEquals(Player.PREFETCHED, song.getState());
    press(FIRE);
    assertEquals(1, app.soundMode());
    assertEquals(Player.STARTED, song.getState());

    press(DOWN);
    // With 2 unlocked modes, the game mode cycles 1, 2, 0, 1.
    int[] modes = { 1, 2, 0, 1 };
    for (int i = 0; i < modes.length; i++)
    {
      press(FIRE);
      assertEquals(modes[i], app.gameMode());
    }
    press(DOWN);
    press(FIRE);
    assertEquals(0, number(menu, "mCurrentMenu"));

    // Restarting on the kept store shows the sound mode, game mode and unlocked modes were saved.
    start(false);
    assertEquals(1, app.soundMode());
    assertEquals(1, app.gameMode());
    assertEquals(2, app.activeModes());
  }

  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    toMenu();
    press(UP);
    display().keyPressed(FIRE);
    sync();
    // the game's own frame thread reads the key and ends the MIDlet
    app.startApp();
    // Waits up to 50 × 100 ms for the emulator to drop the MIDlet's context.
    for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(app) != null; i++)
      Thread.sleep(100);
    assertNull(MIDletBridge.getMIDletContext(app));
  }
}
