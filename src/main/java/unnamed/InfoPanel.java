/*
 * Shows a pageable detail panel for the ids 0 to 51 whose owned count is exactly one. The
 * constructor collects those ids, loadEntry reads five text records per id from Resources.file,
 * and update and drawPage draw them. Left/right sets armed so the next update loads the newly
 * selected entry, up/down toggles between the two-line description page and the bonus page, and
 * back closes the panel into the parent's slot 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InfoPanel extends Widget
{

	private byte[] entries;
	private boolean hasIcon;
	private byte[] lineOne;
	private byte[] lineTwo;
	private int bonus;
	private byte[] lineThree;
	public boolean expanded;
	public boolean armed;

	public InfoPanel(Widget widget)
	{
		super(widget, (byte)0);
		expanded = true;
		armed = false;
		// Sized for every id from 0 to 51; only the first itemCount slots are filled, in ascending
		// id order.
		entries = new byte[52];
		itemCount = 0;
		selected = 0;
		expanded = true;
		for (byte i = 0; i < 52; i++)
		{
			if (Game.ownedCount(i) != 1)
			{
				continue;
			}
			entries[itemCount] = i;
			itemCount++;
		}
		if (itemCount > 0)
		{
			loadEntry(selected);
			animated = true;
		}
		Game.refreshRecordBook();
	}

	public boolean handlePointer(int action, int keyCode)
	{
		if (dispatchPointer(action, keyCode))
		{
			return true;
		}
		// Back and select both close the panel; the parent's selection is set to 5 before
		// closeChild so focus lands on that row.
		if (keyCode == 8 || action == 8 || keyCode == 53)
		{
			parent.selected = 5;
			parent.closeChild(5);
			return true;
		}
		if (action == 1 || action == 6 || keyCode == 50 || keyCode == 56)
		{
			expanded = !expanded;
		}
		else if (handleLeftRightKey(action, keyCode) && itemCount > 1 && !armed)
		{
			// The reload waits for the next update, where loadEntry reads the new selected slot
			// and clears armed again; with one entry paging does nothing.
			armed = true;
		}
		return false;
	}

	public void update(int x, int y)
	{
		if (armed)
		{
			loadEntry(selected);
		}
		Graphics g = GameCanvas.graphics;
		Widget.drawFrame(g, x, y, false, true);
		g.setColor(0);
		g.fillRect(x - 30, y + 14, 180, 16);
		g.fillRect(x - 30, y + 33, 180, 80);
		GameScreen.drawKindIcon(x - 19, y + 14 + 2, (byte)33);
		if (itemCount > 0)
		{
			// The badge is one-based, e.g. selected 0 of 3 entries reads 1/3.
			drawRightBadge(g, x + 144, y + 14 + 5, selected + 1, itemCount);
			if (hasIcon)
			{
				g.drawImage(Resources.iconImage, x + 100, y + 14 + 5, 20);
			}
			drawPage(g, x - 22, y + 41);
		}
		else
		{
			g.setColor(16777215);
			FontRenderer.drawTextBox(g, x - 22, y + 41, 164, 1, MainMenu2.menuText.get(43));
		}
	}
	
	public void drawPage(Graphics g, int x, int y)
	{
		if (expanded)
		{
			g.setColor(16777215);
			if (lineOne != null)
			{
				FontRenderer.drawTextBox(g, x, y, 164, 1, lineOne);
			}
			g.setColor(8355711);
			if (lineTwo != null)
			{
				FontRenderer.drawTextBox(g, x, y + 17, 164, 1, lineTwo);
			}
		}
		else
		{
			g.setColor(8355711);
			if (bonus > 0)
			{
				FontRenderer.drawTextBox(g, x, y, 164, 1, MainMenu2.menuText.get(76));
				NumberDraw.drawNumber(g, bonus, x + 30, y + 2, 4, 0);
				// The bonus line pushes the third text down 15 pixels; with no bonus the text
				// starts at y.
				y += 15;
			}
			if (lineThree != null)
			{
				FontRenderer.drawTextBox(g, x, y, 164, 1, lineThree);
			}
		}
	}

	public void loadEntry(int slot)
	{
		// Stored ids are shifted down by one, so id 0 yields -1 and loads nothing, while id 5 maps
		// to record block 20 to 24.
		int itemId = entries[slot] - 1;
		if (itemId < 0)
		{
			return;
		}
		// Each id owns five consecutive records: marker, first line, second line, decimal bonus
		// text, third line.
		int index = itemId * 5;
		hasIcon = false;
		byte[] iconMarker = Resources.file.get(index);
		if (iconMarker.length > 0)
		{
			hasIcon = iconMarker[0] == 109;
		}
		lineOne = Resources.file.get(index + 1);
		lineTwo = Resources.file.get(index + 2);
		byte[] bonusBytes = Resources.file.get(index + 3);
		bonus = 0;
		if (bonusBytes.length > 0)
		{
			// An empty bonus record gives 0; any other text must parse as a decimal integer or
			// parseInt throws.
			bonus = Integer.parseInt(new String(bonusBytes));
		}
		// The base bonus is scaled by the current multiplier, e.g. 12 with multiplier 3 shows 36.
		bonus *= Game.multipliers[Game.multiplierIndex];
		lineThree = Resources.file.get(index + 4);
		armed = false;
		expanded = true;
		// Restores the stored id for the switch and the levelList lookup; only ids 5, 40, 44 and
		// 48 get a level suffix, the rest return here.
		itemId++;
		int maxLevel = 0;
		switch (itemId)
		{
			default:
			return;
			
			case 5:
			maxLevel = 15;
			break;
			
			case 40:
			maxLevel = 40;
			break;
			
			case 44:
			case 48:
			maxLevel = 20;
			break;
		}
		byte currentLevel = 0;
		// The first record whose byte 0 equals the id supplies the level, clamped to maxLevel;
		// with no match it stays 0, so id 5 at level 3 appends (3/15).
		for (int i = 0; i < Game.levelList.size(); i++)
		{
			byte[] record = (byte[])Game.levelList.elementAt(i);
			if (record[0] == itemId)
			{
				currentLevel = record[1];
				if (currentLevel > maxLevel)
				{
					currentLevel = (byte)maxLevel;
				}
				break;
			}
		}

		lineOne = NumberDraw.concat(lineOne, ("(" + currentLevel + "/" + maxLevel + ")").getBytes());
	}

	public void paintOverlay(int x, int y)
	{
		Graphics g = GameCanvas.graphics;
		if (itemCount > 1)
		{
			// The pointed frame, which hints at paging, appears only with more than one entry;
			// otherwise only the blink colour is set for the indicator below.
			drawPointedFrame(g, x - 27, y + 14 + 8, 26, Widget.borderColors[blinkFrame], false);
		}
		else
		{
			g.setColor(Widget.borderColors[blinkFrame]);
		}
		if (expanded)
		{
			drawArrow(g, x + 60, y + 14 + 89);
		}
		else
		{
			drawChevron(g, x + 60, y + 14 + 89);
		}
	}

	private void drawArrow(Graphics g, int x, int y)
	{
		// Three rows narrowing from five pixels to one form a small downward triangle.
		for (int i = 0; i < 3; i++)
		{
			g.drawLine(x - 2 + i, y + i, x + 2 - i, y + i);

		}
	}
}
