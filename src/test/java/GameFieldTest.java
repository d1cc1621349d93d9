/*
 * Checks GameField's rules by calling its methods directly on a started game, and by stepping
 * either the field alone with update or the whole game with the harness's frames and keys. Tests
 * that need their own layout write a level file with writeLevel before loadLevel reads it.
 * haltedOnTheStopLine gives a ship that is stopped and takes no key, and items are placed on it
 * through add and take. add works only while m_Items has a free slot, because it predicts which
 * slot addItem will fill.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the field: erasure, percent, turning, stop blocks, destruction and items. */
public class GameFieldTest extends LineOutHarness
{
  /**
   * Calls only GameField.update, count times, with none of the harness's sync and render, so the
   * counts in these tests are field ticks and not screen frames.
   */
  void update(GameField field, int count)
  {
    for (int i = 0; i < count; i++)
      field.update();
  }

  /** A game on the stop line, the ship halted on its stop block. */
  GameField haltedOnTheStopLine() throws Exception
  {
    GameField field = startGame().getGameField();
    // The player object sits at column 0, row 5, and STOPLINE is the sixth row string, so the ship
    // starts on the stop line; the file has to exist before loadLevel reads it.
    writeLevel(94, new int[][] { { GameField.OBJECT_PLAYER_RIGHT, 0, 5 } }, "", "", "", "", "", STOPLINE);
    field.loadLevel(94);
    // Twenty ticks bring the ship to the stop block in column 2, at pixel x 22, where it waits;
    // the item tests rely on this fixed spot.
    update(field, 20);
    return field;
  }

  /** Adds an item as the game does and returns it. */
  Item add(GameField field, int type, int x, int y)
  {
    Item[] items = (Item[])get(field, "m_Items");
    // The returned item is the one in the first slot that is null or holds a dead item, which the
    // tests take to be where addItem stores the new one.
    int i = 0;
    while ((items[i] != null) && !items[i].isDead())
      i++;
    // x and y are pixels, and the field works in 16.16 fixed point, so each is shifted left by 16.
    field.addItem(type, x << 16, y << 16);
    return items[i];
  }

  /** Puts an item on the ship and lets the ship take it. */
  Item take(GameField field, int type)
  {
    Player player = field.getPlayer();
    // Shifting the ship's fixed-point position down and back up drops the fraction, so the item
    // lands on the ship's whole pixel.
    Item item = add(field, type, player.getHighPrecisionX() >> 16, player.getHighPrecisionY() >> 16);
    // Three ticks are enough for the ship to take the item; the caller then checks its effect.
    update(field, 3);
    return item;
  }

  @Test
  public void cuttingALineClearsWhatHangsWithCascadePoints() throws Exception
  {
    GameField field = startGame().getGameField();
    Player player = field.getPlayer();
    // Taking the right end off block (3,0) leaves its left end and scores 1.
    field.deleteBlock(3, 0, GameField.BLOCK_NORMAL_RIGHT);
    assertEquals(GameField.BLOCK_NORMAL_LEFT, field.getBlock(3, 0));
    assertEquals(1, player.getScore());

    // the cut line falls back to the next crossing: 1 point for the cut block, 5 for each end after it
    field.updateBlock(3, 0, -1, -1, 0);
    for (int x = 0; x <= 3; x++)
      assertEquals(GameField.BLOCK_NORMAL_EMPTY, field.getBlock(x, 0));
    for (int y = 1; y <= 5; y++)
      assertEquals(GameField.BLOCK_NORMAL_EMPTY, field.getBlock(0, y));
    assertEquals(GameField.BLOCK_NORMAL_RIGHTDOWN, field.getBlock(0, 6));
    assertEquals("the other side of the cut is not followed", GameField.BLOCK_NORMAL_LEFTRIGHT, field.getBlock(4, 0));
    // Worked out: 1 from the deleteBlock above, 1 for block (3,0), 3 blocks left of it at 2 ends ×
    // 5 = 30, the 5 blocks of column 0 at 2 ends × 5 = 50, and 5 for the end taken off (0,6), for
    // 87 in all.
    assertEquals(1 + 1 + 3 * 2 * 5 + 5 * 2 * 5 + 5, player.getScore());

    // a wall falls with the line that leads into it
    field.deleteBlock(8, 0, GameField.BLOCK_NORMAL_DOWN);
    field.updateBlock(8, 1, -1, -1, 0);
    assertEquals(GameField.BLOCK_NORMAL_EMPTY, field.getBlock(8, 1));
    assertEquals(GameField.BLOCK_NORMAL_EMPTY, field.getBlock(8, 2));

    // the ship's own block stops the fall
    field.deleteBlock(7, 17, GameField.BLOCK_NORMAL_RIGHT);
    // Here (6,17) is passed as the ship's block, where the calls above pass -1,-1, so (7,17)
    // clears and the fall stops at (6,17).
    field.updateBlock(7, 17, 6, 17, 0);
    assertEquals(GameField.BLOCK_NORMAL_EMPTY, field.getBlock(7, 17));
    assertEquals(GameField.BLOCK_NORMAL_LEFTRIGHT, field.getBlock(6, 17));
  }

  @Test
  public void percentIsWhatStandsAboveTheLevelsShare() throws Exception
  {
    GameField field = startGame().getGameField();
    // level 1: 263 of 1152 line ends stand, 8 percent may stay
    assertEquals(263 * 100 / 1152 - 8, field.getPercents());
    for (int x = 0; x < 12; x++)
      field.deleteBlock(x, 17, GameField.BLOCK_NORMAL_LEFTRIGHT);
    // Clearing the first twelve blocks of row 17 removes 23 line ends: 240 * 100 / 1152 = 20,
    // minus 8 gives 12.
    assertEquals((263 - 23) * 100 / 1152 - 8, field.getPercents());
    // Every block below BLOCK_SPECIAL_FIRST loses all four ends; the raw share would be 0 - 8, and
    // the field reports 0.
    for (int y = 0; y < 18; y++)
      for (int x = 0; x < 16; x++)
        if (field.getBlock(x, y) < GameField.BLOCK_SPECIAL_FIRST)
          field.deleteBlock(x, y, GameField.BLOCK_NORMAL_LEFTRIGHTUPDOWN);
    assertEquals("never below 0", 0, field.getPercents());
  }

  @Test
  public void shipTurnsOnlyWhereALineLeadsAndNeverBack() throws Exception
  {
    Game game = startGame();
    final Player player = play(game, RIGHT);
    frames(4);
    // LEFT points back the way the ship came and is refused. UP is taken only where a line leads
    // up.
    press(LEFT);
    press(UP);
    int x = x(player);
    frames(4);
    assertTrue("no way back", x(player) > x);
    frameUntil(() -> y(player) > 0, 100);
    // 165 is 15 × 11, so the ship went on to the corner at column 15 before moving down.
    assertEquals("no line up on the way: follows the corner", 165, x(player));
  }

  @Test
  public void stopBlockHaltsTheShipUntilAnotherDirection() throws Exception
  {
    Game game = startGame();
    writeLevel(94, new int[][] { { GameField.OBJECT_PLAYER_RIGHT, 0, 5 } }, "", "", "", "", "", STOPLINE);
    game.getGameField().loadLevel(94);
    final Player player = play(game, FIRE);
    frames(30);
    // 22 is 2 × 11: the ship waits on the stop block in column 2.
    assertEquals(22, x(player));
    press(LEFT);
    frames(10);
    assertEquals("the way it came is refused", 22, x(player));
    press(RIGHT);
    // Past pixel 33 the ship has left column 3, so the stop block behind it has been resolved.
    frameUntil(() -> x(player) > 33, 20);
    assertEquals("left behind as a line", GameField.BLOCK_NORMAL_EMPTY, game.getGameField().getBlock(2, 5));
  }

  @Test
  public void shipIsDestroyedOffALineEndAndOffTheField() throws Exception
  {
    final Game game = startGame();
    // Both levels start the ship at column 12 of row 5, facing right. Level 92 ends the line in a
    // dead end at column 15, and level 93 runs the line off the right border.
    writeLevel(92, new int[][] { { GameField.OBJECT_PLAYER_RIGHT, 12, 5 } }, "", "", "", "", "", "4--------------8");
    writeLevel(93, new int[][] { { GameField.OBJECT_PLAYER_RIGHT, 12, 5 } }, "", "", "", "", "", "4---------------");
    for (int level = 92; level <= 93; level++)
    {
      game.getGameField().loadLevel(level);
      Player player = play(game, FIRE);
      frameUntil(() -> state(game) == CONTINUEYES, 100);
      // Adding 5 to the left edge of an 11-px sprite gives its middle. Dividing by 11 gives its
      // column, and 176 = 16 × 11 is the field's width.
      int middle = x(player) + 5;
      if (level == 92)
        assertEquals("at the dead end", 15, middle / 11);
      else
        assertTrue("off the field", middle > 176);
      // FIRE on CONTINUEYES goes on, so the next pass can load its level over the continued game.
      press(FIRE);
    }
  }

  @Test
  public void itemsGiveTheirEffectWhenTaken() throws Exception
  {
    GameField field = haltedOnTheStopLine();
    Player player = field.getPlayer();
    int[] points = { 10, 30, 50 };
    for (int i = 0; i < 3; i++)
    {
      int score = player.getScore();
      // The three bonus types are taken as consecutive constants worth 10, 30 and 50 points, and
      // each item dies once taken.
      assertTrue(take(field, GameField.OBJECT_BONUS10 + i).isDead());
      assertEquals(score + points[i], player.getScore());
    }
    player.setEnergy(40, false);
    take(field, GameField.OBJECT_ENERGY);
    assertEquals(100, player.getEnergy());
    take(field, GameField.OBJECT_EXTRALIVE);
    assertEquals(4, player.getLives());

    // a shield keeps the energy and turns inverse energy into 1000 points
    Item shield = take(field, GameField.OBJECT_SHIELD);
    assertTrue(player.isShielded());
    player.setEnergy(50, false);
    int score = player.getScore();
    take(field, GameField.OBJECT_INVERSEENERGY);
    assertEquals(100, player.getEnergy());
    assertEquals(score + 1000, player.getScore());

    // four seconds of double speed, the shield following
    take(field, GameField.OBJECT_SPEEDINCREASE);
    player.setNextDirection(4);
    update(field, 4);
    // From 22 to 33 in four ticks is one 11-px column.
    assertEquals(33, x(player));
    assertEquals(x(player), x(shield));
    // The item was taken 3 ticks in, and fast speed is still on after 3 + 4 + 90 = 97 ticks but
    // off after 107.
    update(field, 90);
    // m_UseFastSpeed is private, so it is read by reflection.
    assertTrue((Boolean)get(player, "m_UseFastSpeed"));
    update(field, 10);
    assertFalse((Boolean)get(player, "m_UseFastSpeed"));
  }

  @Test
  public void inverseEnergyEmptiesTheEnergyUnlessShielded() throws Exception
  {
    GameField field = haltedOnTheStopLine();
    take(field, GameField.OBJECT_INVERSEENERGY);
    assertEquals(0, field.getPlayer().getEnergy());
    // The ship dies within 14 ticks of its energy reaching zero.
    update(field, 14);
    assertTrue(field.getPlayer().isDead());
  }

  @Test
  public void itemsNotTakenVanishWithTheirTimeOrTheirLine() throws Exception
  {
    GameField field = haltedOnTheStopLine();
    Player player = field.getPlayer();
    int score = player.getScore();
    // Pixel (110, 55) is column 10, row 5, on the stop line but away from the halted ship, so the
    // bonus is never taken.
    Item bonus = add(field, GameField.OBJECT_BONUS10, 110, 55);
    // Still alive after 225 ticks and dead after 240; the score shows that the expiry gave
    // nothing.
    update(field, 9 * 25);
    assertFalse(bonus.isDead());
    update(field, 15);
    assertTrue(bonus.isDead());
    assertEquals(score, player.getScore());

    // the inverse-energy item gives 500 points when its line goes
    Item inverse = add(field, GameField.OBJECT_INVERSEENERGY, 110, 55);
    field.deleteBlock(10, 5, GameField.BLOCK_NORMAL_LEFTRIGHT);
    update(field, 15);
    assertTrue(inverse.isDead());
    // Two points for the two ends of block (10,5), as with the cut block above, plus 500 for the
    // inverse-energy item that died with its line.
    assertEquals(score + 2 + 500, player.getScore());
  }
}
