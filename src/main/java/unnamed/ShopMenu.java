/*
 * Singleton shop menu whose rows come from the /t/shop resource. Row 0 opens an option list whose
 * commands 0 to 2 open a ShopPanel in that mode; other rows open an ItemSlotMenu when the catalog
 * holds more than one item. Back discards the instance and store and returns to screen 3, so the
 * next getInstance builds a fresh menu.
 */
package unnamed;

import java.util.Vector;

public class ShopMenu extends Widget 
{
	public static ShopMenu instance;
	public byte[][] entries;
	public static ResourceFile store = null;
	public int height;
	public static int offsetX;
	public static int offsetY;
	public static Vector[] itemLists;

	public ShopMenu()
	{
		super(null, (byte)2);
	}

	public static final ShopMenu getInstance()
	{
		if (instance == null)
		{
			instance = new ShopMenu();
			// Centres a 120 by 117 area; shifting right by one halves the spare space, e.g. width
			// 240 gives 60.
			offsetX = (GameCanvas.screenWidth - 120) >> 1;
			offsetY = (GameCanvas.screenHeight - 117) >> 1;
		}
		return instance;
	}
	
	public void loadShop()
	{
		try
		{
			if (itemLists == null)
			{
				Item2.loadAll();
			}
			store = new ResourceFile("/t/shop");
			entries = store.get(0, 1, 2);
			animated = true;
			// Sixteen pixels per entry plus 6, e.g. three entries give 54.
			height = 6 + 4 * 4 * entries.length;
			GameScreen.instance.requestRedraw();
		} 
		catch (Exception e){}	
	}

	private void reset()
	{
		instance = null;
		store = null;
		Game.setScreen(3);
		AppHost.instance.onMenuClosed();
		GameScreen.dirty = true;
	}

	public boolean handlePointer(int action, int keyCode)
	{
		if (dispatchPointer(action, keyCode))
		{
			return true;
		}
		if (keyCode == 8)
		{
			reset();
			return true;
		}
		if (action == 8 || keyCode == 53)
		{
			if (selected == 0)
			{
				showOptions((byte)5, 3, store.get(3, 4, 5, 16));
			}
			else if (Game.itemCatalog.items.size() > 1)
			{
				child = new ItemSlotMenu(this);
			}
			else
			{
				child = new MessageScreen(this, store.get(23));
			}
		}
		return handleUpDownKey(action, keyCode);
	}

	public void onCommand(byte source, byte command)
	{
		super.onCommand(source, command);
		if (source == 5)
		{
			switch (command)
			{
				case 0:
				child = new ShopPanel(this, (byte)0);
				break;
				case 1:
				child = new ShopPanel(this, (byte)1);
				break;
				case 2:
				child = new ShopPanel(this, (byte)2);
				break;
				default:
				// Other commands only move the selection: row 1 for command 4, row 0 otherwise.
				selected = (byte)(command == 4 ? 1 : 0);
				break;
			}
		}
	}

	public void update(int x, int y)
	{
		OptionMenu.drawTextList(GameCanvas.graphics, entries, height);
	}

	public void startLoad()
	{
		paint(offsetX, offsetY);
	}

	public void paintOverlay(int x, int y)
	{
		// Rows sit 15 pixels apart below a 22-pixel header in the list, which is centred
		// vertically using height.
		drawFocusRect(GameCanvas.centerX - 85, (GameCanvas.screenHeight - height >> 1) + 12 + 10 + 15 * selected, 169, 13);
	}
}
