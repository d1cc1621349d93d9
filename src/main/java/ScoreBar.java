/*
 * Draws the status bar along the bottom of the graphics clip: a background image, the player's
 * lives and score, the field's level and percentage as digit strings, and an energy line cut to
 * the player's energy. Positions are laid out for a 128-pixel-wide, 16-pixel-tall bar and scaled
 * in 16.16 fixed point to the clip width and bar image height. Each paint fetches the player and
 * field through the current Game screen, rewrites the four reusable buffers in place, then draws
 * back to front.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreBar
{
	private Image m_ScoreBar;
	private Image m_EnergyLine;

	/**
	 * Fixed-length digit buffers; paint only overwrites characters, so their lengths set how many
	 * digits appear.
	 */
	private StringBuffer m_Score;
	private StringBuffer m_Lives;
	private StringBuffer m_Percents;
	private StringBuffer m_Level;

	public ScoreBar()
	{
		try
		{
			// Grafiken laden
			m_ScoreBar = Image.createImage( "/scorebar.png" );
			m_EnergyLine = Image.createImage( "/energyline.png" );

			// Zahlen- und Buchstabenkram
			m_Score = new StringBuffer( "000000" );
			m_Lives = new StringBuffer( "0" );
			m_Percents = new StringBuffer( "00" );
			m_Level = new StringBuffer( "00" );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void paint( Graphics g, int x0, int y0 )
	{
		// Spielobjektinstanz holen
		LineOut lineout = (LineOut)Application.getCurrent();
		Game game = (Game)Display.getDisplay( lineout ).getCurrent();
		GameField gamefield = game.getGameField();
		Player player = gamefield.getPlayer();
		// Nothing is drawn while the field has no player.
		if( player == null ) return;

		// Skalierungsfaktoren ermitteln
		int factorW = ( ( g.getClipWidth() << 16 ) / 128 );
		// 16.16 scale factors; e.g. a 176-px clip gives factorW 90112 (1.375), so the lives offset
		// 94 becomes 129 px.
		int factorH = ( ( m_ScoreBar.getHeight() << 16 ) / 16 );

		// Koordinaten anpassen
		int scorebarX0 = x0;
		// Bottom-aligned: the bar's top is the clip height minus the bar image height.
		int scorebarY0 = y0 + g.getClipHeight() - m_ScoreBar.getHeight();

		int livesX0 = scorebarX0 + ( ( 94 * factorW ) >> 16 );
		int livesY0 = scorebarY0 + ( ( 7 * factorH ) >> 16 );
		int scoreX0 = scorebarX0 + ( ( 44 * factorW ) >> 16 );
		int scoreY0 = scorebarY0 + ( ( 7 * factorH ) >> 16 );
		int levelX0 = scorebarX0 + ( ( 9 * factorW ) >> 16 );
		int levelY0 = scorebarY0 + ( ( 7 * factorH ) >> 16 );
		int perctX0 = scorebarX0 + ( ( 107 * factorW ) >> 16 );
		int perctY0 = scorebarY0 + ( ( 7 * factorH ) >> 16 );

		int enlineX0 = scorebarX0 + ( ( 15 * factorW ) >> 16 );
		int enlineY0 = scorebarY0 + ( ( 2 * factorH ) >> 16 );
		// Visible energy width in pixels; e.g. a 100-px line at energy 37 shows 37 px, and energy
		// 0 gives 0, which skips the line.
		int enlineSx = ( ( m_EnergyLine.getWidth() * player.getEnergy() ) / 100 );

		// String-Buffer f"llen (Zahlen umwandeln)
		int tempLives = player.getLives();
		int tempScore = player.getScore();
		int tempPercs = gamefield.getPercents();
		int tempLevel = gamefield.getLevel();

		// Adding 48 turns a digit 0-9 into its ASCII character; only the last digit of lives is
		// used.
		m_Lives.setCharAt( 0, (char)( ( tempLives % 10 ) + 48 ) );

		// Score digits fill from the right, so 1234 becomes 001234.
		m_Score.setCharAt( 5, (char)( ( tempScore % 10 ) + 48 ) );
		tempScore /= 10;
		m_Score.setCharAt( 4, (char)( ( tempScore % 10 ) + 48 ) );
		tempScore /= 10;
		m_Score.setCharAt( 3, (char)( ( tempScore % 10 ) + 48 ) );
		tempScore /= 10;
		m_Score.setCharAt( 2, (char)( ( tempScore % 10 ) + 48 ) );
		tempScore /= 10;
		m_Score.setCharAt( 1, (char)( ( tempScore % 10 ) + 48 ) );
		tempScore /= 10;
		m_Score.setCharAt( 0, (char)( ( tempScore % 10 ) + 48 ) );

		// Percent and level keep only their two lowest digits.
		m_Percents.setCharAt( 1, (char)( ( tempPercs % 10 ) + 48 ) );
		tempPercs /= 10;
		m_Percents.setCharAt( 0, (char)( ( tempPercs % 10 ) + 48 ) );

		m_Level.setCharAt( 1, (char)( ( tempLevel % 10 ) + 48 ) );
		tempLevel /= 10;
		m_Level.setCharAt( 0, (char)( ( tempLevel % 10 ) + 48 ) );

		// Scorebar zeichnen
		g.drawImage( m_ScoreBar, scorebarX0, scorebarY0, Graphics.LEFT | Graphics.TOP );

		// String zeichnen
		game.drawString( g, lineout.bitmapFontA(), m_Lives, livesX0, livesY0, Graphics.LEFT | Graphics.TOP );
		game.drawString( g, lineout.bitmapFontB(), m_Score, scoreX0, scoreY0, Graphics.LEFT | Graphics.TOP );
		game.drawString( g, lineout.bitmapFontA(), m_Level, levelX0, levelY0, Graphics.LEFT | Graphics.TOP );
		game.drawString( g, lineout.bitmapFontB(), m_Percents, perctX0, perctY0, Graphics.LEFT | Graphics.TOP );

		// Energie-Linie zeichnen
		if( enlineSx > 0 )
		{
			// setClip replaces the clip with the visible part of the line, and the saved clip is
			// restored so later drawing keeps the full area.
			int xbak = g.getClipX();
			int ybak = g.getClipY();
			int wbak = g.getClipWidth();
			int hbak = g.getClipHeight();
			g.setClip( enlineX0, enlineY0, enlineSx, m_EnergyLine.getHeight() );
			g.drawImage( m_EnergyLine, enlineX0, enlineY0, Graphics.LEFT | Graphics.TOP );
			g.setClip( xbak, ybak, wbak, hbak );
		}
	}
}
