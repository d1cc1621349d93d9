/*
 * Models one collectible item on the game field. Each item is created at a 16.16 fixed-point
 * position with a type, counts down a lifetime, moves some types through the maze, and then either
 * explodes or applies an effect to the player. update advances the item by one frame and paint
 * draws it; both fetch the current Game, GameField and Player through the running application and
 * its display. update runs a small state machine over m_IsSelected, m_Explosion and m_IsDead:
 * free, exploding, picked up, effect running, dead. All items share one sprite sheet and two frame
 * sequences held in static fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Item
{
   // resources loaded in the constructor of the first item instance
   private static Image m_SharedImage = null;

   /**
    * Sprite cell indices for the idle animation, each shown for two updates; paint adds a per-type
    * offset to these.
    */
   private static int[] m_NormalFrameSequence = {6,6,7,7,8,8,9,9,10,10,11,11};
   /**
    * Explosion cells, shared by all types; update marks the item dead on the update after the last
    * index has been reached.
    */
   private static int[] m_ExploFrameSequence = {0,0,0,0,1,1,2,2,3,3,4,4,5,5};
   
   // high-precision position (16.16 fixed point)
   private int m_HighPrecisionXpos;
   private int m_HighPrecisionYpos;

   /**
    * Holds one of the GameField.OBJECT_ constants; paint uses its distance from OBJECT_SHIELD to
    * pick the sprite cells.
    */
   private byte m_Type;
   /**
    * Current movement as a single bit (1 down, 2 up, 4 right, 8 left), matching the exit bits of
    * map blocks; 0 means the item has not moved yet.
    */
   private byte m_Direction;
   /**
    * In the free state this means the explosion animation is playing; in the selected state it
    * means the pickup effect has already been applied once.
    */
   private boolean m_Explosion;
   private boolean m_IsDead;
   private boolean m_IsSelected;
   /**
    * Counts updates: the lifetime while the item lies free, then the effect duration once a shield
    * or speed item is picked up.
    */
   private int m_Timer;

   private Random m_Random;
   private int[] m_CurrentSequence;  // frame sequence
   private int m_SequencePosition;
   private int m_FrameSize;
   
   /**
    * Cleared when the item dies or when its effect needs no sprite; paint draws nothing while it
    * is false.
    */
   private boolean m_Visible;


   public Item(int type, int xpos, int ypos)
   {
      try
      {
         if (m_SharedImage == null)
         {
            m_SharedImage = Image.createImage("/items.png");
         }
      
         LineOut lineout = (LineOut)Application.getCurrent();
         Game game = (Game)(Display.getDisplay(lineout).getCurrent());
         GameField gameField = game.getGameField();
         
         m_HighPrecisionXpos = xpos;
         m_HighPrecisionYpos = ypos;
         m_Type = (byte)type;
         m_Direction = 0;
         m_Explosion = false;
         m_IsDead = false;
         m_IsSelected = false;

         m_Random = new Random();
         m_CurrentSequence = m_NormalFrameSequence;
         m_SequencePosition = 0;
         // A sprite cell is one map tile wide: clip width divided by field width, e.g. 128 / 16 =
         // 8 pixels.
         m_FrameSize = game.getGraphicsContext().getClipWidth() / gameField.getFieldWidth();
         m_Visible = true;

         // Lifetimes are whole multiples of the frame rate; at 25 updates per second, 0x0B gives
         // 275 updates and 0x09 gives 225.
         switch(m_Type)
         {
         case (GameField.OBJECT_EXTRALIVE): m_Timer = 0x0B * lineout.getFrameRate(); break; // lives
         case (GameField.OBJECT_INVERSEENERGY):
         case (GameField.OBJECT_SPEEDINCREASE): m_Timer = 0x0B * lineout.getFrameRate(); break;
         default: m_Timer = 0x09 * lineout.getFrameRate(); break;
         }
      }
      catch(Exception exception)
      {
         exception.printStackTrace();
      }
   }

   
   public void update()
   {
      // cache references for faster access
      LineOut lineout = (LineOut)Application.getCurrent();
      Game game = (Game)(Display.getDisplay(lineout).getCurrent());
      GameField gameField = game.getGameField();
      Player player = gameField.getPlayer();
      
      // The pixel position is the integer part of the 16.16 value.
      int xpos = m_HighPrecisionXpos >> 16;
      int ypos = m_HighPrecisionYpos >> 16;
      int mapElementSize = game.getGraphicsContext().getClipWidth() / gameField.getFieldWidth();
      // Tile coordinates of the item's top-left pixel; ways receives the exit bits of that tile.
      int mapXpos = xpos / mapElementSize;
      int mapYpos = ypos / mapElementSize;
      int ways = gameField.getBlock(mapXpos,mapYpos);
      // Shifting by 19 and then dividing by 128 yields mapElementSize * 4096, a sixteenth of a
      // tile per update in 16.16; for 8-pixel tiles that is 32768, half a pixel.
      int speed = (mapElementSize << 11 << 8) / 128;  // speed in 16.16 resolution

      if (!m_IsSelected)
      {
         m_Timer--;
         // The item explodes when its tile becomes BLOCK_NORMAL_EMPTY or its lifetime runs out;
         // the test repeats on every update, but only the first hit starts the explosion.
         if ((ways == GameField.BLOCK_NORMAL_EMPTY) || (m_Timer < 0))
         {
            if (!m_Explosion)
            {
               m_Explosion = true;
               m_CurrentSequence = m_ExploFrameSequence;
               m_SequencePosition = 0;
               // The 500 points go only to an inverse-energy item destroyed by its tile emptying,
               // not to one that timed out.
               if ((m_Timer >= 0) && (m_Type == GameField.OBJECT_INVERSEENERGY))
               {
                  player.setScore(player.getScore() + 500);
               }
            }
         }
         
         if (!m_Explosion)
         {
            // Touching the player only sets the flag; the effect is applied in the selected branch
            // on the next update.
            if (player.collidesWith(xpos, ypos, m_FrameSize, m_FrameSize) == true)
            {
               m_IsSelected = true;
            }

            // move the tracking extra items
            if ((m_Type == GameField.OBJECT_SHIELD) || (m_Type == GameField.OBJECT_INVERSEENERGY))
            {
               // try to find new direction  
               if ((xpos % mapElementSize == 0) && (ypos % mapElementSize == 0))
               {
                  // nextInt() % 10 lies in -9..9, so only the values 0 to 3 tested below change
                  // the choice of direction.
                  byte random = (byte)(m_Random.nextInt() % 10);
                  // Distances stay in 16.16 units, so they are compared directly without shifting.
                  int distanceX = player.getHighPrecisionX() - m_HighPrecisionXpos;
                  int distanceY = player.getHighPrecisionY() - m_HighPrecisionYpos;
                  int absDistanceX = distanceX;
                  int absDistanceY = distanceY;
                  if (absDistanceX < 0)
                  {
                     absDistanceX = -absDistanceX;
                  }
                  if (absDistanceY < 0)
                  {
                     absDistanceY = -absDistanceY;
                  }
                  
                  // depending on the modulo, the 16.16 resolution is ignored here
                  int blockLeft = gameField.getBlock(mapXpos - 1, mapYpos);
                  int blockRight = gameField.getBlock(mapXpos + 1, mapYpos);
                  int blockUp = gameField.getBlock(mapXpos, mapYpos - 1);
                  int blockDown = gameField.getBlock(mapXpos, mapYpos + 1);
                  
                  // Exits of a stop block are taken from neighbours that point back into it, e.g.
                  // a left neighbour with its right bit 0x04 gives this tile its left bit 0x08.
                  if (ways == GameField.BLOCK_SPECIAL_STOP)
                  {
                     // unknown two-ways are determined by the neighbours, which has to be
                     // closed branches in any case
                     ways = 0x00;
                     if ((blockLeft & 0x04) != 0)
                     {
                        ways |= 0x08;
                     }
                     if ((blockRight & 0x08) != 0)
                     {
                        ways |= 0x04;
                     }
                     if ((blockUp & 0x01) != 0)
                     {
                        ways |= 0x02;
                     }
                     if ((blockDown & 0x02) != 0)
                     {
                        ways |= 0x01;
                     }
                  }
                  // restrict item direction depending on the neighbour
                  if ((mapXpos == 0x00) || (blockLeft == GameField.BLOCK_SPECIAL_WALL))
                  {
                     // Column 0, column 0x0F, row 0 and row 0x11 count as field edges here, so no
                     // exit is kept that leads off the map or into a wall.
                     ways &= ~0x08;
                  }
                  if ((mapXpos == 0x0F) || (blockRight == GameField.BLOCK_SPECIAL_WALL))
                  {
                     ways &= ~0x04;
                  }
                  if ((mapYpos == 0x00) || (blockUp == GameField.BLOCK_SPECIAL_WALL))
                  {
                     ways &= ~0x02;
                  }
                  if ((mapYpos == 0x11) || (blockDown == GameField.BLOCK_SPECIAL_WALL))
                  {
                     ways &= ~0x01;
                  }
                  
                  // don't turn back unless it is the only way
                  switch(m_Direction)
                  {
                  // The reverse bit is removed only when another bit survives, so in a dead end
                  // the item turns around: moving down with ways 0x02 keeps 0x02.
                  case (0x01): if ((ways & ~0x02) != 0){ ways &= ~0x02; } break;
                  case (0x02): if ((ways & ~0x01) != 0){ ways &= ~0x01; } break;
                  case (0x04): if ((ways & ~0x08) != 0){ ways &= ~0x08; } break;
                  case (0x08): if ((ways & ~0x04) != 0){ ways &= ~0x04; } break;
                  }
                  
                  // add unpredictable behavior
                  if (random == 0)
                  {
                     // Inflating one absolute distance forces the other axis to be chosen below.
                     absDistanceX = absDistanceY + 1;
                  }
                  if (random == 1)
                  {
                     absDistanceY = absDistanceX + 1;
                  }
                  if (random == 2)
                  {
                     //run away
                     distanceX = -distanceX;
                  }
                  if (random == 3)
                  {
                     //run away
                     distanceY = -distanceY;
                  }
                  // prefer the other axis if already aligned
                  if (distanceX == 0)
                  {
                     absDistanceX = absDistanceY + 1;
                  }
                  if (distanceY == 0)
                  {
                     absDistanceY = absDistanceX + 1;
                  }
                  // flee from the player
                  if (m_Type == GameField.OBJECT_SHIELD)
                  {
                     // Negating both signed distances turns pursuit into flight without changing
                     // the axis choice; together with random 2 or 3, the flip on that axis cancels
                     // out.
                     distanceX = -distanceX;
                  }
                  if (m_Type == GameField.OBJECT_SHIELD)
                  {
                     distanceY = -distanceY;
                  }
                  
                  // try to reach the player
                  switch(ways & 0x0C)
                  {
                  // With no horizontal exit, the vertical axis is forced; with only one horizontal
                  // exit, the sign is forced toward it, so a horizontal choice can only use that
                  // exit.
                  case (0x00): if (absDistanceX < absDistanceY) absDistanceX = absDistanceY + 1; break;
                  case (0x04): if (distanceX == 0) distanceX = 1; if (distanceX < 0) distanceX = -distanceX; break;
                  case (0x08): if (distanceX == 0) distanceX = -1; if (distanceX > 0) distanceX = -distanceX; break;
                  }
                  switch(ways & 0x03)
                  {
                  // This mirror rule for vertical exits runs second, so with no exits at all the
                  // horizontal axis wins, though speed is then set to zero.
                  case (0x00): if (absDistanceX >= absDistanceY) absDistanceY = absDistanceX + 1; break;
                  case (0x01): if (distanceY == 0) distanceY = 1; if (distanceY < 0) distanceY = -distanceY; break;
                  case (0x02): if (distanceY == 0) distanceY = -1; if (distanceY > 0) distanceY = -distanceY; break;
                  }
                  
                  // set the new direction
                  if (absDistanceX < absDistanceY)
                  {
                     if (distanceX < 0)
                     {
                        m_Direction = 8; // left
                     }
                     else
                     {
                        m_Direction = 4; // right
                     }
                  }
                  else
                  {
                     if (distanceY < 0)
                     {
                        m_Direction = 2; // up
                     }
                     else
                     {
                        m_Direction = 1; // down
                     }
                  }
               }
               
               // fixes the problem with the 16.16 resolution
               // otherwise the items move over the side limits sometimes
               if (ways == 0)
               {
                  speed = 0;
               }
               
               // increase position
               switch(m_Direction)
               {
               // The item keeps moving in its current direction between tile boundaries; a new
               // direction is picked only on updates where the pixel position lands exactly on a
               // boundary.
               case (1): m_HighPrecisionYpos += speed; break;
               case (2): m_HighPrecisionYpos -= speed; break;
               case (4): m_HighPrecisionXpos += speed; break;
               case (8): m_HighPrecisionXpos -= speed; break;
               }
            }
            
            // The idle animation loops, and it also advances for item types that never move.
            m_SequencePosition++;
            if (m_SequencePosition >= m_CurrentSequence.length)
            {
               m_SequencePosition = 0;
            }
         }
         else
         {
            // explosion is completed
            if (m_SequencePosition == m_CurrentSequence.length - 1)
            {
               // item is destroyed
               m_IsDead = true;
               
               m_Visible = false;
            }
            else
            {
               m_SequencePosition++;
               if (m_SequencePosition >= m_CurrentSequence.length)
               {
                  m_SequencePosition = 0;
               }
            }
         }
      }
      else
      {
         // The first selected update applies the pickup once; m_Explosion then only marks it as
         // done, and the explosion sequence is never started, so a shield keeps its idle
         // animation.
         if (!m_Explosion)
         {
            m_Explosion = true;
            switch(m_Type)
            {
            // Effect durations also count updates: 0x0B or 0x04 times the frame rate.
            case (GameField.OBJECT_SHIELD): m_Timer = 0x0B * lineout.getFrameRate(); break;
            case (GameField.OBJECT_BONUS10): player.setScore(player.getScore() + 0x0A); break;
            case (GameField.OBJECT_BONUS30): player.setScore(player.getScore() + 0x1E); break;
            case (GameField.OBJECT_BONUS50): player.setScore(player.getScore() + 0x32); break;
            case (GameField.OBJECT_ENERGY): player.setEnergy(100,false); break;
            case (GameField.OBJECT_EXTRALIVE): player.setLives(player.getLives() + 1); break;
            case (GameField.OBJECT_INVERSEENERGY):
               // When the player is shielded, the item becomes free again with timer 0; the next
               // update drops the timer to -1, so the item explodes without the 500-point award.
               if (player.isShielded() == false)
               {
                  player.setEnergy(0,false);
               }
               else
               {
                  // bonus for successfully processed selection
                  player.setScore(player.getScore() + 0x3E8);
                  
                  // reuse item
                  m_IsSelected = false;
                  m_Timer = 0x00;
                  m_Explosion = false;
               }
               break;
            case (GameField.OBJECT_SPEEDINCREASE): m_Timer = 0x04 * lineout.getFrameRate(); break;
            }
         }
         else
         {
            // process the active effect of the selected item
            if (m_IsDead == false)
            {
               // Counts down the duration set at pickup; types without a lasting effect reach the
               // default case and die on this first effect update.
               m_Timer--;
               switch(m_Type)
               {
               case (GameField.OBJECT_SHIELD): // follow the player
                  {
                     m_HighPrecisionXpos = player.getHighPrecisionX();
                     m_HighPrecisionYpos = player.getHighPrecisionY();
                  
                     m_SequencePosition++;
                     if (m_SequencePosition >= m_CurrentSequence.length)
                     {
                        m_SequencePosition = 0;
                     }
                     // The shield is reasserted on every update and is cleared only when the timer
                     // ends or the player dies.
                     player.setShield(true);
                     if ((m_Timer <= 0) || (player.isDead() == true))
                     {
                        m_IsDead = true;
                        m_Visible = false;
                        player.setShield(false);
                     }
                  }
                  break;
               case (GameField.OBJECT_SPEEDINCREASE):
                  // The speed item is hidden at once but stays alive until its timer expires, and
                  // then it resets the player's speed.
                  player.setFastSpeed(true); m_Visible = false;
                  if (m_Timer <= 0)
                  {
                     m_IsDead = true;
                     player.setFastSpeed(false);
                  }
                  break;
               default: m_IsDead = true; m_Visible = false; break;
               }
            }
         }
      }
   }
   

   /**
    * Draws the current frame at the given offset plus the item's pixel position, by clipping to
    * one cell and shifting the whole sheet so that the wanted cell lands there.
    */
   public void paint(Graphics graphics, int xpos, int ypos)
   {
      if (m_Visible == true)
      {
         xpos += m_HighPrecisionXpos >> 16;
         ypos += m_HighPrecisionYpos >> 16;
         
         // determine frame position
         int frame = m_CurrentSequence[m_SequencePosition];
         // item type
         if (m_CurrentSequence == m_NormalFrameSequence)
         {
            // Each type owns six consecutive cells: idle cells 6 to 11 are shifted by six per type
            // step from OBJECT_SHIELD, while explosion cells are shared.
            frame += (m_Type - GameField.OBJECT_SHIELD) * 0x06;
         }
         
         // The sheet is read row by row in square cells of m_FrameSize: frame 14, size 8 and a
         // 96-pixel-wide sheet give offset 112, so x is 16 and y is 8.
         int imageX = (frame * m_FrameSize) % m_SharedImage.getWidth();
         int imageY = ((frame * m_FrameSize) / m_SharedImage.getWidth()) * m_FrameSize;
         
         // backup the clipping
         int oldClipX = graphics.getClipX();
         int oldClipY = graphics.getClipY();
         int oldClipWidth = graphics.getClipWidth();
         int oldClipHeight = graphics.getClipHeight();
      
         // only use the current frame
         graphics.clipRect(xpos, ypos, m_FrameSize, m_FrameSize);
         
         // Because clipRect only narrows the existing clip, the clip saved above must be restored
         // after drawing, or every later drawing call would be confined to this cell.
         graphics.drawImage(m_SharedImage, xpos - imageX, ypos - imageY, Graphics.TOP | Graphics.LEFT);
         
         // restore the old clipping
         graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      }
   }
   
   
   /**
    * True once the item's explosion or effect has finished.
    */
   public boolean isDead()
   {
      return(m_IsDead);
   }
}
