/*
 * Moves one player sprite along a tile grid in 16.16 fixed-point coordinates, erases track
 * segments it passes over, and animates and draws it from a shared sprite sheet. Each tile value
 * from the game field is a bitmask of open directions (1 down, 2 up, 4 right, 8 left). The player
 * steers only when its top-left corner lands exactly on a tile boundary. Input arrives through
 * setNextDirection and is applied by update at the next boundary. When setEnergy brings energy to
 * zero, a one-shot explosion animation starts, after which update marks the player dead and
 * invisible.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Spielerobjekt

public class Player
{
	/**
	 * Loaded by the first constructor and reused by every later instance; frames are frame-size
	 * squares laid out left to right, wrapping into rows.
	 */
	private static Image m_SharedImage;

	// Frameabfolgen
	private static int[] m_NormalFrameSequence = { 0,0,1,1,2,2,3,3,2,2,1,1 };
	/**
	 * The normal sequence above loops and shows each frame for two updates; this one runs once,
	 * and reaching its last entry ends the player's life in update.
	 */
	private static int[] m_ExploFrameSequence = { 4,4,4,4,5,5,6,6,7,7,8,8,9,9 };

	// Spielerposition und -ausrichtung
	private int m_HighPrecisionXpos;
	/**
	 * Both coordinates are pixel values shifted left by 16, so the upper bits hold whole pixels.
	 */
	private int m_HighPrecisionYpos;
	/**
	 * Current movement as one direction bit (1, 2, 4 or 8), or 0 while halted at a stop block.
	 */
	private byte m_Direction;
	/**
	 * Requested turn, kept until a tile boundary opens that way, then cleared to 0.
	 */
	private byte m_NextDirection;
	/**
	 * Tile last reported to the game field through updateBlock.
	 */
	private byte m_LastMapXpos;
	private byte m_LastMapYpos;

	// Allgemeine Eigenschaften

	private byte m_Energy;
	private byte m_Lives;
	private int m_Score;
	private int m_FrameSize;
	private int m_Speed;
	private boolean m_UseFastSpeed;
	/**
	 * Direction refused after halting at a stop block (the reverse of the travel direction), or 0
	 * when not halted.
	 */
	private int m_StoppedDirection;

	// Statusflags

	private boolean m_Explosion;
	private boolean m_IsDead;
	private boolean m_IsShielded;

	// Animation

	private int[] m_CurrentSequence;
	private int m_SequencePosition;
	/**
	 * Cleared when the explosion finishes; paint then draws nothing.
	 */
	private boolean m_Visible;

	// Konstruktor
	public Player( int dir, int x, int y )
	{
		try
		{
			LineOut lineout = (LineOut)Application.getCurrent();

			// The frame size is the clip width of the canvas currently shown, split into 16
			// columns.
			LineOutCanvas canvas = (LineOutCanvas)Display.getDisplay( lineout ).getCurrent();

			// Tile size berechnen
			m_FrameSize = ( ( (Canvas2D)canvas ).getGraphicsContext().getClipWidth() / 16 );

			// Standardeinstellungen
			m_HighPrecisionXpos = x;
			m_HighPrecisionYpos = y;
			m_Direction = (byte)dir;
			m_NextDirection = (byte)dir;
			// The starting tile uses the top-left corner, not the centre as update does; e.g. x =
			// 40<<16 with 16-px tiles gives tile 2.
			m_LastMapXpos = (byte)( ( x >> 16 ) / m_FrameSize );
			m_LastMapYpos = (byte)( ( y >> 16 ) / m_FrameSize );

			// Kraft, Leben und Punkte
			m_Energy = 100;
			m_Lives = 3;
			m_Score = 0;

			// Geschwindigkeit (HighPrecision 16.16)
			m_Speed = ( ( m_FrameSize << 20 ) / 128 );
			// The speed set above is one eighth of a tile per update: for 16-px tiles (16<<20)/128
			// = 131072, which is 2 px in 16.16.
			m_UseFastSpeed = false;
			m_StoppedDirection = 0;

			// Statusflags
			m_Explosion = false;
			m_IsDead = false;
			m_IsShielded = false;

			// Animation
			m_CurrentSequence = m_NormalFrameSequence;
			m_SequencePosition = 0;
			m_Visible = true;

			// Grafiken laden
			if( m_SharedImage == null )
			{
				// Any failure in this block, including a missing image, is only printed, leaving
				// the fields set so far.
				m_SharedImage = Image.createImage( "/player.png" );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	// update-Methode
	public void update()
	{
		// Werte holen
		LineOut lineout = (LineOut)Application.getCurrent();
		// The cast requires the current displayable to be the Game screen.
		Game game = (Game)Display.getDisplay( lineout ).getCurrent();
		GameField gameField = game.getGameField();
		int xpos = ( m_HighPrecisionXpos >> 16 );
		int ypos = ( m_HighPrecisionYpos >> 16 );

		// Tile size in pixels for this update: clip width divided by the field's column count.
		int mapElementSize = ( game.getGraphicsContext().getClipWidth() / gameField.getFieldWidth() );

		// Bezogen auf die Mitte des Sprites
		int midXpos = ( xpos + mapElementSize / 2 );
		int midYpos = ( ypos + mapElementSize / 2 );
		// The tile under the sprite's centre is used; e.g. with 16-px tiles, xpos 23 gives centre
		// 31 and tile 1.
		int mapXpos = ( midXpos / mapElementSize );
		int mapYpos = ( midYpos / mapElementSize );

		// Level-Elemente lesen
		int ways = gameField.getBlock( mapXpos, mapYpos );
		// Each tile is split into 6 by 6 sub-cells, with the sub-cell size kept in 16.16 so its
		// fraction survives; e.g. 16-px tiles give 174762, about 2.67 px.
		int wayElementSize = ( ( game.getGraphicsContext().getClipWidth() << 16 ) / ( gameField.getFieldWidth() * 6 ) );
		int wayXpos = ( ( midXpos << 16 ) / wayElementSize ) % 6;
		// Sub-cell index 0 to 5 of the centre inside its tile; for normal blocks, indices 0-1 and
		// 4-5 delete the left, right, top or bottom segment (8, 4, 2, 1). E.g. centre 31:
		// (31<<16)/174762 = 11, and 11 % 6 = 5, the right edge.
		int wayYpos = ( ( midYpos << 16 ) / wayElementSize ) % 6;

		// Verarbeitung nur, wenn das Raumschiff nicht im Kollabiermodus ist.
		if( ( !m_Explosion ) )
		{
			// Daten an die Karte r"ckmelden
			if( ways < GameField.BLOCK_SPECIAL_FIRST )
			{
				// Linke Kante
				if( wayXpos <= 1 ) gameField.deleteBlock( mapXpos, mapYpos, 8 );

				// Rechte Kante
				if( wayXpos >= 4 ) gameField.deleteBlock( mapXpos, mapYpos, 4 );

				// Obere Kante
				if( wayYpos <= 1 ) gameField.deleteBlock( mapXpos, mapYpos, 2 );

				// Untere Kante
				if( wayYpos >= 4 ) gameField.deleteBlock( mapXpos, mapYpos, 1 );
			}

			// Verarbeitung nur, wenn das Raumschiff an einer korrekten Position ist.
			if( ( xpos % mapElementSize == 0 ) && ( ypos % mapElementSize == 0 ) )
			{
				// Geschwindigkeit
				if( !m_UseFastSpeed ) m_Speed = ( ( mapElementSize << 20 ) / 128 );
				else m_Speed = ( ( mapElementSize << 21 ) / 128 );

				// Letzte Position auf der Karte aktualisieren
				if( ( mapXpos != m_LastMapXpos ) || ( mapYpos != m_LastMapYpos ) )
				{
					// Runs only on a tile boundary and only when the tile has changed, so each
					// move is reported to the game field once.
					gameField.updateBlock( m_LastMapXpos, m_LastMapYpos, mapXpos, mapYpos, 0 );
					m_LastMapXpos = (byte)mapXpos;
					m_LastMapYpos = (byte)mapYpos;
				}

				// Kr"mmung anders machen
				if( ways < GameField.BLOCK_SPECIAL_FIRST )
				{
					// A queued turn is taken only if this tile opens that way; otherwise it stays
					// queued for later tiles.
					if( ( ways & m_NextDirection ) != 0 )
					{
						m_Direction = m_NextDirection;
						m_NextDirection = 0;
					}

					// Falsche Track Direction
					if( ( ways & m_Direction ) == 0 ) m_Direction = 8;
					// With the test above, this chain picks the first open direction of left,
					// right, up, down when the tile does not open the current way; e.g. moving
					// right (4) into an up|down tile (3) ends on up (2). With no open bit it ends
					// on 1.
					if( ( ways & m_Direction ) == 0 ) m_Direction = 4;
					if( ( ways & m_Direction ) == 0 ) m_Direction = 2;
					if( ( ways & m_Direction ) == 0 ) m_Direction = 1;
				}

				// Ende der Strecke
				if( ways == GameField.BLOCK_SPECIAL_STOP ) // Gesperrte Verbindung
				{
					// First arrival at a stop block records the reverse of travel (moving down, 1,
					// stores up, 2) and halts the player; while halted, any queued direction other
					// than that reverse resumes movement.
					if( m_StoppedDirection == 0 )
					{
						switch( m_Direction )
						{
							case 1: // Runter
								m_StoppedDirection = 2;
								break;

							case 2: // Hoch
								m_StoppedDirection = 1;
								break;

							case 4: // Rechts
								m_StoppedDirection = 8;
								break;

							case 8: // Links
								m_StoppedDirection = 4;
								break;
						}
						m_Direction = 0;
					}
					else
					{
						if( ( m_NextDirection != 0 ) && ( m_NextDirection != m_StoppedDirection ) )
						{
							m_StoppedDirection = 0;
							m_Direction = m_NextDirection;
						}
					}
				}

				// Ende der Strecke
				if( ways == GameField.BLOCK_NORMAL_EMPTY )
				{
					// An empty tile under the centre at a boundary destroys the player; the hard
					// flag bypasses the shield.
					setEnergy( 0, true );
				}
			}

			// Crash
			if( ways == GameField.BLOCK_SPECIAL_WALL ) setEnergy( 0, true );

			// Spielfeld verlassen
			if( ( midXpos < 0 ) || ( midXpos > ( mapElementSize * gameField.getFieldWidth() ) ) ) setEnergy( 0, true );
			// With the test above, a centre below 0 or beyond the field's pixel width or height
			// destroys the player.
			if( ( midYpos < 0 ) || ( midYpos > ( mapElementSize * gameField.getFieldHeight() ) ) ) setEnergy( 0, true );

			// Bewegung fortsetzen
			switch( m_Direction )
			{
				// Direction 0 matches no case, so a halted player stays put; with 2-px steps and
				// 16-px tiles the boundary test is met every 8 updates.
				case 1: // Runter
					m_HighPrecisionYpos += m_Speed;
					break;

				case 2: // Hoch
					m_HighPrecisionYpos -= m_Speed;
					break;

				case 4: // Rechts
					m_HighPrecisionXpos += m_Speed;
					break;

				case 8:	// Links
					m_HighPrecisionXpos -= m_Speed;
					break;
			}

			// Animation fortsetzen
			m_SequencePosition++;
			if( m_SequencePosition >= m_CurrentSequence.length ) m_SequencePosition = 0;
		}
		else
		{
			// The explosion does not loop: on its last entry (index 13) the player is flagged dead
			// and hidden, and later calls set the flags again.
			if( m_SequencePosition == m_CurrentSequence.length - 1 ) // Animation beendet
			{
				m_IsDead = true;
				m_Visible = false;
			}
			else
			{
				// Animation fortsetzen
				m_SequencePosition++;
				if( m_SequencePosition >= m_CurrentSequence.length ) m_SequencePosition = 0;
			}
		}
	}

	// paint-Methode
	public void paint( Graphics g, int x0, int y0 )
	{
		if( m_Visible )
		{
			// Relative Position zeichnen
			int xpos = ( ( m_HighPrecisionXpos >> 16 ) + x0 );
			int ypos = ( ( m_HighPrecisionYpos >> 16 ) + y0 );

			// Frame holen
			int frameIndex = m_CurrentSequence[ m_SequencePosition ];
			// Frames are numbered across the sheet row by row: with frame size 16 and a 64-px
			// sheet, frame 5 is at offset 80, giving x 16 and y 16.
			int frameXpos = ( ( frameIndex * m_FrameSize ) % m_SharedImage.getWidth() );
			int frameYpos = ( ( ( frameIndex * m_FrameSize ) / m_SharedImage.getWidth() ) * m_FrameSize );

			// Clipping-Bereich anpassen und zeichnen
			int xbak = g.getClipX();
			int ybak = g.getClipY();
			int wbak = g.getClipWidth();
			int hbak = g.getClipHeight();
			// clipRect intersects the current clip, so the sheet drawn shifted by the frame offset
			// shows only that frame; the saved clip is restored afterwards.
			g.clipRect( xpos, ypos, m_FrameSize, m_FrameSize );
			g.drawImage( m_SharedImage, xpos - frameXpos, ypos - frameYpos, Graphics.LEFT | Graphics.TOP );
			g.setClip( xbak, ybak, wbak, hbak );
		}
	}

	// N"chste Richtung
	public void setNextDirection( int dir )
	{
		// Richtung verweigern
		if( m_Direction != 0 ) // Nur, wenn das Raumschiff nicht seinen Bewegungsimpuls verloren hat
		{
			// While moving, a request to reverse is ignored; when halted (direction 0) any
			// direction is accepted.
			if( ( m_Direction == 8 ) && ( dir == 4 ) ) return;
			if( ( m_Direction == 4 ) && ( dir == 8 ) ) return;
			if( ( m_Direction == 2 ) && ( dir == 1 ) ) return;
			if( ( m_Direction == 1 ) && ( dir == 2 ) ) return;
		}

		// Richtung speichern
		m_NextDirection = (byte)dir;
	}

	/**
	 * A shield blocks only soft decreases; hard calls, such as crashes in update, skip that check.
	 * E.g. shielded at 100, setEnergy(60, false) is ignored but setEnergy(0, true) explodes.
	 */
	public void setEnergy( int energy, boolean hard )
	{
		// Das Schild verhindert Energiereduktion
		if( ( m_IsShielded ) && ( !hard ) && ( m_Energy > energy ) ) return;

		// nat"rlich erlaube ich nur Werte von min. 0 und max. 100
		if( energy < 0 ) energy = 0;
		if( energy > 100 ) energy = 100;

		// Explosion, wenn Energy 0 (und Explosion noch nicht bekannt) ergibt.
		if( ( energy == 0 ) && ( !m_Explosion ) )
		{
			// The explosion starts once; later zero calls leave the running animation alone.
			m_Explosion = true;
			m_CurrentSequence = m_ExploFrameSequence;
			m_SequencePosition = 0;
		}

		m_Energy = (byte)energy;
	}

	public void setLives( int lives )
	{
		// nat"rlich erlaube ich nur Werte von min. 0 und max. 9
		if( lives < 0 ) lives = 0;
		// Lives fit the single digit the score bar draws.
		if( lives > 9 ) lives = 9;
		m_Lives = (byte)lives;
	}

	public void setScore( int score )
	{
		// nat"rlich erlaube ich nur Werte von min. 0 und max. 999999
		if( score < 0 ) score = 0;
		// Capped to six digits, matching the six-character score field of the score bar.
		if( score > 999999 ) score = 999999;
		m_Score = score;
	}

	public void setFastSpeed( boolean state )
	{
		m_UseFastSpeed = state;
	}

	public void setShield( boolean state )
	{
		m_IsShielded = state;
	}

	public int getEnergy()
	{
		return m_Energy;
	}

	public int getLives()
	{
		return m_Lives;
	}

	public int getScore()
	{
		return m_Score;
	}

	public int getHighPrecisionX()
	{
		return m_HighPrecisionXpos;
	}

	public int getHighPrecisionY()
	{
		return m_HighPrecisionYpos;
	}

	public boolean isDead()
	{
		return m_IsDead;
	}

	public boolean isShielded()
	{
		return m_IsShielded;
	}

	/**
	 * Axis-aligned overlap test against the frame-size square at the player's pixel position;
	 * rectangles that only touch do not collide, e.g. x + width equal to xpos returns false.
	 */
	public boolean collidesWith( int x, int y, int width, int height )
	{
		int xpos = ( m_HighPrecisionXpos >> 16 );
		int ypos = ( m_HighPrecisionYpos >> 16 );
		if( x + width <= xpos ) return false;
		if( y + height <= ypos ) return false;
		if( xpos + m_FrameSize <= x ) return false;
		if( ypos + m_FrameSize <= y ) return false;
		return true;
	}
}
