/*
 * Covers LineOut's persistent settings and its screen changes by driving keys through the harness
 * and then restarting on the kept record store to see what was saved. startWith writes the mode,
 * the unlocked modes, the saved level and lives, and the highscores, saves them, and restarts at
 * the main menu, so each test begins from a known store. noMusic and hideAndShow act on a screen's
 * private MIDI fields by reflection. They cover the case where no player exists and the case where
 * the host hides the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** Exit and save, the saved game, highscores, the game modes, pause and music. */
public class GameModesTest extends LineOutHarness
{
  /**
   * Six entries, each a zero-padded six-digit score, a space and a padded name, in falling order.
   * They are low enough that the game-over test can expect to beat at least one.
   */
  static final String[] LOW_HIGHSCORES = { "000500 ZORA  ", "000400 MILO  ", "000300 NELL  ", "000200 QUINN ", "000100 TEDDY ", "000050 YARA  " };

  /** Starts LineOut on a record store that already holds these settings, at the main menu. */
  Menu startWith(int mode, int activeModes, int savedLevel, int savedLives, String... highscores) throws Exception
  {
    // The fresh app, on a cleared store, only serves to write the settings. The second start keeps
    // the store, so the app the test uses reads what saveToStore wrote.
    start(true);
    app.setGameMode(mode);
    app.setActiveModes(activeModes);
    app.setSavedLevel(savedLevel);
    app.setSavedLives(savedLives);
    for (int i = 0; i < highscores.length; i++)
      app.setHighscoreEntry(i, highscores[i]);
    app.saveToStore();
    start(false);
    return skipStartScreen();
  }

  /** Closes the screen's music player and leaves it unset, as where no MIDI player can be created. */
  void noMusic(Object screen, String song, String volume) throws Exception
  {
    ((javax.microedition.media.Player)get(screen, song)).close();
    set(screen, song, null);
    set(screen, volume, null);
  }

  /** The host shows another screen, then this one again. */
  void hideAndShow(Displayable screen, String music) throws Exception
  {
    // Showing an unrelated Canvas2D hides the screen. The two syncs wait until the emulator's
    // event thread has worked through the events this queued.
    Display.getDisplay(app).setCurrent(new Canvas2D());
    sync();
    sync();
    // In MMAPI a stopped player goes back to PREFETCHED, so this state shows the music was stopped
    // and not closed.
    assertEquals("stopped", javax.microedition.media.Player.PREFETCHED, ((javax.microedition.media.Player)get(screen, music)).getState());
    Display.getDisplay(app).setCurrent(screen);
    sync();
    sync();
    assertEquals("started", javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player)get(screen, music)).getState());
  }

  @Test
  public void exitDialogReturnsToThePlayOrTheMenu() throws Exception
  {
    Game game = startGame();
    play(game, RIGHT);
    press(POUND);
    // A fresh game matches the stored progress, so the dialog offers only yes and no.
    assertEquals("nothing to save", EXIT_NO, state(game));
    press(FIRE);
    assertEquals(PLAYING, state(game));
    press(STAR);
    press(RIGHT);
    assertEquals(EXIT_YES, state(game));
    press(LEFT);
    assertEquals(EXIT_NO, state(game));
    // A second LEFT moves to a choice whose FIRE leaves for the menu, as the wait below shows.
    press(LEFT);
    press(FIRE);
    until(Menu.class, "mBlendPos", 224);
  }

  @Test
  public void exitDialogOffersSaveWhenTheProgressDiffers() throws Exception
  {
    Game game = startGame();
    // The crash costs a life, so the play no longer matches the stored progress and the dialog
    // opens on EXITSAVE_SAVE.
    crash(game);
    press(FIRE);
    play(game, RIGHT);
    press(POUND);
    assertEquals(EXITSAVE_SAVE, state(game));
    // LEFT steps SAVE → NO → YES → SAVE.
    int[] left = { EXITSAVE_NO, EXITSAVE_YES, EXITSAVE_SAVE };
    for (int i = 0; i < 3; i++)
    {
      press(LEFT);
      assertEquals(left[i], state(game));
    }
    press(RIGHT);
    assertEquals(EXITSAVE_YES, state(game));
    // LEFT from YES selects SAVE. After saving, the state drops to the two-choice dialog because
    // the store now matches.
    press(LEFT);
    press(FIRE);
    assertEquals("saved: nothing left to save", EXIT_NO, state(game));
    // Restarting on the kept store proves that level 1 and 2 lives were written.
    start(false);
    assertEquals(1, app.savedLevel());
    assertEquals(2, app.savedLives());

    // a figure mode has no saved game
    startWith(LineOut.MODE_FIGURE1, 2, 1, 3);
    game = startGameFromMenu();
    crash(game);
    press(FIRE);
    play(game, RIGHT);
    press(POUND);
    // The lost life does not bring back the save choice in a figure mode.
    assertEquals(EXIT_NO, state(game));
  }

  @Test
  public void savedGameStartsAtTheSavedLevelWithItsLivesAndPicture() throws Exception
  {
    startWith(LineOut.MODE_SAVEDGAME, 2, 5, 2);
    Game game = startGameFromMenu();
    assertEquals(5, game.getGameField().getLevel());
    Player player = play(game, RIGHT);
    assertEquals(2, player.getLives());
    // Level 5 shows layer (5 - 1) / 2 = 2 of the first figure, by the same rule the demo test
    // checks.
    assertEquals("two layers off after four levels", FIGURE[0][2], pixel(16, 16));
  }

  @Test
  public void gameOverWithAHighscoreAsksForTheName() throws Exception
  {
    startWith(LineOut.MODE_NORMAL, 2, 1, 3, LOW_HIGHSCORES);
    Game game = startGameFromMenu();
    Player player = null;
    while (state(game) != GAMEOVER)
    {
      player = crash(game);
      press(FIRE);
    }
    int score = player.getScore();
    int rank = 0;
    // Skips every entry whose score is at least the player's, so rank is the first entry the new
    // score beats, and a tie stays above.
    while (Integer.parseInt(LOW_HIGHSCORES[rank].substring(0, 6)) >= score)
      rank++;
    press(FIRE);
    Menu menu = until(Menu.class, "mBlendPos", 224);
    assertEquals("ENTER YOUR NAME", 6, number(menu, "mCurrentMenu"));
    assertEquals(rank, number(menu, "mUserNamePosition"));
    // When the name prompt opens, the beaten entry has already moved one place down.
    assertEquals("moved down", LOW_HIGHSCORES[rank], app.highscoreEntry(rank + 1));

    press(FIRE);
    press(LEFT);
    for (int i = 0; i < 26; i++)
      press(FIRE);
    press(DOWN);
    press(FIRE);
    // The key sequence above leaves the name BAAAA0, after the score in six digits.
    String entry = String.format("%06d BAAAA0", score);
    assertEquals(entry, app.highscoreEntry(rank));
    // Restarting on the kept store proves the entry was saved and the older one stays below it.
    start(false);
    assertEquals(entry, app.highscoreEntry(rank));
    assertEquals(LOW_HIGHSCORES[rank], app.highscoreEntry(rank + 1));
  }

  @Test
  public void figureModesStartAtTheirLevelWithTheirPicture() throws Exception
  {
    // Each figure mode starts 12 levels after the one before and shows its figure's first layer.
    int[] levels = { 1, 13, 25 };
    for (int figure = 0; figure < 3; figure++)
    {
      startWith(LineOut.MODE_FIGURE1 + figure, 5, 1, 3);
      Game game = startGameFromMenu();
      assertEquals(levels[figure], game.getGameField().getLevel());
      play(game, RIGHT);
      assertEquals(FIGURE[figure][0], pixel(16, 16));
    }
    startWith(LineOut.MODE_RANDOM, 5, 1, 3);
    Game game = startGameFromMenu();
    int level = game.getGameField().getLevel();
    // Random mode picks a level from 1 to 36 and shows the first layer of one of the three
    // figures.
    assertTrue(level >= 1 && level <= 36);
    play(game, RIGHT);
    int picture = pixel(16, 16);
    assertTrue(picture == FIGURE[0][0] || picture == FIGURE[1][0] || picture == FIGURE[2][0]);
  }

  @Test
  public void twelvePlayedLevelsUnlockAModeWithAHint() throws Exception
  {
    startWith(LineOut.MODE_SAVEDGAME, 2, 12, 3);
    Game game = startGameFromMenu();
    completeLevel(game);
    assertEquals(LEVELCOMPLETE, state(game));
    // Completing level 12 raises the unlocked modes from 2 to 3 before the restart below checks
    // that it was stored.
    assertEquals(3, app.activeModes());
    // AND SEE OPTIONS is wider than PRESS BUTTON
    frameUntil(() -> pixel(40, 104) == FONT_A, 60);
    start(false);
    assertEquals(3, app.activeModes());
  }

  @Test
  public void gameCompleteAfterLevel36ShowsTheLastPictureThenTheHighscore() throws Exception
  {
    startWith(LineOut.MODE_SAVEDGAME, 4, 36, 3, LOW_HIGHSCORES);
    Game game = startGameFromMenu();
    completeLevel(game);
    assertEquals(GAMECOMPLETE, state(game));
    // The last level unlocks one more mode, from 4 to 5, and the picture is the third figure's
    // last layer.
    assertEquals(5, app.activeModes());
    press(FIRE);
    assertEquals(SHOWPICTURE_GAMEEND, state(game));
    assertEquals(FIGURE[2][5], pixel(88, 100));
    press(FIRE);
    Menu menu = until(Menu.class, "mBlendPos", 224);
    assertEquals("ENTER YOUR NAME", 6, number(menu, "mCurrentMenu"));
  }

  @Test
  public void hidingStopsTheMusicAndPausesThePlay() throws Exception
  {
    Menu menu = toMenu();
    hideAndShow(menu, "mMidiSong");
    Game game = startGameFromMenu();
    play(game, RIGHT);
    hideAndShow(game, "m_MidiSong");
    // A frame after returning shows the play stopped in the exit dialog instead of going on.
    frame();
    assertEquals(EXIT_NO, state(game));
  }

  @Test
  public void musicLoopsAndFadesInUpToTenTimesTheSoundOption() throws Exception
  {
    Menu menu = toMenu();
    Thread.sleep(1500);
    // The song has run past its end and is still STARTED, so it loops.
    assertEquals("past the end of the song", javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player)get(menu, "mMidiSong")).getState());
    // With sound option 3, the volume should rise to at most 3 × 10 = 30.
    app.setSoundMode(3);
    press(FIRE);
    frameUntil(() -> current() instanceof Game, 100);
    Game game = (Game)current();
    final List<Integer> levels = new ArrayList<Integer>();
    set(game, "m_MidiVolume", new VolumeControl()
    {
      public int setLevel(int level)
      {
        levels.add(level);
        return level;
      }

      public int getLevel()
      {
        // Hands back the last level set. It would throw if nothing had been set yet.
        return levels.get(levels.size() - 1);
      }

      public void setMute(boolean mute)
      {
      }

      public boolean isMuted()
      {
        return false;
      }
    });
    frames(20);
    for (int i = 0; i < 20; i++)
      assertEquals(Math.min(4 * i, 30), levels.get(i).intValue());
    Thread.sleep(1500);
    assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player)get(game, "m_MidiSong")).getState());
  }

  @Test
  public void withoutAMusicPlayerTheMenuAndThePlayGoOnAndExit() throws Exception
  {
    noMusic(toMenu(), "mMidiSong", "mMidiVolume");
    press(FIRE);
    frameUntil(() -> current() instanceof Game, 100);
    Game game = (Game)current();
    noMusic(game, "m_MidiSong", "m_MidiVolume");
    until(Game.class, "m_BlendPos", 224);
    play(game, RIGHT);
    assertEquals(PLAYING, state(game));
    press(POUND);
    press(LEFT);
    press(FIRE);
    Menu menu = until(Menu.class, "mBlendPos", 224);
    // The menu's player is removed again, because returning from the game leaves the menu's music
    // fields set.
    noMusic(menu, "mMidiSong", "mMidiVolume");
    press(UP);
    // Only the press is sent, with no frame after it. The update below is then the one that
    // handles the key, and its false result shows the MIDlet ending.
    display().keyPressed(FIRE);
    sync();
    assertFalse("EXIT ends the MIDlet", app.update());
  }
}
