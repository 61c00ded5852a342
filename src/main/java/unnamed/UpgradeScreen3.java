/*
 * Combines a chosen recipe's ingredients into a new item for gold. The stage field drives it: 2
 * shows the recipe and its slots, 3 means the player confirmed, 4 shows the result, and 5 means
 * nothing could be picked. reload opens an ItemPanel whose pick returns through onCommand with
 * source 1, fillSlots checks which ingredients are owned, and the first update after confirmation
 * runs commit and switches to the result. Leaving reports command 0 to the parent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UpgradeScreen3 extends Widget
{

	public ResourceFile store;
	public byte[] slots;
	public byte count;
	public byte stage;
	public Recipe item;
	public Item2 preview;
	public int cost;

	public UpgradeScreen3(Widget widget)
	{
		super(widget, (byte)2);
		store = null;
		animated = true;
		stage = 2;
		store = StartupScreen.getInstance().resources;
		reload();
	}

	public void reload()
	{
		clearSlots();
		// A null list means nothing to pick; stage 5 makes the next key press leave.
		byte[] data = Game.inventory.getList((byte)23, (byte)-1);
		if (data == null)
		{
			child = new MessageScreen(this, store.get(17));
			stage = 5;
		}
		else
		{
			child = new ItemPanel(this, (byte)1, store.get(15), data, true);
		}
	}

	public boolean handlePointer(int action, int keyCode)
	{
		// In stage 5 any input leaves before a child sees it.
		if (stage == 5)
		{
			parent.onCommand((byte)0, (byte)0);
			return true;
		}
		if (dispatchPointer(action, keyCode))
		{
			return true;
		}
		// Stage 3 waits for update to commit, so input is swallowed meanwhile.
		if (stage == 3)
		{
			return true;	
		}
		if (stage == 4)
		{
			if (action == 8 || keyCode == 8 || keyCode == 53)
			{
				parent.onCommand((byte)0, (byte)0);
			}
			return true;
		}
		if (keyCode == 8)
		{
			reload();
			return true;
		}
		if (action == 8 || keyCode == 53)
		{
			if (selected == 0)
			{
				if (!allSlotsFilled())
				{
					child = new MessageScreen(this, store.get(18));
				}
				else if (cost > Game.gold)
				{
					child = new MessageScreen(this, store.get(12));
				}
				else
				{
					stage = 3;
				}
			}
			else if (selected == 1)
			{
				parent.onCommand((byte)0, (byte)0);
			}
			return true;
		}
		else
		{
			return handleLeftRightKey(action, keyCode);
		}
	}

	public void onCommand(byte source, byte item)
	{
		super.onCommand(source, item);
		if (source == 1)
		{
			// A negative index keeps the current recipe; if none is set the screen exits.
			if (item > -1)
			{
				this.item = (Recipe)Game.inventory.get(item);
			}
			if (this.item == null)
			{
				parent.onCommand((byte)0, (byte)0);
			}
			else
			{
				fillSlots();
			}
		}
	}

	public void clearSlots()
	{
		slots = new byte[3];
		count = 0;
		cost = 0;
		item = null;
	}
	
	public void fillSlots()
	{
		byte slotCount = 0;
		for (byte index = 0; index < 3; index++)
		{
			byte quantity = -1;
			// An id of -1 marks an unused ingredient: its slot stays -1 and is not counted.
			if (item.ids[index] > -1)
			{
				if (Inventory.isCardId(item.ids[index]))
				{
					// A card count of -1 stays -1; any higher count gets 50 added, while non-card
					// counts are stored as returned.
					quantity = Game.inventory.countOf(item.ids[index], item.levels[index]);
					if (quantity > -1)
					{
						quantity += 50;
					}
				}
				else
				{
					quantity = Game.itemCatalog.countOf(item.ids[index], item.levels[index]);
				}
				slotCount++;
			}
			slots[index] = quantity;
		}
		count = slotCount;
		// The cost is 1000 gold whatever the recipe.
		cost = 1000;
	}

	public boolean allSlotsFilled()
	{
		for (int i = 0; i < count; i++)
		{
			if (slots[i] == -1)
			{
				return false;
			}
		}
		return true;
	}

	public void commit()
	{
		// Gold was checked against cost before stage 3, so no check is repeated here.
		Game.gold -= cost;
		for (int i = 0; i < count; i++)
		{
			if (Inventory.isCardId(item.ids[i]))
			{
				Game.inventory.use(item.ids[i], item.levels[i], (byte)1);
			}
			else
			{
				Game.itemCatalog.use(item.ids[i], item.levels[i], (byte)1);
			}
		}
		// The product goes to inventory for a card id, otherwise to the catalog; then one item
		// with the recipe's costId and costLevel is used from inventory.
		preview = Item2.create(item.resultId, item.resultLevel, true, true);
		if (Inventory.isCardId(item.resultId))
		{
			Game.inventory.add(preview, (byte)1);
		}
		else
		{
			Game.itemCatalog.add(preview, (byte)1);
		}
		Game.inventory.use(item.costId, item.costLevel, (byte)1);
	}

	public void update(int x, int y)
	{
		if (item == null)
		{
			return;
		}
		Graphics g = GameCanvas.graphics;
		Widget.drawFrame(g, x, y, false, false);
		g.setColor(0);
		g.fillRect(x - 36, y, 192, 14);
		switch (stage)
		{
			case 2:
			drawSlots(g, x, y);
			break;
			
			// Falls through: commit runs in the first frame after confirmation, stage 4 stops a
			// second run, and the result draws in the same frame.
			case 3:
			commit();
			stage = 4;
			case 4:
			drawResult(g, x, y);
		}
	}
	
	public void drawResult(Graphics g, int x, int y)
	{
		g.fillRect(x - 27, y + 17, 14, 14);
		g.fillRect(x - 10, y + 17, 156, 88);
		g.fillRect(x - 36, y + 117 - 9, 192, 9);
		g.setColor(16777215);
		FontRenderer.drawTextAligned(g, GameCanvas.centerX, y + 117 - 9, Resources.commonText.get(21), 1, 1);
		g.setColor(8355711);
		FontRenderer.drawTextAligned(g, GameCanvas.centerX, y + 2, store.get(19), 1, 1);
		GameScreen.drawKindIcon(x - 27, y + 18, preview.kind);
		drawItem(g, x - 7, y + 20, preview, true, false, false);
	}

	public void drawSlots(Graphics g, int x, int y)
	{
		g.setColor(0);
		g.fillRect(x - 28, y + 19, 14, 14);
		g.fillRect(x - 10, y + 19, 156, 74);
		g.setColor(8355711);
		FontRenderer.drawTextAligned(g, GameCanvas.centerX, y + 2, store.get(2), 1, 1);
		GameScreen.drawKindIcon(x - 27, y + 20, (byte)29);
		FontRenderer.drawGlyphs(g, x + 5, y + 39, 130, 1, item.description, 0, 0, item.description.length);
		g.setColor(16777215);
		FontRenderer.drawText(g, x - 7, y + 23, item.name, 0);
		g.setColor(15128512);
		FontRenderer.drawTextAligned(g, x + 145, y + 81, new StringBuffer().append("Cost ").append(cost).toString().getBytes(), 1, 8);
		drawCaption(g, store.get(16), x + 12, y + 97, selected != 0 ? 8355711 : 16777215);
		drawCaption(g, store.get(4), x + 62, y + 97, selected != 1 ? 8355711 : 16777215);
		for (int i = 0; i < count; i++)
		{
			drawSlot(g, x - 7, y + 40 + i * 14, i);
		}
	}

	public void drawSlot(Graphics g, int x, int y, int index)
	{
		byte[] description = item.description;
		int start;
		int end;
		// Finds where the index-th segment starts, segments being separated by byte 59; if the
		// separator is missing, start is the text length.
		if (index == 0)
		{
			start = 0;
		}
		else
		{
			int slotsPassed = 0;
			start = description.length;
			for (int i = 0; i < description.length; i++)
			{
				if (description[i] != 59 || ++slotsPassed != index)
				{
					continue;
				}
				start = i + 1;
				break;
			}

		}
		end = 0;
		// Counts the wrapped lines at width 130 whose fitLength result falls before start, giving
		// end, the line on which the segment begins.
		for (int i = FontRenderer.fitLength(description, 0, 130, 0); i < start; i = FontRenderer.fitLength(description, 0, 130, end))
		{
			end++;
		}

		int offset = y - index * 14 + end * 14;
		g.setClip(x, offset, 7, 7);
		// The 7 by 7 clip shows one frame of slotIcons: the left one for a missing ingredient, the
		// right one, shifted 7 left, for an owned one.
		g.drawImage(Resources.slotIcons, x - (slots[index] > -1 ? 7 : 0), offset, 20);
	}

	public void paintOverlay(int x, int y)
	{
		switch (stage)
		{
			case 2:
			// Buttons sit 50 pixels apart, matching the captions at x + 12 and x + 62.
			drawFocusRect(x + 12 + selected * 50, y + 97, 46, 16);
			break;
		}
	}
}
