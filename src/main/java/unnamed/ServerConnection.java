/*
 * Runs the network session as a state machine held in the static state field: 1 starts connecting,
 * 2 marks a request in flight, 3 is idle, 10 is disconnected and 11 is a failed connect. UI code
 * calls queueCommand to set pendingCommand, a worker thread in run sends it through sendPending,
 * and paint pulls one reply per frame for handleMessage, which updates the game and shows a result
 * screen. The pending fields hold the amount, index, count and item of the request in flight so a
 * failed reply can refund or restore them.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public abstract class ServerConnection extends Widget implements Runnable
{
	public static Vector items;
	private Object lock;
	public static ResourceFile strings;
	public static int remoteValue = 0;
	public static byte pendingCommand;
	public static byte state;
	public static long lastActivityTime;
	public static Item2 currentItem;
	public static int pendingAmount;
	public static byte pendingIndex;
	public static byte pendingCount;
	public static boolean dataReady;
	public static ServerConnection activeConnection;
	public boolean running;
	public byte phase;
	
	public ServerConnection(Widget widget, byte focused)
	{
		super(widget, focused);
		lock = new Object();
		dataReady = false;
	}
	
	public boolean handleBusyKey(int keyCode)
	{
		// Keys are consumed only while connecting or waiting on a reply; there, back abandons the
		// session.
		if (state != 2 && state != 1)
		{
			return false;			
		}
		else
		{
			if (keyCode == 8)
			{
				closeChild(0);
				disconnect();
			}
			return true;
		}
	}
	
	public void disconnect()
	{
		// Saves the phase, resumes music if enabled, drops the socket, clears session text and
		// items, then closes this view in the parent.
		AppHost.savedPhase = phase;
		if (AppHost.musicOn)
		{
			SoundPlayer.playCached((byte)1, true);
		}
		SocketClient.disconnect();
		clearSession();
		parent.closeChild(0);
	}
	
	public void clearSession()
	{
		MainMenu2.menuText = null;
		strings = null;
		items = null;
		resetPending();
	}

	/**
	 * State is set before acting on it, so states other than 1, 3, 10 and 11 only record the
	 * value.
	 */
	public void dispatchCommand(byte newCommand)
	{
		state = newCommand;
		switch (state)
		{
			case 1:
			// Queues login command 2 and starts run on a new thread with this instance as the
			// active connection.
			activeConnection = this;
			SoundPlayer.stopIfPlaying();
			SoundPlayer.stopPlayer();
			queueCommand((byte)2, 0);
			new Thread(activeConnection).start();
			return;
			case 3:
			pendingCommand = -1;
			return;
			case 10:
			pendingCommand = -1;
			SocketClient.disconnect();
			showOptions((byte)2, 2, strings.get(2, 3, 4));
			return;
			case 11:
			pendingCommand = -1;
			SocketClient.disconnect();
			child = new MessageScreen(this, strings.get(22));
			return;
		}
	}
	
	public final void queueCommand(byte command, int textId)
	{
		// Ignored while another command waits, while a reply is outstanding, or after a failed
		// connect; otherwise state becomes 2 and a busy message with textId is shown.
		if (pendingCommand != -1 || state == 2 || state == 11)
		{
			return;
		}
		else
		{
			state = 2;
			pendingCommand = command;
			child = new MessageScreen(this, strings.get(textId), true);
			return;
		}
	}
	
	public void run()
	{
		running = true;
		
		try 
		{		
			while (running)
			{
				// Each pass sends what is pending, then polls every 500 ms until a new command
				// arrives; the thrown exception leaves both loops when the socket is gone or the
				// state is 10 or 11.
				synchronized (lock)
				{
					sendPending();
					while (pendingCommand == -1)
					{
						if (!SocketClient.isConnected() || state == 11 || state == 10)
						{
							running = false;
							throw new Exception();
						}
						try
						{
							Thread.sleep(500L);
						}
						catch (Exception exception)
						{
							continue;
						}
					}
				}
			}
		}
		catch (Exception exception) 
		{
		}
		
		// Every exit, including a throw from sendPending, ends in state 10.
		dispatchCommand((byte)10);
		running = false;			
	}

	public final boolean sendPending() throws Exception
	{
		byte command = pendingCommand;
		// Clearing before sending lets the run loop wait for the next command.
		pendingCommand = -1;
		byte[] packet;
		switch (command)
		{
		
			case 2:
			Game.sessionCount++;
			Game.refresh(Game.buildId);
			SocketClient.connectByMode("203.0.113.10", "30000", NetConfig.secure);
			// Blocks the worker thread, polling every 200 ms, until the connect attempt settles.
			while (SocketClient.isConnecting())
			{
				Thread.sleep(200L);
			}
			if (!SocketClient.isConnected())
			{
				dispatchCommand((byte)11);
				return false;
			}
			else
			{
				new ReceiveThread().start();
				new Heartbeat().start();
				child = new MessageScreen(this, strings.get(1), true);
				// 41 bytes: a 1 at byte 0, the device id from byte 1, the version string plus
				// build id from byte 17, and the 4-byte session count at 37.
				byte[] loginRecord = new byte[41];
				loginRecord[0] = 1;
				System.arraycopy(Game.deviceId, 0, loginRecord, 1, Game.deviceId.length);
				System.arraycopy(new StringBuffer().append("S_V.1.0.2").append(Game.buildId).toString().getBytes(), 0, loginRecord, 17, new StringBuffer().append("S_V.1.0.2").append(Game.buildId).toString().getBytes().length);
				NumberDraw.writeInt(Game.sessionCount, loginRecord, 37);
				packet = SocketClient.prefixedPacket((byte)2, loginRecord);
			} break;
			
			case 6:
			// Uploads the serialized player first, then the one-byte request 5 is sent as this
			// command's packet.
			SocketClient.sendPacket(SocketClient.prefixedPacket((byte)6, Game.player.serialize()));
			packet = SocketClient.singleBytePacket((byte) 5);
			break;
			
			case 19:
			Item2 source;
			// A negative index picks the owned item at -index - 1, so -1 is slot 0; a non-negative
			// index picks from the catalog.
			if (pendingIndex >= 0)
			{
				source = Game.itemCatalog.get(pendingIndex);
			}
			else
			{
				source = Game.inventory.get(-pendingIndex - 1);
			}
			// A round trip through bytes gives a separate object; catalog items take pendingCount,
			// owned items keep their own count.
			currentItem = Item2.fromBytes(source.toBytes());
			currentItem.count = pendingIndex >= 0 ? pendingCount : source.count;
			byte[] itemBytes = currentItem.toBytes();
			byte[] itemRecord = new byte[1 + itemBytes.length];
			itemRecord[0] = (byte)itemBytes.length;
			System.arraycopy(itemBytes, 0, itemRecord, 1, itemBytes.length);
			// The item leaves the catalog or inventory before any reply; a reply 19 with nonzero
			// status adds currentItem back.
			if (pendingIndex >= 0)
			{
				Game.itemCatalog.removeItem(pendingIndex, pendingCount);
				
			}
			else
			{
				Game.inventory.removeItem((byte)(-pendingIndex - 1));
			}
			dataReady = true;
			Game.refresh(Game.buildId);
			packet = SocketClient.prefixedPacket((byte)19, itemRecord);
			break;
			
			case 11:
			packet = SocketClient.bytePlusIntPacket((byte)11, currentItem.itemId);
			break;
			
			case 10:
			packet = SocketClient.twoBytePacket((byte)10, (byte)0);
			break;
			
			case 17:
			packet= SocketClient.singleBytePacket((byte)17);
			break;
			
			case 20:
			byte[] amountBytes = new byte[4];
			NumberDraw.writeInt(pendingAmount, amountBytes, 0);
			packet = SocketClient.prefixedPacket((byte)20, amountBytes);
			// Sent here, so the shared send at the end is skipped.
			SocketClient.sendPacket(packet);
			// Gold is deducted before the reply; a reply 20 with a nonzero result refunds it.
			Game.adjustGold(-pendingAmount);
			Game.refresh(Game.buildId);
			return true;
			
			
			default:
			return false;
		}
		
		SocketClient.sendPacket(packet);
		return true;
	}

	public boolean handleMessage(byte[] message) throws IOException
	{
		// Returns false for null, a closed session or a heartbeat (type 1), and true for every
		// other type.
		if (message == null || state == 10 || state == 11)
		{
			return false;
		}
		else
		{
			int index = 0;
			// Text 9 is the success message; failure paths switch to 17 or 20.
			int textId = 9;
			switch (message[index++])
			{
				case 1:
				Heartbeat.acknowledge();
				return false;
				
				case 2:
				switch (message[index++])
				{
					case 1:
					case 2:
					byte size = message[index++];
					// A length larger than what remains raises IOException, which paint turns into
					// a disconnect.
					if (size < 0 || size > message.length - index)
					{
						throw new IOException();
					}
					byte[] name = new byte[size];
					System.arraycopy(message, index, name, 0, size);
					index += size;
					Game.player.level = message[index++];
					Game.refresh(Game.buildId);
					index += 12;
				}
				// Going idle first is what lets queueCommand accept command 6, the player upload.
				dispatchCommand((byte)3);
				queueCommand((byte)6, 6);
				break;
				
				case 10:
				parseMessage(message, index);
				dispatchCommand((byte)3);
				child = new ErrorScreen(this);
				break;
				
				case 5:
				byte type = message[index++];
				
				// The layout is a type byte, a 4-byte length, then the text; type 7 sets the
				// view's mustAgree.
				int length = NumberDraw.readInt(message, index);
				index += 4;
				if (length < 0 || length > message.length - index)
				{
					throw new IOException();
				}
				
				byte[] bytes = new byte[length];
				System.arraycopy(message, index, bytes, 0, length);
				index += length;
				child = new PagedTextView2(this, bytes, type == 7);
				dispatchCommand((byte)3);
				break;
				
				case 11:
				
				if (message[index++] == 0)
				{
					// Status 0 adds pendingCount copies of the listed item at pendingIndex to the
					// catalog.
					if (pendingCount > 0)
					{
						Item2 item = (Item2)items.elementAt(pendingIndex);
						Game.itemCatalog.add(Item2.fromBytes(item.toBytes()), pendingCount);
						Game.refresh(Game.buildId);
					}
				}
				else
				{
					textId = 17;
				}
				parseMessage(message, index);
				resetPending();
				showMessage(textId);
				break;
				
				case 19:
				
				byte status = message[index++];
				
				boolean ownedItem = pendingIndex < 0;
				
				if (status != 0)
				{
					if (pendingIndex >= 0)
					{
						Game.itemCatalog.add(currentItem, pendingCount);
					}
					else
					{
						Game.inventory.add(currentItem, pendingCount);
					}
					Game.refresh(Game.buildId);
					
					// Status 1 picks text 20, any other nonzero status 17.
					textId = status == 1 ? 20 : 17;

				}
				
				if (!ownedItem)
				{
					// Only catalog-sourced replies are parsed for an item list.
					parseMessage(message, index);
				}
				resetPending();
				showMessage(textId);
				break;
				
				case 17:
				
				remoteValue = NumberDraw.readInt(message, index);
				dispatchCommand((byte)3);
				child = new RewardScreen(this);
				break;
				
				case 20:
				byte result = message[index++];
				remoteValue = NumberDraw.readInt(message, index);
				// A nonzero result refunds the gold deducted in sendPending.
				if (result != 0)
				{
					Game.gold += pendingAmount;
					Game.refresh(Game.buildId);
					textId = 17;
				}
				resetPending();
				showMessage(textId);
				break;
				
				default:
				break;
			}
			return true;
		}
	}
	
	public void resetPending()
	{
		pendingAmount = 0;
		pendingIndex = 0;
		pendingCount = 0;
		currentItem = null;
	}
	
	
	public void showMessage(int textId)
	{
		// Stacks the message on the current child, so a child must already be shown.
		child.child = new MessageScreen(child, strings.get(textId));
		dispatchCommand((byte)3);
	}

	public void paint(int x, int y)
	{
		if (!SocketClient.isConnected())
		{
			if (state == 3)
			{
				dispatchCommand((byte)10);
			}
		}
		else if (state != 10 && state != 11)
		{
			// More than 300000 ms (five minutes) since lastActivityTime drops the connection.
			if (System.currentTimeMillis() - lastActivityTime > 300000L)
			{
				SocketClient.disconnect();
				dispatchCommand((byte)10);
			}
			else if (SocketClient.hasPendingPackets())
			{
				try
				{
					// One queued packet is handled per paint, on the painting thread.
					handleMessage(SocketClient.dequeuePacket());
				}
				catch (IOException ex)
				{
					SocketClient.disconnect();
					dispatchCommand((byte)10);
				}
			}
		}
		super.paint(x, y);
	}

	public final void parseMessage(byte[] source, int sourceOffset)
	{
		// Copies from sourceOffset to the end, so the byte at sourceOffset is the one readItems
		// skips.
		byte[] array = new byte[source.length - sourceOffset];
		System.arraycopy(source, sourceOffset, array, 0, array.length);
		readItems(array);
		dataReady = true;
	}

	public void readItems(byte[] source)
	{
		// the first byte is skipped; the item count follows it
		int index = 1;
		// A count of zero or less leaves items null; e.g. bytes x, 2, 3, a, b, c, 1, d give two
		// records of 3 and 1 bytes.
		int count = source[index++];
		items = null;
		if (count > 0)
		{
			items = new Vector(count);
			int offset = 0;
			for (int i = 0; i < count; i++)
			{
				byte size = source[index++];
				// A record claiming more bytes than remain ends parsing; non-positive sizes and
				// records fromBytes rejects are skipped, so items can hold fewer than count
				// entries.
				if (size > source.length - index)
				{
					break;
				}
				if (size > 0)
				{
					byte[] data = new byte[size];
					System.arraycopy(source, index, data, 0, size);
					index += size;
					
					Item2 item = Item2.fromBytes(data);
					if (item != null)
					{
						items.addElement(item);
					}
				}
			}

		}
	}
}
