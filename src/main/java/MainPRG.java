/*
 * A MIDlet car racing game in which all game logic runs on one worker thread. The constructor
 * builds the strings, the controller and the canvas, then starts that thread. run() initializes
 * once and then loops the main menu. Starting a game calls runStage, which sets up six cars and
 * the track sprites for each race, runs runRaceLoop until the player finishes or the game ends,
 * then shows results and moves to the next stage. Each race frame scrolls and draws the road, then
 * moves and draws the cars in updateCar, then draws lights, weather, warnings and the HUD,
 * resolves collisions and reads input. All this state is shared through fields: cars[1] is the
 * player, cars[2..6] are traffic and rivals, and road rows 1..13 hold the track with row 1 as the
 * newest row at the top.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * 赛车游戏主类：主菜单、帮助/关于画面、关卡循环、比赛主循环与结果画面。
 *
 * 操作说明：
 *  - 2键  - 加速
 *  - 8键  - 刹车
 *  - 4键  - 左转
 *  - 6键  - 右转
 *  - 7键  - 车灯
 *  - 左键 - 确认
 *  - 右键 - 退出
 */

public class MainPRG extends MIDlet implements Runnable, AppHost {

  //-----------------Engine--------------------------------------

  //游戏控制器 - 处理游戏激活

  private AppController engine;

  public String statusText = "";

  public String hintText = "";

  /**
   * Set to true when a game is started from the main menu.
   */
  public static boolean loading = false;

  private Display display;

  /**
   * Every draw, key test, sprite load and random number in this class goes through this canvas.
   */
  public SpriteGameCanvas gfx;

  public int counter = 0;

  /**
   * runRaceLoop opens the pause menu on any frame where this is true. Choosing resume or return in
   * that menu clears it again.
   */
  public static boolean paused = false;

  //flashing：车灯正在闪烁；night：夜间模式（车灯照明遮罩）
  public boolean flashing = true, atFinish = false, night = false, raining = false, snowing = false;

  /**
   * Created when the field is initialized and started by the constructor. The menu, every race and
   * every result screen run on this thread, not on the UI thread.
   */
  public Thread workerThread = new Thread(this);

  //blinkTimer：车灯闪烁计时
  public int tickCount = 0, blinkTimer = 0;

  /**
   * These have 52 slots but only indexes 1..50 are filled by initSnowflakes, and drawWeather moves
   * only 1..25. Slot 0 is never used.
   */
  public int[] flakeX = new int[52], flakeY = new int[52];

  /**
   * Subtracted from every car's depth in updateCar, so it moves all cars up the screen by
   * cameraY/100 pixels.
   */
  public int cameraY;
  //相机Y位置

  public int tankerCount = 0;
  //已出现的加油车数量

  public int rivalCount = 0;
  //对手车出现计数

  public static int stage = 0;
  //当前组内的赛道序号 (0..4)

  public int laps = 0;
  //已完成的比赛数

  public static int gameState = 0;
  //游戏状态：0=进行中，1=结束

  public int gameOverTimer = 0, waitTimer = 0, raceDistance = 300000, stageOffset = 0,
      pieceLeft = 0, pieceRight = 0, pieceCenter = 0, raceTime = 0, introAnimActive = 0, frameCount = 0,
      leftSignGap = 0, rightSignGap = 0, readyTimer = 0, raceReady = 0, curveType = 0,
      straightLen = 50, curveLen = 0, curveWarning = 0,
      baseSpriteId = 40, // 路面精灵 ID
  carBaseSpriteId = 70, // 汽车精灵 ID
  resBase = 10, // 游戏资源精灵 ID
  totalCars = 0, totalNPCCars = 0;

  //-----------------Game--------------------------------------

  public RoadSegment[] road = new RoadSegment[30];

  /**
   * Only slots 0..13 are created, in initGame. Racing, collisions and blocking checks use slots
   * 1..6, and car sprites are loaded for 1..totalCars.
   */
  public static CarState[] cars = new CarState[50];

  public static MainPRG instance;
  /**
   * Filled from StringTable in the constructor. The AppHost getters read entries 1..4 from it.
   */
  public static String[] strings;
  /**
   * run() calls initGame only while this is 0. shutdown sets it to 100.
   */
  public int initState = 0;  //初始化状态：0=尚未初始化
  /**
   * Ends the main menu loop in run(). After that the thread fades out and calls notifyDestroyed.
   */
  public static boolean exitRequested;

  public static boolean soundMuted = false;

  //-----------------Game--------------------------------------

  public void run() {
    // Initialization runs here on the worker thread, not in the constructor, so the loading screen
    // can be drawn while the sprites load.
    if (initState == 0) initGame();

    {
      // activeIdx runs 1..4 (start, about, help, exit). itemCount is the upper bound of activeIdx,
      // and left and right step without wrapping.
      int activeIdx = 1, itemCount = 4, lineHeight = SpriteGameCanvas.screenHeight / 12, textTop = gfx.centerY >> 2, w = gfx.centerX;
      // Each pass of this loop is one menu frame: draw, read keys, act, flush and throttle.
      while (exitRequested == false) {

        {
          gfx.clearScreen();

          // resBase holds the "/loading" image while the menu is shown. It is released when a game
          // starts and reloaded afterwards.
          gfx.drawSprite(resBase + 0, gfx.centerX, gfx.centerY - 10, gfx.anchorBottomCenter);

          gfx.g.setColor(0xcfc06);

          if (activeIdx == 1) {
            gfx.drawText(1, w, textTop + lineHeight * 7, "开始", 0);  //开始游戏
          } else if (activeIdx == 2) {
            gfx.drawText(1, w, textTop + lineHeight * 7, "关于", 0);
          } else if (activeIdx == 3) {
            gfx.drawText(1, w, textTop + lineHeight * 7, "帮助", 0);
          } else if (activeIdx == 4) {
            gfx.drawText(1, w, textTop + lineHeight * 7, "退出", 0);
          }

          gfx.drawConfirmButton();

          if (activeIdx > 1) {
            gfx.drawCursor(30, textTop + lineHeight * 7, true);
          }

          if (activeIdx < itemCount) {
            gfx.drawCursor(SpriteGameCanvas.screenWidth - 30, textTop + lineHeight * 7, false);
          }

          // clearKey consumes the press, so one press moves the selection one item even though the
          // loop tests the key every frame.
          if (gfx.isKeyHeld(gfx.keyLeft)) {
            gfx.clearKey(gfx.keyLeft);
            if (activeIdx > 1) {
              activeIdx--;
            }
          }

          if (gfx.isKeyHeld(gfx.keyRight)) {
            gfx.clearKey(gfx.keyRight);
            if (activeIdx < itemCount) {
              activeIdx++;
            }
          }

          // clearSoftKeys stops the same press from also being seen by the screen that opens next.
          if (gfx.anyActionPressed()) {
            gfx.clearSoftKeys();

            if (activeIdx == 2) {
              showAbout();
            } else if (activeIdx == 3) {
              showHelp();
            } else if (activeIdx == 1) {
              // When the controller reports isActivated, choosing start calls engine.activate()
              // and no race runs. Otherwise a full game starts.
              if (engine.isActivated()) {
                engine.activate();
              } else {
                loading = true;
                SpriteGameCanvas.startFlag = true;

                // The title image is dropped and collected before runStage loads the track and car
                // sprites, and it is loaded again once the game returns.
                gfx.sprites[resBase] = null;
                System.gc();

                //游戏开始
                runStage();

                gfx.showTransition(1, 0, 0, 0, "");

                gfx.sprites[resBase] = null;
                System.gc();
                gfx.loadSprite(resBase, "/loading");

                // Resets the frame limiter so the time spent in the game is not counted against
                // the first menu frame.
                gfx.resetTimer();
              }

            } else if (activeIdx == 4) {
              exitRequested = true;
            }

          }

          //刷新输出.
          gfx.flushScreen();

          //限制速度.
          gfx.limitFrameRate(100);
        }}

        //游戏完成.
        gfx.showTransition(1, 0, 0, 0, "");
        // Reached only after exitRequested is set by the exit item.
        notifyDestroyed();}

    }public MainPRG() {
    // instance is set first so other code can reach this MIDlet through the static field. The
    // block below creates the canvas and controller and starts the worker thread, which does the
    // rest.
    instance = this;

    if (gfx == null) {
      strings = StringTable.getStrings();

      //初始化游戏控制器...

      engine = new AppController(this);

      //初始化渲染器...
      gfx = new SpriteGameCanvas();

      // The display is kept so that startApp, pauseApp and shutdown can switch the current screen.
      display = Display.getDisplay(this);

      gfx.checkRegistration("002");

      //开始线程...

      workerThread.start();
    }}

  public void pauseApp() {
    // Pausing removes the canvas from the screen. startApp shows it again.
    display.setCurrent(null);
  }

  public void startApp() {
    display.setCurrent(gfx);}public void shutdown() {
    paused = false;
    // A non-zero initState means run() will not call initGame.
    initState = 100;
    display.setCurrent(gfx);}

  /* AppHost 接口实现 */

  public MIDlet getMidlet() {
    return this;}

  /**
   * The AppHost metadata comes from the string table, except for the homepage, which is the fixed
   * text "1".
   */
  public String getVersion() {
    return strings[2];}public String getHomepage() {
    return "1";}public String getTitle() {
    return strings[3];}public String getVendor() {
    return strings[1];}public String getDescription() {
    return strings[4];}public void destroyApp(boolean unconditional) {
    notifyDestroyed(); }public void initGame() {
    // Full-screen mode is set, and the screen repainted and the thread yielded, before the canvas
    // width and height are read for setScreenSize further down.
    gfx.setFullScreenMode(true);

    gfx.repaint();

    Thread.yield();

    // Rows 0..20 are created; drawRoad and resetRoad use rows 1..13.
    for (int g = 0; g <= 20; g++) {
      // Rows 0..20 exist so that the scroll in drawRoad can copy into row 13 without a null.
      road[g] = new RoadSegment();
    }

    // Slot 0 is created here. Slots 1..totalCars are created after the sprites have loaded.
    cars[0] = new CarState();

    gfx.checkRegistration("002");

    //屏幕大小.
    gfx.setScreenSize(gfx.getWidth(), gfx.getHeight());

    gfx.initTrigTables();

    gfx.initEntryTable();

    gfx.runLanguageMenu(gfx.selectedLanguage);

    //暂停提示.

    gfx.hintPause = "Pause";

    //预加载图形.
    gfx.loadSprite(2, "/loading");          // 进度条图像.
    //调整Y方向轴.
    int camYAdjustBase = gfx.getHeight();
    // Extra canvas height beyond screenHeight becomes a camera offset. For example, a height of
    // 320 with screenHeight 300 gives 1400, which raises every car by 14 pixels.
    cameraY = 70 * (camYAdjustBase - SpriteGameCanvas.screenHeight);
    if (cameraY < 0) cameraY = 0;//validate not < 0
    //设置进度条.
    gfx.progressMax = 20;
    gfx.progress = 0;
    gfx.drawLoadingScreen();

    gfx.loadingFrame = 0;

    gfx.drawLoadingScreen();

    // pieceLeft, pieceRight and pieceCenter hold the road edges at the start of the current piece,
    // for the curve warning in updateRoad.
    pieceLeft = road[1].left;
    pieceRight = road[1].right;
    pieceCenter = road[1].center;

    // Set to 13 here so that all 13 car slots are created below and runStage's first sprite loop
    // loads 13 cars. runStage then sets it to 4 + laps for each race.
    totalCars = 13;
    totalNPCCars = 3;

    gfx.drawLoadingScreen();
    gfx.loadSprite(1, "/sound");

    gfx.loadSprite(resBase + 0, "/loading");
    gfx.drawLoadingScreen();
    // resBase+1..3 are drawn by drawCurveWarning with curveWarning as the offset.
    gfx.loadSprite(resBase + 1, "/CartR_01");
    gfx.loadSprite(resBase + 2, "/CartL_01");
    gfx.drawLoadingScreen();
    gfx.loadSprite(resBase + 3, "/CartS_01");
    gfx.loadSprite(resBase + 4, "/Distance");
    gfx.drawLoadingScreen();
    gfx.loadSprite(resBase + 5, "/kmh");
    gfx.loadSprite(resBase + 6, "/Fuel");
    gfx.drawLoadingScreen();
    gfx.loadSprite(resBase + 7, "/RoadSign");
    gfx.loadSprite(resBase + 9, "/fari");
    gfx.drawLoadingScreen();
    // resBase+10 is the crash image. resBase+11..18 are the eight spin frames that updateCar picks
    // from spinTimer/10.
    gfx.loadSprite(resBase + 10, "/cars_01_crash");
    gfx.loadSprite(resBase + 11, "/cars_01_R30");
    gfx.drawLoadingScreen();
    gfx.loadSprite(resBase + 12, "/cars_01_R60");
    gfx.loadSprite(resBase + 13, "/cars_01_R120");
    gfx.drawLoadingScreen();
    gfx.loadSprite(resBase + 14, "/cars_01_R150");
    gfx.loadSprite(resBase + 15, "/cars_01_R210");
    gfx.drawLoadingScreen();
    gfx.loadSprite(resBase + 16, "/cars_01_R245");
    gfx.loadSprite(resBase + 17, "/cars_01_R300");
    gfx.loadSprite(resBase + 18, "/cars_01_R330");
    gfx.drawLoadingScreen();

    // resBase+20 and +21 are drawn by drawWeather for rain and snow.
    gfx.loadSprite(resBase + 20, "/goccia");
    gfx.loadSprite(resBase + 21, "/fiocco");
    gfx.drawLoadingScreen();

    // 游戏资源
    gfx.loadSprite(resBase + 22, "/fari2");
    gfx.loadSprite(resBase + 23, "/Flag");

    gfx.drawLoadingScreen();
    gfx.loadSprite(resBase + 24, "/final");

    gfx.drawLoadingScreen();

    //初始化降雪.

    initSnowflakes();

    //初始化汽车.
    for (int i = 1; i <= totalCars; i++) {
      cars[i] = new CarState();
    }

    boolean trial = false;

    //检查注册...

    gfx.visible = !trial | trial & gfx.hasRecord();

    // With trial false, visible is true. hasRecord() is still called because single | and &
    // evaluate both sides. visible later decides, after each race, whether the game continues and
    // which game-over text showResults draws.
    if (!gfx.visible) {
      gfx.showRegistrationCode();
    }

    //渐入.

    gfx.showTransition(1, 0, 0, 0, "");
    // The timer is reset after the long load so the first menu frame is not throttled by load
    // time.
    gfx.resetTimer();
    //清除图像
    gfx.clearScreen();

  }

  private void showHelp() {
    // The screen fades out, then help text is redrawn each frame until any action key is pressed.
    gfx.showTransition(1, 0, 0, 0, "");
    gfx.clearScreen();

    boolean exitHelp = false;

    // lineHeight splits the screen into 12 text rows, and textTop starts one sixteenth of the way
    // down from the centre.
    int lineHeight = SpriteGameCanvas.screenHeight / 12, textTop = gfx.centerY >> 4;

    while (exitHelp == false) {
      gfx.clearScreen();

      gfx.g.setColor(0xffffff);

      gfx.drawText(1, 2, textTop + lineHeight * 1, "2键:加速4键:左转", 1);

      gfx.drawText(1, 2, textTop + lineHeight * 2, "6键:右转8键:刹车", 1);

      gfx.drawText(1, 2, textTop + lineHeight * 3, "7键:车灯", 1);

      gfx.drawText(1, 2, textTop + lineHeight * 4, "左键确认", 1);
      // Rows 7..9 describe spin recovery: steering in the same direction as the spin cancels it,
      // which handleInput implements.
      gfx.drawText(1, 2, textTop + lineHeight * 5, "右键退出", 1);

      gfx.drawText(1, 2, textTop + lineHeight * 7, "如果车辆出现侧滑", 1);
      gfx.drawText(1, 2, textTop + lineHeight * 8, "按与侧滑同方向的", 1);
      gfx.drawText(1, 2, textTop + lineHeight * 9, "方向键可摆脱侧滑.", 1);
      gfx.drawText(1, SpriteGameCanvas.screenWidth - 2, textTop + lineHeight * 11, "退出", -1);
      if (gfx.anyActionPressed()) {
        gfx.clearSoftKeys();
        exitHelp = true;

        System.out.println("Exit>>>  Help()");

      }

      gfx.flushScreen();

      gfx.limitFrameRate(100);

      System.gc();


    } //while 结束
  }

  //游戏组件关于

  private void showAbout() {
    // Same pattern as showHelp: fade out, redraw the fixed text each frame, and leave on any
    // action key.
    gfx.showTransition(1, 0, 0, 0, "");

    boolean exitAbout = false;
    gfx.clearScreen();

    int lineHeight = SpriteGameCanvas.screenHeight / 12, textTop = gfx.centerY >> 4;

    while (exitAbout == false) {
      gfx.clearScreen();

      gfx.g.setColor(0xffffff);

      gfx.drawText(1, 2, textTop + lineHeight * 1, "公司名称:", 1);

      gfx.drawText(1, 2, textTop + lineHeight * 2, "示例游戏", 1);

      gfx.drawText(1, 2, textTop + lineHeight * 3, "开发工作室", 1);

      gfx.drawText(1, 2, textTop + lineHeight * 4, "客服电话:", 1);
      gfx.drawText(1, 2, textTop + lineHeight * 5, "000-00000000", 1);

      gfx.drawText(1, 2, textTop + lineHeight * 7, "客服邮箱:", 1);
      gfx.drawText(1, 2, textTop + lineHeight * 8, "support@mail.example", 1);

      gfx.drawText(1, SpriteGameCanvas.screenWidth - 2, textTop + lineHeight * 11, "退出", -1);
      if (gfx.anyActionPressed()) {
        gfx.clearSoftKeys();
        exitAbout = true;

        System.out.println("Exit>>> About()");

      }

      gfx.flushScreen();

      gfx.limitFrameRate(100);

      System.gc();


    } //while 结束
  }

  //方法：时间格式 (分:秒:百分秒)

  public String formatTime(int raceTime) {
    // raceTime is in milliseconds. For example, 83456 gives 1 minute, a rest of 23456, 23 seconds
    // and 456/10 = 45 hundredths, so the result is "01:23:45". Each part is zero-padded to two
    // digits, and minutes of 100 or more print as three digits.
    int minutes = raceTime / 60000;
    int rest = raceTime - minutes * 60000;
    int seconds = rest / 1000;
    int hundredths = (rest - seconds * 1000);
    hundredths /= 10;

    String minuteText = "0", secondText = "0", hundredthText = "0";
    if (minutes < 10) {
      minuteText = "0" + minutes;
    } else {
      minuteText = "" + minutes;
    }
    if (seconds < 10) {
      secondText = "0" + seconds;
    } else {
      secondText = "" + seconds;
    }
    if (hundredths < 10) {
      hundredthText = "0" + hundredths;
    } else {
      hundredthText = "" + hundredths;
    }



    minuteText = minuteText + ":" + secondText + ":" + hundredthText;

    return minuteText;
  }

  public void showResults() {
    // resultsCounter counts frames after the car stops and reveals the lines one at a time: the
    // time or game-over text after 10 frames, the score after 50 and the countdown after 100.
    int resultsCounter = 0;
    boolean exitResults = false;

    //初始化位置：从起始位置向上移动到目标位置
    int carY = SpriteGameCanvas.screenHeight - SpriteGameCanvas.screenHeight * stage / 5;
    // The car sprite starts at the bottom of the stage's fifth of the screen and stops a share of
    // that fifth equal to the player's progress. For example, with screenHeight 300, stage 2 and
    // position 1500000 of 3000000, it climbs from 180 to 150.
    int carStopY = carY - SpriteGameCanvas.screenHeight * cars[1].position / raceDistance / 5;

    gfx.showTransition(1, 0, 0, 0, "");

    gfx.progress = 0;

    //释放赛道与汽车图像.

    gfx.sprites[baseSpriteId + 0] = null;
    // The road, grass and roadside object sprites of the finished stage are freed. runStage loads
    // the next stage's set before the next race.
    gfx.sprites[baseSpriteId + 1] = null;
    gfx.sprites[baseSpriteId + 2] = null;
    gfx.sprites[baseSpriteId + 10] = null;
    gfx.sprites[baseSpriteId + 11] = null;
    gfx.sprites[baseSpriteId + 12] = null;

    // Cars 2..totalCars are freed, but car 1's sprite is kept because it is drawn on this screen.
    for (int i = 2; i <= totalCars; i++) {

      // Car i uses sprite carBaseSpriteId + 2(i-1) and its shadow uses the next index. For
      // example, car 3 uses 74 and 75.
      gfx.sprites[carBaseSpriteId + 0 + ((i - 1) << 1)] = null;
      gfx.sprites[carBaseSpriteId + 1 + ((i - 1) << 1)] = null;
    }

    //再加载.

    gfx.sprites[resBase] = null;
    System.gc();

    Thread.yield();

    // The result image goes into the resBase slot, which is cleared first so that only one large
    // image is held at a time.
    gfx.loadSprite(resBase, "/final");

    gfx.resetTimer();

    while (exitResults == false) {

      {
        // The screen is cleared only when the result image is shorter than the screen.
        int extraHeight = gfx.getSpriteHeight(resBase) - SpriteGameCanvas.screenHeight;
        if (extraHeight < 0) gfx.clearScreen();

        gfx.drawSprite(resBase, gfx.centerX, 10, gfx.anchorTopCenter);

        gfx.drawSprite(carBaseSpriteId + 0, gfx.centerX, carY - 67, gfx.anchorCenter);

        // The car climbs 2 pixels per frame. The text sequence starts only after it reaches
        // carStopY.
        if (carY > carStopY) {
          carY -= 2;
        } else {

          resultsCounter++;
          // On this screen frameCount wraps after 10, so text gated on frameCount > 5 blinks at
          // about half duty.
          frameCount++;
          if (frameCount > 10) frameCount = 0;

          gfx.drawSprite(resBase + 23, gfx.centerX, gfx.centerY, gfx.anchorCenter);

          gfx.g.setColor(255, 255, 255);
          if (resultsCounter > 10) {
            // gameState above 0 means the game ended, through fuel, the pause menu or the last
            // race. Otherwise the race time is shown.
            if (gameState > 0) {
              if (frameCount > 5) {
                if (gfx.visible)
                gfx.drawText(1, gfx.centerX, gfx.centerY >> 1, gfx.strings[11], 0);
                else
                gfx.drawText(1, gfx.centerX, gfx.centerY >> 1, gfx.strings[12], 0);
              }
            } else {
              gfx.drawText(1, gfx.centerX, gfx.centerY >> 1, gfx.strings[13] + " " + formatTime(raceTime), 0);
            }

          }

          if (resultsCounter > 50) {
            gfx.drawText(1, gfx.centerX, gfx.centerY - 10, gfx.strings[14] + " " + cars[1].score, 0);
          }

          if (resultsCounter > 100) {
            // After a finished race the countdown line blinks with one string prefix. Otherwise it
            // shows steadily with another prefix.
            if (cars[1].finished) {

              if (frameCount > 5) {
                gfx.drawText(1, gfx.centerX, gfx.centerY + 10, gfx.strings[15]
                             + cars[1].countdown, 0);

              }
            } else {
              gfx.drawText(1, gfx.centerX, gfx.centerY + 10, gfx.strings[16] + cars[1].countdown, 0);

            }
          }
        }

        gfx.drawText(1, 2, SpriteGameCanvas.screenHeight - 20, "继续", 1);

        gfx.flushScreen();

        gfx.limitFrameRate(100);

        // Any action key leaves the screen, even while the car is still climbing.
        if (gfx.anyActionPressed()) {
          exitResults = true;
          gfx.clearSoftKeys();
        }
      }} //while 结束
  }

  //--------------------------------

  //方法：复位道路段

  public void resetRoad() {

    // Rows 1..12 get the same values that curveType 0 steers toward, so every race starts on
    // straight road. Row 13 is filled by the first scroll.
    for (int i = 12; i > 0; i--) {

      road[i].left = -5000;
      road[i].right = 5000;
      road[i].center = 2000;

      road[i].rightOffset = 0;
      road[i].leftOffset = 0;

      road[i].leftSign = 0;
      road[i].rightSign = 0;
    }

  }

  //------------------------------

  // 运行关卡

  public boolean runStage() {
    // Starts a new game: stage, laps, countdown and score are reset once here. Then each pass of
    // the loop below is one race.
    boolean raceOver = false;
    {
      gameState = 0;
      gameOverTimer = 0;

      stage = 0;
      laps = 0;
      //倒计时次数为 30.

      cars[1].countdown = 30;

      // The score accumulates across every race of the game because resetCar does not touch it.
      cars[1].score = 0;

      // 主程序循环

      while (raceOver == false) {

        //-----------按车编号加载汽车图像

        for (int i = 1; i <= totalCars; i++) {

          // Sprite names are zero-padded below 10, so car 3 loads "/cars_03" and car 12 loads
          // "/cars_12". Every car shares the same shadow image. totalCars here is the value left
          // by initGame or by the previous race, because it is recomputed further down.
          if (i < 10) {
            //准备车与车影

            System.out.println(" rolecar   " + (carBaseSpriteId + 0 + ((i - 1) << 1)));

            gfx.loadSprite(carBaseSpriteId + 0 + ((i - 1) << 1), "/cars_0" + i + "");

            gfx.loadSprite(carBaseSpriteId + 1 + ((i - 1) << 1), "/cars_01_shw");

            gfx.drawLoadingScreen();

          } else {

            gfx.loadSprite(carBaseSpriteId + 0 + ((i - 1) << 1), "/cars_" + i + "");

            gfx.loadSprite(carBaseSpriteId + 1 + ((i - 1) << 1), "/cars_01_shw");

            gfx.drawLoadingScreen();
          }

          // This model number is overwritten by the setup below for cars 1..6.
          cars[i].model = i;

          gfx.drawLoadingScreen();

        }

        //载入道路与草地

        gfx.loadSprite(baseSpriteId + 0, "/Road_" + stage + "1");
        // Names join the stage with a fixed digit. For example, stage 2 gives "/Road_21",
        // "/GrsR_21" and "/GrsL_21", and the objects "/obj_21" and "/obj_22" at baseSpriteId+10
        // and +11, which drawCarLights uses for sign values 1 and 2.
        gfx.loadSprite(baseSpriteId + 1, "/GrsR_" + stage + "1");
        gfx.loadSprite(baseSpriteId + 2, "/GrsL_" + stage + "1");

        gfx.drawLoadingScreen();

        gfx.loadSprite(baseSpriteId + 10, "/obj_" + stage + "1");
        gfx.loadSprite(baseSpriteId + 11, "/obj_" + stage + "2");

        //-----------赛道设定----------------------------------------
        resetCar(1);
        // The player starts at position 0 instead of resetCar's 50000. Cars 2..6 start in pairs at
        // 0, 6000 and 12000 on alternate sides, with lateral ±2500, model 6 and target speeds from
        // 2800 to 3000.
        cars[1].lateral = 2500;                                         //玩家汽车的初始位置
        cars[1].position = 0;
        cars[1].targetSpeed = 2600;
        cars[1].model = 1;
        cars[1].active = true;

        // rival car setup--------------------------------------------------------
        resetCar(2);

        cars[2].lateral = -2500;
        cars[2].position = 0;
        cars[2].targetSpeed = 2800;
        cars[2].model = 6;
        cars[2].active = true;

        resetCar(3);

        cars[3].lateral = 2500;
        cars[3].position = 6000;
        cars[3].targetSpeed = 2800;
        cars[3].model = 6;
        cars[3].active = true;
        // rival car setup--------------------------------

        resetCar(4);

        cars[4].lateral = -2500;
        cars[4].position = 6000;
        cars[4].targetSpeed = 2900;
        cars[4].model = 6;
        cars[4].active = true;

        resetCar(5);

        cars[5].lateral = 2500;
        cars[5].position = 12000;
        cars[5].targetSpeed = 2900;
        cars[5].model = 6;
        cars[5].active = true;

        resetCar(6);

        cars[6].lateral = -2500;
        cars[6].position = 12000;
        cars[6].targetSpeed = 3000;
        cars[6].model = 6;
        cars[6].active = true;

        //准备..........................................................

        readyTimer = 0;

        // With raceReady at 0 no car moves and no input is read until runRaceLoop has counted
        // readyTimer up to 70.
        raceReady = 0;
        tankerCount = 0;

        // Starting at 5 sets the first rival respawn threshold at 6/7 of the race. See the respawn
        // code in updateCar.
        rivalCount = 5;
        // Shows the countdown in the HUD for 20 counted frames at the start of the race.
        waitTimer = 20;

        // The number of usable traffic models grows by one per race. For example, laps 3 gives
        // totalCars 7, so respawned traffic models are drawn from randomInt(6) + 2.
        totalCars = 4 + laps;
        if (totalCars > 13) totalCars = 13;

        // Respawned slots stay active only when their index is at most totalNPCCars, so slots 4..6
        // drop out after their first respawn.
        totalNPCCars = 3;
        if (totalNPCCars > 6) totalNPCCars = 6;

        // Weather depends on the race count: snow at laps 3 and 13, night at 4, 7 and 11, and rain
        // at 2, 5 and 14.
        snowing = laps == 3 | laps == 13;
        night = laps == 4 | laps == 7 | laps == 11;
        raining = laps == 2 | laps == 5 | laps == 14;

        // Each finished race adds 100000. For example, laps 2 gives 3200000.
        raceDistance = 3000000 + laps * 100000;  //赛道长度随关卡增加

        atFinish = false;

        //重置道路.

        resetRoad();

        // 运行比赛循环.
        runRaceLoop();

        // Game over shows the results once and ends the game without advancing stage or laps.
        if (gameState > 0) {
          //显示结果.

          showResults();

          raceOver = true;
        }

        if (cars[1].finished) {
          //显示结果.

          showResults();

          // The game ends after the fifteenth finished race (laps goes past 14) or when visible is
          // false. A second results screen then shows the game-over state.
          laps++;

          //检查游戏结束
          if (laps > 14 | !gfx.visible) {
            gameState = 1;                                         //游戏结束

            showResults();
            raceOver = true;
          }

          //进入下一赛道...

          stage++;
          // Stages cycle 0..4. The countdown is restored to 30 only when the cycle wraps, so it
          // carries over across the five stages of a group, and the HUD shows laps/5 + 1 as the
          // group number.
          if (stage > 4) {
            stage = 0;

            //重置倒计时.

            cars[1].countdown = 30;

          }

        }
      }

      // Always returns true.
      return true;
    } //运行关卡

  }

  //------------------------------------------------------------
  //重置汽车.

  public void resetCar(int i) {

    // Resets motion, fuel, crash and spin state. distance, yielded, steerTimer, targetSpeed, score
    // and countdown are left unchanged. Callers overwrite position, model and lateral right
    // afterwards.
    cars[i].lateral = 0;                        //横向位置
    cars[i].depth = 0;                          //屏幕纵向位置
    cars[i].speed = 0;                          //速度
    cars[i].lateralSpeed = 0;                   //侧向速度
    cars[i].position = 50000;                   //赛道上的位置
    cars[i].lap = 0;
    cars[i].lapTime = 0;
    cars[i].model = 1;                          //赛车序号
    cars[i].fuel = 480000;                      //燃油量
    cars[i].crashPhase = 0;                     //撞车阶段
    cars[i].crashCount = 0;                     //撞车计时
    cars[i].spin = 0;                           //侧滑量
    cars[i].spinTimer = 0;                      //侧滑动画计时
    cars[i].finished = false;
    cars[i].active = true;

  }

  //-----------------------------------------------------------
  // 更新道路.

  public void updateRoad() {

    // Called once for each scrolled row, after drawRoad has copied row 1 down to row 2, so this
    // writes the new top row. straightLen counts the rows left in the current piece of road.
    int targetLeft = 0, targetRight = 0, targetCenter = 0;

    //------------------[偏离路面检测]-----------------------
    straightLen--; //当前路段长度递减
    // Cleared on every row so the warning disappears once the warning window of the piece has
    // passed.
    curveWarning = 0;
    // For the first 14 rows of each road piece, the new top row is compared with the edges saved
    // when the piece began (pieceLeft, pieceRight). A left edge moving inward sets 1, a right edge
    // moving inward sets 2, and both set 3. drawCurveWarning then shows sprite resBase +
    // curveWarning as a warning.
    if (straightLen > curveLen - 15)
    {
      if (pieceLeft < road[1].left) curveWarning = 1;

      if (pieceRight > road[1].right) curveWarning = 2;

      if ((pieceLeft < road[1].left) & (pieceRight > road[1].right)) curveWarning = 3;
    }

    // ----------------[ 新道路]------------------------

    if (straightLen <= 0) {
      // apply current data (copy)

      pieceLeft = road[1].left;
      // When a piece ends, its starting edges are saved for the warning check and a new curve type
      // and length are chosen. curveLen keeps the starting length so the warning window can be
      // measured from it.
      pieceRight = road[1].right;
      pieceCenter = road[1].center;

      //新转弯类型…

      curveType = gfx.randomInt(5);

      //计算道路参数...

      straightLen = 55 + gfx.randomInt(25);
      curveLen = straightLen;

    }

    //接近终点时道路变直

    if (cars[1].position > raceDistance - 100000) {
      // Within the last 100000 before raceDistance, every new row targets straight road.
      curveType = 0;
    }

    //-------------[ 曲线控制]----------------------

    if (curveType == 0) {
      // Each curve type sets the edge and centre values the top row drifts toward. Type 0 is
      // straight, types 1 and 2 widen the road, type 3 pulls the left edge in to -1500, and type 4
      // pulls the right edge in to 1500 and the centre to -1500.
      targetLeft = -5000;                //当前公路的左边界
      targetRight = 5000;                 //当前公路的右边界
      targetCenter = 2000;                 //当前公路的中心值
    }

    if (curveType == 1) {      //弯道类型（curveType）确定左、右、中心目标值
      targetLeft = -6500;
      targetRight = 7000;
      targetCenter = 4000;
    }

    if (curveType == 2) {
      targetLeft = -7000;
      targetRight = 6500;
      targetCenter = 3500;
    }

    if (curveType == 3) {
      targetLeft = -1500;
      targetRight = 5000;
      targetCenter = 2000;
    }

    if (curveType == 4) {
      targetLeft = -5000;
      targetRight = 1500;
      targetCenter = -1500;
    }

    //道路逐步趋向目标值： 左， 右， 居中
    road[1].left = road[1].left + 100 * gfx.sign(targetLeft - road[1].left);
    // Each value moves 100 per row toward its target, so reaching type 3's left edge from straight
    // (-5000 to -1500) takes 35 rows. A piece can end before its target is reached, so curves
    // blend into each other.
    road[1].right = road[1].right + 100 * gfx.sign(targetRight - road[1].right);
    road[1].center = road[1].center + 100 * gfx.sign(targetCenter - road[1].center);

    //--------[ 公路标志]---------------------

    road[1].leftSign = 0;
    if (leftSignGap <= 0) {             //间隔随机生成左侧标志 (0..2)
      road[1].leftSign = gfx.randomInt(3);
      // After a sign row, the next sign on this side waits randomInt(3) + 2 rows, so signs never
      // come on consecutive rows.
      leftSignGap = gfx.randomInt(3) + 2;
    } else {
      leftSignGap--;
    }

    road[1].rightSign = 0;
    if (rightSignGap <= 0) {
      road[1].rightSign = gfx.randomInt(3);
      rightSignGap = gfx.randomInt(3) + 2;
    } else {
      rightSignGap--;
    }

    // The offsets are the edges in screen pixels, which drawCarLights uses to place signs beside
    // the road.
    road[1].rightOffset = road[1].right / 100;
    road[1].leftOffset = road[1].left / 100;

  }

  //---------------[偏离路面警告]---------------------------------------

  public void drawCurveWarning() {
    // Gated on frameCount > 2, so in the race loop, where frameCount runs 0..5, the warning shows
    // on 3 of every 6 frames.
    if (curveWarning != 0 & frameCount > 2) {
      gfx.drawSprite(resBase + curveWarning, gfx.centerX, gfx.centerY >> 1, gfx.anchorCenter);
    }
  }

  /////////////////////////////////////////////////////////////////////////////////
  // 初始化雪花的位置.

  public void initSnowflakes() {

    // Random positions cover the whole canvas. drawWeather then moves only flakes 1..25.
    for (int i = 1; i <= 50; i++) {
      flakeX[i] = gfx.randomInt(gfx.getWidth());
      flakeY[i] = gfx.randomInt(gfx.getHeight());
    }

  }

  /////////////////////////////////////////////////////////////////////////////
  // 绘制天气。

  public void drawWeather() {
    //雨
    //--
    if (raining) {

      // Rain keeps no state: 25 drops are placed at new random points every frame.
      for (int i = 1; i <= 25; i++) {
        gfx.drawSprite(resBase + 20, gfx.randomInt(SpriteGameCanvas.screenWidth), gfx.randomInt(SpriteGameCanvas.screenHeight), gfx.anchorCenter);
      }

    }

    //snow
    //----
    if (snowing) {

      for (int i = 1; i <= 25; i++) {
        // Flakes drift right by a small random step and fall faster with speed. At player speed
        // 2600 they drop 26 pixels plus the random step per frame. A flake leaving the right or
        // bottom edge wraps to 0 on that axis.
        flakeX[i] += gfx.randomInt(3);
        flakeY[i] += gfx.randomInt(3) + (cars[1].speed / 100);

        if (flakeX[i] > SpriteGameCanvas.screenWidth) flakeX[i] = 0;
        if (flakeY[i] > SpriteGameCanvas.screenHeight) flakeY[i] = 0;

        gfx.drawSprite(resBase + 21, flakeX[i], flakeY[i], gfx.anchorCenter);
      }

    }

  }

  /////////////////////////////////////////////////////////////////////////////
  // 绘制路标与夜间车灯照明

  public void drawCarLights() {

    // The same sub-row offset as drawRoad, so signs stay aligned with the road rows while they
    // scroll.
    int rowShift = cars[1].distance / 100;

    //绘制道路标志

    for (int i = 1; i <= 12; i++) {
      if (road[i].leftSign != 0) {
        // The left sign is shifted half its width further left so it sits outside the left edge.
        // The right sign is shifted outward in the same way. Rows start at (i - 3) × 21, so rows 1
        // and 2 begin above the top of the screen.
        int k = baseSpriteId + 9 + road[i].leftSign;
        gfx.drawSprite(k,
                     gfx.centerX + road[i].leftOffset - (gfx.sprites[k].getWidth() >> 1),
                     (i - 3) * 21 + rowShift,
                     gfx.anchorCenter);
      }

      if (road[i].rightSign != 0) {
        int k = baseSpriteId + 9 + road[i].rightSign;
        gfx.drawSprite(k,
                     gfx.centerX + road[i].rightOffset + (gfx.sprites[k].getWidth() >> 1),
                     (i - 3) * 21 + rowShift,
                     gfx.anchorCenter);
      }

    }

    //夜间：车灯照明区域以外涂黑

    if (night) {

      // While the car spins (spinTimer 5 or more) the whole screen goes black. Otherwise four
      // filled areas black out everything above, below, left and right of the headlight image's
      // box, which is centred 78 pixels below the car's depth.
      if (cars[1].spinTimer < 5) {

        int x1 = cars[1].lateral / 100 + gfx.centerX - (gfx.sprites[resBase + 9].getWidth() >> 1),
                  y1 = cars[1].depth / 100 + 78 - (gfx.sprites[resBase + 9].getHeight() >> 1),
                  x2 = cars[1].lateral / 100 + gfx.centerX + (gfx.sprites[resBase + 9].getWidth() >> 1),
                  y2 = cars[1].depth / 100 + 78 + (gfx.sprites[resBase + 9].getHeight() >> 1),
                  width  = SpriteGameCanvas.screenWidth,
                  height = SpriteGameCanvas.screenHeight;

        gfx.drawSprite(resBase + 9, cars[1].lateral / 100 + gfx.centerX, cars[1].depth / 100 + 78, gfx.anchorCenter);

        gfx.g.setColor(0, 0, 0);
        gfx.drawPrimitive(2, 0, 0, width, y1);
        gfx.drawPrimitive(2, 0, y2, width, height - y2);
        gfx.drawPrimitive(2, 0, y1, x1, y2 - y1);
        gfx.drawPrimitive(2, x2, y1, width - x2, y2 - y1);

      } else {

        gfx.drawPrimitive(2, 0, 0, SpriteGameCanvas.screenWidth, SpriteGameCanvas.screenHeight);
      }

      // At night updateCars skips the player, so the player car is moved and drawn here, after the
      // black mask, which keeps it visible.
      updateCar(1);
    }

  }

  /////////////////////////////////////////////////////////////////////////////
  // 绘制车灯闪光.

  public void drawHeadlightFlash() {
    // The light key sets blinkTimer to 15. It drops by 2 per frame to a floor of -15. flashing
    // is true while the value before the drop is positive, and the flash draws at 13, 11, 3 and 1,
    // giving two blinks. A new press is accepted only below -10, about 13 frames later.
    flashing = blinkTimer > 0;
    if (blinkTimer > -15) blinkTimer -= 2;

    if (flashing) {
      boolean f = ((blinkTimer > 10) & (blinkTimer < 15)) | ((blinkTimer > 0) & (blinkTimer < 5));
      // The flash is drawn 93 pixels below the car's depth and is hidden while the car spins.
      if (f & (cars[1].spinTimer < 5)) gfx.drawSprite(resBase + 22, cars[1].lateral / 100 + gfx.centerX, cars[1].depth / 100 + 93, gfx.anchorCenter);
    }

  }

  /////////////////////////////////////////////////////////////////////////////
  // 绘制路。

  public void drawRoad() {

    int rowShift;

    // 每走过一段就滚动道路.
    while (cars[1].distance > 2100) {
      // One road row is 2100 distance units. After the /100 scale used for rowShift that is 21
      // pixels, matching the (i - 3) * 21 row spacing, so rowShift stays in 0..21 and slides the
      // rows between shifts.
      cars[1].distance -= 2100;

      //道路段后移

      for (int i = 12; i > 0; i--) {

        // Rows are copied from the bottom up, so each row is read before it is overwritten. Row 13
        // receives the old row 12, and row 1 is left for updateRoad to rewrite.
        road[i + 1].left = road[i].left;
        road[i + 1].right = road[i].right;
        road[i + 1].center = road[i].center;
        road[i + 1].rightOffset = road[i].rightOffset;
        road[i + 1].leftOffset = road[i].leftOffset;

        road[i + 1].leftSign = road[i].leftSign;
        road[i + 1].rightSign = road[i].rightSign;

      }

      //创建一个新的道路段.

      updateRoad();
    }

    // After the scroll loop, distance is at most 2100, so rowShift is 0..21 pixels.
    rowShift = cars[1].distance / 100;

    int roadCenter;

    for (int i = 1; i <= 12; i++) {

      //计算中心.

      roadCenter = road[i].center / 100;

      //绘制路面.

      gfx.drawSprite(baseSpriteId + 0, gfx.centerX - 114 + (roadCenter + 0), (i - 3) * 21 + rowShift, gfx.anchorLeftTop);
      // Five road tiles 38 pixels apart follow the road centre. For example, centre 2000 gives
      // roadCenter 20 and tiles at centerX -94, -56, -18, +20 and +58.
      gfx.drawSprite(baseSpriteId + 0, gfx.centerX - 114 + (roadCenter + 38), (i - 3) * 21 + rowShift, gfx.anchorLeftTop);
      gfx.drawSprite(baseSpriteId + 0, gfx.centerX - 114 + (roadCenter + 76), (i - 3) * 21 + rowShift, gfx.anchorLeftTop);
      gfx.drawSprite(baseSpriteId + 0, gfx.centerX - 114 + (roadCenter + 114), (i - 3) * 21 + rowShift, gfx.anchorLeftTop);
      gfx.drawSprite(baseSpriteId + 0, gfx.centerX - 114 + (roadCenter + 152), (i - 3) * 21 + rowShift, gfx.anchorLeftTop);

      //绘制两侧草地.

      gfx.drawSprite(baseSpriteId + 1, gfx.centerX + road[i].right / 100, (i - 3) * 21 + rowShift, gfx.anchorLeftTop);
      // The right grass starts at the right edge. The left grass is drawn 96 pixels left of the
      // left edge.
      gfx.drawSprite(baseSpriteId + 2, gfx.centerX - 96 + road[i].left / 100, (i - 3) * 21 + rowShift, gfx.anchorLeftTop);
    }

  }

  //---------------[消耗燃料]------------------------------------

  public void consumeFuel(int i, int amount) {
    // Fuel can go negative. updateCar ends the game the next time it finds fuel at 0 or below.
    cars[i].fuel -= amount;
  }

  //------------------------------------------------------------

  //[ 右侧是否有车辆阻挡]

  public boolean isBlockedRight(int i) {

    // Scans only cars 2..6, so the player never blocks a yield. A car counts as blocking when it
    // is to the right by less than 5000 and within 6000 in position either way, with all bounds
    // strict.
    for (int t = 2; t <= 6; t++) {
      if ((t != i) & cars[t].active) {
        if (!((cars[t].lateral > cars[i].lateral) & (cars[t].lateral < cars[i].lateral + 5000))) continue;
        if (!((cars[t].position > cars[i].position - 6000) & (cars[t].position < cars[i].position + 6000))) continue;
        return true;

      }
    }

    return false;
  }

  //----------------------------------------------------

  //[左侧是否有车辆阻挡]

  public boolean isBlockedLeft(int i) {

    // This is the mirror of isBlockedRight: another active traffic car to the left within 5000,
    // and within 6000 in position.
    for (int t = 2; t <= 6; t++) {
      if ((t != i) & cars[t].active) {            //其他处于活动状态的车辆
        if (!((cars[t].lateral < cars[i].lateral) & (cars[t].lateral > cars[i].lateral - 5000))) continue;

        if (!((cars[t].position > cars[i].position - 6000) & (cars[t].position < cars[i].position + 6000))) continue;

        return true;
      }
    }

    return false;
  }

  /**
   * Moves, bounds, recycles and draws one car per call, so the order in which updateCars calls it
   * is also the drawing order. Braking can push speed below 0, so it is clamped first.
   */
  public void updateCar(int i) {

    if (cars[i].speed < 0) cars[i].speed = 0;

    //  保存上一帧的位置

    cars[i].prevPos = cars[i].position;
    cars[i].prevY = cars[i].depth;
    cars[i].prevX = cars[i].lateral;

    // The player's depth is about -cameraY because stageOffset follows its position, and a car
    // 10000 ahead sits 10000 higher. rseg maps depth to a road row: 11 + depth/2000, so depth 0
    // gives row 11 and depth -10000 gives row 6. Edge checks run only for rows 1..11.
    cars[i].depth = stageOffset - cars[i].position - cameraY;       //相对相机的屏幕纵向位置

    //道路段索引

    int rseg = 11 + cars[i].depth / 2000;

    //----------------
    //[车移动]
    //----------------

    if (raceReady > 0) {

      //分数.

      cars[i].score += cars[i].speed * cars[i].speed / 50000;

      //移动车辆.

      cars[i].position += cars[i].speed;

      //检查终点线.

      atFinish = false;
      // Before this test the score has grown by speed squared / 50000, which is 135 per frame at
      // speed 2600. In the last 30000 before raceDistance, distance stops growing, so the road
      // stops scrolling, and atFinish freezes the camera and makes handleInput accelerate on its
      // own. The test reads the player's position, so every car agrees on it.
      if (cars[1].position < raceDistance - 30000) {
        cars[i].distance += cars[i].speed;
      } else atFinish = true;

      //被车灯闪到的前车让道.

      if (flashing & !cars[i].yielded) {
        // A car yields at most once per spawn, because yielded is cleared only on respawn. It
        // yields if it is within ±1100 laterally and up to 9000 ahead of the player (smaller depth
        // is further up the screen).
        if (((cars[i].lateral > cars[1].lateral - 1100)
           & (cars[i].lateral < cars[1].lateral + 1100)
           & (cars[i].depth < cars[1].depth)
           & (cars[i].depth > cars[1].depth - 9000))
           & (rseg > 0) & (rseg < 12)) {
          cars[i].yielded = true;
          // The yielding car moves right when it has at least 3000 of room before the right edge
          // of its row, and left otherwise. If that side is blocked, it speeds up by 600 instead.
          if (cars[i].lateral < road[rseg].right - 3000) {
            cars[i].lateralSpeed = 800;
          } else {
            cars[i].lateralSpeed = -800;
          }

          //无法让道则加速

          if ((cars[i].lateralSpeed > 0) & (isBlockedRight(i))) {
            cars[i].targetSpeed += 600;
            cars[i].lateralSpeed = 0;
          }
          if ((cars[i].lateralSpeed < 0) & (isBlockedLeft(i))) {
            cars[i].targetSpeed += 600;
            cars[i].lateralSpeed = 0;
          }
        }
      }

      // spin adds to the sideways motion every frame until it is cleared by steering or by a
      // crash.
      cars[i].lateral = cars[i].lateral + (cars[i].lateralSpeed) + cars[i].spin;

      // Traffic closes 1/20 of the gap to its target speed each frame. For example, speed 2000
      // with target 2800 gains 40.
      if (i != 1) //电脑车辆自动趋向目标速度
      cars[i].speed += (cars[i].targetSpeed - cars[i].speed) / 20;

    }

    //-------------------
    //[玩家车]
    //-------------------

    if (i == 1) {

      //相机位置.

      if (!atFinish) stageOffset = cars[1].position;

      //-------[减速]--------------

      if (cars[i].spin == 0) {
        // This drag of 1/20 per frame balances the +100 per frame that handleInput adds at about
        // speed 2000, which the HUD shows as 312.
        cars[i].speed -= cars[i].speed / 20;
      }

      // Fuel drains 100 + speed/10 per frame, 300 at speed 2000, so a full tank of 480000 lasts
      // about 1600 frames. When fuel is out, gameState 1 lets the HUD run gameOverTimer, which
      // ends the race.
      if (cars[i].fuel > 0) {
        //固定消耗.
        consumeFuel(i, 100 + cars[i].speed / 10);

      } else {      //油量耗光，结束游戏
        gameState = 1;
      }

    }

    //----------
    //[边界碰撞]
    //----------

    if ((rseg > 0) & (rseg < 12)) {

      // Traffic within 1000 of the right edge is pushed back. For example, with right 5000 and
      // lateral 4500 it gets lateralSpeed -(4500 + 4000 - 5000)/10 = -350.
      if ((cars[i].lateral > road[rseg].right - 1000) && (i != 1)) {
        cars[i].lateralSpeed = -(cars[i].lateral + 4000 - road[rseg].right) / 10;
      }

      // Off the road a car loses 1/10 of its speed per frame, and above speed 500 it also gets a
      // random sideways jolt.
      if (cars[i].lateral > road[rseg].right) {
        //驶出路面减速

        cars[i].speed -= cars[i].speed / 10;

        //随机偏航.

        if (cars[i].speed > 500) cars[i].lateralSpeed += gfx.randomInt(300) - 100;

        // Cars are held at most 500 outside the edge. The player bounces back, pays 20000 + 5000 ×
        // stage of fuel (40000 at stage 4) and starts a crash.
        if (cars[i].lateral > road[rseg].right + 500) {

          cars[i].lateral = road[rseg].right + 500;

          if (i == 1) {
            cars[i].lateralSpeed = -cars[i].lateralSpeed;

            consumeFuel(i, 5000 * stage + 20000);
            cars[i].crashPhase = 1;
          }
        }
      }

      if ((cars[i].lateral < road[rseg].left + 1000) && (i != 1)) {
        // This is the mirror of the right-edge push. For example, with left -5000 and lateral
        // -4500 it gives (-5000 + 8500)/10 = 350.
        cars[i].lateralSpeed = (road[rseg].left - (cars[i].lateral - 4000)) / 10;
      }

      if (cars[i].lateral < road[rseg].left) {
        cars[i].speed -= cars[i].speed / 10;

        if (cars[i].speed > 500) cars[i].lateralSpeed += gfx.randomInt(300) - 100;

        if (cars[i].lateral < road[rseg].left - 500) {

          // 撞上边界
          cars[i].lateral = road[rseg].left - 500;

          if (i == 1) {
            cars[i].lateralSpeed = -cars[i].lateralSpeed;

            consumeFuel(i, 5000 * stage + 20000);
            cars[i].crashPhase = 1;
          }
        }
      }

      //-----------------------------------------------

      if (cars[i].crashPhase > 0) {               //撞车中
        // While crashed, speed and sideways speed halve every frame. After 40 frames the car is
        // put back at road[1].center - 2000 and shown blinking in phase 10, and after 70 frames it
        // drives normally again. handleInput ignores keys during both phases.
        cars[i].spin = 0;
        cars[i].spinTimer = 0;

        cars[i].crashCount++;

        cars[i].lateralSpeed -= cars[i].lateralSpeed >> 1;
        cars[i].speed -= cars[i].speed >> 1;

        if (cars[i].crashCount > 40) {
          cars[i].crashPhase = 10;
          cars[i].lateral = road[1].center - 2000;              //把车放回路中
        }

        if (cars[i].crashCount > 70) {
          cars[i].crashPhase = 0;
          cars[i].crashCount = 0;
        }

      }

      //-----------------------------------------------
    }  //车辆碰撞边界

    //滑动阻力.

    cars[i].lateralSpeed -= cars[i].lateralSpeed / 2;


    //[重生，新的电脑车辆]
    //----------------------

    if (i != 1) {

      // Cars more than 23000 ahead or 10000 behind the player are recycled. A rival (model 6)
      // dropping behind counts as passed: countdown drops, never below 1, and waitTimer shows it.
      // A rival escaping ahead lowers rivalCount, so another rival can appear sooner.
      if ((cars[i].position > cars[1].position + 23000) | (cars[i].position < cars[1].position - 10000)) {

        if ((cars[i].position > cars[1].position + 23000) & (cars[i].model == 6)) --rivalCount;
        if ((cars[i].position < cars[1].position - 10000) & (cars[i].model == 6)) {

          //超过对手车时倒计时减一.
          if (cars[1].countdown > 1)
          cars[1].countdown--;
          waitTimer = 20;
        }

        // The model is set to 13 first so the loop draws at least once. It keeps drawing
        // randomInt(totalCars - 1) + 2 until the model is neither the rival (6) nor the tanker
        // (13).
        cars[i].model = 13;

        //随机选择普通车型 (不选 6 和 13).

        while ((cars[i].model == 13) | (cars[i].model == 6)) {
          cars[i].model = gfx.randomInt(totalCars - 1) + 2;
        }

        //替换为加油车.

        if (cars[1].position > (tankerCount + 1) * raceDistance / 4) {
          // Tankers appear each time the player passes another quarter of the race. For 3000000
          // that is 750000, 1500000 and 2250000. On the same respawn, a tanker takes priority over
          // a rival.
          cars[i].model = 13;
          ++tankerCount;
        } else
        //替换为对手车.

        if ((cars[1].position > (rivalCount + 1) * raceDistance / 7) & (cars[1].countdown > 1)) {
          // Rivals appear past (rivalCount + 1)/7 of the race. rivalCount starts at 5 each race, so
          // the first new rival comes after 6/7 (2571428 of 3000000). The next threshold is the
          // finish itself, unless a rival escaped ahead. None spawn once countdown is 1.
          cars[i].model = 6;
          ++rivalCount;
        }

        //设置其它参数.

        cars[i].lateral = road[1].center + 1200 + 3500 * (gfx.randomInt(6) - 3) + (i * 100);

        // The car is placed in one of six lanes 3500 apart around centre + 1200, plus i × 100, and
        // clamped 1750 inside both edges. For example, centre 2000, lane value 4 and i 3 give
        // 7000, which is clamped to 3250 on straight road.
        if (cars[i].lateral < road[1].left + 1750) cars[i].lateral = road[1].left + 1750;
        if (cars[i].lateral > road[1].right - 1750) cars[i].lateral = road[1].right - 1750;

        // Respawned cars appear 22000 ahead, just inside the 23000 limit that would recycle them
        // again.
        cars[i].position = cars[1].position + 22000;

        // Traffic runs slower than the player. For example, player speed 2000 with randomInt
        // results 1 and 5 gives 2000×4/10 + 400 + 100 = 1300.
        cars[i].targetSpeed = cars[1].speed * (gfx.randomInt(4) + 3) / 10 + 400 + gfx.randomInt(10) * 20;
        cars[i].speed = cars[i].targetSpeed;

        cars[i].active = (i <= totalNPCCars);

        // Clearing yielded lets this car yield to the headlights once more in its new life.
        cars[i].yielded = false;
      }
    }

    //--------------------------------------
    //[绘画汽车]
    //--------------------------------------

    if ((cars[i].crashPhase == 0) | (cars[i].crashPhase == 10)) {

      // Hidden frames make cars blink: the player while it recovers from a crash or waits for the
      // start, and a rival that is falling behind more than 8000 ahead.
      boolean show = true;

      //玩家汽车.
      if (i == 1) {
        //玩家车闪烁.
        if ((cars[i].crashPhase == 10) & (frameCount < 2)) show = false;
        if ((raceReady == 0) & (frameCount < 2)) show = false;
      } else {
        //对手车在后方时闪烁.
        if ((cars[i].model == 6) & (frameCount < 2) & (cars[i].depth < -8000) & (cars[i].speed < cars[1].speed))
        show = false;
      }

      //paint graphic.

      if (show) {

        if (cars[i].spin == 0) {

          // The shadow is drawn first, 5 pixels right and below, so the car sprite covers it.
          gfx.drawSprite(carBaseSpriteId + 1 + ((cars[i].model - 1) << 1), cars[i].lateral / 100 + gfx.centerX + 5, cars[i].depth / 100 + 170 + 5 - 67, gfx.anchorCenter);

          gfx.drawSprite(carBaseSpriteId + 0 + ((cars[i].model - 1) << 1), cars[i].lateral / 100 + gfx.centerX, cars[i].depth / 100 + 170 - 67, gfx.anchorCenter);

          //加油车闪烁文字.

          if ((cars[i].model == 13) & (frameCount > 2)) {
            gfx.g.setColor(0xffffff);
            gfx.drawText(1, cars[i].lateral / 100 + gfx.centerX, cars[i].depth / 100 + 170, gfx.strings[17], 0);
          }

        } else {

          //-----------------[侧滑动画]---------------------------

          if (cars[i].spin < 0) {
            // spinTimer 0..70 selects frames resBase+11..18, running forward for a negative spin
            // and backward for a positive one.
            gfx.drawSprite(resBase + 11 + cars[i].spinTimer / 10, cars[i].lateral / 100 + gfx.centerX, cars[i].depth / 100 + 170, gfx.anchorCenter);
          } else {
            gfx.drawSprite(resBase + 18 - cars[i].spinTimer / 10, cars[i].lateral / 100 + gfx.centerX, cars[i].depth / 100 + 170, gfx.anchorCenter);
          }

          // Below 11, steerTimer only counts up and the animation stays still. Above 10, spinTimer
          // advances by steerTimer - 10 per frame, speeding up from 2 to 5, and wraps to 0 after
          // 70. Steering against the spin sets steerTimer to 11 so the animation starts at once.
          if (cars[i].steerTimer > 10) {
            if (cars[i].steerTimer < 15) {
              cars[i].steerTimer++;
            }

            cars[i].spinTimer = cars[i].spinTimer - 10 + cars[i].steerTimer;

            if (cars[i].spinTimer > 70) cars[i].spinTimer = 0;
          } else
          cars[i].steerTimer++;
        }

      }

    } else //撞车图像
    {
      // Phases other than 0 and 10 are the first 40 frames of a crash, which show the crash image.
      gfx.drawSprite(resBase + 10, cars[i].lateral / 100 + gfx.centerX, cars[i].depth / 100 + 170, gfx.anchorCenter);

    }

  } //更新车辆

  //--------------------------------[车辆碰撞检测]--------------------------------------

  public void checkCollisions() {

    // Each pair of cars among 1..6 is tested once with i < t, so the player is always i in its
    // pairs, which the player-only branches of resolveCollision depend on.
    for (int i = 1; i < 6; i++) {
      if (cars[i].active) {

        for (int t = i + 1; t <= 6; t++) {
          if (cars[t].active) resolveCollision(i, t, true);
        }

      }
    }

  }

  public void resolveCollision(int i, int t, boolean swapSpeeds) {

    // Cars collide when they are within 5000 in position and 2000 sideways, with all bounds
    // strict.
    if ((cars[i].position > cars[t].position - 5000)
       &(cars[i].position < cars[t].position + 5000)
       &(cars[i].lateral > cars[t].lateral - 2000)
       &(cars[i].lateral < cars[t].lateral + 2000)) {

      // The player touching a tanker gets 300000 fuel, capped at 480000. The tanker is moved 50000
      // ahead, beyond the 23000 limit, so the tanker's next update recycles it.
      if ((cars[t].model == 13) & (i == 1)) {

        //增加燃料量

        cars[t].position = cars[i].position + 50000;

        cars[i].fuel += 300000;
        if (cars[i].fuel > 480000) cars[i].fuel = 480000;
      } else {

        //交换速度

        if (swapSpeeds) {

          int tmp = cars[i].speed;
          cars[i].speed = cars[t].speed;
          cars[t].speed = tmp;
        }

        //横向分离

        cars[i].lateral = cars[i].lateral + 500 * gfx.sign(cars[i].lateral - cars[t].lateral + 1);
        // The +1 breaks ties. With equal lateral values, i moves +500, and t then compares against
        // the moved i and goes -500, leaving them 1000 apart.
        cars[t].lateral = cars[t].lateral + 500 * gfx.sign(cars[t].lateral - cars[i].lateral + 1);

        //侧向运动.

        cars[i].lateralSpeed = 500 * gfx.sign(cars[i].lateral - cars[t].lateral);
        cars[t].lateralSpeed = 500 * gfx.sign(cars[t].lateral - cars[i].lateral);

        //纵向分离

        cars[i].position = cars[i].position + 500 * gfx.sign(cars[i].position - cars[t].position + 1);
        cars[t].position = cars[t].position + 500 * gfx.sign(cars[t].position - cars[i].position + 1);

        //检查重叠

        resolveCollision(i, t, false);

        //玩家车高速碰撞后侧滑

        if (i == 1 & cars[i].speed > 500) {
          // After a hit above speed 500 the player's sideways push turns into a spin of ±250, and
          // the spin animation starts from frame 0.
          cars[i].spin = cars[i].lateralSpeed / 2;
          cars[i].lateralSpeed = 0;
          cars[i].spinTimer = 0;
          cars[i].steerTimer = 0;
        }

      }
    }

  }

  /////////////////////////////////////////////////////////////////////////////
  // 更新车辆。

  public void updateCars() {
    // Traffic is drawn before the player, so the player car appears on top. At night the player is
    // handled by drawCarLights instead.
    for (int i = 2; i <= 6; i++) {
      if (cars[i].active) updateCar(i);
    }

    if (cars[1].active & !night) updateCar(1);
  }

  //----------------------[玩家车操作]------------------

  public void handleInput(int i) {

    // There is no control while crashed or after game over.
    if ((gameState == 0) & (cars[i].crashPhase == 0)) {

      //车灯 (7键).

      if ((gfx.isDown() | gfx.isKeyHeld(gfx.keyNum7)) & (blinkTimer < -10)) blinkTimer = 15;

      //刹车 (8键).

      if (gfx.isDown()) cars[1].speed -= 200;

      //加速---------------------

      if (cars[1].spin == 0) {
        // isDown also meets the light test above, so braking also flashes the headlights. atFinish
        // accelerates the car even without a key, which carries the player over the line.
        if (gfx.isUp() | gfx.isKeyHeld(gfx.keyNum2) | atFinish) {

          cars[1].speed += 100;
        }
      }

      //手动转向.

      if (cars[1].speed > 50) {
        // Steering needs speed above 50. With +150 per frame and the halving in updateCar, the
        // sideways speed settles near 300, which is 3 pixels per frame.
        if ((gfx.isRight()) | gfx.isKeyHeld(gfx.keyNum6)) {

          if (cars[1].spin == 0) {
            cars[1].lateralSpeed += 150;
          } else {

            //侧滑时的控制

            if (cars[1].spinTimer < 30) {

              //稳定

              if (cars[1].spin > 0) {
                // During the first 30 of spinTimer, steering in the spin's own direction cancels
                // the spin. Steering the other way only starts the spin animation at once.
                cars[1].spin = 0;
                cars[1].spinTimer = 0;
              } else

              if (cars[1].spin < 0) {
                cars[1].steerTimer = 11;
              }

            }
          }

        }

        if ((gfx.isLeft()) | gfx.isKeyHeld(gfx.keyNum4)) {

          if (cars[1].spin == 0) {
            cars[1].lateralSpeed -= 150;
          } else {

            //侧滑时的控制

            if (cars[1].spinTimer < 30) {

              //稳定

              if (cars[1].spin < 0) {
                cars[1].spin = 0;
                cars[1].spinTimer = 0;
              } else

              if (cars[1].spin > 0) {
                cars[1].steerTimer = 11;
              }

            }
          }
        }

      }

    }

  }

  /////////////////////////////////////////////////////////////////////////////
  // 绘制 hud.

  public void drawHud() {

    if (!gfx.canDraw) return;

    //-------[速度表](kmh)----------------

    gfx.g.setColor(0xddaa00);

    // Shows (speed/8 + speed/32) as km/h. For example, speed 2000 shows 250 + 62 = 312.
    gfx.drawText(1, 1 + gfx.getSpriteWidth(resBase + 5), (gfx.bottom) - 15, "" + ((cars[1].speed >> 3) + (cars[1].speed >> 5)), 1);
    gfx.drawSprite(resBase + 5, 1, gfx.bottom - 20, gfx.anchorLeftMiddle);

    //------------[燃料计]------------

    int fuel = cars[1].fuel / 10000;

    gfx.g.setColor(255, 15, 0);

    // The fuel bar is fuel/10000 pixels tall, so a full tank is 48 pixels. It grows up from the
    // bottom of the screen.
    gfx.drawPrimitive(2, gfx.right - 25, gfx.bottom - fuel - 2, 22, fuel);

    gfx.drawSprite(resBase + 6, gfx.right - 27, gfx.bottom - 65, gfx.anchorLeftTop);

    //--------------[赛车距离]-----------

    gfx.drawSprite(resBase + 4, gfx.centerX, 2, gfx.anchorTopCenter);

    // The progress marker moves from x = 40 to screenWidth - 40 in step with the player's share of
    // raceDistance.
    gfx.drawSprite(resBase + 7, 40 + (SpriteGameCanvas.screenWidth - 80) * cars[1].position / raceDistance, 6, gfx.anchorTopCenter);
    //------------------------------

    //prepare msg
    if (raceReady == 0) {

      gfx.g.setColor(0xffffff);
      // The second-to-last prompt line shows the group (laps/5 + 1) and the last shows the stage
      // number (stage + 1).
      gfx.drawText(1, gfx.centerX, gfx.centerY - 15, gfx.strings[18] + " " + (laps / 5 + 1), 0);
      gfx.drawText(1, gfx.centerX, gfx.centerY + 15, gfx.strings[19] + " " + (stage + 1), 0);

    }

    // 完成--------------------------------------------------------------------------------

    if (cars[1].finished) {
      gfx.drawSprite(resBase + 23, gfx.centerX, gfx.centerY, gfx.anchorCenter);

      gfx.g.setColor(0xffffff);
      gfx.drawText(1, gfx.centerX, gfx.centerY - 15, gfx.strings[20] + " " + (stage + 1), 0);
      if (frameCount > 2) {
        gfx.drawText(1, gfx.centerX, gfx.centerY + 15,  gfx.strings[15] + " " + cars[1].countdown, 0);
      }
    } else
    //失败
    if (gameState == 1) {
      // gameOverTimer advances only on the 3 of every 6 frames with frameCount above 2.
      // runRaceLoop exits once it passes 10, which is roughly two dozen frames after the game
      // ends.
      if (frameCount > 2) {
        gameOverTimer++;
        gfx.g.setColor(0xffffff);
        gfx.drawText(1, gfx.centerX, (gfx.centerY >> 1) + 10, gfx.strings[11] + " ", 0);

      }

    } else

    //-------游戏继续进行

    if (waitTimer > 0) {
      if (frameCount > 2) {

        // waitTimer counts down only on frames where the text shows, so 20 counts last about 40
        // frames.
        waitTimer--;
        gfx.g.setColor(0xffffff);

        //---------------[倒计时显示]-----------------------------------------

        gfx.drawText(1, gfx.centerX, (gfx.centerY >> 1) + 10, gfx.strings[15] + " " + cars[1].countdown, 0);
      }
    }

  }

  //-----------------------比赛主循环---------------------------------------------------

  public boolean runRaceLoop() {
    boolean exitRace = false;
    // Each pass of the loop is one frame. The road is drawn first as the background, and
    // collisions are resolved after drawing, so their effect appears on the next frame.
    gfx.showTransition(0, 0, 0, 0, "");

    // The timer is reset so the frame limiter ignores the time spent loading sprites before the
    // race.
    gfx.resetTimer();                              //时间同步复位
    raceTime = 0;                                   //比赛时间复位

    // --------------- 游戏进行-------------------------------------------------
    while (exitRace == false) {
      drawRoad();
      // This runs before updateCars so flashing, which makes cars ahead yield, is current for
      // this frame.
      drawHeadlightFlash();
      updateCars();
      drawCarLights();
      drawWeather();
      drawCurveWarning();

      //绘制hud元素

      drawHud();

      //碰撞
      checkCollisions();

      //起步准备.

      if (readyTimer < 70) readyTimer++;
      else raceReady = 1;

      if (raceReady > 0) {
        // Race time advances 55 ms for each frame once the race starts, not by the real clock, so
        // slow frames do not add time.
        raceTime += 55;

        //控制车.

        handleInput(1);
      }

      //帧计数

      frameCount++;

      // frameCount cycles 0..5 during races. The blinking in the HUD, the warnings and the car
      // drawing all depend on it.
      if (frameCount > 5) {
        frameCount = 0;
      }

      //刷新输出

      gfx.flushScreen();

      //限制速度.

      gfx.limitFrameRate(100);  //帧率
      if (paused) {
        showPauseMenu();

        System.out.println("Pause1==" + paused);

      }

      // Key code -6 opens the pause menu. The loop waits for its release so the same press is not
      // read as an action inside the menu.
      if (gfx.isKeyHeld(-6)) {
        gfx.clearKey(-6);

        gfx.waitForRelease(-6);

        System.out.println("Pause2==" + paused);

        showPauseMenu();
      }

      if (gameOverTimer > 10) {

        exitRace = true;
      }

      // Passing raceDistance marks the race finished, and runStage then advances to the next
      // stage.
      if (cars[1].position > raceDistance) {             //到达终点

        cars[1].finished = true;
        exitRace = true;
      }
    }             //游戏主循环结束

    // Always returns true, because the loop only ends when exitRace is set.
    return exitRace;

  }

  public void showPauseMenu() {
    // The menu works like the main menu: one label at a time, stepped with left and right without
    // wrapping. Resume leaves at once through break, skipping the final flush.
    gfx.showTransition(1, 0, 0, 0, "");

    boolean exitPause = false;

    int itemCount = 4, activeIdx = 1, lineHeight = SpriteGameCanvas.screenHeight / 12, textTop = gfx.centerY >> 2, w = gfx.centerX;
    gfx.clearScreen();

    while (exitPause == false) {

      {

        gfx.clearScreen();

        if (activeIdx > 1) {
          gfx.drawCursor(30, textTop + lineHeight * 7, true);
        }

        if (activeIdx < itemCount) {
          gfx.drawCursor(SpriteGameCanvas.screenWidth - 30, textTop + lineHeight * 7, false);
        }

        //方向左.

        if (gfx.isKeyHeld(gfx.keyLeft)) {
          gfx.clearKey(gfx.keyLeft);

          if (activeIdx > 1) {
            activeIdx--;
          }
        }

        //方向右.

        if (gfx.isKeyHeld(gfx.keyRight)) {
          gfx.clearKey(gfx.keyRight);

          if (activeIdx < itemCount) {

            activeIdx++;


          }
        }

        gfx.g.setColor(0xffffff);

        //--------------------------------------

        if (activeIdx == 1) {
          gfx.drawText(1, w, textTop + lineHeight * 7, "继续", 0);
        } else if (activeIdx == 2) {
          gfx.drawText(1, w, textTop + lineHeight * 7, "关于", 0);

        } else if (activeIdx == 3) {
          gfx.drawText(1, w, textTop + lineHeight * 7, "帮助", 0);

        } else if (activeIdx == 4) {
          gfx.drawText(1, w, textTop + lineHeight * 7, "回选单", 0);
        }
        //--------------------------------------

        if (gfx.anyActionPressed()) {
          gfx.clearSoftKeys();

          //继续

          if (activeIdx == 1) {
            paused = false;
            exitPause = true;
            break;
          }

          if (activeIdx == 2) {
            // About and help return into this loop, so the pause menu shows again after them.
            showAbout();
          }

          if (activeIdx == 3) {
            showHelp();
          }

          //回选单

          if (activeIdx == 4) {
            // Returning to the menu sets gameState to 1, so the HUD counts gameOverTimer, the race
            // loop exits, and runStage shows the results and ends the game.
            gameState = 1;
            paused = false;
            exitPause = true;

          }

        }

        gfx.flushScreen();

        gfx.limitFrameRate(100);
      }}
  }

}
//------------------------------------------------------------------------//
