/*
 * A full-screen side-scrolling runner game for MIDP, drawn on a GameCanvas and driven by an
 * integer state. The run thread moves from the logo to the splash screen to the menu, then
 * requests repaints during play and draws the pause and exit overlays. paint dispatches on state.
 * In play it draws a frame only when frameReady is above zero; startTimer schedules a
 * GameTimerTask every 100 ms. resetLevel builds the sprites for the current level, updateAndDraw
 * moves and draws them, checkCollisions applies hits, lives and level changes, and clearSprites
 * drops them. Level and lives are saved to a record store when the game is hidden or exited past
 * level 1, and read back once at startup.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * keyPressed and keyReleased change the same flags from the event thread that the run thread
 * reads; the fields read by both (running, paused, pauseScreen, exitPrompt, state) are volatile.
 */
public final class RunnerCanvas extends GameCanvas
  implements Runnable
{

  /**
   * Only the length (6) of this array is used, as the bound of the menu drawing loop; the drawn
   * images come from "/menu/a" plus an index.
   */
  private String menuItems[] = {
    "CONTINUE", "START", "SOUND", "HELP", "ABOUT", "EXIT"
  };
  private EMidlet midlet;
  private Thread gameThread;
  private Image levelIcon;
  private Image manImage1;
  private Image manImage2;
  private Image helicopterImage;
  private Image roadCrackImage;
  private Image carImage;
  private Image stopManImage;
  private Image fireballImage;
  private Image rainImage;
  private Image treeImage;
  private Image titleImage;
  private Image lifeImage;
  private Image volumeOnImage;
  private Image volumeOffImage;
  private Random random;
  private Vector runnerSprites;
  /**
   * The run loop keeps going while this is true; only exitGame sets it to false.
   */
  private volatile boolean running;
  /**
   * While true, updateAndDraw stops moving sprites and run stops requesting state-driven repaints;
   * the instructions overlay, the pause key, the exit prompt and the end-of-level screens set it.
   */
  private volatile boolean paused;
  private boolean soundOn;
  /**
   * When set in state 2, run draws the "game paused" image over the frozen frame on each pass.
   */
  private volatile boolean pauseScreen;
  /**
   * Set by hideNotify during play; run then redraws the frame with the yes/no images, and
   * keyPressed accepts only * (resume) or # (exit).
   */
  private volatile boolean exitPrompt;
  /**
   * movingUp and movingDown move the player vertically each frame by climbSpeed and fallSpeed; the
   * keys set them only on levels above 5.
   */
  private boolean movingUp;
  private boolean movingDown;
  /**
   * While retreating, runners drift right, scrollSpeed falls toward zero and the waves advance,
   * which can cost a life.
   */
  private boolean retreating;
  /**
   * Set when FIRE starts the attack animation; in this class only resetLevel sets it back to
   * false.
   */
  boolean attacking;
  private boolean ducking;
  /**
   * Set when the level-5 tree hits the player; checkCollisions then drops the player off screen
   * and retries the level.
   */
  private boolean knockedDown;
  /**
   * Records that the waves advanced on the previous frame, so waveSpeed grows by one each time
   * they switch back to receding.
   */
  private boolean waveRising;
  /**
   * Drives a four-frame sideways slide of the highlighted menu item, using menuIndex as an index
   * into menuX.
   */
  private boolean menuMoving;
  /**
   * While true, updateAndDraw draws the level's instruction image and sets paused; key 0 clears it
   * and resumes.
   */
  private boolean showingInstructions;
  private Sprite background1;
  private Sprite background2;
  public Sprite player;
  private Sprite roadCrack;
  private Sprite car;
  private Sprite waves;
  private Sprite fireball;
  private Sprite building;
  private Sprite rain1;
  private Sprite rain2;
  private Sprite tree;
  private Sprite runner;
  private LayerManager layers;
  private int menuTop;
  private int menuSpacing;
  /**
   * Ranges over 1..6, the same numbers as states 1..6, so FIRE on the menu assigns it directly to
   * state.
   */
  private int menuSelection;
  // Current screen: 1 continue, 2 game, 3 sound, 4 help, 5 about, 6 exit, 8 logo, 9 splash, 10 menu
  private volatile int state;
  int energyMax;
  /**
   * Counts frames from 1 to 101, then wraps to 1.
   */
  private int frameCounter;
  /**
   * Pixels per frame that the scenery moves left; it grows by one per frame up to maxScrollSpeed.
   */
  private int scrollSpeed;
  private int bonus;
  /**
   * Counts how many times background2 wraps around; checkCollisions ends the level once this
   * exceeds 20.
   */
  private int distanceCovered;
  private int lives;
  /**
   * Starts at 60; buildings and fireballs lower it, and at zero a life is lost. It is drawn as a
   * red bar health*2 pixels wide.
   */
  private int health;
  private int maxScrollSpeed;
  /**
   * paint draws a game frame only while this is above zero and then resets it to 0. It is
   * package-visible so that code outside this class can set it.
   */
  int frameReady;
  /**
   * Default 4; holding LEFT on levels above 5 raises it to 8, and releasing the key restores it.
   */
  private int climbSpeed;
  /**
   * Default 3; holding RIGHT on levels above 5 raises it to 5, and releasing the key restores it.
   */
  private int fallSpeed;
  /**
   * Pixels per frame that the waves move, starting at 1 on each level.
   */
  private int waveSpeed;
  /**
   * Internal level number. Play runs 1, 3, 5, 6, 7, 8 because checkCollisions skips 2 and 4.
   */
  int level;
  /**
   * The level number shown to the player. It maps internal levels without gaps: 1→1, 3→2, 5→3,
   * 6→4, 8→6.
   */
  private int levelDisplay;
  /**
   * Index into laneY (0..3) for the lane-based levels 1 and 2.
   */
  private int lane;
  private int menuIndex;
  /**
   * The two ground rows for levels 3 and up. A sprite stands on a row when its y equals the row
   * minus its own height.
   */
  private int groundY[] = {
    302, 347
  };
  /**
   * The four running lanes of levels 1 and 2, top to bottom.
   */
  private int laneY[] = {
    242, 276, 317, 346
  };
  /**
   * Field initializers run after super(false), so getWidth() is available. The four x positions
   * step the highlight 10 px left of center, to center, then 10 px right for two frames.
   */
  private int menuX[] = {
    getWidth() / 2 - 10, getWidth() / 2, getWidth() / 2 + 10, getWidth() / 2 + 10
  };
  /**
   * Staggered start positions off the right edge, at 1, 1.5, 2 and 2.5 screen widths, so the four
   * runners arrive one after another.
   */
  private int runnerX[] = {
    getWidth(), getWidth() + getWidth() / 2, 2 * getWidth(), 2 * getWidth() + getWidth() / 2
  };
  private Timer timer;
  private TimerTask timerTask;
  /**
   * Volume step from 0 to 5, passed to VolumeControl as volume*20, giving 0..100.
   */
  private int volume;
  private Player bgmPlayer;
  private Player menuPlayer;
  private VolumeControl bgmVolume;
  private VolumeControl menuVolume;
  private RecordStoreHandler recordStore;
  /**
   * Holds two string elements read from the store: element 0 is the level and element 1 the lives.
   */
  private Vector savedRecords;
  private InputStream bgmStream;
  private InputStream menuStream;

  public RunnerCanvas(EMidlet m)
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    energyMax = 100;
    lives = 7;
    level = 1;
    levelDisplay = 1;
    volume = 5;
    running = true;
    soundOn = true;
    midlet = m;
    setFullScreenMode(true);
    recordStore = new RecordStoreHandler();
    // Starts on the logo screen; run moves to splash (9) and then to the menu (10), one second
    // each.
    state = 8;
    random = new Random();
    menuTop = getHeight() / 6;
    menuSpacing = 50;
    loadImages();
    // The thread starts before sound and saved progress are loaded; at this point it only sleeps
    // and repaints the logo.
    gameThread = new Thread(this);
    gameThread.start();
    // paused is false here, so the condition short-circuits before savedRecords (still unloaded)
    // is read, and START is highlighted. The store branch below overwrites this choice.
    if(!paused || savedRecords.size() <= 0)
      menuSelection = 2;
    try
    {
      bgmStream = getClass().getResourceAsStream("/sound/bgsound.mid");
      menuStream = getClass().getResourceAsStream("/sound/menusound.mid");
      bgmPlayer = Manager.createPlayer(bgmStream, "audio/midi");
      bgmPlayer.realize();
      // A loop count of -1 repeats the background music without end.
      bgmPlayer.setLoopCount(-1);
      menuPlayer = Manager.createPlayer(menuStream, "audio/midi");
      menuPlayer.realize();
      bgmVolume = (VolumeControl)bgmPlayer.getControl("VolumeControl");
      bgmVolume.setLevel(volume * 20);
      menuVolume = (VolumeControl)menuPlayer.getControl("VolumeControl");
      menuVolume.setLevel(volume * 20);
    }
    catch(MediaException e)
    {
      soundOn = false;
      e.printStackTrace();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      // Progress is read once and the store is deleted straight away; hideNotify and exitGame
      // write it again when the level is above 1.
      recordStore.openStore("dec2012");
      savedRecords = recordStore.readRecords();
      recordStore.closeStore();
      RecordStoreHandler.deleteStore("dec2012");
      if(savedRecords.size() > 0)
      {
        level = Integer.parseInt(savedRecords.elementAt(0).toString());
        lives = Integer.parseInt(savedRecords.elementAt(1).toString());
        System.out.println("the value of level" + level);
        // Turns the stored internal level into the displayed number; for example level 6 gives 6 -
        // 2 = 4, and level 3 gives 3 - 1 = 2.
        if(level > 4)
          levelDisplay = level - 2;
        else
        if(level > 2)
          levelDisplay = level - 1;
        else
          levelDisplay = level;
      }
      // With saved progress, CONTINUE (1) is highlighted; otherwise START (2).
      if(savedRecords.size() > 0)
        menuSelection = 1;
      else
        menuSelection = 2;
      System.out.println("vector size------" + savedRecords.size());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Loads the images shared across levels. A failure is only printed, so any image after the
   * failing one stays null.
   */
  private void loadImages()
  {
    try
    {
      Image.createImage("/bg1.png");
      rainImage = Image.createImage("/rain.png");
      levelIcon = Image.createImage("/level.png");
      lifeImage = Image.createImage("/life.png");
      manImage1 = Image.createImage("/man1.png");
      manImage2 = Image.createImage("/man2.png");
      helicopterImage = Image.createImage("/heli.png");
      stopManImage = Image.createImage("/stopman.png");
      roadCrackImage = Image.createImage("/roadcrk.png");
      carImage = Image.createImage("/car1.png");
      fireballImage = Image.createImage("/fireball.png");
      Image.createImage("/thunder.png");
      treeImage = Image.createImage("/tree.png");
      volumeOnImage = Image.createImage("/vol1.png");
      volumeOffImage = Image.createImage("/vol0.png");
      titleImage = Image.createImage("/title.png");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds every sprite for the current level and a new LayerManager; callers run clearSprites
   * first. Levels 1–2 are lanes with runners and waves, 3–4 have a road crack and a car on two
   * ground rows, 5 has a tree to strike or duck, and 6 and up have a helicopter among buildings,
   * with a fireball above level 7.
   */
  private void resetLevel()
  {
    try
    {
      frameCounter = 0;
      scrollSpeed = 0;
      bonus = 0;
      distanceCovered = 0;
      frameReady = 0;
      waveSpeed = 1;
      health = 60;
      climbSpeed = 4;
      fallSpeed = 3;
      maxScrollSpeed = 8;
      lane = 1;
      menuIndex = 0;
      // Only the lane levels get a new runner list; on other levels the field stays as
      // clearSprites left it.
      if(level < 3)
        runnerSprites = new Vector();
      menuMoving = false;
      retreating = false;
      paused = false;
      pauseScreen = false;
      knockedDown = false;
      exitPrompt = false;
      retreating = false;
      attacking = false;
      ducking = false;
      waveRising = false;
      movingUp = false;
      movingDown = false;
      // The instruction overlay opens the first level of each mode; because it sets paused, play
      // waits for key 0.
      if(level == 1 || level == 3 || level == 5 || level == 6)
        showingInstructions = true;
      if(!paused || savedRecords.size() <= 0)
        menuSelection = 2;
      // Each background is two copies of one image placed side by side; updateAndDraw leapfrogs
      // them so the scroll has no gap.
      if(level == 5)
      {
        background1 = new Sprite(Image.createImage("/bg1.png"));
        background2 = new Sprite(Image.createImage("/bg1.png"));
      } else
      if(level > 2 && level < 5)
      {
        background1 = new Sprite(Image.createImage("/bg11.png"));
        background2 = new Sprite(Image.createImage("/bg11.png"));
      } else
      if(level > 5)
      {
        background1 = new Sprite(Image.createImage("/bg13.png"));
        background2 = new Sprite(Image.createImage("/bg13.png"));
      } else
      {
        background1 = new Sprite(Image.createImage("/bg12.png"));
        background2 = new Sprite(Image.createImage("/bg12.png"));
      }
      // Rain layers exist only on levels 2, 4 and 5; later null checks on rain1 guard their use.
      if(level == 5 || level == 2 || level == 4)
      {
        rain1 = new Sprite(rainImage);
        rain2 = new Sprite(rainImage);
      }
      roadCrack = new Sprite(roadCrackImage);
      // The car image is a strip of four frames; a random frame is chosen whenever the car is
      // recycled.
      car = new Sprite(carImage, carImage.getWidth() / 4, carImage.getHeight());
      // The crack's visibility also decides whether FIRE can attack, since keyPressed checks
      // roadCrack.isVisible().
      if(level > 2 && level < 5)
      {
        roadCrack.setVisible(true);
        car.setVisible(true);
      } else
      {
        roadCrack.setVisible(false);
        car.setVisible(false);
      }
      // The crack starts just past the right edge, resting on the bottom of the screen.
      roadCrack.setPosition(getWidth() + roadCrack.getWidth(), getHeight() - roadCrack.getHeight());
      if(level > 2 && level < 5)
        roadCrack.setVisible(true);
      else
        roadCrack.setVisible(false);
      background1.setPosition(0, 0);
      background2.setPosition(getWidth(), 0);
      if(rain1 != null)
      {
        rain1.setPosition(0, 0);
        rain2.setPosition(getWidth(), 0);
      }
      if(level < 3)
      {
        player = new Sprite(manImage1, manImage1.getWidth() / 4, manImage1.getHeight());
        player.setPosition(50, laneY[1] - car.getHeight());
      } else
      if(level < 6)
      {
        player = new Sprite(manImage1, manImage1.getWidth() / 4, manImage1.getHeight());
        player.setPosition(50, groundY[1] - car.getHeight());
      } else
      {
        // The helicopter image is a strip of six frames.
        player = new Sprite(helicopterImage, helicopterImage.getWidth() / 6, helicopterImage.getHeight());
        player.setPosition(50, groundY[1] - car.getHeight());
      }
      // Math.abs(nextInt() % 2) is 0 or 1, so the car lands on one of the two ground rows, one
      // car-strip width behind the crack.
      car.setPosition(roadCrack.getX() + carImage.getWidth(), groundY[Math.abs(random.nextInt() % 2)] - car.getHeight());
      if(level < 5)
      {
        Image waveImage = Image.createImage("/waves.png");
        // The wave sprite uses the whole image as its frame and starts almost fully off the left
        // edge, with width/5 showing. For example, with 200 px waves on a 240 px screen it starts
        // at x = -152, and checkCollisions takes a life once x passes -20.
        waves = new Sprite(waveImage, waveImage.getWidth(), waveImage.getHeight());
        if(level < 3)
          waves.setPosition(-waves.getWidth() + getWidth() / 5, getHeight() - waves.getHeight());
        else
          waves.setPosition(-waves.getWidth() + getWidth() / 5, (getHeight() - waves.getHeight()) + waves.getHeight() / 10);
      }
      if(level == 5)
      {
        // On level 5 the player stands on the upper ground row.
        player.setPosition(50, groundY[0] - player.getHeight());
        tree = new Sprite(treeImage, treeImage.getWidth() / 2, treeImage.getHeight());
        // The tree starts two screen widths to the right with its base at y 208. Frame 0 must be
        // struck and frame 1 must be ducked, as checkCollisions shows.
        tree.setPosition(getWidth() << 1, 208 - tree.getHeight());
      }
      if(level > 7)
      {
        fireball = new Sprite(fireballImage, fireballImage.getWidth() / 4, fireballImage.getHeight());
        fireball.setPosition(getWidth(), -fireball.getHeight());
      }
      if(level > 5)
      {
        Image buildingImage;
        if(level < 8)
          buildingImage = Image.createImage("/" + level + "build" + Math.abs(random.nextInt() % 4) + ".png");
        else
          buildingImage = Image.createImage("/" + (6 + Math.abs(random.nextInt() % 2)) + "build" + Math.abs(random.nextInt() % 4) + ".png");
        building = new Sprite(buildingImage);
        building.setPosition(getWidth() + building.getWidth(), getHeight() - building.getHeight());
        // Only the left half of the building image counts for collisions.
        building.defineCollisionRectangle(0, 0, building.getWidth() / 2, building.getHeight());
        maxScrollSpeed = 4;
      }
      // Final top speed: 15 on levels 3–4, 12 on levels 1–2, and 10 from level 5 up.
      if(level == 3 || level == 4)
        maxScrollSpeed = 15;
      else
      if(level < 5)
        maxScrollSpeed = 12;
      else
        maxScrollSpeed = 10;
      if(level < 3)
      {
        // Each of the four runners loads its own four-frame strip and starts at its runnerX slot
        // in a random lane.
        for(int i = 0; i < 4; i++)
        {
          Image runnerImage = Image.createImage("/runningman" + i + ".png");
          runner = new Sprite(runnerImage, runnerImage.getWidth() / 4, runnerImage.getHeight());
          runner.setPosition(runnerX[i], laneY[Math.abs(random.nextInt() % 4)] - player.getHeight());
          runnerSprites.addElement(runner);
        }

      }
      // In a LayerManager the first layer appended is drawn on top, so the tree, crack, fireball
      // and rain cover the two backgrounds appended last. The player, car, runners, waves and
      // building are painted directly in updateAndDraw.
      layers = new LayerManager();
      if(tree != null)
        layers.append(tree);
      if(roadCrack != null)
        layers.append(roadCrack);
      if(fireball != null)
        layers.append(fireball);
      if(rain1 != null)
      {
        layers.append(rain1);
        layers.append(rain2);
      }
      layers.append(background1);
      layers.append(background2);
      // The background music starts again for every level built.
      if(soundOn && bgmPlayer != null)
        bgmPlayer.start();
    }
    catch(MediaException e)
    {
      soundOn = false;
      e.printStackTrace();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void run()
  {
    // One off-screen Graphics from the GameCanvas is reused for overlays; each overlay appears
    // when flushGraphics is called.
    Graphics g = getGraphics();
    while(running)
    {
      try
      {
        if(!paused)
          switch(state)
          {
          // During play and on the sound screen, each pass only requests a repaint; paint decides
          // what to draw.
          case 2:
          case 3:
            repaint();
            break;

          case 8:
            Thread.sleep(1000L);
            state = 9;
            repaint();
            break;

          case 9:
            Thread.sleep(1000L);
            state = 10;
            repaint();
            break;
          }
        // The exit prompt redraws the frozen frame (paused stops movement) with the prompt, then
        // the "no" image bottom-left and "yes" bottom-right, matching the * and # keys.
        if(exitPrompt)
        {
          updateAndDraw(g);
          Image exitImage = Image.createImage("/exit.png");
          g.drawImage(exitImage, (getWidth() - exitImage.getWidth()) / 2, getHeight() / 2, 0);
          Image noImage = Image.createImage("/no.png");
          Image yesImage = Image.createImage("/yes.png");
          g.drawImage(noImage, 0, getHeight() - noImage.getHeight(), 0);
          g.drawImage(yesImage, getWidth() - yesImage.getWidth(), getHeight() - yesImage.getHeight(), 0);
          flushGraphics();
        } else
        if(state == 2 && pauseScreen)
        {
          Image pausedImage = Image.createImage("/gamepaused.png");
          g.drawImage(pausedImage, (getWidth() - pausedImage.getWidth()) / 2, getHeight() / 2, 0);
          flushGraphics();
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public final void paint(Graphics g)
  {
    switch(state)
    {
    case 1:
      // Continue a paused game or resume from the saved level
      try
      {
        pauseScreen = false;
        if(soundOn && menuPlayer != null)
          menuPlayer.stop();
        // Reloads level and lives when saved data is present; otherwise the values already in
        // memory are kept.
        if(savedRecords.size() > 0)
        {
          level = Integer.parseInt(savedRecords.elementAt(0).toString());
          lives = Integer.parseInt(savedRecords.elementAt(1).toString());
          System.out.println("the value of level" + level);
        }
        RecordStoreHandler.deleteStore("dec2012");
        state = 2;
        startTimer();
        if(bgmPlayer != null && soundOn)
          bgmPlayer.start();
        // Coming back from a game paused with #, the existing sprites are kept and play simply
        // resumes. Otherwise the level is rebuilt from the loaded level number.
        if(paused)
        {
          paused = false;
          repaint();
          break;
        }
        clearSprites();
        resetLevel();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      break;

    case 2:
      // Draws and checks collisions at most once per frameReady signal, then waits for the next
      // one.
      if(!paused && frameReady > 0)
      {
        updateAndDraw(g);
        checkCollisions();
        frameReady = 0;
      }
      break;

    case 3:
      try
      {
        g.drawImage(Image.createImage("/helpbg.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        Image soundImage = Image.createImage("/sound.png");
        g.drawImage(soundImage, (getWidth() - soundImage.getWidth()) / 2, 0, 0);
        g.drawImage(volumeOffImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        // The "on" image is clipped to 10*volume pixels from 25 px left of center over the "off"
        // image. For example, volume 3 reveals 30 px.
        g.setClip(getWidth() / 2 - 25, getHeight() / 2 - 15, 10 * volume, 40);
        g.drawImage(volumeOnImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      break;

    case 4:
      try
      {
        g.drawImage(Image.createImage("/helpbg.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        Image helpImage = Image.createImage("/help.png");
        g.drawImage(helpImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      // Repaints without pause while the help screen is shown; keyPressed only changes state to
      // leave it.
      repaint();
      break;

    case 5:
      try
      {
        g.drawImage(Image.createImage("/helpbg.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        Image aboutImage = Image.createImage("/about.png");
        g.drawImage(aboutImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      repaint();
      break;

    case 6:
      exitGame();
      break;

    case 8:
      try
      {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(Image.createImage("/logo.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      break;

    case 9:
      try
      {
        System.out.println("draw Splash");
        g.drawImage(Image.createImage("/splash.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      break;

    case 10:
      try
      {
        g.drawImage(Image.createImage("/bg12.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(titleImage, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        updateMusic();
        g.setColor(0, 0, 0);
        // && binds before ||, so the short menu (START onward) is used when nothing can be
        // continued or no lives are left. Starting the loop at 1 hides image a0, the CONTINUE
        // entry.
        if(!paused && savedRecords.size() <= 0 || lives <= 0)
        {
          for(int i = 1; i < menuItems.length; i++)
          {
            // Item i sits at menuTop + 50*i + 30. The selected item's plain image (i == selection
            // - 1) is skipped and drawn instead as image a(selection+5) on the same row; for
            // selection 2 that row is y = menuTop + 80.
            if(i != menuSelection - 1)
              g.drawImage(Image.createImage("/menu/a" + i + ".png"), getWidth() / 2, menuTop + menuSpacing * i + 30, Graphics.HCENTER | Graphics.VCENTER);
            if(!menuMoving)
              g.drawImage(Image.createImage("/menu/a" + (menuSelection + 5) + ".png"), getWidth() / 2, menuTop - menuSpacing + menuSpacing * menuSelection + 30, Graphics.HCENTER | Graphics.VCENTER);
            else
              g.drawImage(Image.createImage("/menu/a" + (menuSelection + 5) + ".png"), menuX[menuIndex], menuTop - menuSpacing + menuSpacing * menuSelection + 30, Graphics.HCENTER | Graphics.VCENTER);
          }

        } else
        {
          for(int i = 0; i < menuItems.length; i++)
          {
            if(i != menuSelection - 1)
              g.drawImage(Image.createImage("/menu/a" + i + ".png"), getWidth() / 2, menuTop + menuSpacing * i + 30, Graphics.HCENTER | Graphics.VCENTER);
            if(!menuMoving)
              g.drawImage(Image.createImage("/menu/a" + (menuSelection + 5) + ".png"), getWidth() / 2, menuTop - menuSpacing + menuSpacing * menuSelection + 30, Graphics.HCENTER | Graphics.VCENTER);
            else
              g.drawImage(Image.createImage("/menu/a" + (menuSelection + 5) + ".png"), menuX[menuIndex], menuTop - menuSpacing + menuSpacing * menuSelection + 30, Graphics.HCENTER | Graphics.VCENTER);
          }

        }
        // Each menu repaint moves the slide one step; after indices 0..3 have been used, the slide
        // stops and resets.
        if(menuMoving)
          menuIndex++;
        if(menuIndex > 3)
        {
          menuMoving = false;
          menuIndex = 0;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      repaint();
      break;

    default:
      return;
    }
  }

  /**
   * The platform calls this when the canvas is hidden. On the menu it wipes the store. During
   * play, unless an attack is running, it raises the exit prompt, pauses and stops the timer.
   */
  protected final void hideNotify()
  {
    try
    {
      if(state == 10)
      {
        recordStore.openStore("dec2012");
        RecordStoreHandler.deleteStore("dec2012");
        recordStore.closeStore();
      } else
      if(state == 2 && !attacking)
      {
        exitPrompt = true;
        paused = true;
        showingInstructions = false;
        cancelTimer();
      }
      // Runs after the branches above, so progress past level 1 is written back even after the
      // menu-state wipe.
      if(level > 1)
      {
        System.out.println("writing record");
        recordStore.openStore("dec2012");
        recordStore.addRecord(String.valueOf(level));
        recordStore.addRecord(String.valueOf(lives));
        recordStore.closeStore();
      }
      // When either player is missing, sound was never set up and the reload is skipped.
      if(menuPlayer == null || bgmPlayer == null)
        return;
      // Both players and streams are closed and then made again from the resources, at the current
      // volume, before the canvas is shown again.
      menuPlayer.close();
      menuPlayer = null;
      bgmPlayer.close();
      bgmPlayer = null;
      bgmStream.close();
      menuStream.close();
      try
      {
        bgmStream = getClass().getResourceAsStream("/sound/bgsound.mid");
        menuStream = getClass().getResourceAsStream("/sound/menusound.mid");
        bgmPlayer = Manager.createPlayer(bgmStream, "audio/midi");
        bgmPlayer.realize();
        bgmPlayer.setLoopCount(-1);
        menuPlayer = Manager.createPlayer(menuStream, "audio/midi");
        menuPlayer.realize();
        bgmVolume = (VolumeControl)bgmPlayer.getControl("VolumeControl");
        bgmVolume.setLevel(volume * 20);
        menuVolume = (VolumeControl)menuPlayer.getControl("VolumeControl");
        menuVolume.setLevel(volume * 20);
      }
      catch(MediaException e)
      {
        soundOn = false;
        e.printStackTrace();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Called on every menu repaint, so menu music follows the sound setting as it changes.
   */
  private void updateMusic()
  {
    try
    {
      if(soundOn && menuPlayer != null)
        menuPlayer.start();
      if(!soundOn && menuPlayer != null)
        menuPlayer.stop();
    }
    catch(MediaException e)
    {
      soundOn = false;
      e.printStackTrace();
    }
  }

  /**
   * Saves level and lives past level 1, stops the run loop, then hands shutdown to the midlet.
   */
  private void exitGame()
  {
    try
    {
      if(level > 1)
      {
        recordStore.openStore("dec2012");
        recordStore.addRecord(String.valueOf(level));
        recordStore.addRecord(String.valueOf(lives));
        recordStore.closeStore();
      }
      clearSprites();
      running = false;
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Produces one game frame. When not paused it moves and recycles every sprite; then it always
   * draws the layers, player, HUD and any overlay.
   */
  private void updateAndDraw(Graphics g)
  {
    try
    {
      if(!paused)
      {
        roadCrack.move(-scrollSpeed, 0);
        car.move(-scrollSpeed, 0);
        if(runnerSprites != null && runnerSprites.size() > 0)
        {
          // Runners move 5 px per frame faster than the scenery, so they overtake; while
          // retreating they drift right at 5 px instead.
          for(int i = runnerSprites.size() - 1; i >= 0; i--)
            if(!retreating)
              ((Sprite)runnerSprites.elementAt(i)).move(-scrollSpeed - 5, 0);
            else
              ((Sprite)runnerSprites.elementAt(i)).move(5, 0);

        }
        if(frameCounter > 100)
          frameCounter = 0;
        frameCounter++;
        // Acceleration is one pixel per frame per frame. For example, level 3 goes from 0 to its
        // top speed of 15 in 15 frames; while retreating the speed drops by one per frame to zero.
        if(scrollSpeed < maxScrollSpeed && !retreating)
          scrollSpeed++;
        else
        if(retreating && scrollSpeed > 0)
          if(level == 5 && scrollSpeed > 0)
            scrollSpeed--;
          else
          if(scrollSpeed > 0)
            scrollSpeed--;
        if(fireball != null)
        {
          // The fireball respawns above the screen once it falls below the upper ground row (302)
          // or leaves on the left. (nextInt % width) / 2 is under half the width, so while
          // scrolling it appears between width/3 and 5*width/6.
          if(fireball.getY() > groundY[0] || fireball.getX() < 0)
          {
            if(scrollSpeed > 0)
              fireball.setPosition(getWidth() / 3 + Math.abs(random.nextInt() % getWidth() / 2), -fireball.getHeight());
            else
              fireball.setPosition(Math.abs(random.nextInt() % getWidth() / 2), -fireball.getHeight());
            fireball.setVisible(true);
          }
          fireball.move(-scrollSpeed, 4);
        }
        // The waves advance while the player retreats or is still speeding up, and pull back to
        // their rest position otherwise. Each switch from advancing to receding adds one to
        // waveSpeed, so later surges are faster.
        if(waves != null && (retreating || scrollSpeed < maxScrollSpeed))
        {
          waves.move(waveSpeed, 0);
          waveRising = true;
        } else
        if(waves != null && waves.getX() > -waves.getWidth() + getWidth() / 5)
        {
          waves.move(-waveSpeed, 0);
          if(waveRising)
            waveSpeed++;
          waveRising = false;
        }
        // When a background copy leaves fully on the left, it is placed one screen width to the
        // right of the other. Each wrap of background2 counts as one unit of distance.
        if(background1.getX() < -getWidth())
          background1.setPosition(background2.getX() + getWidth(), background1.getY());
        if(background2.getX() < -getWidth())
        {
          background2.setPosition(background1.getX() + getWidth(), background2.getY());
          distanceCovered++;
          System.out.println("The value of distance covered" + distanceCovered);
        }
        if(runnerSprites != null && runnerSprites.size() > 0)
        {
          // A runner that passes one screen width off the left returns to its own runnerX slot in
          // a new random lane.
          for(int i = 0; i < runnerSprites.size(); i++)
            if(((Sprite)runnerSprites.elementAt(i)).getX() < -getWidth())
              ((Sprite)runnerSprites.elementAt(i)).setPosition(runnerX[i], laneY[Math.abs(random.nextInt() % 4)] - player.getHeight());

        }
        // The recycled tree takes a random frame, which decides whether the player must strike it
        // or duck.
        if(tree != null && tree.getX() < -getWidth())
        {
          tree.setPosition(getWidth(), tree.getY());
          tree.setFrame(Math.abs(random.nextInt() % 2));
        }
        // A building that has fully left the screen is replaced by a new random image just past
        // the right edge.
        if(building != null && building.getX() < -building.getWidth())
          try
          {
            building = null;
            Image buildingImage;
            if(level < 8)
              buildingImage = Image.createImage("/" + level + "build" + Math.abs(random.nextInt() % 4) + ".png");
            else
              buildingImage = Image.createImage("/" + (6 + Math.abs(random.nextInt() % 2)) + "build" + Math.abs(random.nextInt() % 4) + ".png");
            building = new Sprite(buildingImage);
            building.defineCollisionRectangle(0, 0, building.getWidth() / 2, building.getHeight());
            building.setPosition(getWidth() + building.getWidth(), getHeight() - building.getHeight());
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        // Only one of crack and car is recycled per frame. The crack returns two screen widths
        // out, and the car returns behind it with a random row and frame. Neither is recycled once
        // distanceCovered reaches 20.
        if(distanceCovered < 20 && roadCrack.getX() < -roadCrack.getWidth())
          roadCrack.setPosition(getWidth() << 1, getHeight() - roadCrack.getHeight());
        else
        if(distanceCovered < 20 && car.getX() < -car.getWidth())
        {
          car.setPosition(roadCrack.getX() + carImage.getWidth(), groundY[Math.abs(random.nextInt() % 2)] - car.getHeight());
          car.setFrame(Math.abs(random.nextInt() % 4));
        }
        background1.move(-scrollSpeed, 0);
        background2.move(-scrollSpeed, 0);
        if(rain1 != null)
        {
          // Rain moves 50 px per frame faster than the scenery.
          rain1.move(-scrollSpeed - 50, 0);
          rain2.move(-scrollSpeed - 50, 0);
        }
        // The tree moves 14 px per frame whatever the scroll speed, so it still approaches while
        // the player is stopped.
        if(tree != null)
          tree.move(-14, 0);
        // Climbing stops when the player's top reaches the current building's height above the
        // bottom; falling stops 10 px above the bottom.
        if(movingUp && player.getY() > getHeight() - building.getHeight())
          player.move(0, -climbSpeed);
        if(movingDown && player.getY() < getHeight() - 10)
          player.move(0, fallSpeed);
        if(building != null)
          building.move(-scrollSpeed, 0);
        if(rain1 != null && rain1.getX() < -getWidth())
          rain1.setPosition(rain2.getX() + getWidth(), rain1.getY());
        if(rain1 != null && rain2.getX() < -getWidth())
          rain2.setPosition(rain1.getX() + getWidth(), rain2.getY());
      }
      g.setColor(255, 255, 255);
      layers.paint(g, 0, 0);
      // For levels below 5, the player is painted again after each runner. The car's order depends
      // on the player's row: on the upper row the car is drawn last and covers the player, and on
      // the lower row the player is drawn in front.
      if(level < 5)
      {
        player.paint(g);
        if(runnerSprites != null && runnerSprites.size() > 0)
        {
          for(int i = 0; i < runnerSprites.size(); i++)
          {
            ((Sprite)runnerSprites.elementAt(i)).paint(g);
            player.paint(g);
            if(!paused)
              ((Sprite)runnerSprites.elementAt(i)).nextFrame();
          }

        }
        if(attacking)
          car.paint(g);
        if(player.getY() == groundY[0] - player.getHeight())
        {
          player.paint(g);
          car.paint(g);
        } else
        if(player.getY() == groundY[1] - player.getHeight())
        {
          car.paint(g);
          player.paint(g);
        }
      } else
      {
        player.paint(g);
      }
      // The health bar is shown from level 6, once the instruction overlay is closed.
      if(level > 5 && !showingInstructions)
      {
        g.setColor(255, 255, 255);
        g.fillRect(player.getX(), player.getY() - 5, 60, 5);
        g.setColor(255, 0, 0);
        g.fillRect(player.getX(), player.getY() - 5, health << 1, 5);
      }
      if(waves != null)
        waves.paint(g);
      if(building != null)
        building.paint(g);
      g.setColor(0, 0, 0);
      g.drawImage(levelIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawString(":" + levelDisplay, levelIcon.getWidth() + 10, 0, 0);
      g.drawImage(lifeImage, getWidth() / 2 + 10, 0, Graphics.TOP | Graphics.LEFT);
      // checkCollisions can take lives below zero after game over, so negative counts are shown as
      // 0.
      if(lives >= 0)
        g.drawString(":" + lives, lifeImage.getWidth() + getWidth() / 2 + 10, 0, 0);
      else
        g.drawString(":0", lifeImage.getWidth() + getWidth() / 2 + 10, 0, 0);
      // The player animates while running. On a retreat, the four-frame running strip is swapped
      // once for the two-frame stop image; pressing RIGHT while stopped restores it on levels
      // below 5.
      if(!retreating && !paused)
        player.nextFrame();
      else
      if(player.getFrameSequenceLength() == 4 && !paused)
      {
        player.setImage(stopManImage, stopManImage.getWidth() / 2, stopManImage.getHeight());
        System.out.println("setImage");
      } else
      if(level == 5 && !paused)
        player.nextFrame();
      if(fireball != null && !paused)
        fireball.nextFrame();
      // Picks one instruction image per mode. Setting paused here freezes every later frame until
      // key 0 clears the overlay.
      if(showingInstructions)
      {
        if(level < 3)
          g.drawImage(Image.createImage("/txtbg1.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        else
        if(level < 5)
          g.drawImage(Image.createImage("/txtbg3.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        else
        if(level == 5)
          g.drawImage(Image.createImage("/txtbg5.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        else
          g.drawImage(Image.createImage("/txtbg6.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        paused = true;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  protected final void keyPressed(int keyCode)
  {
    // Directions and FIRE come from the game-action mapping; *, #, 0 and 5 are matched on the raw
    // key code.
    int key = getGameAction(keyCode);
    Graphics g = getGraphics();
    try
    {
      if(exitPrompt)
      {
        // * resumes play from the exit prompt (only during play), and # saves progress and exits.
        if(keyCode == KEY_STAR && state == 2)
        {
          RecordStoreHandler.deleteStore("dec2012");
          startTimer();
          if(soundOn && bgmPlayer != null)
            bgmPlayer.start();
          paused = false;
          exitPrompt = false;
          pauseScreen = false;
          showingInstructions = false;
        }
        if(keyCode == KEY_POUND)
        {
          showingInstructions = false;
          if(soundOn && bgmPlayer != null)
            bgmPlayer.stop();
          exitGame();
        }
      } else
      if(!paused && !pauseScreen && keyCode == KEY_STAR && state == 2 && !ducking)
      {
        System.out.println("timer cancel");
        cancelTimer();
        if(soundOn && bgmPlayer != null)
          bgmPlayer.stop();
        pauseScreen = true;
        paused = true;
        updateAndDraw(g);
        flushGraphics();
      } else
      if(pauseScreen && keyCode == KEY_STAR && state == 2)
      {
        startTimer();
        if(soundOn && bgmPlayer != null)
          bgmPlayer.start();
        paused = false;
        pauseScreen = false;
      } else
      if(keyCode == KEY_POUND && state == 2)
      {
        if(state == 2)
        {
          cancelTimer();
          if(soundOn && bgmPlayer != null)
            bgmPlayer.stop();
          pauseScreen = true;
          paused = true;
        }
        state = 10;
        repaint();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    switch(state)
    {
    case 2:
      // UP on levels above 5 starts a climb. On levels 3–4 the player hops to the upper row but
      // goes back if that overlaps the car on the same row. On levels 1–2 the player moves up one
      // lane, stopping at lane 0.
      if(key == UP && !paused)
      {
        if(level > 5)
        {
          movingUp = true;
          movingDown = false;
          return;
        }
        if(level > 2 && !attacking && !retreating && level != 5)
        {
          player.setPosition(player.getX(), groundY[0] - player.getHeight());
          if(player.collidesWith(car, true) && player.getY() == car.getY() && !attacking)
          {
            player.setPosition(player.getX(), groundY[1] - player.getHeight());
            return;
          }
        } else
        if(!attacking && !retreating && level != 5)
        {
          if(lane > 0)
            lane--;
          System.out.println("man postion changed" + lane);
          player.setPosition(player.getX(), laneY[lane] - player.getHeight());
          return;
        }
      } else
      if(key == DOWN && !paused)
      {
        if(level > 5)
        {
          movingDown = true;
          return;
        }
        // DOWN on levels 3 and up (except 5) moves to the lower row with the same car check. On
        // level 5 it swaps to the ducking image unless knocked down. On levels 1–2 it moves down
        // one lane, stopping at lane 3.
        if(level != 5 && level != 2 && level != 1 && !attacking && !retreating)
        {
          player.setPosition(player.getX(), groundY[1] - player.getHeight());
          if(player.collidesWith(car, true) && player.getY() == car.getY() && !attacking)
          {
            player.setPosition(player.getX(), groundY[0] - player.getHeight());
            return;
          }
        } else
        if(level == 5 && !knockedDown)
        {
          player.setImage(manImage2, manImage2.getWidth() / 4, manImage2.getHeight());
          ducking = true;
          return;
        }
        if(!attacking && !retreating && level < 3)
        {
          if(lane < 3)
            lane++;
          player.setPosition(player.getX(), laneY[lane] - player.getHeight());
          return;
        }
      } else
      if(key == RIGHT && !paused)
      {
        // On levels above 5, RIGHT holds a faster descent (fall speed 5) and sets retreating.
        if(level > 5)
        {
          retreating = true;
          fallSpeed = 5;
          movingUp = false;
          movingDown = true;
          return;
        }
        // On levels below 5, RIGHT ends a retreat only once scrolling has stopped, restoring the
        // running strip.
        if(scrollSpeed <= 0 && level < 5)
        {
          retreating = false;
          player.setImage(manImage1, manImage1.getWidth() / 4, manImage1.getHeight());
          return;
        }
      } else
      if(key == LEFT && !paused)
      {
        if(level > 5)
        {
          // On levels above 5, LEFT holds a faster climb (speed 8) and sets retreating.
          retreating = true;
          climbSpeed = 8;
          movingUp = true;
          movingDown = false;
          return;
        }
      } else
      if(key == FIRE && !attacking && !retreating && roadCrack.isVisible() && !paused && !showingInstructions)
      {
        attacking = true;
        try
        {
          startAttackAnimation(6);
          return;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      } else
      if(key == FIRE && tree != null && !attacking && !knockedDown && !paused && !showingInstructions)
      {
        attacking = true;
        try
        {
          startAttackAnimation(6);
          return;
        }
        catch(Exception e)
        {
          e.printStackTrace();
          return;
        }
      } else
      if(keyCode == KEY_NUM0 && !attacking && !exitPrompt && !pauseScreen)
        try
        {
          // Opening the overlay only sets the flag, and updateAndDraw pauses on the next frame;
          // closing it also clears paused so play resumes.
          if(!showingInstructions)
          {
            showingInstructions = true;
            break;
          }
          showingInstructions = false;
          paused = false;
          return;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      break;

    case 3:
      // FIRE or # on the sound screen returns to the menu; LEFT and RIGHT change the volume one
      // step (20 units) at a time.
      if(key == FIRE || keyCode == KEY_POUND)
      {
        state = 10;
        repaint();
      }
      if(key == LEFT)
      {
        if(volume > 0)
        {
          volume--;
          if(bgmVolume != null)
            bgmVolume.setLevel(volume * 20);
          if(menuVolume != null)
            menuVolume.setLevel(volume * 20);
        }
        // Reaching volume 0 turns sound off; RIGHT from 0 turns it on again at step 1, level 20.
        if(volume == 0)
          soundOn = false;
        state = 3;
        repaint();
        return;
      }
      if(key == RIGHT)
      {
        if(volume < 5)
        {
          soundOn = true;
          volume++;
          if(bgmVolume != null)
            bgmVolume.setLevel(volume * 20);
          if(menuVolume != null)
            menuVolume.setLevel(volume * 20);
        }
        state = 3;
        repaint();
        return;
      }
      break;

    case 4:
      // Help and about repaint continuously, so changing state is enough to show the menu again.
      if(key == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND)
      {
        state = 10;
        return;
      }
      break;

    case 5:
      if(key == FIRE || keyCode == KEY_POUND)
      {
        state = 10;
        return;
      }
      break;

    case 10:
      // UP wraps from the top entry to EXIT (6). The short menu's top is START (2), so 2 → 1 jumps
      // to 6; the full menu's top is CONTINUE, so 1 → 0 jumps to 6.
      if(key == UP)
      {
        menuMoving = true;
        menuSelection--;
        if(!paused && savedRecords.size() <= 0 || lives <= 0)
        {
          if(menuSelection < 2)
            menuSelection = 6;
        } else
        if(menuSelection <= 0)
          menuSelection = 6;
      }
      if(key == DOWN)
      {
        menuMoving = true;
        // DOWN from EXIT (6) wraps to START in the short menu or to CONTINUE in the full menu.
        if(!paused && savedRecords.size() <= 0 || lives <= 0)
        {
          if(menuSelection > 5)
            menuSelection = 2;
          else
            menuSelection++;
        } else
        if(menuSelection > 5)
          menuSelection = 1;
        else
          menuSelection++;
      }
      // The selection becomes the new state. START resets to level 1 with 7 lives, starts the
      // frame timer and restarts the music; the other choices are handled by paint.
      if(key == FIRE || keyCode == KEY_NUM5)
      {
        state = menuSelection;
        try
        {
          if(menuSelection == 2)
          {
            pauseScreen = false;
            level = 1;
            levelDisplay = 1;
            clearSprites();
            startTimer();
            if(soundOn && menuPlayer != null)
              menuPlayer.stop();
            if(bgmPlayer != null && soundOn)
            {
              bgmPlayer.stop();
              bgmPlayer.start();
            }
            lives = 7;
            resetLevel();
          }
          return;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
      break;
    }
  }

  /**
   * Runs the attack animation on a separate LayerAnimator, given this canvas and the number of
   * frames.
   */
  private void startAttackAnimation(int frameCount)
  {
    LayerAnimator animator = new LayerAnimator(this, frameCount);
    animator.start();
  }

  /**
   * Releasing a key clears the motion it started. On levels above 5, releasing any direction
   * returns the helicopter to falling and restores climb speed 4 and fall speed 3.
   */
  protected final void keyReleased(int keyCode)
  {
    int key = getGameAction(keyCode);
    switch(state)
    {
    case 2:
      if(key == UP)
      {
        movingUp = false;
        if(level > 5)
          movingDown = true;
      } else
      if(key == DOWN)
      {
        movingDown = false;
        if(level == 5 && !knockedDown)
        {
          player.setImage(manImage1, manImage1.getWidth() / 4, manImage1.getHeight());
          ducking = false;
        }
      } else
      if(key == LEFT)
      {
        if(level > 5)
        {
          retreating = false;
          climbSpeed = 4;
          movingUp = false;
          movingDown = true;
        }
      } else
      if(key == RIGHT && level > 5)
      {
        retreating = false;
        fallSpeed = 3;
        movingUp = false;
        movingDown = true;
        return;
      }
      break;

    case 10:
      break;
    }
  }

  /**
   * Each call creates a new Timer whose task first runs immediately and then every 100 ms.
   */
  private void startTimer()
  {
    System.out.println("timer start");
    timer = new Timer();
    timerTask = new GameTimerTask(this);
    timer.schedule(timerTask, 0L, 100L);
  }

  private void cancelTimer()
  {
    System.out.println("timer cancel");
    if(timer != null)
    {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Runs after each drawn frame, in this order: obstacles, game over, waves, fireball, health,
   * buildings, tree, knockdown, then level completion.
   */
  private void checkCollisions()
  {
    try
    {
      // Hitting the crack on level 3 or above while moving starts a retreat and pushes the crack
      // 20 px further left.
      if(level > 2 && player.collidesWith(roadCrack, true) && !retreating && scrollSpeed > 0 && !attacking)
      {
        retreating = true;
        roadCrack.move(-20, 0);
      } else
      if(player.collidesWith(car, true) && player.getY() == car.getY() && !attacking)
      {
        player.setPosition(car.getX() - car.getWidth() / 5, player.getY());
        scrollSpeed = 0;
      } else
      if((level == 3 || level == 4) && player.getX() < 50)
        player.setPosition(50, player.getY());
      // Touching any runner on the same row starts a retreat.
      if(runnerSprites != null && runnerSprites.size() > 0)
      {
        for(int i = 0; i < runnerSprites.size(); i++)
          if(player.collidesWith((Sprite)runnerSprites.elementAt(i), true) && player.getY() == ((Sprite)runnerSprites.elementAt(i)).getY() && !attacking)
            retreating = true;

      }
      // With no lives left, the frame is frozen, "game over" shows for two seconds and the menu
      // opens. lives ends at zero or below, so the menu shows its short form.
      if(lives <= 0)
      {
        paused = true;
        if(soundOn && bgmPlayer != null)
          bgmPlayer.stop();
        lives--;
        cancelTimer();
        updateAndDraw(getGraphics());
        Graphics g = getGraphics();
        Image gameOverImage = Image.createImage("/gameover.png");
        g.drawImage(gameOverImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        flushGraphics();
        Thread.sleep(2000L);
        clearSprites();
        state = 10;
        repaint();
      }
      // A wave reaching -width/10 costs one life, and the level restarts while any remain.
      if(waves != null && waves.getX() > -waves.getWidth() / 10)
      {
        lives--;
        if(lives > 0)
          retryLevel();
      } else
      if(fireball != null && player.collidesWith(fireball, true))
      {
        health--;
        if(fireball != null)
          fireball.setVisible(false);
      }
      if(health <= 0)
      {
        lives--;
        if(lives > 0)
          retryLevel();
      }
      // A fireball that hits a building is hidden, and while scrolling it respawns above the
      // screen at a new random x.
      if(building != null && fireball != null && fireball.collidesWith(building, true))
      {
        fireball.setVisible(false);
        if(scrollSpeed > 0)
          fireball.setPosition(getWidth() / 3 + Math.abs(random.nextInt() % getWidth() / 2), -fireball.getHeight());
      } else
      if(building != null && player.collidesWith(building, true))
      {
        System.out.println("buiding collided");
        health--;
        System.out.println("the fire life is" + health);
      } else
      if(tree != null && tree.collidesWith(player, true))
        if(tree.getFrame() == 0 && !attacking)
        {
          lives--;
          player.setImage(stopManImage, stopManImage.getWidth() / 2, stopManImage.getHeight());
          knockedDown = true;
        } else
        if(tree.getFrame() == 1 && !ducking)
        {
          lives--;
          player.setImage(stopManImage, stopManImage.getWidth() / 2, stopManImage.getHeight());
          knockedDown = true;
        }
      // A knocked-down player falls 10 px per frame to the bottom, then slides left 5 px per
      // frame, and the level restarts once the player is fully off screen.
      if(knockedDown)
      {
        scrollSpeed = 0;
        tree.setVisible(false);
        if(player.getY() < getHeight() - player.getHeight())
          player.move(0, 10);
        else
          player.move(-5, 0);
        if(player.getX() < -player.getWidth())
          retryLevel();
      }
      // The level is complete after more than 20 background wraps.
      if(distanceCovered <= 20)
        return;
      // For example, level 1 becomes 2 and then 3 while the displayed number goes 1 → 2; level 3
      // becomes 5 while the display goes 2 → 3.
      level++;
      levelDisplay++;
      // Levels 2 and 4 are skipped
      if(level == 2)
        level = 3;
      if(level == 4)
        level = 5;
      if(soundOn && bgmPlayer != null)
        bgmPlayer.stop();
      // Passing level 8 shows the completion image for five seconds, resets to level 1 and returns
      // to the menu.
      if(level >= 9)
      {
        menuSelection = 2;
        level = 1;
        levelDisplay = 1;
        paused = true;
        updateAndDraw(getGraphics());
        Graphics g = getGraphics();
        Image gameComImage = Image.createImage("/gamecom.png");
        g.drawImage(gameComImage, 0, 0, 0);
        flushGraphics();
        Thread.sleep(5000L);
        clearSprites();
        paused = false;
        cancelTimer();
        state = 10;
        repaint();
        return;
      }
      // Otherwise "level complete" shows for two seconds and the next level is built.
      paused = true;
      updateAndDraw(getGraphics());
      Graphics g = getGraphics();
      Image levelCompImage = Image.createImage("/levelcomp.png");
      g.drawImage(levelCompImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      flushGraphics();
      Thread.sleep(2000L);
      clearSprites();
      resetLevel();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Restarts the current level after a two-second "try again" image. The instruction overlay is
   * cleared so the retry starts at once.
   */
  private void retryLevel()
  {
    try
    {
      paused = true;
      if(soundOn && bgmPlayer != null)
        bgmPlayer.stop();
      updateAndDraw(getGraphics());
      Graphics g = getGraphics();
      Image tryAgainImage = Image.createImage("/tryagain.png");
      g.drawImage(tryAgainImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      flushGraphics();
      Thread.sleep(2000L);
      clearSprites();
      resetLevel();
      showingInstructions = false;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Drops every sprite reference and the layer manager, so resetLevel must run before the next
   * game frame. Emptying savedRecords makes the menu show CONTINUE afterwards only if a game is
   * paused.
   */
  private void clearSprites()
  {
    background1 = null;
    background2 = null;
    player = null;
    roadCrack = null;
    car = null;
    if(waves != null)
      waves = null;
    if(fireball != null)
      fireball = null;
    if(building != null)
      building = null;
    if(rain1 != null)
    {
      rain1 = null;
      rain2 = null;
    }
    if(tree != null)
      tree = null;
    if(runner != null)
      runner = null;
    if(runnerSprites != null && runnerSprites.size() > 0)
    {
      runnerSprites.removeAllElements();
      runnerSprites = null;
    }
    if(savedRecords != null)
      savedRecords.removeAllElements();
    layers = null;
  }

  /**
   * Gives other classes in the package access to this canvas's off-screen Graphics.
   */
  static Graphics graphicsOf(RunnerCanvas canvas)
  {
    return canvas.getGraphics();
  }

}
