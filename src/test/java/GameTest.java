/*
 * Plays level 1, and one written level, through the harness, which presses keys and steps frames
 * one at a time. The tests follow the game's state field from loading through the countdown and
 * play to continue, game over, level complete and demo end. They read the ship's pixel position,
 * the score bar's private strings and back-buffer pixels to see what each step did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The play, driven with keys in the headless emulator on level 1. */
public class GameTest extends LineOutHarness
{
  @Test
  public void startGameLoadsTheLevelAndAnArrowEndsTheCountdown() throws Exception
  {
    toMenu();
    press(FIRE);
    frameUntil(() -> current() instanceof Game, 100);
    final Game game = (Game)current();
    // The game screen starts in LOADINGLEVEL, and one frame makes the level ready.
    assertEquals(LOADINGLEVEL, state(game));
    frame();
    assertEquals(LEVELREADY, state(game));
    press(FIRE);
    // FIRE is ignored until the blend reaches 224.
    assertEquals("keys wait for the blend", LEVELREADY, state(game));
    until(Game.class, "m_BlendPos", 224);
    press(FIRE);
    assertEquals(COUNTDOWN, state(game));
    frames(30);
    // Thirty frames do not end the countdown, and an arrow ends it at once.
    assertEquals(COUNTDOWN, state(game));
    press(DOWN);
    assertEquals(PLAYING, state(game));
    final Player player = game.getGameField().getPlayer();
    frameUntil(() -> y(player) > 0, 30);
    // 88 is 8 × 11: the ship moved down at column 8, the first crossing on its way.
    assertEquals("turned down at the first crossing", 88, x(player));
  }

  @Test
  public void playerErasesLinesAndTurnsAtTheNextCrossing() throws Exception
  {
    final Game game = startGame();
    GameField field = game.getGameField();
    int percents = field.getPercents();
    press(FIRE);
    // Without an arrow, the countdown ends on its own after more than 70 frames.
    assertTrue("three seconds", frameUntil(() -> state(game) == PLAYING, 100) > 70);
    final Player player = field.getPlayer();
    frameUntil(() -> x(player) > 88, 40);
    // The ship has passed column 8, and the two blocks it ran over behind it are gone.
    assertEquals(0, field.getBlock(7, 0));
    assertEquals(0, field.getBlock(6, 0));
    assertTrue(player.getScore() > 0);
    ScoreBar bar = (ScoreBar)get(game, "m_ScoreBar");
    // The score bar holds the score as six digits, the percent and level as two, and the lives as
    // one.
    assertEquals(String.format("%06d", player.getScore()), get(bar, "m_Score").toString());
    assertEquals(String.format("%02d", field.getPercents()), get(bar, "m_Percents").toString());
    assertEquals("3", get(bar, "m_Lives").toString());
    assertEquals("01", get(bar, "m_Level").toString());
    assertEquals("full energy", 0x4D8C6C, pixel(20 + 139, 201));

    press(DOWN);
    frameUntil(() -> y(player) > 0, 40);
    // 110 is 10 × 11, the next crossing along row 0, and the erased line lowers the percent.
    assertEquals(110, x(player));
    assertTrue(field.getPercents() < percents);
  }

  @Test
  public void enemiesFollowDrainEnergyAndExplodeWithTheirLine() throws Exception
  {
    Game game = startGame();
    writeLevel(91, new int[][] { { 1, 0, 5 }, { 12, 12, 5 }, { 12, 7, 9 } },
      "", "", "", "", "", STOPLINE, "", "", "", "..4---------8...");
    final GameField field = game.getGameField();
    field.loadLevel(91);
    final Player player = play(game, FIRE);
    Enemy[] enemies = (Enemy[])get(field, "m_Enemies");
    final Enemy chaser = enemies[0];
    frameUntil(() -> player.getEnergy() < 100, 300);
    // y 55 is row 5, so the drain starts once the chaser is on the ship's row.
    assertEquals(55, y(chaser));
    frames(10);
    assertTrue(player.getEnergy() < 95);

    // The shield is placed on the ship; three frames let the ship take it before energy is read.
    field.addItem(GameField.OBJECT_SHIELD, player.getHighPrecisionX(), player.getHighPrecisionY());
    frames(3);
    int energy = player.getEnergy();
    frames(30);
    assertEquals("shielded", energy, player.getEnergy());

    Enemy other = enemies[1];
    int score = player.getScore();
    // Deleting the block under the second enemy on row 9 scores 2 for its ends plus 200 for the
    // enemy.
    field.deleteBlock(x(other) / 11, 9, GameField.BLOCK_NORMAL_LEFTRIGHT);
    frame();
    assertEquals(score + 2 + 200, player.getScore());
    frames(14);
    assertTrue(other.isDead());
  }

  @Test
  public void itemsAppearAtRandomAndGiveTheirEffect() throws Exception
  {
    final Game game = startGame();
    set(game, "m_Random", new Random(1));
    final Player player = play(game, RIGHT);
    final Item[] items = (Item[])get(game.getGameField(), "m_Items");
    assertEquals("from the level", GameField.OBJECT_BONUS50, number(items[0], "m_Type"));
    frameUntil(() -> items[1] != null, 200);

    // The extra life is placed two columns ahead of the ship on row 0, so the ship runs into it.
    game.getGameField().addItem(GameField.OBJECT_EXTRALIVE, (x(player) + 22) << 16, 0);
    frames(20);
    assertEquals(4, player.getLives());
  }

  @Test
  public void losingALifeContinuesOrEndsTheGame() throws Exception
  {
    final Game game = startGame();
    for (int lives = 2; lives >= 0; lives--)
    {
      Player player = crash(game);
      assertTrue("crashed into the wall", player.isDead());
      assertEquals(lives, player.getLives());
      int score = player.getScore();
      if (lives == 0)
        break;
      assertEquals(CONTINUEYES, state(game));
      press(RIGHT);
      assertEquals(CONTINUENO, state(game));
      press(LEFT);
      press(FIRE);
      assertEquals(LEVELREADY, state(game));
      // Continuing replaces the Player, so it is fetched again; lives and score carry over and
      // energy is refilled.
      player = game.getGameField().getPlayer();
      assertEquals(lives, player.getLives());
      assertEquals(score, player.getScore());
      assertEquals(100, player.getEnergy());
    }
    assertEquals(GAMEOVER, state(game));
    press(FIRE);
    Menu menu = until(Menu.class, "mBlendPos", 224);
    assertEquals(0, number(menu, "mCurrentMenu"));
  }

  @Test
  public void continueNoLeadsBackToTheMenu() throws Exception
  {
    final Game game = startGame();
    crash(game);
    assertEquals(CONTINUEYES, state(game));
    press(RIGHT);
    press(FIRE);
    until(Menu.class, "mBlendPos", 224);
  }

  @Test
  public void levelCompleteShowsThePictureThenTheNextLevel() throws Exception
  {
    Game game = startGame();
    completeLevel(game);
    assertEquals(LEVELCOMPLETE, state(game));
    press(FIRE);
    assertEquals(SHOWPICTURE, state(game));
    // After level 1 the picture shows the first figure's first layer.
    assertEquals(FIGURE[0][0], pixel(88, 100));
    press(FIRE);
    assertEquals(LEVELREADY, state(game));
    assertEquals(2, game.getGameField().getLevel());
  }

  @Test
  public void demoEndsAfterSixLevelsAndALayerComesOffEverySecondLevel() throws Exception
  {
    Game game = startGame();
    for (int level = 1; level <= 6; level++)
    {
      assertEquals(level, game.getGameField().getLevel());
      completeLevel(game);
      press(FIRE);
      // Layer (level - 1) / 2: levels 1 and 2 show layer 0, levels 3 and 4 layer 1, and levels 5
      // and 6 layer 2.
      assertEquals(FIGURE[0][(level - 1) / 2], pixel(88, 100));
      press(FIRE);
    }
    assertEquals(DEMOCOMPLETE, state(game));
    press(FIRE);
    until(Menu.class, "mBlendPos", 224);
  }
}
