/*
 * A startup canvas that moves through three states: 2 shows the animated logo screen, 1 the title
 * with a blinking prompt, and 3 loads the engine on a worker thread. The constructor loads fonts,
 * common text and settings, then enters state 2. paint draws by state and counts frames, and key
 * presses and those counts drive setState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends GameCanvas implements Runnable, GameListener {
   /**
    * 2 is the logo, 1 the title, 3 loading; only setState assigns it.
    */
   private byte state = 0;
   public static MainCanvas instance;
   public Image[] images;


   /**
    * Counts paint calls in states 2 and 1. It is not reset on entering the title, so the title
    * continues from the logo's count.
    */
   public int frame;

   public static MainCanvas getInstance() {
      if(instance == null) {
         instance = new MainCanvas();
      }

      return instance;
   }

   public MainCanvas() {
      FontRenderer.load();
      Resources.commonText = new ResourceFile("/t/com");
      AppHost.instance.loadSettings();
      // Trial text is loaded only when AppHost.registered is false.
      if(!AppHost.registered) {
         Resources.trialText = new ResourceFile("/t/try");
      }

      SocketClient.initDefaults();
      // Sound 1 is loaded here so setState(1) can take it from SoundPlayer.soundCache[1].
      SoundPlayer.loadSound((byte)1);
      this.frame = 0;
      this.setState((byte)2);
   }

   public void onResume() {
      // Sound resumes only on the title screen.
      if(this.state == 1) {
         SoundPlayer.playPending();
      }

      loadStep = 3;
   }

   /**
    * Runs on the thread from startGame; loadMode 1 asks for the engine load and is reset to 0
    * afterwards.
    */
   public void run() {
      switch(this.state) {
      case 3:
         switch(loadMode) {
         case 1:
            Resources.engine.initialize();
            Resources.engine.prepare();
            AppHost.instance.finishLoading();
            break;
         }

         loadMode = 0;
      case 1:
      case 2:
      default:
      }
   }

   public void keyPressed(int keyCode) {
      // Soft key -7 becomes 8, the back code the widgets test for.
      if(keyCode == -7) {
         keyCode = 8;
      }

      this.handleKeyPressed(keyCode);
   }

   public void paint(Graphics g) {
      graphics = g;
      switch(this.state) {
      case 1:
         this.paintTitle(graphics);
         break;
      case 2:
         this.paintLoading(graphics);
         break;
      case 3:
         this.drawLoading(graphics, centerY, true);
      }

      AppHost.instance.afterPaint();
   }

   /**
    * Entry side effects run before the state is stored, so paint sees a state only after its
    * resources are set up.
    */
   private final void setState(byte newState) {
      switch(newState) {
      case 1:
         SoundPlayer.primarySound = (byte[])SoundPlayer.soundCache[1];
         SoundPlayer.playPending();
         break;
      case 2:
         this.loadImages("/img/logo");
         Resources.engine.prepare();
         AppHost.instance.setFrameDelay(20);
         break;
      case 3:
         AppHost.instance.beginLoading();
      }

      this.state = newState;
   }

   public final void loadImages(String path) {
      this.releaseImages();
      this.images = new ImageLoader(path).loadAll();
   }

   public final void releaseImages() {
      if(this.images != null) {
         this.images = null;
      }

   }

   /**
    * Draws the logo screen each frame, with the bar images given a small random vertical offset
    * from NumberDraw.randomBetween(0, 1). After 100 frames it moves on to the title by itself.
    */
   private void paintLoading(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      ++this.frame;
      // Anchors: 3 centres the image on the point, 17 centres it horizontally with its top at y,
      // and 20 puts its top-left corner at the point.
      g.drawImage(this.images[5], centerX, centerY - 20, 3);
      g.drawImage(Resources.splashImages[0], centerX, centerY + 30, 3);
      g.drawImage(this.images[0], centerX, screenHeight - 22, 17);
      g.drawImage(this.images[1], centerX - 43, screenHeight - 12 + NumberDraw.randomBetween(0, 1), 20);
      g.drawImage(this.images[1], centerX - 43 + 12, screenHeight - 12 + NumberDraw.randomBetween(0, 1), 20);
      g.drawImage(this.images[2], centerX - 43 + 24, screenHeight - 12 + NumberDraw.randomBetween(0, 1), 20);
      g.drawImage(this.images[2], centerX - 43 + 36, screenHeight - 12 + NumberDraw.randomBetween(0, 1), 20);
      g.drawImage(this.images[2], centerX - 43 + 48, screenHeight - 12 + NumberDraw.randomBetween(0, 1), 20);
      g.drawImage(this.images[3], centerX - 43 + 60, screenHeight - 8, 20);
      g.drawImage(this.images[4], centerX - 43 + 60 + 7, screenHeight - 12, 20);
      if(this.frame > 100) {
         this.setState((byte)1);
      }

   }

   private void paintTitle(Graphics g) {
      this.drawSplash(g);
      // The prompt shows for 8 of every 10 frames to make it blink; frame wraps from 125 back to 3
      // so the count stays small.
      if(this.frame % 10 < 8) {
         FontRenderer.drawTextAligned(g, centerX, centerY + (centerY >> 1) - 14 + 3, "PRESS ANY KEY".getBytes(), 0, 1);
      }

      ++this.frame;
      if(this.frame > 124) {
         this.frame = 3;
      }

   }

   private void startGame() {
      this.setLoading(false);
      // loadMode must be 1 before the thread starts, because run initializes the engine only when
      // it sees 1.
      loadMode = 1;
      this.setState((byte)3);
      (new Thread(this)).start();
   }

   private void handleKeyPressed(int keyCode) {
      // Keys are ignored until AppHost exists and while it reports busy; in state 3 no key does
      // anything.
      if(AppHost.instance != null && !AppHost.busy) {
         switch(this.state) {
         case 1:
            this.startGame();
            break;
         case 2:
            // The logo can be skipped only after 30 frames.
            if(this.frame > 30) {
               this.setState((byte)1);
            }
         }

      }
   }

}
