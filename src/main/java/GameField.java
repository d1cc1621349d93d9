/*
 * Holds the state of one level: a 16 by 18 grid of blocks, the player, and fixed-size pools of
 * enemies and items. loadLevel fills these from a level resource. deleteBlock removes line ends
 * from one cell, and updateBlock spreads removals to neighbouring cells; each removed end adds to
 * the player's score and lowers the unsolved count that getPercents reports. update advances every
 * object each frame, and the paint methods redraw only changed cells and then the objects. The
 * constructor needs a LineOutCanvas to be the current displayable, because it sizes the blocks
 * from that canvas.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameField
{
  /**
   * Object type codes as stored in a level file's object records; loadLevel turns them into the
   * player, items or enemies.
   */
  public static final int OBJECT_PLAYER_LEFT = 0;
  public static final int OBJECT_PLAYER_RIGHT = 1;
  public static final int OBJECT_PLAYER_UP = 2;
  public static final int OBJECT_PLAYER_DOWN = 3;
  public static final int OBJECT_SHIELD = 4;
  public static final int OBJECT_BONUS10 = 5;
  public static final int OBJECT_BONUS30 = 6;
  public static final int OBJECT_BONUS50 = 7;
  public static final int OBJECT_ENERGY = 8;
  public static final int OBJECT_EXTRALIVE = 9;
  public static final int OBJECT_INVERSEENERGY = 10;
  public static final int OBJECT_SPEEDINCREASE = 11;
  public static final int OBJECT_ENEMY = 12;

  /**
   * A normal block value is a bitmask of its line ends: 1 down, 2 up, 4 right, 8 left. So 12 is a
   * left-right line and 15 is a cross.
   */
  public static final int BLOCK_NORMAL_EMPTY = 0;
  public static final int BLOCK_NORMAL_DOWN = 1;
  public static final int BLOCK_NORMAL_UP = 2;
  public static final int BLOCK_NORMAL_UPDOWN = 3;
  public static final int BLOCK_NORMAL_RIGHT = 4;
  public static final int BLOCK_NORMAL_RIGHTDOWN = 5;
  public static final int BLOCK_NORMAL_RIGHTUP = 6;
  public static final int BLOCK_NORMAL_RIGHTUPDOWN = 7;
  public static final int BLOCK_NORMAL_LEFT = 8;
  public static final int BLOCK_NORMAL_LEFTDOWN = 9;
  public static final int BLOCK_NORMAL_LEFTUP = 10;
  public static final int BLOCK_NORMAL_LEFTUPDOWN = 11;
  public static final int BLOCK_NORMAL_LEFTRIGHT = 12;
  public static final int BLOCK_NORMAL_LEFTRIGHTDOWN = 13;
  public static final int BLOCK_NORMAL_LEFTRIGHTUP = 14;
  public static final int BLOCK_NORMAL_LEFTRIGHTUPDOWN = 15;
  /**
   * Values from 16 up are special blocks. The code tests against BLOCK_SPECIAL_FIRST rather than
   * each value, and counts a special block as four line ends.
   */
  public static final int BLOCK_SPECIAL_FIRST = 16;
  public static final int BLOCK_SPECIAL_WALL = 16;
  public static final int BLOCK_SPECIAL_STOP = 17;
  public static final int BLOCK_SPECIAL_HIDE = 18;

  private byte m_Level;
  /**
   * Percentage from the level header that getPercents subtracts from the unsolved share.
   */
  private byte m_Percents;
  /**
   * Line ends still on the field: one per set direction bit and four per special block.
   * computeScoreAndPercentsForBlocks lowers it by one per removed end.
   */
  private int m_UnsolvedLines;
  private Player m_Player;
  private Enemy[] m_Enemies;
  private Item[] m_Items;
  /**
   * Indexed [x][y], so it has 16 columns and 18 rows.
   */
  private byte[][] m_Field;
  /**
   * Holds the value each cell had when it was last painted. paintField redraws a cell only when
   * the two differ, and -1 forces a redraw.
   */
  private byte[][] m_FieldOld;
  private Image m_BlocksImage;
  private int m_BlockSize;

  public GameField()
  {
    try
    {
      LineOut appl = (LineOut)Application.getCurrent();
      LineOutCanvas canvas = (LineOutCanvas)Display.getDisplay(appl).getCurrent();
      m_Level = 0;
      m_Percents = 0;
      m_UnsolvedLines = 0;
      m_Player = new Player(0, 0, 0);
      m_Field = new byte[16][18];
      m_FieldOld = new byte[16][18];
      // Sixteen columns span the canvas clip width; for example, a 176-pixel clip gives 11-pixel
      // blocks, and integer division drops any remainder.
      m_BlockSize = canvas.getGraphicsContext().getClipWidth() / 16;
      m_BlocksImage = Image.createImage("/blocks.png");
    }
    catch (Exception e)
    {
      // A failure here, such as a missing image, is only printed, and any fields not yet assigned
      // stay unset.
      e.printStackTrace();
    }
  }

  public void loadLevel(int level)
  {
    try
    {
      m_Level = (byte)level;
      // The resource name comes from the level number, so level 3 reads /level3.lev. Its header is
      // four bytes: percents, enemy capacity, item capacity and object count.
      InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/level").append(level).append(".lev").toString());
      m_Percents = (byte)stream.read();
      int numMaxEnemies = (byte)stream.read();
      int numMaxItems = (byte)stream.read();
      int numObjects = (byte)stream.read();
      // The old player is kept aside so its lives and score can carry over. The old objects are
      // released and a collection is requested before the new pools are allocated.
      Player oldPlayer = m_Player;
      m_Player = null;
      m_Enemies = null;
      m_Items = null;
      System.gc();
      m_Enemies = new Enemy[numMaxEnemies];
      m_Items = new Item[numMaxItems];
      m_UnsolvedLines = 0;
      int i;
      for (i = 0; i < numObjects; i++)
      {
        // Each object record is three bytes: type, column and row.
        int typeObject = (byte)stream.read();
        // positions are stored in blocks and converted to 16.16 fixed point pixels
        int xposObject = (byte)stream.read() * m_BlockSize << 16;
        int yposObject = (byte)stream.read() * m_BlockSize << 16;
        switch (typeObject)
        {
          // The player's starting direction uses the same bit values as block line ends: left 8,
          // right 4, up 2, down 1.
          case OBJECT_PLAYER_LEFT :
            m_Player = new Player(8, xposObject, yposObject);
            break;
          case OBJECT_PLAYER_RIGHT :
            m_Player = new Player(4, xposObject, yposObject);
            break;
          case OBJECT_PLAYER_UP :
            m_Player = new Player(2, xposObject, yposObject);
            break;
          case OBJECT_PLAYER_DOWN :
            m_Player = new Player(1, xposObject, yposObject);
            break;
          case OBJECT_SHIELD :
          case OBJECT_BONUS10 :
          case OBJECT_BONUS30 :
          case OBJECT_BONUS50 :
          case OBJECT_ENERGY :
          case OBJECT_EXTRALIVE :
          case OBJECT_INVERSEENERGY :
          case OBJECT_SPEEDINCREASE :
            // Placement goes through addItem and addEnemy, so records beyond the pool sizes given
            // in the header are dropped.
            addItem(typeObject, xposObject, yposObject);
            break;
          case OBJECT_ENEMY :
            addEnemy(xposObject, yposObject);
            break;
        }
      }
      // Lives and score are copied after the object loop, because a player record in that loop
      // replaces m_Player.
      if (oldPlayer != null)
      {
        m_Player.setLives(oldPlayer.getLives());
        m_Player.setScore(oldPlayer.getScore());
      }
      // Cell bytes follow row by row, with x varying fastest. Setting every m_FieldOld cell to -1
      // makes the next paintField draw the whole field.
      for (i = 0; i < getFieldHeight(); i++)
      {
        for (int j = 0; j < getFieldWidth(); j++)
        {
          m_Field[j][i] = (byte)stream.read();
          m_FieldOld[j][i] = -1;
          if (m_Field[j][i] >= BLOCK_SPECIAL_FIRST)
          {
            m_UnsolvedLines += 4;
          }
          else
          {
            // A normal cell adds one unsolved end per set bit; for example, 13 (left, right, down)
            // adds 3.
            for (int k = 0; k < 4; k++)
            if ((m_Field[j][i] & (1 << k)) != 0)
            {
              m_UnsolvedLines++;
            }
          }
        }
      }
      stream.close();
      stream = null;
      oldPlayer = null;
      System.gc();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public int getFieldWidth()
  {
    return m_Field.length;
  }

  public int getFieldHeight()
  {
    return m_Field[0].length;
  }

  /**
   * Out-of-range coordinates read as empty, so a neighbour check past the border finds no line end
   * there.
   */
  public int getBlock(int x, int y)
  {
    if ((x >= 0) && (x < getFieldWidth()) && (y >= 0) && (y < getFieldHeight()))
    {
      return m_Field[x][y];
    }
    else
    {
      return BLOCK_NORMAL_EMPTY;
    }
  }

  public int getLevel()
  {
    return m_Level;
  }

  public int getPercents()
  {
    // The total is four ends per cell, 16*18*4 = 1152. For example, 576 unsolved ends gives 50,
    // and with m_Percents at 20 the result is 30; anything below m_Percents is clamped to 0.
    int unsolvedPercents = (m_UnsolvedLines * 100) / (getFieldWidth() * getFieldHeight() * 4);
    if (unsolvedPercents < m_Percents)
    {
      return 0;
    }
    else
    {
      return unsolvedPercents - m_Percents;
    }
  }

  public Player getPlayer()
  {
    return m_Player;
  }

  /**
   * Removes line ends from one cell at depth 0, scoring one point per end. A normal type is a mask
   * of ends to clear, so type 4 on cell 13 leaves 9. A special type clears the cell only when it
   * equals the cell's value, scored as four ends; otherwise nothing changes.
   */
  public void deleteBlock(int x, int y, int type)
  {
    if ((x >= 0) && (x < getFieldWidth()) && (y >= 0) && (y < getFieldHeight()))
    {
      int blockTypeOld = m_Field[x][y];
      int blockTypeNew = blockTypeOld;
      if (type < BLOCK_SPECIAL_FIRST)
      {
        blockTypeNew = blockTypeOld & (~type);
      }
      else if (type == blockTypeOld)
      {
        blockTypeOld = BLOCK_NORMAL_LEFTRIGHTUPDOWN;
        blockTypeNew = BLOCK_NORMAL_EMPTY;
      }
      if (blockTypeNew != blockTypeOld)
      {
        computeScoreAndPercentsForBlocks(blockTypeOld, blockTypeNew, 0);
        m_Field[x][y] = (byte)blockTypeNew;
      }
    }
  }

  /**
   * Recomputes one cell from its neighbours and spreads any change outward. Depth 0 marks the
   * first cell and deeper calls score five per removed end. The cell at ignoreX, ignoreY is never
   * changed.
   */
  public void updateBlock(int x, int y, int ignoreX, int ignoreY, int depth)
  {
    if ((x >= 0) && (x < getFieldWidth()) && (y >= 0) && (y < getFieldHeight()))
    {
      if ((x == ignoreX) && (y == ignoreY))
      {
        return;
      }
      int blockTypeOld = getBlock(x, y);
      if (blockTypeOld == BLOCK_NORMAL_EMPTY)
      {
        return;
      }
      // A stop block is treated as a full cross, so it stays only while all four neighbours still
      // connect to it. Once it changes, a normal value replaces it.
      if (blockTypeOld == BLOCK_SPECIAL_STOP)
      {
        blockTypeOld = BLOCK_NORMAL_LEFTRIGHTUPDOWN;
      }
      int blockTypeNew;
      if (blockTypeOld < BLOCK_SPECIAL_FIRST)
      {
        // keep only the line ends that are still connected to a neighbour
        int blockMask = 0;
        int blockTypeLeft = getBlock(x - 1, y);
        int blockTypeRight = getBlock(x + 1, y);
        int blockTypeUp = getBlock(x, y - 1);
        int blockTypeDown = getBlock(x, y + 1);
        // A side counts as connected when the neighbour is special or has the opposite end; for
        // example, the left neighbour needs its right bit, 4.
        if ((blockTypeLeft >= BLOCK_SPECIAL_FIRST) || ((blockTypeLeft & 4) != 0))
        {
          blockMask |= 8;
        }
        if ((blockTypeRight >= BLOCK_SPECIAL_FIRST) || ((blockTypeRight & 8) != 0))
        {
          blockMask |= 4;
        }
        if ((blockTypeUp >= BLOCK_SPECIAL_FIRST) || ((blockTypeUp & 1) != 0))
        {
          blockMask |= 2;
        }
        if ((blockTypeDown >= BLOCK_SPECIAL_FIRST) || ((blockTypeDown & 2) != 0))
        {
          blockMask |= 1;
        }
        blockTypeNew = blockTypeOld & blockMask;
        // A cell left with one end or none is cleared entirely.
        if ((blockTypeNew == BLOCK_NORMAL_LEFT)
          || (blockTypeNew == BLOCK_NORMAL_RIGHT)
          || (blockTypeNew == BLOCK_NORMAL_UP)
          || (blockTypeNew == BLOCK_NORMAL_DOWN)
          || (blockTypeNew == BLOCK_NORMAL_EMPTY))
        {
          blockTypeNew = BLOCK_NORMAL_EMPTY;
        }
        else
        {
          // Ends that point off the field have no neighbour, so they are restored from the old
          // value and lines running into the border are kept.
          if (x == 0) blockTypeNew |= blockTypeOld & 8;
          if (x == (getFieldWidth() - 1)) blockTypeNew |= blockTypeOld & 4;
          if (y == 0) blockTypeNew |= blockTypeOld & 2;
          if (y == (getFieldHeight() - 1)) blockTypeNew |= blockTypeOld & 1;
        }
      }
      else
      {
        // Wall and hide blocks that reach this point are cleared as a whole and scored as four
        // ends.
        blockTypeOld = BLOCK_NORMAL_LEFTRIGHTUPDOWN;
        blockTypeNew = BLOCK_NORMAL_EMPTY;
      }
      if (blockTypeOld != blockTypeNew)
      {
        computeScoreAndPercentsForBlocks(blockTypeOld, blockTypeNew, depth);
        m_Field[x][y] = (byte)blockTypeNew;

        // Set bits are the ends just removed, and the neighbour on each of those sides is
        // revisited because it lost its partner. Recursion stops because each change only clears
        // bits. For example, cell 12 with a connected left neighbour and an empty right one keeps
        // only 8, a single end, so it becomes 0 and both sides are revisited.
        int blockTypeDel = blockTypeOld ^ blockTypeNew;
        if ((blockTypeDel & 8) != 0)
        {
          updateBlock(x - 1, y, ignoreX, ignoreY, depth + 1);
        }
        if ((blockTypeDel & 4) != 0)
        {
          updateBlock(x + 1, y, ignoreX, ignoreY, depth + 1);
        }
        if ((blockTypeDel & 2) != 0)
        {
          updateBlock(x, y - 1, ignoreX, ignoreY, depth + 1);
        }
        if ((blockTypeDel & 1) != 0)
        {
          updateBlock(x, y + 1, ignoreX, ignoreY, depth + 1);
        }
      }
    }
  }

  /**
   * Counts the bits that differ between the two values; 15 to 5 is two ends. Each end scores 5
   * when depth > 0 and 1 at depth 0, and lowers m_UnsolvedLines. m_Player must be set.
   */
  public void computeScoreAndPercentsForBlocks(int blockTypeOld, int blockTypeNew, int depth)
  {
    int blockMask = blockTypeOld ^ blockTypeNew;
    for (int i = 0; i < 4; i++)
    {
      if ((blockMask & (1 << i)) != 0)
      {
        if (depth > 0)
        {
          m_Player.setScore(m_Player.getScore() + 5);
        }
        else
        {
          m_Player.setScore(m_Player.getScore() + 1);
        }
        m_UnsolvedLines--;
      }
    }
  }

  /**
   * Places the item in the first empty or dead slot. When every slot is taken, or the pool is
   * null, the item is dropped without notice.
   */
  public void addItem(int type, int x, int y)
  {
    if (m_Items != null)
    {
      for (int i = 0; i < m_Items.length; i++)
      {
        if ((m_Items[i] == null) || (m_Items[i].isDead()))
        {
          m_Items[i] = new Item(type, x, y);
          return;
        }
      }
    }
  }

  /**
   * Uses the same slot reuse as addItem, so enemies beyond the pool size are dropped.
   */
  public void addEnemy(int x, int y)
  {
    if (m_Enemies != null)
    {
      for (int i = 0; i < m_Enemies.length; i++)
      {
        if ((m_Enemies[i] == null) || (m_Enemies[i].isDead()))
        {
          m_Enemies[i] = new Enemy(x, y);
          return;
        }
      }
    }
  }

  /**
   * Advances the player, then each non-null enemy and item, dead ones included. m_Player must be
   * set, and the result is always true.
   */
  public boolean update()
  {
    m_Player.update();
    if (m_Enemies != null)
    {
      for (int i = 0; i < m_Enemies.length; i++)
      {
        if (m_Enemies[i] != null)
        {
          m_Enemies[i].update();
        }
      }
    }
    if (m_Items != null)
    {
      for (int i = 0; i < m_Items.length; i++)
      {
        if (m_Items[i] != null)
        {
          m_Items[i].update();
        }
      }
    }
    return true;
  }

  public void paintField(Graphics graphics, Image backImage)
  {
    // Tiles are packed in rows inside the blocks image, with blockNumsX tiles per row.
    int blockNumsX = m_BlocksImage.getWidth() / m_BlockSize;
    int blockType, destXpos, destYpos;
    int blockXpos, blockYpos;

    int oldClipX = graphics.getClipX();
    int oldClipY = graphics.getClipY();
    int oldClipWidth = graphics.getClipWidth();
    int oldClipHeight = graphics.getClipHeight();
    for (int fy = 0; fy < getFieldHeight(); fy++)
    {
      for (int fx = 0; fx < getFieldWidth(); fx++)
      {
        blockType = m_Field[fx][fy];
        if (m_FieldOld[fx][fy] != blockType)
        {
          m_FieldOld[fx][fy] = (byte)blockType;
          // The block value indexes the tile grid; for example, with 4 tiles per row and 11-pixel
          // blocks, type 18 is at column 2, row 4, pixel offset (22, 44).
          blockXpos = (blockType % blockNumsX) * m_BlockSize;
          blockYpos = (blockType / blockNumsX) * m_BlockSize;
          destXpos = fx * m_BlockSize;
          destYpos = fy * m_BlockSize;
          // Clipping to the cell lets the whole background be drawn at the origin with only this
          // cell's part showing. The tile image is then shifted so the chosen tile lands on the
          // cell.
          graphics.setClip(destXpos, destYpos, m_BlockSize, m_BlockSize);
          graphics.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
          graphics.drawImage(m_BlocksImage, destXpos - blockXpos, destYpos - blockYpos, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    // Restores the caller's clip so later drawing is not confined to the last cell.
    graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }

  /**
   * Draws the player, then enemies, then items, so later ones overlap earlier ones. x and y are
   * passed unchanged to each object's paint.
   */
  public void paintObstacles(Graphics graphics, int x, int y)
  {
    if (m_Player != null)
    {
      m_Player.paint(graphics, x, y);
    }
    if (m_Enemies != null)
    {
      for (int i = 0; i < m_Enemies.length; i++)
      {
        if (m_Enemies[i] != null)
        {
          m_Enemies[i].paint(graphics, x, y);
        }
      }
    }
    if (m_Items != null)
    {
      for (int i = 0; i < m_Items.length; i++)
      {
        if (m_Items[i] != null)
        {
          m_Items[i].paint(graphics, x, y);
        }
      }
    }
  }

  /**
   * Covers a rectangle of cells, given as x, y, width and height in cells, with the hide tile,
   * offset by pixels px and py. Unlike paintField, it draws no background, leaves m_FieldOld
   * untouched and does not limit the rectangle to the field.
   */
  public void paintHideBlocks(Graphics graphics, int px, int py, int x, int y, int width, int height)
  {
    int blockNumsX = m_BlocksImage.getWidth() / m_BlockSize;
    int blockType = BLOCK_SPECIAL_HIDE;
    // The tile offset is computed once, since every cell gets the same hide tile.
    int blockXpos = (blockType % blockNumsX) * m_BlockSize;
    int blockYpos = (blockType / blockNumsX) * m_BlockSize;
    int destXpos, destYpos;
    int oldClipX = graphics.getClipX();
    int oldClipY = graphics.getClipY();
    int oldClipWidth = graphics.getClipWidth();
    int oldClipHeight = graphics.getClipHeight();
    for (int fy = y; fy < y + height; fy++)
    {
      for (int fx = x; fx < x + width; fx++)
      {
        destXpos = px + fx * m_BlockSize;
        destYpos = py + fy * m_BlockSize;
        graphics.setClip(destXpos, destYpos, m_BlockSize, m_BlockSize);
        graphics.drawImage(m_BlocksImage, destXpos - blockXpos, destYpos - blockYpos, Graphics.LEFT | Graphics.TOP);
      }
    }
    graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }
}
