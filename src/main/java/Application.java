/*
 * Runs a frame loop on its own thread and serves as the MIDlet base that other classes reach
 * through getCurrent. The constructor starts the thread, but it sleeps in 500 ms steps until
 * startApp lets it run. Each pass adds the elapsed milliseconds to a backlog, calls update once
 * for every whole frame period in that backlog, and then renders once. When update returns false
 * the loop ends, and the MIDlet destroys itself and notifies the platform.
 */
import javax.microedition.midlet.MIDlet;

public class Application extends MIDlet implements Runnable {

	private static Application m_CurrentInstance;	
	private Thread m_Thread;
	private boolean m_ThreadIsRunnable;
	private int m_FrameRate;
	/**
	 * m_RecentTimeMillis is the elapsed time not yet used up by update steps; m_CurrentTimeMillis
	 * holds a start timestamp and is then reused to hold the elapsed time of the pass.
	 */
	private long m_FrameTimeMillis, m_RecentTimeMillis, m_CurrentTimeMillis;
	
	public Application() {
		super();
		m_CurrentInstance = this;
		m_Thread = new Thread(this);
		m_ThreadIsRunnable = false;
		setFrameRate(10);
		m_Thread.start();
	}
	
	public void startApp() {m_ThreadIsRunnable = true;}
	
	public void pauseApp() {m_ThreadIsRunnable = false;}

	public void destroyApp(boolean unconditional) {
		m_Thread = null;
		m_ThreadIsRunnable = false;
	}	
	
	public void run() {
		boolean isNotTerminated = true;
		m_RecentTimeMillis = 0;
		
		while (isNotTerminated) {
			try {
				while (!m_ThreadIsRunnable) m_Thread.sleep(500);
				m_CurrentTimeMillis = System.currentTimeMillis();
				// At 10 fps the frame time is 100 ms, so a backlog of 250 ms runs update twice and
				// carries the remaining 50 ms into the next pass.
				while (m_RecentTimeMillis >= m_FrameTimeMillis && isNotTerminated) {
					isNotTerminated = update();
					m_RecentTimeMillis -= m_FrameTimeMillis;
				}
				render();
				m_Thread.yield();
				// Wait until at least one millisecond has passed
				while ((System.currentTimeMillis() - m_CurrentTimeMillis) <= 0) {}
				m_CurrentTimeMillis = System.currentTimeMillis() - m_CurrentTimeMillis;
				m_RecentTimeMillis += m_CurrentTimeMillis;
			} 
			catch (Exception e) {e.printStackTrace();}
		}
		
		destroyApp(true);
		notifyDestroyed();
	}
	
	public static Application getCurrent() {return m_CurrentInstance;}
	
	public void resetFrameTimer() {m_CurrentTimeMillis = System.currentTimeMillis();}
	
	public void setFrameRate(int fps) {
		m_FrameRate = fps;
		// Integer division, so 10 fps gives 100 ms and 30 fps gives 33 ms; an fps of 0 throws
		// ArithmeticException.
		m_FrameTimeMillis = 1000 / m_FrameRate;
		m_RecentTimeMillis = 0;
		m_CurrentTimeMillis = System.currentTimeMillis();
	}
	
	public int getFrameRate() {return m_FrameRate;}

	/**
	 * Returning false ends run's loop, so a subclass must return true to keep running.
	 */
	public boolean update() {return false;}
	
	public void render() {}
	
	public void yield() {
		try{ 
			m_Thread.sleep(500);
			m_Thread.yield();
		}
		catch (Exception e) {e.printStackTrace();}
	}
}
