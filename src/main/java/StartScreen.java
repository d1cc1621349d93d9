import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Start-Screen der Applikation

public class StartScreen extends LineOutCanvas
{
	/**
	 * -1 before the first picture, 0 for credits, 1 for title; above 1 the menu takes over.
	 */
	private int m_BlendPicture;
	private int m_BlendPos;
	private int m_BlendSpeed;
	private Image m_TitleLogo;
	private Image m_CreditsLogo;

	// LineOut init()
	public void init()
	{
		// Standard init ausf"hren
		super.init();

		try
		{
			// Werte setzen
			m_BlendPicture = -1;
			m_BlendPos = 0;
			// Starting negative makes the first update flip direction and advance to picture 0.
			m_BlendSpeed = -4;

			// Logo laden
			m_TitleLogo = Image.createImage( "/title.png" );
			m_CreditsLogo = Image.createImage( "/credits.png" );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	// LineOut update()
	public boolean update()
	{
		// Werte holen
		Graphics g = getGraphicsContext();

		// Blendeffekt verschieben und bei Bedarf sanft abbrechen
		m_BlendPos += m_BlendSpeed;
		// The blend runs out to one and a half times the clip height, then turns back. With a 160
		// px clip that is 240, about 60 updates at speed 4.
		if( m_BlendPos > ( ( g.getClipHeight() / 2 ) * 3 ) )
		{
			// Nun ein negatives Vorzeichen
			m_BlendSpeed = -m_BlendSpeed;
		}
		else if( m_BlendPos < 0 )
		{
			// Nun ein positives Vorzeichen
			m_BlendSpeed = -m_BlendSpeed;
			
			// N"chstes Bild anzeigen
			m_BlendPicture++;
			// After the title the logos are released and the menu is flushed and shown before its
			// init runs.
			if( m_BlendPicture > 1 )
			{
				try
				{
					// Logos "ber den Jordan schicken
					m_TitleLogo = null;
					m_CreditsLogo = null;
					System.gc();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				// Menu starten
				Menu menu = new Menu();
				menu.flushGraphics();
				Display.getDisplay( Application.getCurrent() ).setCurrent( menu );
				menu.init();

				// Zeitz"hler f"r Applikation zur"cksetzen
				Application.getCurrent().resetFrameTimer();
			}
		}

		// Bei Bedarf sofort sanft abbrechen
		if( getKeyStates() != 0 )
		{
			// A key press forces the current blend to return early; each picture still ends
			// through the normal path.
			m_BlendSpeed = -Math.abs( m_BlendSpeed );
		}

		// Wahrheit zur"ckgeben
		return true;
	}

	// LineOut render()
	public void render()
	{
		// Bilder m"ssen vorhanden sein
		if( ( m_TitleLogo == null ) || ( m_CreditsLogo == null ) ) return;

		// Daten holen
		Graphics g = getGraphicsContext();
		int xpos = translateX();
		int ypos = translateY();

		// Logo zeichnen
		if( m_BlendPicture == 0 ) g.drawImage( m_CreditsLogo, (g.getClipWidth() / 2) + xpos, (g.getClipHeight() / 2) + ypos, Graphics.HCENTER | Graphics.VCENTER );
		if( m_BlendPicture == 1 ) g.drawImage( m_TitleLogo, (g.getClipWidth() / 2) + xpos, (g.getClipHeight() / 2) + ypos, Graphics.HCENTER | Graphics.VCENTER );

		// Blendeffekt zeichnen
		drawBlendEffect( g, m_BlendPos, m_BlendSpeed );

		// Grafikpuffer ausgeben
		flushGraphics();
	}
}
