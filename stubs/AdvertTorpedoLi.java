// Stand-in for the AdvertTorpedoLi ad SDK, which can't be had: a plain start screen, no ads, no network.
// Any key dismisses it (startOriginApp), the right soft key quits (destroyOriginApp).
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class AdvertTorpedoLi extends Canvas {

	private static AdvertTorpedoLi instance;
	private ExtendTorpedoMidlet midlet;

	public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
		if (instance == null) {
			instance = new AdvertTorpedoLi();
			instance.setFullScreenMode(true);
		}
		instance.midlet = midlet;
		// setCurrent lands a moment later: wait for the game's first screen, which the MIDlet takes as its own
		for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		return instance;
	}

	public boolean isStartScreen() {
		return true;
	}

	protected void paint(Graphics g) {
		g.setColor(0x202020);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.drawString("Ad SDK stand-in", getWidth() / 2, 40, Graphics.HCENTER | Graphics.TOP);
		g.drawString("(no advert here)", getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Any key: play", getWidth() / 2, 100, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Quit", getWidth() - 2, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == -7) {
			midlet.destroyOriginApp();
			midlet.notifyDestroyed();
			return;
		}
		midlet.startOriginApp();
	}
}
