/*
 * Application class that sets default options and high scores, loads two bitmap fonts, restores
 * saved options from the record store and shows the start screen. The options and six high-score
 * lines share one record, which saveToStore writes and loadFromStore reads back in the same order:
 * five bytes, then six UTF strings. update and render forward to whichever LineOutCanvas is
 * current on the display, and render is skipped if the displayed canvas changed since the last
 * update. Other classes reach the settings and fonts through the getters and setters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
* Application class for the game.
*/
public class LineOut extends Application
{
   /**
    * Game mode values for m_GameMode; the constructor also uses MODE_FIGURE1 as the default for
    * m_ActiveModes.
    */
   public static final byte MODE_NORMAL = 0;
   public static final byte MODE_SAVEDGAME = 1;
   public static final byte MODE_FIGURE1 = 2;
   public static final byte MODE_FIGURE2 = 3;
   public static final byte MODE_FIGURE3 = 4;
   public static final byte MODE_RANDOM = 5;

   /**
    * Sound mode values for m_SoundMode; the default is MODE_SOUND5.
    */
   public static final byte MODE_SOUND0 = 0;
   public static final byte MODE_SOUND1 = 1;
   public static final byte MODE_SOUND2 = 2;
   public static final byte MODE_SOUND3 = 3;
   public static final byte MODE_SOUND4 = 4;
   public static final byte MODE_SOUND5 = 5;
   public static final byte MODE_SOUND6 = 6;
   public static final byte MODE_SOUND7 = 7;
   public static final byte MODE_SOUND8 = 8;
   public static final byte MODE_SOUND9 = 9;
   public static final byte MODE_SOUND10 = 10;

   /**
    * The canvas seen by the last update call, compared in render.
    */
   private LineOutCanvas m_LastCanvas;

   private byte m_SoundMode;
   private byte m_GameMode;
   private byte m_ActiveModes;
   private byte m_SavedLevel;
   private byte m_SavedLives;
   /**
    * Six fixed-width lines, each a six-digit score followed by a padded name, saved together with
    * the options.
    */
   private String[] m_Highscores;
   
   private BitmapFont m_BitmapFontA;
   private BitmapFont m_BitmapFontB;

   
   /**
   * Constructor.
   */
   public LineOut()
   {
      try
      {
         m_SoundMode = MODE_SOUND5;
         m_GameMode = MODE_NORMAL;
         m_ActiveModes = MODE_FIGURE1;
         m_SavedLevel = 1;
         m_SavedLives = 3;
         // These defaults stay in effect unless loadFromStore finds a saved record.
         m_Highscores = new String[0x06];
         m_Highscores[0x00] = "060000 ZORA  ";
         m_Highscores[0x01] = "050000 MILO  ";
         m_Highscores[0x02] = "040000 NELL  ";
         m_Highscores[0x03] = "030000 QUINN ";
         m_Highscores[0x04] = "020000 TEDDY ";
         m_Highscores[0x05] = "010000 YARA  ";

         Image imageFontA = Image.createImage("/font1.png");
         Image imageFontB = Image.createImage("/font2.png");
         // The cell size comes from dividing font1 into 13 columns and 3 rows; font2 is cut with
         // the same cell size, and both map the 37 characters listed below.
         int fontWidth = imageFontA.getWidth() / 0x0D;
         int fontHeight = imageFontA.getHeight() / 0x03;
         String availChars = "0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ";
         m_BitmapFontA = BitmapFont.getFont(imageFontA, fontWidth, fontHeight, availChars);
         m_BitmapFontB = BitmapFont.getFont(imageFontB, fontWidth, fontHeight, availChars);
         
         // create the start canvas
         StartScreen startscreen = new StartScreen();

         // Loading runs after the defaults are set, so a missing store leaves them in place; the
         // frame rate is then set to 0x19, which is 25.
         loadFromStore();
         this.setFrameRate(0x19);
         Display.getDisplay(Application.getCurrent()).setCurrent(startscreen);
         
         startscreen.init();
         
         // free unused memory
         System.gc();
      }
      catch(Exception exception)
      {
         exception.printStackTrace();
      }
   }


   /**
    * With create set to false, openRecordStore throws if no options were ever saved; the exception
    * is caught, and any fields read before a failure keep their new values.
    */
   public void loadFromStore()
   {
      try
      {
         RecordStore store = RecordStore.openRecordStore("LineOutOptions", false);
         byte[] data = store.getRecord(0x01); // first record ID
         ByteArrayInputStream bytestream = new ByteArrayInputStream(data);
         DataInputStream datastream = new DataInputStream(bytestream);
         m_SoundMode = datastream.readByte();
         m_GameMode = datastream.readByte();
         m_ActiveModes = datastream.readByte();
         m_SavedLevel = datastream.readByte();
         m_SavedLives = datastream.readByte();
         //:notes: force destruction of strings
         m_Highscores = null;
         System.gc();
         m_Highscores = new String[0x06];
         for(int i = 0; i < m_Highscores.length; i++)
         {
            m_Highscores[i] = datastream.readUTF();
         }
         store.closeRecordStore();
         store = null;
         bytestream = null;
         datastream = null;
         data = null;
         System.gc();
      }
      catch(Exception exception)
      {
         exception.printStackTrace();
      }
   }
   
   
   /**
    * Writes all options and high scores as one record; the first save adds it, which in a new
    * store gets record ID 1, and later saves overwrite ID 1.
    */
   public void saveToStore()
   {
      try
      {
         RecordStore store = RecordStore.openRecordStore("LineOutOptions", true);
         ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
         DataOutputStream datastream = new DataOutputStream(bytestream);
         datastream.writeByte(m_SoundMode);
         datastream.writeByte(m_GameMode);
         datastream.writeByte(m_ActiveModes);
         datastream.writeByte(m_SavedLevel);
         datastream.writeByte(m_SavedLives);
         // The string order must match the read loop in loadFromStore.
         for(int i = 0; i < m_Highscores.length; i++)
         {
            datastream.writeUTF(m_Highscores[i]);
         }
         byte[] data = bytestream.toByteArray();
         if (store.getNumRecords() == 0)
         {
            store.addRecord(data, 0, data.length);
         }
         else
         {
            store.setRecord(0x01, data, 0, data.length);  // first record ID
         }
         store.closeRecordStore();
         store = null;
         bytestream = null;
         datastream = null;
         data = null;
         System.gc();
      }
      catch(Exception exception)
      {
         exception.printStackTrace();
      }
   }


   /**
   * Updates the current screen.
   */
   public boolean update()
   {
      LineOutCanvas currentCanvas = (LineOutCanvas)(Display.getDisplay(Application.getCurrent()).getCurrent());
      // Remembered so render can tell whether update switched to another screen.
      m_LastCanvas = currentCanvas;
      if (currentCanvas != null)
      {
         return(currentCanvas.update());
      }
      return(false);
   }


   /**
   * Renders the current screen.
   */
   public void render()
   {
      LineOutCanvas currentCanvas = (LineOutCanvas)(Display.getDisplay(Application.getCurrent()).getCurrent());
      // A screen that became current during this update is not rendered until it has been updated
      // once.
      if ((currentCanvas != null) && (currentCanvas == m_LastCanvas))
      {
         currentCanvas.render();
      }
   }

   
   public void setSoundMode(int mode)
   {
      // The setters narrow to byte, so values outside -128..127 wrap before they are stored and
      // saved.
      m_SoundMode = (byte)mode;
   }


   public void setGameMode(int mode)
   {
      m_GameMode = (byte)mode;
   }


   public void setActiveModes(int mode)
   {
      m_ActiveModes = (byte)mode;
   }


   public void setSavedLevel(int level)
   {
      m_SavedLevel = (byte)level;
   }


   public void setSavedLives(int lives)
   {
      m_SavedLives = (byte)lives;
   }


   public void setHighscoreEntry(int line, String txt)
   {
      // line must be 0 to 5, matching the six stored entries.
      m_Highscores[line] = txt;
   }


   public int soundMode()
   {
      return(m_SoundMode);
   }
   
   
   public int gameMode()
   {
      return(m_GameMode);
   }


   public int activeModes()
   {
      return(m_ActiveModes);
   }
   
   
   public int savedLevel()
   {
      return(m_SavedLevel);
   }


   public int savedLives()
   {
      return(m_SavedLives);
   }


   public String highscoreEntry(int line)
   {
      return(m_Highscores[line]);
   }


   public BitmapFont bitmapFontA()
   {
      return(m_BitmapFontA);
   }


   public BitmapFont bitmapFontB()
   {
      return(m_BitmapFontB);
   }
}
