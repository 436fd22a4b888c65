/*
 * Runs a promotional screen for the game. connect() opens an HTTP request that carries the app
 * version, the last shown ad id and the device id. Until an ad image exists, each paintScreen call
 * reads the '~'-separated reply, opens the image URL it names, decodes the image and stores the
 * new ad id through persistAdId(1). It then draws the icons, the title, the image and the wrapped
 * body text. If no ad arrives within ten seconds, it shows the Demo-Ad application property
 * instead. persistAdId(0) must run before connect() for the stored id to reach the request, and
 * loadImages() must run before painting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AdCanvas {
	public MIDlet midlet;

	private Font font;

	private TextLayout textLayout;

	/**
	 * Index of the first wrapped row shown by drawWrappedText, which clamps it to the valid range
	 * on every draw.
	 */
	public int scrollOffset;

	/**
	 * Holds the ad-info request first, then is replaced by the image request in paintScreen.
	 */
	HttpConnection connection;

	int screenWidth;

	int screenHeight;

	Sprite background;

	Sprite adIcon;

	Sprite buttonIcon;

	Sprite overlayIcon;

	Sprite bottomLeftIcon;

	Sprite bottomRightIcon;

	Sprite altRightIcon;

	BaseCanvas display;

	/**
	 * Sent as the lastad parameter and kept in record store "0a1"; it is overwritten by the first
	 * field of each parsed reply.
	 */
	String lastAdId;

	public static int instanceCount;

	/**
	 * anchor and textX are rewritten per row by drawWrappedText according to its mode argument.
	 */
	int anchor;

	int textX;

	int lineHeight;

	int lineMode;

	/**
	 * A fixed per-character width used to estimate how many words fit on a row, independent of the
	 * real font.
	 */
	int charWidth;

	int lineSpacing;

	Sprite banner;

	String bannerUrl;

	DataInputStream responseStream;

	ByteArrayOutputStream responseBuffer;

	/**
	 * The single space marks that no reply has been read; parsing is skipped while it holds.
	 */
	String response;

	/**
	 * Moment the wait for an ad began, used for the ten-second fallback to demo text.
	 */
	long time;

	/**
	 * Latches true the first time adImage is non-null, so the ad layout keeps being drawn
	 * afterwards.
	 */
	boolean adLoaded;

	/**
	 * Set once the demo text is shown; it stops all further network reads in paintScreen.
	 */
	public boolean demoMode;

	/**
	 * Ensures the image URL is opened only once; it is set even when opening fails, so there is no
	 * retry.
	 */
	boolean linkOpened;

	/**
	 * Reply fields in order: ad id, adText1 (title), adUrl (image), adText2 (body), adLink (click
	 * target), adFlag.
	 */
	String adText1;

	String adUrl;

	String adText2;

	String adLink;

	/**
	 * "1" selects the alternate ad icon and right-hand button icon, and shifts the ad icon's x
	 * position.
	 */
	String adFlag;

	Sprite adImage;

	/**
	 * True only while the body text is being drawn in paintScreen.
	 */
	boolean drawing;

	AdCanvas(MIDlet midlet, BaseCanvas display) {
		lastAdId = "0";
		scrollOffset = 0;
		background = null;
		adIcon = null;
		buttonIcon = null;
		overlayIcon = null;
		bottomLeftIcon = null;
		bottomRightIcon = null;
		altRightIcon = null;
		anchor = 20;
		textX = 10;
		lineMode = 0;
		charWidth = 16;
		lineSpacing = 22;
		banner = null;
		bannerUrl = null;
		responseStream = null;
		responseBuffer = null;
		response = " ";
		time = 0L;
		adLoaded = false;
		demoMode = false;
		linkOpened = false;
		adText1 = "";
		adUrl = "";
		adText2 = "";
		adLink = "";
		adFlag = "";
		adImage = null;
		drawing = false;
		font = Font.create(4, 16775388);
		this.display = display;
		this.midlet = midlet;
		textLayout = new TextLayout(display);
		// The screen size is fixed here rather than read from the display.
		screenWidth = 320;
		screenHeight = 240;
	}

	/**
	 * Mode 0 loads record 1 into lastAdId, and mode 1 writes lastAdId as a UTF string. Any other
	 * mode only opens and closes the store. Errors are printed and swallowed, so a failed load
	 * keeps the current lastAdId.
	 */
	public void persistAdId(int mode) {
		try {
			RecordStore store = RecordStore.openRecordStore("0a1", true);
			if (mode == 0) {
				if (store.getNumRecords() > 0) {
					byte[] record = store.getRecord(1);
					if (record != null) {
						ByteArrayInputStream byteIn = new ByteArrayInputStream(
								record);
						DataInputStream dataIn = new DataInputStream(byteIn);
						lastAdId = dataIn.readUTF();
						dataIn.close();
						byteIn.close();
					}
				}
			} else if (mode == 1) {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(byteOut);
				dataOut.writeUTF(lastAdId);
				byte[] bytes = byteOut.toByteArray();
				dataOut.close();
				byteOut.close();
				// A new store gives its first record id 1, so the first save creates the record
				// that later saves overwrite.
				if (store.getNumRecords() == 0)
					store.addRecord(bytes, 0, bytes.length);
				else
					store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println((new StringBuffer("SAVEDATA ERR:  ")).append(e)
					.toString());
		}
	}

	/**
	 * Parameters are appended with '&', so the GAME-NAME property must supply everything before
	 * them. On failure the connection keeps its earlier value, and if that is null paintScreen
	 * skips the network entirely.
	 */
	public void connect() {
		try {
			connection = (HttpConnection) Connector
					.open((new StringBuffer(String.valueOf(midlet
							.getAppProperty("GAME-NAME")))).append(
							"&appversion=")
							.append(midlet.getAppProperty("MIDlet-Version"))
							.append("&lastad=").append(lastAdId).append(
									"&imei=").append(BaseCanvas.getImei())
							.toString());
		} catch (Exception e) {
			System.out.println((new StringBuffer("here we arrived  ")).append(e)
					.toString());
		}
	}

	/**
	 * Post-increment returns the old offset; bounds are applied only at the next drawWrappedText.
	 */
	public int nextScroll() {
		return scrollOffset++;
	}

	public int prevScroll() {
		return scrollOffset--;
	}

	public void openLink() {
		try {
			// adLink may come from the reply or from the Demo-Ad-Link property; any failure is
			// ignored.
			midlet.platformRequest(adLink);
		} catch (Exception ignored) {
		}
	}

	public String getAdFlag() {
		return adFlag;
	}

	/** Leaves the promo screen: a connection still open is closed. */
	public void dismiss() {
		try {
			if (connection != null)
				connection.close();
		} catch (Exception ignored) {
		}
	}

	/** Opens the banner's link; false when there is no banner or no link. */
	public boolean checkAd(Image image, String url) {
		if (image == null || url == null)
			return false;
		try {
			midlet.platformRequest(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Draws the banner at x, y in a strip of the given height; nothing without a banner. */
	public void drawPanel(Graphics graphics, int height, int x, int y, Image image) {
		if (image == null)
			return;
		// The clip is saved, then narrowed to the image width by height so only the top strip is
		// drawn, then restored.
		int clipX = graphics.getClipX(), clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, image.getWidth(), height);
		graphics.drawImage(image, x, y, 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Each sprite loads only while it is still null, so repeated calls are cheap. An exception
	 * stops the chain and leaves the remaining sprites null.
	 */
	public void loadImages() {
		try {
			if (background == null)
				background = new Sprite(ImageLoader.getImage(4096));
			if (adIcon == null)
				adIcon = new Sprite(ImageLoader.getImage(4104));
			if (buttonIcon == null)
				buttonIcon = new Sprite(ImageLoader.getImage(4097));
			if (overlayIcon == null)
				overlayIcon = new Sprite(ImageLoader.getImage(4099));
			if (bottomLeftIcon == null)
				bottomLeftIcon = new Sprite(ImageLoader.getImage(4100));
			if (bottomRightIcon == null)
				bottomRightIcon = new Sprite(ImageLoader.getImage(4103));
			if (altRightIcon == null)
				altRightIcon = new Sprite(ImageLoader.getImage(4098));
		} catch (Exception e) {
			System.out.println((new StringBuffer(
					"Exception at Load Images")).append(e).toString());
		}
	}

	/**
	 * Breaks text at spaces and '^' using the fixed charWidth estimate. It then draws maxLines
	 * rows starting at scrollOffset and finishes with scroll arrows that show whether more rows
	 * lie above or below.
	 */
	private void drawWrappedText(Graphics graphics, String text, int width,
			int maxLines, int y, int mode) {
		lineHeight = lineSpacing;
		lineMode = 1;
		// After this, maxLines is the index of the last visible row counted from scrollOffset.
		maxLines--;
		width += 60;
		int lastLine = -1;
		char[] chars = text.toCharArray();
		int textLength = text.length();
		// breaks[i] is the separator index before row i (-1 for row 0), so row i is
		// text.substring(breaks[i] + 1, breaks[i + 1]).
		int[] breaks = new int[((textLength * charWidth) / width + 50)];
		int[] lineWidths = new int[breaks.length - 1];
		breaks[0] = -1;
		int runWidth = 0;
		for (int idx = 0; idx < textLength; idx++) {
			if (chars[idx] != ' ' && chars[idx] != '^')
				runWidth += charWidth + 1;
			if (idx == textLength - 1 || chars[idx] == ' '
					|| chars[idx] == '^') {
				// A word joins the current row, paying charWidth for the space, if width + word +
				// 8 fits. For example, 85 + 85 + 8 = 178 ≤ 360, so the row grows to 85 + 16 + 85 =
				// 186; otherwise a new row starts.
				if (lastLine != -1
						&& lineWidths[lastLine] + runWidth + 8 <= width)
					lineWidths[lastLine] += charWidth;
				else
					lastLine++;
				lineWidths[lastLine] += runWidth;
				// For the final character the break is one past it so the last character is
				// included; otherwise the separator itself is excluded.
				breaks[lastLine + 1] = idx == textLength - 1 ? idx + 1 : idx;
				runWidth = 0;
				// '^' forces a line break
				if (chars[idx] == '^') {
					chars[idx] = ' ';
					lastLine++;
					lineMode = 1;
				}
			}
		}
		Object pendingLine = null;
		StringBuffer lineBuffer = new StringBuffer(0);
		if (scrollOffset < 0)
			scrollOffset = 0;
		// Caps scrollOffset so the window ends on the last row. With lastLine 5 and maxLines 1,
		// the offset is at most 4, which shows rows 4 and 5.
		if (lastLine >= maxLines) {
			if (scrollOffset >= lastLine - maxLines)
				scrollOffset = lastLine - maxLines;
		} else
			scrollOffset = 0;
		anchor = 20;
		for (int idx = scrollOffset; idx <= scrollOffset + maxLines; idx++) {
			if (mode == -1) {
				anchor = 20;
				textX = 6;
			}
			if (mode == 17) {
				anchor = 17;
				textX = 35;
			}
			if (mode == 20) {
				anchor = 20;
				textX = 6;
			}
			if (idx >= lastLine + 1 || idx < 0)
				continue;
			lineBuffer.setLength(0);
			lineBuffer.insert(0, text.substring(breaks[idx] + 1,
					breaks[idx + 1]));
			if (lineBuffer.length() > 0)
				if (lineBuffer.charAt(0) == '~') {
					lineMode = 2;
					if (mode == -1) {
						lineBuffer = lineBuffer.deleteCharAt(0);
						anchor = 17;
						textX = screenWidth >> 2;
					}
					if (mode == 17) {
						anchor = 17;
						textX = screenWidth >> 2;
					}
					if (mode == 20) {
						anchor = 20;
						textX = 6;
					}
				} else {
					lineMode = 1;
				}
			// Each row is drawn with alignment 17, which includes HCENTER, so TextLayout centres
			// it in a box starting at textX that is screenWidth - 70 wide.
			textLayout.layout(font, lineBuffer.toString(), screenWidth - 70);
			textLayout.drawText(graphics, textX, y + (idx - scrollOffset) * lineHeight
					+ 10, 17);
		}

		graphics.setColor(0xffffff);
		drawScrollArrows(graphics, screenWidth >> 1, screenHeight - 12,
				scrollOffset > 0, scrollOffset < lastLine - maxLines);
	}

	/**
	 * Draws a five-row white triangle pointing down at y, and a mirrored one pointing up 10 pixels
	 * higher. The clip is reset to the full screen and left that way.
	 */
	public void drawScrollArrows(Graphics graphics, int x, int y,
			boolean up, boolean down) {
		graphics.setColor(0xffffff);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (down) {
			graphics.drawLine(x, y, x + 9, y);
			graphics.drawLine(x + 1, y + 1, x + 1 + 7, y + 1);
			graphics.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
			graphics.drawLine(x + 3, y + 3, x + 3 + 3, y + 3);
			graphics.drawLine(x + 4, y + 4, x + 4 + 1, y + 4);
		}
		y -= 10;
		if (up) {
			graphics.drawLine(x, y + 4, x + 9, y + 4);
			graphics.drawLine(x + 1, y + 3, x + 1 + 7, y + 3);
			graphics.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
			graphics.drawLine(x + 3, y + 1, x + 3 + 3, y + 1);
			graphics.drawLine(x + 4, y, x + 4 + 1, y);
		}
	}

	public void loadBanner() {
		try {
			// If the image fails to load, the exception skips the URL lookup too, so banner and
			// bannerUrl both stay null.
			banner = new Sprite(DisplayHolder.loadImage("banner_1.png", 10000));
			bannerUrl = DisplayHolder.getUrl("banner_1.png");
		} catch (Exception e) {
			System.out.println((new StringBuffer("error creating image"))
					.append(e).toString());
		}
	}

	protected void paintScreen(Graphics graphics) {
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			background.draw(graphics, 0, 0, 20);
			// Network work runs on every repaint until an image decodes, unless demo mode is
			// active or no connection exists.
			if (adImage == null && !demoMode && connection != null) {
				try {
					// getResponseCode sends the request and waits for the reply inside the paint
					// call.
					if (connection.getResponseCode() == 200) {
						responseStream = connection
								.openDataInputStream();
						responseBuffer = new ByteArrayOutputStream();
						int read;
						while ((read = responseStream.read()) != -1)
							responseBuffer.write(read);
						// On any failure response stays " " and parsing below is skipped.
						response = responseBuffer.toString();
						responseBuffer.close();
						connection.close();
						responseStream.close();
					}
				} catch (Exception e) {
					System.out.println((new StringBuffer("33333333333  "))
							.append(e).toString());
				}
				try {
					// Response fields are separated by '~'
					if (!response.equals(" ")) {
						int unusedIndex = 0;
						lastAdId = response.substring(0, response.indexOf('~',
								0));
						int sep1 = response.indexOf('~');
						System.out.println((new StringBuffer("index  "))
								.append(sep1).toString());
						adText1 = response.substring(sep1 + 1, response
								.indexOf('~', sep1 + 1));
						int sep2 = response.indexOf('~', sep1 + 1);
						adUrl = response.substring(sep2 + 1, response
								.indexOf('~', sep2 + 1));
						int sep3 = response.indexOf('~', sep2 + 1);
						adText2 = response.substring(sep3 + 1, response
								.indexOf('~', sep3 + 1));
						int sep4 = response.indexOf('~', sep3 + 1);
						adLink = response.substring(sep4 + 1, response
								.indexOf('~', sep4 + 1));
						int sep5 = response.indexOf('~', sep4 + 1);
						adFlag = response.substring(sep5 + 1, response
								.indexOf('~', sep5 + 1));
						if (adFlag.equals("1")) {
							try {
								adIcon = new Sprite(ImageLoader.getImage(4105));
							} catch (Exception ignored) {
							}
						}
					}
				} catch (Exception ignored) {
				}
				try {
					if (!linkOpened) {
						try {
							connection = (HttpConnection) Connector.open(adUrl);
						} catch (Exception ignored) {
						}
						linkOpened = true;
					}
					if (connection.getResponseCode() == 200) {
						responseStream = connection
								.openDataInputStream();
						if (responseStream != null)
							adImage = new Sprite(ImageLoader
									.loadImage(responseStream));
						connection.close();
						responseStream.close();
						// The id is saved only after an image has actually been fetched.
						persistAdId(1);
					}
				} catch (Exception ignored) {
				}
			}
			if (adImage != null && !adLoaded)
				adLoaded = true;
			if (adLoaded) {
				if (overlayIcon != null)
					overlayIcon.draw(graphics, 0, 0, 20);
				if (adIcon != null) {
					if (adFlag.equals("1"))
						adIcon.draw(graphics, 23, 12, 20);
					else
						adIcon.draw(graphics, 15, 12, 20);
				}
				if (adText1 != null) {
					// Titles estimated wider than screenWidth - 30 and containing a space are
					// split at the first space. With width 320, a 19-character title (304 > 290)
					// takes two rows. The second part keeps its leading space, which TextLayout
					// skips.
					if (adText1.length() * 16 > screenWidth - 30 && adText1.indexOf(" ", 0) != -1) {
						textLayout.layout(font, adText1.substring(0, adText1.indexOf(" ", 0)),
								screenWidth - 70);
						textLayout.drawText(graphics, 30, (screenHeight >> 3) + 15 - 30,
								17);
						textLayout.layout(font, adText1.substring(adText1.indexOf(" ", 0),
								adText1.length()), screenWidth - 70);
						textLayout.drawText(graphics, 30, ((screenHeight >> 3) + 15 + lineHeight) - 15 - 10, 17);
						int height = (lineHeight + 4) * 2;
					} else {
						textLayout.layout(font, adText1, screenWidth - 70);
						textLayout.drawText(graphics, 30, (screenHeight >> 3) + 15 - 10, 17);
						int height = lineHeight + 10;
					}
				}
				// Centred horizontally at a fixed y of 80.
				if (adImage != null)
					adImage.draw(graphics, (screenWidth >> 1)
							- adImage.getWidth() / 2, 80, 20);
				if (buttonIcon != null)
					buttonIcon.draw(graphics, 5, screenHeight
							- buttonIcon.getHeight() - 5, 20);
				if (bottomLeftIcon != null)
					bottomLeftIcon.draw(graphics, 15, screenHeight
							- buttonIcon.getHeight(), 20);
				// Both right-hand icons are positioned from buttonIcon's size.
				if (adFlag != null) {
					if (!adFlag.equals("1")) {
						if (buttonIcon != null)
							buttonIcon.draw(graphics, screenWidth
									- buttonIcon.getWidth() - 5, screenHeight
									- buttonIcon.getHeight() - 5, 20);
						if (bottomRightIcon != null)
							bottomRightIcon.draw(graphics, screenWidth
									- buttonIcon.getWidth(), screenHeight
									- buttonIcon.getHeight(), 20);
					} else {
						if (buttonIcon != null)
							buttonIcon.draw(graphics, screenWidth
									- buttonIcon.getWidth() - 5, screenHeight
									- buttonIcon.getHeight() - 5, 20);
						if (altRightIcon != null)
							altRightIcon.draw(graphics, screenWidth
									- buttonIcon.getWidth(), screenHeight
									- buttonIcon.getHeight(), 20);
					}
				}
				drawing = true;
				if (adText2 != null) {
					int lineCount = (buttonIcon.top - (adImage.bottom + 10))
							/ (lineSpacing + 10);
					int lines = lineCount > 0 ? lineCount : 1;
					int textY = adImage.bottom;
					// The body text starts at the image's bottom edge and is limited to two
					// centred rows.
					drawWrappedText(graphics, adText2, screenWidth - 20, 2, textY, 17);
				}
				drawing = false;
			} else {
				System.out.println("in else part");
				// The wait clock starts on the first frame without an ad.
				if (time <= 0L)
					time = System.currentTimeMillis();
				if (time + 10000L > System.currentTimeMillis()) {
					textLayout.layout(font, "Please wait..", screenWidth - 70);
					textLayout.drawText(graphics, 15, screenHeight >> 1, 17);
				} else {
					System.out.println("fbjgf");
					// After ten seconds the JAD demo text replaces the ad. Setting demoMode stops
					// network polling, so this branch repeats on every later paint.
					String appProperty = midlet.getAppProperty("Demo-Ad");
					System.out.println((new StringBuffer("str="))
							.append(appProperty).toString());
					drawWrappedText(graphics, appProperty, screenWidth - 70, 7,
							(screenHeight >> 1) - 35, 17);
					adLink = midlet.getAppProperty("Demo-Ad-Link");
					demoMode = true;
					if (buttonIcon != null)
						buttonIcon.draw(graphics, 10, screenHeight
								- buttonIcon.getHeight() - 5, 20);
					if (bottomLeftIcon != null)
						bottomLeftIcon.draw(graphics, 20, screenHeight
								- buttonIcon.getHeight(), 20);
					if (buttonIcon != null)
						buttonIcon.draw(graphics, screenWidth
								- buttonIcon.getWidth() - 5, screenHeight
								- buttonIcon.getHeight() - 5, 20);
					if (bottomRightIcon != null)
						bottomRightIcon.draw(graphics, screenWidth
								- buttonIcon.getWidth(), screenHeight
								- buttonIcon.getHeight(), 20);
				}
			}
		} catch (Exception ignored) {
		}
	}

}
