import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Three figures of six stacked layers each, 18 frames in all; each frame within a figure hides one
 * more layer.
 */
public class BackgroundFigure {
	private int m_CurrentFrame;
	private Image[] m_Images;
	private boolean[] m_VisibleFlags;
	
	public BackgroundFigure() {
		// Get game mode
		LineOut lineout = (LineOut)Application.getCurrent();
		
		// Starts at -1 so the first nextFrame() lands on frame 0 and loads figure 1.
		m_CurrentFrame = -1;
		m_Images = new Image[6];
		m_VisibleFlags = new boolean[6];
		int currentLevel;
		if (lineout.gameMode() == LineOut.MODE_SAVEDGAME) {
			currentLevel = lineout.savedLevel();
		}
		else currentLevel = 1;
		// One frame per two levels, e.g. saved level 5 gives calls at i = 0, 2, 4, ending on frame
		// 2.
		for (int i = 0; i < currentLevel; i+=2) nextFrame();
	}
	
	public void nextFrame() {
		m_CurrentFrame++;
		
		int startFrame=1;
		
		// Check if all frames of the current figure 1-3 have already been loaded (number 0 and 6, etc.)
		if (m_CurrentFrame%6 == 0) {
			// Get game mode
			LineOut lineout = (LineOut)Application.getCurrent();
			int gameMode = lineout.gameMode();
			// In game modes 0 and 1 stop at the last of the 18 frames
			if (gameMode == LineOut.MODE_NORMAL || gameMode == LineOut.MODE_SAVEDGAME) {
				// 17 is not a multiple of 6, so repeated calls at the end neither reload nor
				// change layers.
				if (m_CurrentFrame > 17)
					m_CurrentFrame = 17;
			}

			// Pick a random figure in game mode 5
			if (gameMode == LineOut.MODE_RANDOM) {
				if (m_CurrentFrame == 0) {
					m_CurrentFrame = (int)(System.currentTimeMillis() % 3) * 6;
				}
				else {
					// Keeps the current figure or moves to the next, wrapping after the third,
					// e.g. frame 12: 2 or 3, then figure 2 or 0.
					m_CurrentFrame = m_CurrentFrame / 6 + (int)(System.currentTimeMillis() % 2);
					m_CurrentFrame = (m_CurrentFrame % 3) * 6;
				}
			}
			
			// Game modes 2 to 4 each stay on their own figure
			if (gameMode >= LineOut.MODE_FIGURE1 && gameMode <= LineOut.MODE_FIGURE3) {
				// Calculate next frame to display
				startFrame = 6 * (gameMode - LineOut.MODE_FIGURE1);
				int endFrame = startFrame + 5;
				if (m_CurrentFrame < startFrame) m_CurrentFrame = startFrame;
				if (m_CurrentFrame > endFrame) m_CurrentFrame = endFrame;
			}
		}
		
		try {
			// Images load only at a figure boundary; names are /figureN_i.png with N from 1 to 3.
			if (m_CurrentFrame%6 == 0) {
				// Drops the old set and collects first, so two sets of six images are never held
				// together.
				for (int i=0;i<6;i++)
					m_Images[i] = null;
				System.gc();
				
				String name;
				for (int i=0;i<6;i++) {
					name = "/figure";
					name += String.valueOf(m_CurrentFrame/6 + 1);
					name += "_";
					name += String.valueOf(i);
					name += ".png";
					m_Images[i] = Image.createImage(name);
				}
				System.gc();
			}

			// The first frame%6 layers are hidden, e.g. frame 8 hides layers 0 and 1.
			for (int i=0;i<6;i++) {
				if (i < m_CurrentFrame%6) m_VisibleFlags[i] = false;
				else m_VisibleFlags[i] = true;
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	public void paint(Graphics graphics, int x, int y) {
		// Drawn from 5 down to 0, so layer 0 ends on top.
		for (int i=5;i>=0;i--) {
			if (m_VisibleFlags[i]) {
				graphics.drawImage(m_Images[i], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
