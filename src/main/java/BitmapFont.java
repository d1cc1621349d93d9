/*
 * Holds a glyph-sheet image, a fixed cell size, and the characters in the order they appear on the
 * sheet, so every glyph has the same width.
 */
import javax.microedition.lcdui.Image;

public class BitmapFont {
	private Image m_Image;
	private String m_AvailableCharacters;
	private int m_CharacterWidth, m_CharacterHeight;
	
	public static BitmapFont getFont(Image image, int cWidth, int cHeight, String availChars) {
		BitmapFont bfont = new BitmapFont();
		bfont.m_Image = image;
		bfont.m_AvailableCharacters = availChars;
		bfont.m_CharacterWidth = cWidth;
		bfont.m_CharacterHeight = cHeight;
		return bfont;
	}

	public Image getImage() {return m_Image;}
	
	public String availableCharacters() {return m_AvailableCharacters;}
	
	public int characterWidth() {return m_CharacterWidth;}
	
	public int characterHeight() {return m_CharacterHeight;}
	
	/**
	 * Counts every character, including ones missing from the sheet, because drawString still
	 * advances past them.
	 */
	public int stringWidth(String string) {return m_CharacterWidth * string.length();}
	
	public int stringWidth(StringBuffer string) {return m_CharacterWidth * string.length();}
}
