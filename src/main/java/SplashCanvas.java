/*
 * Shows a full-screen splash image centred on white and blocks the calling thread until a key is
 * pressed. Each show method first loads an image into the shared splashImage field, then requests
 * a repaint and makes this canvas current. The bundled image is built by joining a fixed byte
 * prefix with the bytes read from l.bin. keyPressed and paint share the keyReceived flag, and once
 * showExitScreen has run, any key press ends the application.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
	/**
	 * PNGの先頭部分。残りのデータは l.bin から読み込んで後ろに連結する。
	 */
	private final static byte[] pngHeader = {(byte) 0x89, (byte) 0x50,
			(byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A,
			(byte) 0x0A /* Signature */
			, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0D /* IHDRサイズ */
			, (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52 /* IHDRタイプ */
			, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x86 /* 幅(134) */
			, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xBA /* 高(186) */
			, (byte) 0x08 /* ビット深度(8) */
			, (byte) 0x03 /* 色種別(パレット) */
			, (byte) 0x00 /* 圧縮(deflate) */
			, (byte) 0x00 /* フィルタ(無) */
			, (byte) 0x00 /* インタレース(無) */
			, (byte) 0x5C, (byte) 0x1F, (byte) 0xC5, (byte) 0x75 /* CRC(IHDR) */
			, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0xEE /* PLTEサイズ */
			, (byte) 0x50, (byte) 0x4C, (byte) 0x54, (byte) 0x45 /* PLTEタイプ */
			, (byte) 0x04, (byte) 0x02, (byte) 0x04 /* パレット */
			, (byte) 0x04
			, (byte) 0x82, (byte) 0x9C, (byte) 0x82
			, (byte) 0x82, (byte) 0x82
	};
	private Image splashImage;
	/**
	 * keyPressed sets this on the event thread while the show methods poll it from the caller's
	 * thread, so the field is volatile.
	 */
	private volatile boolean keyReceived = false;
	private boolean finished = false;

	public SplashCanvas() {
		// Full-screen mode makes getWidth and getHeight span the whole display, so the image is
		// centred on the screen.
		setFullScreenMode(true);
	}

	private void loadBundledImage() {
		// 画像読み込み
		splashImage = null;
		{
			InputStream stream = getClass().getResourceAsStream("l.bin");
			if (stream == null) {
				PMM.midlet.destroyApp(true);
			}
			// The buffer has a fixed size. The prefix fills its start and l.bin must supply the
			// rest, so a shorter stream makes readFully throw and the catch ends the app.
			byte[] buf=new byte[6681];
			System.arraycopy(pngHeader, 0, buf, 0, pngHeader.length);
			try {
				// readFully fills the remainder over as many reads as the stream needs.
				new DataInputStream(stream).readFully(buf, pngHeader.length, buf.length - pngHeader.length);
				stream.close();
				splashImage = Image.createImage(buf, 0, buf.length);
			} catch (Exception e) {
				PMM.midlet.destroyApp(true);
			}
		}
	}

	private void loadImageFromC() {
		splashImage = null;
		try {
			// Any failure is swallowed and leaves splashImage null.
			splashImage = Image.createImage("/c.bin");
		} catch (Exception e) {}
	}

	private void loadImageFromE() {
		splashImage = null;
		try {
			splashImage = Image.createImage("/e.bin");
		} catch (Exception e) {}
	}

	public final void paint(Graphics g) {
		// Clearing the flag here means a key pressed before this paint does not end the wait, so
		// only a press after the screen is drawn counts.
		keyReceived = false;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * スプラッシュスクリーンを表示する。
	 * 
	 * @throws InterruptedException
	 */
	public final void showAndWait() throws InterruptedException {
		loadBundledImage();

		repaint();
		PMM.display.setCurrent(this);
		// Polls every 100 ms until keyPressed sets the flag.
		do {
			Thread.sleep(100);
		} while (!keyReceived);

		// Dropping the reference lets the bundled image be garbage-collected.
		splashImage = null;
	}

	public final void showAndWaitForKey() throws InterruptedException {
		loadImageFromC();
		repaint();
		PMM.display.setCurrent(this);
		do {
			Thread.sleep(100);
		} while (!keyReceived);
	}

	public final void showExitScreen() throws InterruptedException {
		loadImageFromE();

		repaint();
		PMM.display.setCurrent(this);
		// This method does not wait. From now on, keyPressed destroys the app instead of setting
		// the flag.
		finished = true;
	}

	public final void keyPressed(int keyCode) {
		if (finished) {
			PMM.midlet.destroyApp(true);
		} else {
			keyReceived = true;
		}
	}
}
