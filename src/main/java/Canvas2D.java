/*
 * Provides a full-screen canvas that draws into an off-screen back buffer, keeps held keys as bit
 * flags, and renders text with a BitmapFont. init must run first, because it creates the
 * screen-sized buffer that getGraphicsContext returns. flushGraphics then asks the platform to
 * repaint, and paint copies the buffer to the screen. keyPressed and keyReleased set and clear
 * bits in m_Keys, which getKeyStates returns unchanged.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Canvas2D extends Canvas {
	/**
	 * Each constant is a distinct bit, so several held keys combine in one int; LEFT together with
	 * FIRE gives 17.
	 */
	public final static int
			KEYPRESSED_LEFT	= 1,
			KEYPRESSED_RIGHT = 2,
			KEYPRESSED_UP = 4,
			KEYPRESSED_DOWN	= 8,
			KEYPRESSED_FIRE	= 16,
			KEYPRESSED_NUM0	= 32,
			KEYPRESSED_NUM1	= 64,
			KEYPRESSED_NUM2	= 128,
			KEYPRESSED_NUM3	= 256,
			KEYPRESSED_NUM4	= 512,
			KEYPRESSED_NUM5	= 1024,
			KEYPRESSED_NUM6	= 2048,
			KEYPRESSED_NUM7	= 4096,
			KEYPRESSED_NUM8	= 8192,
			KEYPRESSED_NUM9	= 16384,
			KEYPRESSED_POUND = 32768,
			KEYPRESSED_STAR	= 65536;
	
	/**
	 * Bits are set only in keyPressed and cleared only in keyReleased.
	 */
	int m_Keys;
	Image m_BackBuffer;
	Graphics m_Graphics;
	
	/**
	 * The back buffer is created only after the full-screen switch and the pause in
	 * Application.yield, and it starts filled with black.
	 */
	public void init() {
		setFullScreenMode(true);
		Application.getCurrent().yield();
		m_Keys = 0;
		m_BackBuffer = Image.createImage(getWidth(), getHeight());
		m_Graphics = m_BackBuffer.getGraphics();
		m_Graphics.setColor(0x00000000);
		m_Graphics.fillRect(0, 0, getWidth(), getHeight());
	}
	
	public Graphics getGraphicsContext() {return m_Graphics;}

	public int getKeyStates() {return m_Keys;}
	
	public void flushGraphics() {
		// serviceRepaints blocks until the pending paint has run, so the buffer is on screen when
		// this returns.
		repaint(0, 0, getWidth(), getHeight());
		serviceRepaints();
	}

	public void drawString(Graphics graphics, BitmapFont bfont, String txt, int x, int y, int anchor) {
		// Calculate information concept to the drawing functions
		int characterHeight = bfont.characterHeight();
		// With RIGHT, x moves left by the full text width; with HCENTER it moves by half, so 5
		// characters 8 pixels wide shift x by 20. BOTTOM and VCENTER do the same vertically with
		// one character height.
		if((anchor & Graphics.RIGHT) != 0) x -= bfont.stringWidth(txt);
		if((anchor & Graphics.BOTTOM) != 0) y -= characterHeight;
		if((anchor & Graphics.HCENTER) != 0) x -= bfont.stringWidth(txt)>>1;
		if((anchor & Graphics.VCENTER) != 0) y -= characterHeight>>1;

		// Prepare the real drawing functions
		int characterWidth = bfont.characterWidth();
		Image image = bfont.getImage();
		int imageWidth = image.getWidth();
		String availableCharacters = bfont.availableCharacters();

		// Backup original clip infos
		int clipX = graphics.getClipX(), clipY = graphics.getClipY(),
			clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
		
		// Output text character by character
		int character, index, sourceX, sourceY;
		for (int i=0;i<txt.length();i++) {
			character = txt.charAt(i);
			index = availableCharacters.indexOf(character);
			if (index != -1) {
				// The sheet is read row by row, as if it were one long strip. With a sheet 80
				// pixels wide, cells 8 wide and index 12, the offset is 96, so sourceX is 16 and
				// sourceY is one character height.
				sourceX = (index * characterWidth) % imageWidth;
				sourceY = ((index * characterWidth) / imageWidth) * characterHeight;
				// The clip is narrowed to one cell, and the whole sheet is drawn shifted so that
				// only the wanted glyph shows at x, y. This replaces the caller's clip, so the
				// original clip is restored after the loop.
				graphics.setClip(x, y, characterWidth, characterHeight);
				graphics.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
			}
			// A character not on the sheet leaves a blank cell but still advances x, which keeps
			// the result consistent with stringWidth.
			x += characterWidth;
		}
		
		// Restore original clip infos
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Same layout and drawing as the String overload, taking the text straight from a
	 * StringBuffer.
	 */
	public void drawString(Graphics graphics, BitmapFont bfont, StringBuffer txt, int x, int y, int anchor) {
		// Calculate information concept to the drawing functions
		int characterHeight = bfont.characterHeight();
		if((anchor & Graphics.RIGHT) != 0) x -= bfont.stringWidth(txt);
		if((anchor & Graphics.BOTTOM) != 0) y -= characterHeight;
		if((anchor & Graphics.HCENTER) != 0) x -= bfont.stringWidth(txt)>>1;
		if((anchor & Graphics.VCENTER) != 0) y -= characterHeight>>1;

		// Prepare the real drawing functions
		int characterWidth = bfont.characterWidth();
		Image image = bfont.getImage();
		int imageWidth = image.getWidth();
		String availableCharacters = bfont.availableCharacters();

		// Backup original clip infos
				int clipX = graphics.getClipX(), clipY = graphics.getClipY(),
					clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
		
		// Output text character by character
		int character, index, sourceX, sourceY;
		for (int i=0;i<txt.length();i++) {
			character = txt.charAt(i);
			index = availableCharacters.indexOf(character);
			if (index != -1) {
				sourceX = (index * characterWidth) % imageWidth;
				sourceY = ((index * characterWidth) / imageWidth) * characterHeight;
				graphics.setClip(x, y, characterWidth, characterHeight);
				graphics.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
			}
			x += characterWidth;
		}

		// Restore original clip infos
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Default hooks: update reports false and render draws nothing.
	 */
	public boolean update() {return false;}
	
	public void render() {}

	public void paint(Graphics graphics) {
		// Until init has created the buffer, the screen is filled black instead.
		if (m_BackBuffer != null) graphics.drawImage(m_BackBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		else {
			graphics.setColor(0x00000000);
			graphics.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	public void keyPressed(int key) {
		switch (key) {
		case Canvas.KEY_NUM0:
			m_Keys |= Canvas2D.KEYPRESSED_NUM0;
			break;
		case Canvas.KEY_NUM1:
			m_Keys |= Canvas2D.KEYPRESSED_NUM1;
			break;
		case Canvas.KEY_NUM2:
			m_Keys |= Canvas2D.KEYPRESSED_NUM2;
			break;
		case Canvas.KEY_NUM3:
			m_Keys |= Canvas2D.KEYPRESSED_NUM3;
			break;
		case Canvas.KEY_NUM4:
			m_Keys |= Canvas2D.KEYPRESSED_NUM4;
			break;
		case Canvas.KEY_NUM5:
			m_Keys |= Canvas2D.KEYPRESSED_NUM5;
			break;
		case Canvas.KEY_NUM6:
			m_Keys |= Canvas2D.KEYPRESSED_NUM6;
			break;
		case Canvas.KEY_NUM7:
			m_Keys |= Canvas2D.KEYPRESSED_NUM7;
			break;
		case Canvas.KEY_NUM8:
			m_Keys |= Canvas2D.KEYPRESSED_NUM8;
			break;
		case Canvas.KEY_NUM9:
			m_Keys |= Canvas2D.KEYPRESSED_NUM9;
			break;
		case Canvas.KEY_POUND:
			m_Keys |= Canvas2D.KEYPRESSED_POUND;
			break;
		case Canvas.KEY_STAR:
			m_Keys |= Canvas2D.KEYPRESSED_STAR;
			break;
		}
		// A single key can set both a number bit and an action bit; where the device maps KEY_NUM2
		// to UP, both bits are set.
		switch (getGameAction(key)) {
		case Canvas.UP:
			m_Keys |= Canvas2D.KEYPRESSED_UP;
			break;
		case Canvas.DOWN:
			m_Keys |= Canvas2D.KEYPRESSED_DOWN;
			break;
		case Canvas.LEFT:
			m_Keys |= Canvas2D.KEYPRESSED_LEFT;
			break;
		case Canvas.RIGHT:
			m_Keys |= Canvas2D.KEYPRESSED_RIGHT;
			break;
		case Canvas.FIRE:
			m_Keys |= Canvas2D.KEYPRESSED_FIRE;
			break;			
		}
	}
	
	public void keyReleased(int key) {
		switch (key) {
		case Canvas.KEY_NUM0:
			m_Keys &= ~Canvas2D.KEYPRESSED_NUM0;
			break;
		case Canvas.KEY_NUM1:
			m_Keys &= ~Canvas2D.KEYPRESSED_NUM1;
			break;
		case Canvas.KEY_NUM2:
			m_Keys &= ~Canvas2D.KEYPRESSED_NUM2;
			break;
		case Canvas.KEY_NUM3:
			m_Keys &= ~Canvas2D.KEYPRESSED_NUM3;
			break;
		case Canvas.KEY_NUM4:
			m_Keys &= ~Canvas2D.KEYPRESSED_NUM4;
			break;
		case Canvas.KEY_NUM5:
			m_Keys &= ~Canvas2D.KEYPRESSED_NUM5;
			break;
		case Canvas.KEY_NUM6:
			m_Keys &= ~Canvas2D.KEYPRESSED_NUM6;
			break;
		case Canvas.KEY_NUM7:
			m_Keys &= ~Canvas2D.KEYPRESSED_NUM7;
			break;
		case Canvas.KEY_NUM8:
			m_Keys &= ~Canvas2D.KEYPRESSED_NUM8;
			break;
		case Canvas.KEY_NUM9:
			m_Keys &= ~Canvas2D.KEYPRESSED_NUM9;
			break;
		case Canvas.KEY_POUND:
			m_Keys &= ~Canvas2D.KEYPRESSED_POUND;
			break;
		case Canvas.KEY_STAR:
			m_Keys &= ~Canvas2D.KEYPRESSED_STAR;
			break;
		}
		// Clears the same bits keyPressed set, so releasing one of two keys mapped to the same
		// action clears that action bit.
		switch (getGameAction(key)) {
		case Canvas.UP:
			m_Keys &= ~Canvas2D.KEYPRESSED_UP;
			break;
		case Canvas.DOWN:
			m_Keys &= ~Canvas2D.KEYPRESSED_DOWN;
			break;
		case Canvas.LEFT:
			m_Keys &= ~Canvas2D.KEYPRESSED_LEFT;
			break;
		case Canvas.RIGHT:
			m_Keys &= ~Canvas2D.KEYPRESSED_RIGHT;
			break;
		case Canvas.FIRE:
			m_Keys &= ~Canvas2D.KEYPRESSED_FIRE;
			break;			
		}
	}
}
