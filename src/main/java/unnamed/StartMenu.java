/*
 * A network menu that opens a server session. init loads its text files, records the device
 * identity, takes over AppHost.nextPhase, stops sound, reloads the save slot and sends command 1.
 * handlePointer turns the three options into queued commands or child screens. onCommand either
 * resends a command after a dialog or disconnects, and each key press restarts the idle timer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StartMenu
   extends ServerConnection
{
   public StartMenu(Widget owner)
   {
      super(owner, (byte)3);
      this.init();
   }

   public void init()
   {
      if (strings == null)
      {
         strings = new ResourceFile("/t/nt");
      }
      if (MainMenu2.menuText == null)
      {
         MainMenu2.menuText = new ResourceFile("/t/gm");
      }
      Game.deviceId = SocketClient.buildPhoneIdentity();
      // The phase is consumed: it is copied into this session and reset to 0, so it applies only
      // once.
      this.phase = AppHost.nextPhase;
      AppHost.nextPhase = 0;
      SoundPlayer.stopPlayer();
      try
      {
         // A failure to load the slot is ignored, and the session still starts.
         Game.session.loadSlot(false);
      } catch (Exception ex) {}
      this.resetIdleTimer();
      pendingCommand = -1;
      AppHost.instance.onMenuOpened();
      this.dispatchCommand((byte)1);
   }

   public final void resetIdleTimer()
   {
      lastActivityTime = System.currentTimeMillis();
   }

   public boolean handlePointer(int action, int keyCode)
   {
      this.resetIdleTimer();
      if (this.dispatchPointer(action, keyCode)) {
         return true;
      }
      // In state 11 only 5, fire or back do anything, and each of them closes the child and
      // disconnects.
      if (state == 11)
      {
         if (keyCode == 53 || action == 8 || keyCode == 8)
         {
            this.closeChild((byte)0);
            this.disconnect();
         }
         return true;
      }
      if (this.handleBusyKey(keyCode)) {
         return true;
      }
      if (keyCode == 8)
      {
         this.closeChild((byte)0);
         this.disconnect();
         return true;
      }
      if (keyCode == 53 || action == 8)
      {
         switch (this.selected)
         {
            case 0:
               // Options 0 and 1 queue commands 17 and 10 with the same argument 5. Option 2 needs
               // at least one catalog item; otherwise it shows message 10.
               this.queueCommand((byte)17, 5);
               break;
            case 1:
               this.queueCommand((byte)10, 5);
               break;
            case 2:
               if (Game.itemCatalog.getCount() < 1)
               {
                  this.child = new MessageScreen(this, strings.get(10));
               }
               else
               {
                  this.child = new InventoryGrid(this, true);
               }
            default:
         }
      }
      else
      {
         this.handleUpDownKey(action, keyCode);
      }
      return true;
   }

   public void onCommand(byte commandId, byte choice)
   {
      this.closeChild(choice);
      // Dialog 2 with choice 0 resends command 1, and dialog 12 with choice 0 sends command 3; any
      // other choice ends the connection.
      if (commandId == 2)
      {
         if (choice == 0)
         {
            this.dispatchCommand((byte)1);
            return;
         }
         if (choice != 0)
         {
            this.disconnect();
            return;
         }
      }
      else
      {
         if (commandId == 12)
         {
            if (choice == 0)
            {
               this.dispatchCommand((byte)3);
               return;
            }
            if (choice != 0)
            {
               this.disconnect();
               return;
            }
         }
      }
   }

   public void update(int x, int y)
   {
      Graphics g = GameCanvas.graphics;
      this.drawBackground(g);
      this.drawOptions(g, 60, 61, x, y, false);
   }
}
