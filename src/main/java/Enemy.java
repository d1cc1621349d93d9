import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Position is 16.16 fixed-point pixels; the enemy moves along the grid and picks a direction only
 * when aligned to a cell.
 */
public class Enemy {
	private static Image m_SharedImage;
	/**
	 * Each sprite frame is held for two updates.
	 */
	private static int[] m_NormalFrameSequence = {0, 0, 1, 1, 2, 2, 3, 3};
	/**
	 * Plays once; on its last entry the enemy becomes dead and invisible.
	 */
	private static int[] m_ExploFrameSequence = {4, 4, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9};
	
	private int m_HighPrecisionXpos, m_HighPrecisionYpos;
	private byte m_Direction;
	private boolean m_Explosion;
	private boolean m_IsDead;
	private Random m_Random;
	
	private int[] m_CurrentSequence;
	private int m_SequencePosition;
	private int m_FrameSize;
	private boolean m_Visible;

	/**
	 * x and y must already be 16.16 fixed point, and the current Displayable must be a Game.
	 */
	public Enemy(int x, int y) {
		try {
			if (m_SharedImage == null)
				m_SharedImage = Image.createImage("/enemy.png");
			
			// Get current game environment
			LineOut lineout = (LineOut)Application.getCurrent();
			Game game = (Game)Display.getDisplay(lineout).getCurrent();
			GameField gameField = game.getGameField();
			
			// Initialize enemy system
			m_HighPrecisionXpos = x;
			m_HighPrecisionYpos = y;
			m_Direction = 0;
			m_Explosion = false;
			m_IsDead = false;
			m_Random = new Random();
			
			// Initialize display system
			m_CurrentSequence = m_NormalFrameSequence;
			m_SequencePosition = 0;
			// One sprite frame equals one field cell: clip width / field width.
			m_FrameSize = game.getGraphicsContext().getClipWidth() / gameField.getFieldWidth();
			m_Visible = true;
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	// Moves the enemy towards the player and advances its animation
	public void update() {
		// Get current game environment
		LineOut lineout = (LineOut)Application.getCurrent();
		Game game = (Game)Display.getDisplay(lineout).getCurrent();
		GameField gameField = game.getGameField();
		Player player = gameField.getPlayer();
		
		int xpos = m_HighPrecisionXpos >> 16;
		int ypos = m_HighPrecisionYpos >> 16;
		int mapElementSize = game.getGraphicsContext().getClipWidth() / gameField.getFieldWidth();
		int mapXpos = xpos / mapElementSize;
		int mapYpos = ypos / mapElementSize;
		
		int ways = gameField.getBlock(mapXpos, mapYpos);
		// One sixteenth of a cell per update, e.g. 12 px cells: 0.75 px. This is exact in 16.16,
		// so after 16 updates the enemy is cell-aligned again.
		int speed = (mapElementSize << 19) / 128;
		
		// Check for dead
		if (ways == GameField.BLOCK_NORMAL_EMPTY && !m_Explosion) {
			m_Explosion = true;
			
			// Initialize display management
			m_CurrentSequence = m_ExploFrameSequence;
			m_SequencePosition = 0;
			
			// Reward player with bonus score points
			player.setScore(player.getScore() + 200);
		}
		
		if (!m_Explosion) {
			// Check for player collision
			if (player.collidesWith(xpos, ypos, mapElementSize, mapElementSize))
				player.setEnergy(player.getEnergy() - 1, false);
			
			if (xpos % mapElementSize == 0 && ypos % mapElementSize == 0) {
				// Calculate random number for directional adjustments
				byte random = (byte)(m_Random.nextInt() % 100);
				
				// Get distance to player
				int distanceX = player.getHighPrecisionX() - m_HighPrecisionXpos;
				int distanceY = player.getHighPrecisionY() - m_HighPrecisionYpos;
				int absDistanceX = distanceX < 0 ? -distanceX : distanceX;
				int absDistanceY = distanceY < 0 ? -distanceY : distanceY;
				
				// Get information from blocks near to us
				int blockLeft, blockRight, blockUp, blockDown;
				blockLeft = gameField.getBlock(mapXpos - 1, mapYpos);
				blockRight = gameField.getBlock(mapXpos + 1, mapYpos);
				blockUp = gameField.getBlock(mapXpos, mapYpos - 1);
				blockDown = gameField.getBlock(mapXpos, mapYpos + 1);
				
				// Do special thing if the enemy is currently standing on a sequence block
				if (ways == GameField.BLOCK_SPECIAL_STOP) {
					// Way bits: 1 down, 2 up, 4 right, 8 left. On a stop block, a side opens when
					// the neighbour has a way pointing back here.
					ways = 0;
					// Check for free ways right / left
					if ((blockLeft & 4) != 0) ways |= 8;
					if ((blockRight & 8) != 0) ways |= 4;
					// Check for free ways up / down
					if ((blockUp & 1) != 0) ways |= 2;
					if ((blockDown & 2) != 0) ways |= 1;
				}
				
				// Zero out inelligible sides
				if (mapXpos == 0 || blockLeft == GameField.BLOCK_SPECIAL_WALL) ways &= ~8;
				if (mapXpos == 15 || blockRight == GameField.BLOCK_SPECIAL_WALL) ways &= ~4;
				if (mapYpos == 0 || blockUp == GameField.BLOCK_SPECIAL_WALL) ways &= ~2;
				if (mapYpos == 17 || blockDown == GameField.BLOCK_SPECIAL_WALL) ways &= ~1;
				
				// Do not allow 180 degrees turning around
				switch (m_Direction) {
				// The reverse way is dropped unless it is the only one left.
				case 1:
					if ((ways & ~2) != 0) ways &= ~2;
					break;
				case 2:
					if ((ways & ~1) != 0) ways &= ~1;
					break;
				case 4:
					if ((ways & ~8) != 0) ways &= ~8;
					break;
				case 8:
					if ((ways & ~4) != 0) ways &= ~4;
					break;
				}
				
				// Add random mistake factor
				if (random == 0) absDistanceX = absDistanceY + 1;
				if (random == 1) absDistanceY = absDistanceX + 1;
				if (random == 2) distanceX = -distanceX;
				if (random == 3) distanceY = -distanceY;
				
				// Prefer the axis on which the player is not already reached
				if (distanceX == 0) absDistanceX = absDistanceY + 1;
				if (distanceY == 0) absDistanceY = absDistanceX + 1;
				
				// Allow only directions that are sorted by field parts
				switch (ways & 12) {
				case (0):
					if (absDistanceX < absDistanceY)
						absDistanceX = absDistanceY + 1;
					break;
				case (4):
					if (distanceX == 0) distanceX = 1;
					if (distanceX < 0) distanceX = -distanceX;
					break;
				case (8):
					if (distanceX == 0) distanceX = -1;
					if (distanceX > 0) distanceX = -distanceX;
					break;
				}
				// No vertical way forces horizontal movement; a single vertical way forces
				// distanceY toward it.
				switch (ways & 3) {
				case (0):
					if (absDistanceX >= absDistanceY)
						absDistanceY = absDistanceX + 1;
					break;
				case (1):
					if (distanceY == 0) distanceY = 1;
					if (distanceY < 0) distanceY = -distanceY;
					break;
				case (2):
					if (distanceY == 0) distanceY = -1;
					if (distanceY > 0) distanceY = -distanceY;
					break;
				}
				
				// Select direction
				if (absDistanceX < absDistanceY) {
					if (distanceX < 0) m_Direction = 8;
					else m_Direction = 4;
				}
				else {
					if (distanceY < 0) m_Direction = 2;
					else m_Direction = 1;
				}
			}
			
			// Stop if not moveable
			if (ways == 0) speed = 0;
			
			// Walk into the chosen direction
			switch (m_Direction) {
			case 1:
				m_HighPrecisionYpos += speed;
				break;
			case 2:
				m_HighPrecisionYpos -= speed;
				break;
			case 4:
				m_HighPrecisionXpos += speed;
				break;
			case 8:
				m_HighPrecisionXpos -= speed;
				break;
			}
			
			// Update display management
			m_SequencePosition++;
			if (m_SequencePosition >= m_CurrentSequence.length) 
			m_SequencePosition = 0;
		}
		else {
			// Update display management
			if (m_SequencePosition == m_CurrentSequence.length-1) {
				m_IsDead = true;
				m_Visible = false;
			}
			else {
				m_SequencePosition++;
				if (m_SequencePosition >= m_CurrentSequence.length) 
				m_SequencePosition = 0;
			}
		}
	}
	
	public void paint(Graphics graphics, int x, int y) {
		if (m_Visible) {
			int xpos = (m_HighPrecisionXpos >> 16) + x;
			int ypos = (m_HighPrecisionYpos >> 16) + y;
			
			int frame = m_CurrentSequence[m_SequencePosition];
			// Same sheet layout as BitmapFont, with square cells of m_FrameSize.
			int sprX = (frame * m_FrameSize) % m_SharedImage.getWidth();
			int sprY = ((frame * m_FrameSize) / m_SharedImage.getWidth()) * m_FrameSize;
			
			// Backup original clip infos
			int clipX = graphics.getClipX(), clipY = graphics.getClipY(),
				clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
			// clipRect intersects with the caller's clip, so the sprite cannot draw outside it.
			graphics.clipRect(xpos, ypos, m_FrameSize, m_FrameSize);
			graphics.drawImage(m_SharedImage, xpos - sprX, ypos - sprY, Graphics.TOP | Graphics.LEFT);
			// Restore original clip infos
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	
	public boolean isDead() {return m_IsDead;}
}
