/*
 * Draws HUD graphics from static image arrays: framed boxes with an optional icon tab and corner
 * sprites, bar and progress meters, arrows, numbers built from digit strips, panels, wrapped item
 * lists and toggles. loadImages must run before any draw method, because every draw reads the
 * arrays it fills. updateSprites advances the two shared sprites, so boxes drawn afterwards show
 * their current frame. Text and item lists come from Icons, and wrapped rows are placed 20 pixels
 * apart.
 */
package game;

import ui.Icons;
import eng.AnimatedSprite;
import eng.Draw;
import eng.ImageLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HudRenderer implements Config {
	private static final int PANEL_X = 10;

	private static final int PANEL_Y = 44;

	// gui images
	private static Image[] boxImages = new Image[14];

	private static Image[] selImages = new Image[2];

	private static Image[] picImages = new Image[8];

	private static Image[] progressImages = new Image[4];

	private static Image[] numImages = new Image[6];

	private static Image[] arrowImages = new Image[4];

	private static Image[] barImages = new Image[3];

	private static AnimatedSprite[] sprites = new AnimatedSprite[2];

	/**
	 * Each row is the width and height in pixels of one digit cell in the numImages strip of the
	 * same index, so drawNumber's digitSize must be 0 to 5.
	 */
	private static int[][] digitSizes = {
			{ 6, 9 },
			{ 5, 7 },
			{ 11, 15 },
			{ 10, 12 },
			{ 11, 15 },
			{ 7, 10 }
	};

	public static void loadImages() {
		for(int i = 0;i < boxImages.length;i++) boxImages[i] = ImageLoader.load("ui/box" + i + ".png");
		for(int i = 0;i < selImages.length;i++) selImages[i] = ImageLoader.load("ui/sel" + i + ".png");
		for(int i = 0;i < picImages.length;i++) picImages[i] = ImageLoader.load("pic" + i + ".png");
		for(int i = 0;i < progressImages.length;i++) progressImages[i] = ImageLoader.load("/ui/pro" + i + ".png");
		for(int i = 0;i < numImages.length;i++) numImages[i] = ImageLoader.load("num" + i + ".png");
		for(int i = 0;i < arrowImages.length;i++) arrowImages[i] = ImageLoader.load("ui/arr" + i + ".png");
		ImageLoader.configure(20, 20, 0, 50);
		for(int i = 0;i < sprites.length;i++) {
			sprites[i] = new AnimatedSprite("/sks.bin");
			// Both sprites read the same file and differ only in sequence, so drawBox's leftSprite
			// and rightSprite must be 0, 1 or -1.
			sprites[i].setSequence(i);
		}
		for(int i = 0;i < barImages.length;i++) barImages[i] = ImageLoader.load("ui/bb" + i + ".png");
	}

	public static void drawBox(Graphics graphics, int x, int y, int w, int h,
	                           byte leftSprite, byte rightSprite) {
		drawBox(graphics, x, y, w, h, leftSprite, rightSprite, -1);
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h,
	                           byte leftSprite, byte rightSprite, int icon) {
		// clipRect only narrows the current clip, so the caller's clip is saved here and restored
		// at the end, leaving it unchanged.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g
		      .getClipWidth(), clipH = g.getClipHeight();

		g.clipRect(x, y, w, h);
		// The background is tiled first, then the edges, then the corners, so corners cover the
		// ends of the edge strips.
		Draw.fillTiled(g, x, y, w, h, boxImages[10], true);
		Draw.drawImage(g, boxImages[11], x + 11, y + h - 11, 36);
		Draw.drawImage(g, boxImages[12], x + w - 11, y + 16, 24);
		// The top and bottom edges run between 18-pixel corners; for w = 188 they are 152 pixels
		// long.
		Draw.fillTiled(g, x + 18, y, w - 18 - 18, 9, boxImages[1], true);
		// The side edges stop 92 pixels above the bottom, where boxImages[8] and [9] take over, so
		// h should be at least 108; for h = 120 the side strips are 12 pixels tall.
		Draw.fillTiled(g, x, y + 16, 11, h - 16 - 92, boxImages[3], true);
		Draw.fillTiled(g, x + w - 11, y + 16, 11, h - 16 - 92, boxImages[4],
		      true);
		Draw.fillTiled(g, x + 18, y + h - 7, w - 18 - 18, 7, boxImages[6], true);

		Draw.drawImage(g, boxImages[0], x, y, 0);
		Draw.drawImage(g, boxImages[2], x + w - 18, y, 0);
		Draw.drawImage(g, boxImages[5], x, y + h - 11, 0);
		Draw.drawImage(g, boxImages[8], x, y + h - 92, 0);
		Draw.drawImage(g, boxImages[7], x + w - 18, y + h - 11, 0);
		Draw.drawImage(g, boxImages[9], x + w - 11, y + h - 92, 0);
		if(icon != -1) {
			Draw.drawImage(g, boxImages[13], x + 18, y + 9, 0);
			Icons.drawValue(g, icon, x + 18 + 41, y + 9 + 2, 17, 3);
		}

		// Sprites sit 11 pixels in from each side, at the top of the 7-pixel bottom edge.
		if(leftSprite != -1)
			sprites[leftSprite].draw(g, x + 7 + 4, y + h - 7);
		if(rightSprite != -1)
			sprites[rightSprite].draw(g, x + w - 7 - 4, y + h - 7);

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static void drawBarMeter(Graphics g, int x, int y, int w,
	                                int value) {
		// The meter is drawn at row 188 and is 70 pixels wide: the left cap at x, the right cap
		// right-anchored at x + 70, and the middle tiled between them.
		int left = barImages[0].getWidth(), right = barImages[2].getWidth(),
				h = barImages[0].getHeight();
		Draw.drawImage(g, barImages[0], x, 188, 0);
		Draw.drawImage(g, barImages[2], x + 70, 188, 24);
		Draw.fillTiled(g, (x + left), 188, (70
				- left - right), h, barImages[1], true);
		// Anchor 6 (VCENTER | LEFT) centres the value on the bar's height, using digit size 5.
		drawNumber(g, value, x + left + 3, 188 + (h >> 1), 6, (byte) 5);
	}

	public static void drawProgressBar(Graphics g, int x, int y, int w,
	                                   int value, int max) {
		// e is the cap width less 4, so the inner track overlaps each cap by 4 pixels. The fill
		// grows leftward from the right end. For example, a 10-pixel cap gives e = 6 and an
		// 88-pixel track, and value 50 of max 100 gives p = 44. A max of 0 throws
		// ArithmeticException.
		int e = progressImages[0].getWidth() - 4, h = progressImages[0]
				.getHeight(), p = ((100 - e - e) * value) / max;
		Draw.drawImage(g, progressImages[0], 110, 198, 0);
		Draw.drawImage(g, progressImages[2], 210, 198, 24);
		Draw.fillTiled(g, (110 + e), 198, (100 - e
				- e), h, progressImages[1], true);
		Draw.fillTiled(g, (210 - e - p), 198, p, h, progressImages[3], true);
	}

	public static void drawArrow(Graphics graphics, byte direction, int x, int y,
	                             int anchor) {
		Draw.drawImage(graphics, arrowImages[direction], x, y, anchor);
	}

	/**
	 * draws a number from the digit images, lowest digit rightmost. the anchor
	 * bits VCENTER, BOTTOM, HCENTER and RIGHT shift the position; otherwise
	 * x & y are the top-left corner. -1 draws the glyph after the digit 9.
	 */
	public static void drawNumber(Graphics g, int number, int x, int y,
	                              int anchor, byte digitSize) {
		int dw = digitSizes[digitSize][0], dh = digitSizes[digitSize][1];

		// Values below 10, including every negative, get one digit. Negatives other than -1 still
		// go through the digit loop, where % gives a negative cell index.
		int digits =
				number > 999999999 ? 10
						: number > 99999999 ? 9 : number > 9999999 ? 8 : number > 999999 ? 7
								: number > 99999 ? 6 : number > 9999 ? 5 : number > 999 ? 4
										: number > 99 ? 3 : number > 9 ? 2 : 1;
		if(number == -1) digits = 1;
		int sx = digits * dw, digit;

		if((anchor & Graphics.VCENTER)!=0)
			y -= (dh >> 1);
		else if((anchor & Graphics.BOTTOM)!=0)
			y -= dh;

		if((anchor & Graphics.HCENTER)!=0)
			x -= (sx >> 1);
		else if((anchor & Graphics.RIGHT)!=0)
			x -= sx;

		// sx becomes the x of the rightmost digit. For example, 3 digits of width 6 at x = 100
		// with RIGHT shift x to 82, so digits are drawn at 94, 88 and 82.
		sx = (x + sx) - dw;
		if(number == -1)
			Draw.drawRegion(g, numImages[digitSize], 10 * dw, 0, dw, dh,
			      sx, y, 0);
		else
			for(int i = 0;i < digits;i++) {
				digit = number % 10;
				Draw.drawRegion(g, numImages[digitSize], (digit * dw),
				      0, dw, dh, sx, y, 0);
				sx -= dw;
				number /= 10;
			}
	}

	public static void drawPanel(Graphics graphics, int textId) {
		drawItemList(graphics, textId, (byte) 0, (byte) 1);
	}

	public static void drawItemList(Graphics graphics, int textId,
	                                byte leftSprite, byte rightSprite) {
		// The box always gets sprite 0 on its left, whatever leftSprite holds.
		drawBox(graphics, PANEL_X, PANEL_Y, 188, 120,
		      (byte) 0, rightSprite);

		// x = 104 is the box's horizontal centre (10 + 188 / 2), matching anchor 17 (HCENTER |
		// TOP) below.
		int x = 104, y = PANEL_Y + 30,
				size = Icons.textWidth(textId);
		// Lists longer than 168 are split into rows 20 pixels apart; offsets[0] is the row count and
		// each row has a start and end pair after it.
		if(size > 168) {
			short[] list = Icons.getItemList(textId), offsets = Icons
					.wrapLines(list, 168);
			for(int i = 0;i < offsets[0];i++) {
				Icons.drawItemRow(graphics, list, x, y + i * 20, offsets[(i << 1) + 1],
				      offsets[(i << 1) + 2], 17);
			}
		} else
			Icons.drawIcon(graphics, textId, x, y, 17);
	}

	public static void drawTextListById(Graphics graphics, int x, int y,
	                                    int width, int h, int itemListId) {
		short[] list = Icons.getItemList(itemListId);
		drawWrappedList(graphics, x, y, width, list.length, 0, list);
	}

	public static void drawTextListByIndex(Graphics graphics, int x, int y,
	                                       int width, int currentSize, int h,
	                                       int itemListIndex) {
		drawWrappedList(graphics, x, y, width, currentSize, 0, Icons
				.getItemList(itemListIndex));
	}

	private static int drawWrappedList(Graphics graphics, int x, int y,
	                                   int width, int currentSize, int anchor, short[] list) {
		boolean changed = false;
		// Only the first currentSize entries are shown, capped at the list length.
		int size = list.length < currentSize ? list.length : currentSize,
				screenSize = Icons.textWidth(list, 0, size), lines;
		if(screenSize > width) {
			short[] offsets = Icons.wrapLines(list, width);
			for(int i = 0;i < offsets[0];i++) {
				// A row that reaches past size is cut to end at size, and the loop stops after
				// drawing it, because later rows would hold only hidden entries.
				if(offsets[(i << 1) + 2] > size) {
					offsets[(i << 1) + 2] = (short) size;
					changed = true;
				}
				Icons.drawItemRow(graphics, list, x, y + i * 20, offsets[(i << 1) + 1],
				      offsets[(i << 1) + 2], anchor);
				if(changed) break;
			}// for
			// The returned height counts every wrapped row, including rows not drawn after a cut.
			lines = offsets[0];
		}// if(screenSize > width)
		else {
			Icons.drawItemRow(graphics, list, x, y, 0, size, anchor);
			lines = 1;
		}
		// The result is the pixel height of the block at 20 pixels per row.
		return lines * 20;
	}

	public static void drawToggle(Graphics graphics, int x, int y,
	                              int w, int textId, boolean on) {
		// The toggle is centred at x = 104 whatever x is given; the on state picks selImages[1]
		// and passes 3 rather than 2 as the last argument to drawValue.
		Draw.drawImage(graphics, selImages[on ? 1 : 0], 104, y, 3);
		Icons.drawValue(graphics, textId, 104, y + 1, 3, on ? 3 : 2);
	}

	public static void drawToggleWithLabel(Graphics graphics, int x,
	                                       int y, int textId, int value, boolean on) {
		Draw.drawImage(graphics, selImages[on ? 1 : 0], 104, y, 17);
		Icons.drawValue(graphics, textId, 54, y + 2, 0, on ? 3 : 2);
		// The value is drawn top-left at x = 134 with the smallest digits (size 0).
		drawNumber(graphics, value, 134, y + 5, 0, (byte) 0);
	}

	public static void updateSprites(long delta) {
		for(int i = 0;i < sprites.length;i++) {
			// Each sprite advances by the same elapsed delta, keeping the two in step.
			sprites[i].advance(delta);
		}
	}
}
