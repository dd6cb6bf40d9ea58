/*
 * Runs a single race or a tournament series on a fixed 240x320 screen with an M3G scene, from one
 * game thread started by the constructor. run() loads a track with loadTrack and then loops over
 * countdown, live race, pause menu, post-finish coast-down and series results, chosen by the
 * raceStopped, paused, countdownActive and showingResults flags. A live frame calls
 * findNearestSegment, handleInput, placeObjects, the AI and traffic updates, the edge and
 * car-to-car checks, playerCar.drive and renderFrame. The track is a ring of points in paired left
 * and right edge arrays, indexed with wrap-around. Restarting always calls release() before
 * loadTrack.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Implements Runnable so the constructor can start run() on its own thread; GameCanvas supplies
 * getKeyStates and the off-screen buffer that flushGraphics shows.
 */
public final class RaceCanvas extends GameCanvas implements Runnable {

   /**
    * Keeps the loop in run() going; once it is cleared by a menu choice or by a quit after the
    * finish, the loop ends and run hands control back through hostMidlet.startMenu.
    */
   private boolean running = false; //переменная состояния
   /**
    * Set by hideNotify, requestPause and the -6 key. While the race is live it makes run draw the
    * pause menu instead of advancing, and if it is still true when the loop ends, run takes the
    * pause exit, which reports no win.
    */
   private boolean paused = false; //переменная паузы
   /**
    * When true, car collisions, pickups and checkpoint hits each call vibrate(20) on the host
    * midlet's Display.
    */
   private boolean vibrationEnabled = false;
   private int[] backgroundColors = {-8212504, -14391118, -10906681, -4265732, -8677180, -10781782};
   /**
    * Race rules, taken from raceType in the constructor (minus 3 for a series): 0 ends after
    * lapCount laps, 1 can also end the player's race by elimination, and 2 uses one moving
    * checkpoint that raises targetSpeed and decides the winner by peakTargetSpeed.
    */
   private int gameMode = 0;
   /**
    * Number of laps; findNearestSegment ends the race when playerCar.lap reaches lapCount + 1, and
    * renderFrame shows it beside the current lap.
    */
   private byte lapCount = 2;
   /**
    * True until the countdown reaches zero and again once the player finishes; while it is set,
    * run skips race input and physics and runs the countdown, the results screen or the coast-down
    * instead.
    */
   private boolean raceStopped = true;
   /**
    * Set at load and on every restart; run clears it when countdownValue reaches 0, clearing
    * raceStopped at the same time so the race starts.
    */
   private boolean countdownActive = true;
   /**
    * Number of AI cars; opponentCars gets one extra slot, where loadTrack stores the player car
    * last.
    */
   private int opponentCount = 1;
   /**
    * Result handed to hostMidlet.startMenu when the loop ends; findNearestSegment sets it on the
    * finish line, and in a series the last results-menu choice recomputes it from pointsTable.
    */
   private boolean playerWon = false;

   // Control states
   private boolean[] controlStates = new boolean[5];

   // Geometry
   private int screenWidth = 0, screenHeight = 0;
   /**
    * Track point returned by findNearestSegment for this frame; the road-edge test uses it and the
    * next point as the centre line, and objects are placed 7 points ahead of it.
    */
   private int trackIndex = 0;

   // Components & Resources
   private Graphics3D graphics3D = null;

   /**
    * Scrolling sky, cropped each frame from playerCar.frameIndex in renderFrame; release()
    * detaches its image.
    */
   private Background background = null; 

   /**
    * Root of the most recent Loader.load result; meshes are detached from it before use, and the
    * field is cleared once the object meshes are built.
    */
   private World loadedWorld = null;
   /**
    * The player's car; loadTrack adds its mesh, camera and smoke meshes to the scene, and the
    * frame loop reads and writes its position, heading and speed fields directly.
    */
   private Snake playerCar = null;
   /**
    * All racers: AI cars at indexes 0 to opponentCount - 1 and the player at the last index, so
    * loops to length - 1 touch only AI cars, and the last slot stands for the player, as in
    * pointsTable.
    */
   private Car[] opponentCars = null;

   /**
    * Per object-type tables filled from the map header, one entry per type: the numeric id matched
    * against objectType and used as the resource file name, whether the type is a .m3g model or a
    * textured upright quad, the quad's length and height, how many copies to build, and the
    * blending and perspective-correction flags.
    */
   private int[] segmentMeshIds;
   private int[] segmentLengths;
   private int[] segmentHeights;
   private boolean[] segmentIsModel;
   private boolean[] segmentTranslucent;
   private byte[] segmentCounts;
   private boolean[] segmentPerspective;
   /**
    * Next copy of each type that placeObjects will reuse; it counts up and wraps to 0 at
    * segmentCounts, so copies are recycled in turn.
    */
   private byte[] segmentUsage;
   /**
    * Index in trackMeshes of the first copy of each type; type m owns
    * trackMeshes[segmentBaseIndex[m]] up to segmentBaseIndex[m] + segmentCounts[m] - 1.
    */
   private short[] segmentBaseIndex;

   /**
    * Sum of segmentCounts and the length of trackMeshes; as a byte it holds at most 127.
    */
   private byte totalMeshCount = 0;
   /**
    * Every copy of every object type. All are added hidden to sceneWorld at load and shown once
    * placeObjects positions them.
    */
   private Mesh[] trackMeshes = null;
   /**
    * For each track point, the first and last index into the object records that belong to it; -1
    * and -2 mark a point with none, so the loop in placeObjects from first to last runs zero
    * times.
    */
   private short[] firstObjectIndex = null, lastObjectIndex = null;
   /**
    * TrackSign pickups kept in carGroup: three, of types 0 to 2, outside mode 2, and two in mode
    * 2, where the frame loop tests and moves only checkpoints[1].
    */
   private TrackSign[] checkpoints = null;

   /**
    * HUD images drawn after the 3D pass: the speedometer dial at bottom left and the position and
    * lap panel at bottom right.
    */
   private Image speedometerImage = null, circlePosImage = null;
   /**
    * Pickup icons indexed by playerCar.pendingAction + 1, so the value -1 shows the first image.
    */
   private Image[] carIcons = new Image[4];
   /**
    * Holds the car meshes and checkpoint meshes; the car-to-car loop scans its children, and
    * carGroup.pick finds pickups in it.
    */
   private Group carGroup = null; 
   /**
    * Ring of segmentWindow - 1 road strips; findNearestSegment rewrites the vertices of one at a
    * time, picked by nextBufferIndex, so road is only built around the player's position.
    */
   private Mesh[] roadSegmentMeshes = null; //фрагменты трассы
   /**
    * Root rendered by renderFrame; it holds the object meshes, road strips, camera, smoke meshes,
    * background and carGroup.
    */
   private World sceneWorld = null; //сцена

   /**
    * Receives all racers, the track edges, carGroup, the checkpoints, the mode and the lap count;
    * its update runs every frame, including after the finish.
    */
   private AiManager raceController = null;
   /**
    * Traffic cars whose trackPoint placeObjects compares with the player's, moving them ahead
    * through placeCar; its update also runs every frame.
    */
   private TrafficManager traffic = null;

   /**
    * Point i has a left edge at (trackLeftX[i], trackLeftY[i]) and a right edge at
    * (trackRightX[i], trackRightY[i]); the midpoint of each pair lies on the centre line, and
    * indexes wrap from the last point back to 0.
    */
   private short[] trackRightX, trackRightY, trackLeftX, trackLeftY;
   /**
    * Sets the size of the road ring (segmentWindow - 1 = 6 strips) and how far ahead a new strip
    * is built, between points nearestSegment + 4 and + 5.
    */
   private int segmentWindow = 7; 
   /**
    * Used only when a tournament race ends, to give the AI cars distinct finishing places.
    */
   private Random random = new Random(); 
   private int reserved = 0; 
   /**
    * Traffic setting passed to TrafficManager; 0 turns off traffic recycling in placeObjects, and
    * higher values shrink both the distance behind at which traffic is recycled and how far ahead
    * it is put back.
    */
   private int difficulty = 0;
   /**
    * Colour that tintCarMesh applies to the player car.
    */
   private int carStyle = 0;
   /**
    * Owner that run calls back through startMenu when the loop ends; its Display is also used for
    * vibration.
    */
   private Uzracer_3D hostMidlet = null;
   /**
    * Selects where run returns: startMenu mode 0 when true, otherwise mode 4 with leagueIndex and
    * raceIndex.
    */
   private boolean fastRace = false;

   private int leagueIndex = 0, raceIndex = 0;
   /**
    * Copied into each AI car's baseSpeed, targetSpeed and accelFactor in loadTrack.
    */
   private float opponentAcceleration = 0.0f, opponentMaxSpeed = 0.0f;
   /**
    * Copied onto the player car in loadTrack; steerOffset becomes steerStep and raises maxSteer
    * above 4.
    */
   private float playerMaxSpeed = 0.0f, playerAcceleration = 0.0f, steerOffset = 0.0f;
   /**
    * Ids that build resource names such as car_<id>.m3g, car_<id>.png and map_<id>.db; the car ids
    * also index carLengths and carWidths.
    */
   private int playerCarId = 0, trackId = 0, opponentCarId = 0;
   /**
    * Track ids of a series, read at tournamentTrackIndex; set only when the constructor sees a
    * tournament raceType.
    */
   private int[] tournamentTracks = null;
   /**
    * Series points, one slot per AI car followed by the player's slot, added after each race and
    * shown on the results screen.
    */
   private int[] pointsTable = null;
   /**
    * True for raceType 3 and above; after the finish it selects the series results screen instead
    * of the fire-to-quit exit.
    */
   private boolean hasTournament = false;
   /**
    * 0, 1 or any other value selects the locale, the font files and some glyph counts and text
    * layouts.
    */
   private int language = 0;
   private Display display = null;
   /**
    * countdownTicks counts countdown frames; countdownValue is the number shown, which steps down
    * every 15 ticks.
    */
   private int countdownTicks = 0, countdownValue = 4;
   private float collisionForceX, collisionForceY;
   private String loadingText = "loading...";
   /**
    * Vertical bounce of the arrow below the end banner; renderFrame moves it by arrowDirection
    * each frame and turns it around outside 0 to 5, so it swings between -1 and 6.
    */
   private int arrowOffset = 0;
   private int arrowDirection = 1;
   /**
    * Position in tournamentTracks of the race being played.
    */
   private int tournamentTrackIndex = 0;
   /**
    * True while the series results menu is up; handleInput then reads only that menu's keys.
    */
   private boolean showingResults = false;
   /**
    * Lowest item the results menu can select: 0 when the next-race item is shown, 1 on the last
    * race. handleInput wraps the selection between it and 3.
    */
   private int menuFirstItem = 0;
   /**
    * Set by fire after the finish; run ends the loop on it only in a single race, once the car has
    * stopped.
    */
   private boolean quitRequested = false;
   private String[] pauseMenuItems = {"\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c","\u043d\u0430\u0447\u0430\u0442\u044c \u0441\u043d\u0430\u0447\u0430\u043b\u0430","\u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"};
   /**
    * Highlighted pause item, 0 to 2, wrapped by handleInput and reset to 0 by the pause key.
    */
   private int pauseMenuSelection = 0;
   private String[] tournamentMenuItems = {"\u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u0433\u043e\u043d\u043a\u0430","\u043f\u043e\u0432\u0442\u043e\u0440 \u0433\u043e\u043d\u043a\u0438","\u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a \u0441\u0435\u0440\u0438\u0438","\u0432\u044b\u0445\u043e\u0434 \u0432 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"};
   /**
    * Highlighted results item; set to 1 on the last race of a series.
    */
   private int tournamentSelection = 0;
   /**
    * Bitmap fonts: each is one row of equal-width glyphs that drawText slices and looks up in the
    * glyph order string it is given.
    */
   private Image smallFont = null;
   private Image winFont = null, loseFont = null;
   private Image circFont = null;
   private Image bigFive = null, bigArrow = null;
   /**
    * Object records from the map file: position, rotation in degrees about z, uniform scale, type
    * id and owning track point; placeObjects applies them to recycled meshes.
    */
   private float[] objectX, objectY, objectZ;
   private byte[] objectScale;
   private short[] objectRotation;
   private byte[] objectType;
   private short[] objectSegment;
   private Image speedFont = null;
   private String[] speedNames = {"\u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a","\u0442\u044b"};
   /**
    * Glyph order of smallFont: drawText draws the glyph at each character's index here and skips
    * characters that are not found.
    */
   private String alphabet = "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044c\u044a\u044b\u044d\u044e\u044f.!,:;?-0123456789()/'";
   /**
    * Glyph order of speedFont, used for the speedometer number.
    */
   private String digits = "0123456789";
   /**
    * Glyph order of circFont: the digits 1 to 5 and a slash, so any other character, such as 0 or
    * 6, is skipped when drawn.
    */
   private String slashChars = "12345/";
   /**
    * Used only as the glyph order of winFont, for the countdown digits and the win banner; it is
    * never drawn as text itself.
    */
   private String winText = "123\u043f\u043e\u0431\u0435\u0434\u0430!";
   /**
    * Glyph order of loseFont; the text drawn for a loss is loseTextLine.
    */
   private String loseText = "\u0442\u044b\u043f\u0440\u043e\u0438\u0433\u0440\u0430\u043b";
   private String loseTextLine = "\u0442\u044b \u043f\u0440\u043e\u0438\u0433\u0440\u0430\u043b";
   /**
    * Drawn with winFont when the player wins.
    */
   private String winTextBig = "\u043f\u043e\u0431\u0435\u0434\u0430!!!";

   /**
    * Reused by every carGroup.pick call to receive the hit.
    */
   private RayIntersection pickResult = new RayIntersection();
   private float[] collisionOverlap = new float[2];
   /**
    * nearestSegment is the last track point the player crossed and the first of the two points
    * findNearestSegment tests next; it starts at 1, and the starting grid sits on point 2 and
    * beyond. lastSegment starts at -1, so the first crossing always rebuilds a road strip.
    */
   private int nearestSegment = 1, lastSegment = -1;
   /**
    * Index in roadSegmentMeshes of the strip to rewrite next; wraps to 0 after the last one.
    */
   private int nextBufferIndex = 0;
   /**
    * Eight x, y, z vertices for one road strip, shared by loadTrack and findNearestSegment and
    * copied into a mesh's VertexArray by set.
    */
   private short[] scratchVertices = new short[24];

   /**
    * Road width in world units. The off-road test in run lets the player move trackWidth / 2 - 3 =
    * 17 units from the centre line.
    */
   private float trackWidth = 40.0f;
   private float roadMargin = 40.0f;   
   private float markerHeight = 2.0f;  

   /**
    * Last track point given to placeObjects; repeated calls for it are skipped, and -1 makes the
    * first call after loading run.
    */
   private int lastPlacedIndex = -1;

   /**
    * Indexed by car id 0 to 2. The length is the extent along the heading and the width the extent
    * across.
    */
   private float[] carLengths = {6.5f, 9f, 10f};
   private float[] carWidths = {4.4f, 4.5f, 4.5f};

   /**
    * Menu keys act once per press: a move needs up and down both released first, and then clears
    * this flag.
    */
   private boolean buttonReleased = true;

   /**
    * Takes down the race scene so loadTrack can build a new one: children leave carGroup and
    * sceneWorld, textures and appearances are detached, the AI and traffic managers release their
    * own data, and every reference is nulled before a gc request. Frame code would hit the null
    * fields, so each caller reloads straight after.
    */
   public final void release() {
      graphics3D = null;
      circFont = null;
      bigArrow = null;
      bigFive = null;
      speedometerImage = null;
      circlePosImage = null;
      carIcons[0] = null;
      carIcons[1] = null;
      carIcons[2] = null;
      carIcons[3] = null;
      carIcons = null;
      // Removing from the last index down keeps the indexes of children not yet visited unchanged.
      for (int i = carGroup.getChildCount()-1; i >= 0; i--) {
         carGroup.removeChild(carGroup.getChild(i));
      }
      for (int i = sceneWorld.getChildCount()-1; i >= 0; i--) {
         sceneWorld.removeChild(sceneWorld.getChild(i));
      }
      background.setImage(null);
      background = null;
      playerCar.camera = null;
      for(int i = 0; i < playerCar.mesh.getSubmeshCount(); i++){
         playerCar.mesh.getAppearance(i).setTexture(0,null);
         playerCar.mesh.setAppearance(i,null);
      }
      for (int i = 0; i < playerCar.smokeCount; i++) {
         playerCar.smokeMeshes[i] = null;
      }
      playerCar.mesh = null;
      playerCar = null;
      for (int i = 0; i < opponentCars.length; i++) {
         for (int j = 0; j < opponentCars[i].smokeCount; j++) {
            opponentCars[i].smokeMeshes[j] = null;
         }
         opponentCars[i].mesh = null;
         opponentCars[i] = null;
      }
      opponentCars = null;
      segmentMeshIds = null;
      segmentLengths = null;
      segmentHeights = null;
      segmentIsModel = null;
      segmentTranslucent = null;
      segmentCounts = null;
      segmentPerspective = null;
      segmentUsage = null;
      segmentBaseIndex = null;
      for (int i = 0; i < trackMeshes.length; i++) {
         trackMeshes[i].getAppearance(0).setTexture(0,null);
         trackMeshes[i].setAppearance(0,null);
         trackMeshes[i] = null;
      }
      trackMeshes = null;
      firstObjectIndex = null;
      lastObjectIndex = null;
      for (int i = 0; i < checkpoints.length; i++) {
         checkpoints[i].mesh.getAppearance(0).setTexture(0,null);
         checkpoints[i].mesh.setAppearance(0,null);
         checkpoints[i].mesh = null;
         checkpoints[i] = null;
      }
      checkpoints = null;
      for (int i = 0; i < roadSegmentMeshes.length; i++) {
         roadSegmentMeshes[i] = null;
      }
      roadSegmentMeshes = null;
      // The managers release their own resources, which has to happen before the references to
      // them are dropped.
      raceController.release();
      raceController = null;
      traffic.release();
      traffic = null;
      trackRightX = null;
      trackRightY = null;
      trackLeftX = null;
      trackLeftY = null;
      carGroup = null;
      sceneWorld.setBackground(null);
      sceneWorld = null;
      Runtime.getRuntime().gc();
   }

   /**
    * Called when the canvas leaves the screen; the game then waits in the pause menu instead of
    * resuming by itself.
    */
   public final void hideNotify() {
      paused = true;
   }

   /**
    * Stores the race settings, replaces the default menu and banner strings with Localizer
    * messages for the chosen language, loads the bitmap fonts, and starts the game thread last, so
    * every field run reads is already set.
    */
   public RaceCanvas(int unused, int raceType, int lapCount, int opponentCount, float opponentAcceleration, float opponentMaxSpeed, int difficulty, int carStyle, Uzracer_3D hostMidlet, boolean fastRace, int leagueIndex, int raceIndex, float playerMaxSpeed, float playerAcceleration, float steerOffset, int playerCarId, int opponentCarId, int trackId, int[] tournamentTracks, boolean vibrationEnabled, int language, Display display) {
      // Passing true suppresses key events for game actions; the race reads keys by polling
      // getKeyStates in handleInput.
      super(true);   

      this.display = display;
      //Нужно локализировать игру       
      if(language == 0) Localizer.initialize("ru_RU");
      else if(language == 1) Localizer.initialize("uz_UZ");
      else Localizer.initialize("en_GB");
      this.language = language;
      pauseMenuItems[0] = Localizer.getMessage("pause_menu1");
      pauseMenuItems[1] = Localizer.getMessage("pause_menu2");
      pauseMenuItems[2] = Localizer.getMessage("pause_menu3");

      tournamentMenuItems[0] = Localizer.getMessage("tournament_menu_items1");
      tournamentMenuItems[1] = Localizer.getMessage("tournament_menu_items2");
      tournamentMenuItems[2] = Localizer.getMessage("tournament_menu_items3");
      tournamentMenuItems[3] = Localizer.getMessage("tournament_menu_items4");   

      speedNames[0] = Localizer.getMessage("mad_speed_names1");
      speedNames[1] = Localizer.getMessage("mad_speed_names2");

      alphabet = Localizer.getMessage("alphabet");
      winText = Localizer.getMessage("pobeda");
      loseText = Localizer.getMessage("looser");
      loseTextLine = Localizer.getMessage("_looser");
      winTextBig = Localizer.getMessage("_winner");

      this.vibrationEnabled = vibrationEnabled;
      this.fastRace = fastRace;
      this.leagueIndex = leagueIndex;
      this.raceIndex = raceIndex;     
      this.opponentAcceleration = opponentAcceleration;
      this.opponentMaxSpeed = opponentMaxSpeed;
      this.playerMaxSpeed = playerMaxSpeed;
      this.playerAcceleration = playerAcceleration;
      this.steerOffset = steerOffset;
      this.playerCarId = playerCarId;
      this.opponentCarId = opponentCarId;
      this.trackId = trackId;
      // Sized from the opponentCount argument: one slot per AI car plus one for the player.
      this.pointsTable = new int[opponentCount + 1];

      //Чемпионат
      if(raceType >= 3){
         // A raceType of 3 or more marks a series and maps to gameMode raceType - 3, so 3 plays
         // mode 0.
         this.tournamentTracks = tournamentTracks;
         this.hasTournament = true;
         this.gameMode = raceType - 3;
      }
      else{
         this.gameMode = raceType; 
      }

      this.hostMidlet = hostMidlet;  
      this.carStyle = carStyle;
      // Font files depend on language; the English branch loads the same small font file as Uzbek.
      // A failed load is ignored and leaves that font null.
      try{ 
         if(language == 0){
            smallFont = Image.createImage("/res/menu/font_small_white.png"); 
            winFont = Image.createImage("/res/font_pobeda.png"); 
            loseFont = Image.createImage("/res/font_looser.png");             
         }
         else if(language == 1){
            smallFont = Image.createImage("/res/menu/uz_font_small_white.png");
            winFont = Image.createImage("/res/uz_font_pobeda.png"); 
            loseFont = Image.createImage("/res/uz_font_looser.png"); 
         }
         else{
            smallFont = Image.createImage("/res/menu/uz_font_small_white.png");
            winFont = Image.createImage("/res/en_font_pobeda.png"); 
            loseFont = Image.createImage("/res/en_font_looser.png"); 
         }           
         speedFont = Image.createImage("/res/font_speed.png"); 
      }
      catch(Exception e){

      }
      // In raceType 1 the lap count is taken from the opponentCount argument.
      if (raceType != 1) {
         this.lapCount = (byte)lapCount;
      } 
      else {
         this.lapCount = (byte)opponentCount;
      }

      // raceType 2 always has exactly one AI car, so opponentCars holds two racers, matching the
      // two speedNames labels.
      if (raceType != 2) {
         this.opponentCount = opponentCount;
      } 
      else {
         this.opponentCount = 1;
      }

      this.difficulty = difficulty;
      this.setFullScreenMode(true);
      Thread t = new Thread(this);
      // running is set before start, so the new thread sees it true when it reaches the loop.
      running = true;
      paused = false;
      t.start();
   }

   /**
    * Game thread body: shows a loading screen, loads the first track, fills in objects for points
    * 0 to 5, then loops until running is cleared and returns to the menu. Exceptions in the
    * physics block are caught and printed, so one failing frame does not end the thread.
    */
   public final void run() {

      int num = 0;

      Graphics g = this.getGraphics();

      //Фиксированные размеры экрана
      screenWidth = 240; 
      // The screen size is fixed rather than read from the canvas, and every HUD and menu position
      // is computed from these two values.
      screenHeight = 320;

      //Экран загрузки 
      g.setColor(0,0,0);
      g.fillRect(0,0,screenWidth,screenHeight);
      g.setColor(255,255,255);
      g.drawString(loadingText,screenWidth/2,screenHeight/2,Graphics.TOP | Graphics.HCENTER);
      flushGraphics();

      // In a series the first race uses tournamentTracks[0]; a failed load is only printed.
      try {
         //Инициализация данных 
         if( hasTournament ){           
            //Инициализация 1 гонки в серии
            loadTrack(playerCarId,opponentCarId,tournamentTracks[0]);
         }
         else{
            loadTrack(playerCarId,opponentCarId,trackId);
         }
      } catch (Exception e) {
         System.out.println("setUp");
      }

      // Points 0 to 5 are filled before the first frame, since the frame loop only places objects
      // 7 points ahead of the player.
      for (int i = 0; i < 6; i++) {
         placeObjects(i);
      }

      //Стартуем игру!!!
      display.setCurrent(this);

      // Each pass makes one frame; the branch depends on raceStopped first, then on paused,
      // countdownActive, showingResults and the player's speed.
      while (running) {
         if (!raceStopped) {
            if (!paused) {
               //Находим ближайший поворот       
               trackIndex = findNearestSegment();

               //Обрабатываем нажатие клавиш 
               handleInput();

               //Обрабатываем предметы 
               if(trackIndex + 7 >= trackLeftX.length) num = (trackIndex + 7) - trackLeftX.length;
               else num = trackIndex + 7;
               // Objects for the point 7 ahead are placed, wrapping past the end: with 50 points
               // and trackIndex 45, point 52 - 50 = 2 is used. placeObjects ignores a repeat of
               // its last point, so frames between crossings cost little.
               placeObjects(num);

               //Расстановка игроков на трассе (обгоны, столкновения) 
               raceController.update();
               //Обработка трафика (позиция, скорость)
               traffic.update();

               // Road-edge test: nextDist is the player's distance from the line through this
               // point's midpoint and the next point's midpoint.
               try {
                  float reflectTrackVertical = 0, reflectTrackHorizontal = 0;
                  float checkXY = 0, nextDist = 0, lineTransition = 0, lineAddition = 0, lineAdditionReflect = 0, currentDist = 0, nextDistReflect = 0, currentDistReflect = 0; 
                  float forceX = 0, forceY = 0;

                  int currentPoint = 0, nextPoint = 0;

                  Car collisionCar = null;

                  boolean nextCollision = false;                  

                  if(trackIndex + 1 == trackLeftX.length) nextPoint = 0;
                  else nextPoint = trackIndex + 1;

                  currentPoint = trackIndex;

                  //Уравнение прямой через центры текущей и следующей точек трассы
                  reflectTrackHorizontal = (trackRightX[nextPoint] + trackLeftX[nextPoint])/2;
                  // The line is a*x + b*y + c = 0 with a = lineAddition (dy), b =
                  // lineAdditionReflect (-dx) and c = currentDist, which the current midpoint
                  // satisfies; midpoints use integer division. Example: midpoints (0,0) and (0,32)
                  // give a = 32, b = 0, c = 0, so a player at x = 18 is 18 units off the line,
                  // beyond the 17 allowed.
                  checkXY = (trackRightY[nextPoint] + trackLeftY[nextPoint])/2;
                  reflectTrackVertical = (trackRightY[currentPoint] + trackLeftY[currentPoint])/2;
                  lineTransition = (trackRightX[currentPoint] + trackLeftX[currentPoint])/2;
                  lineAddition = (checkXY-reflectTrackVertical);
                  lineAdditionReflect = (lineTransition-reflectTrackHorizontal);
                  currentDist = (reflectTrackVertical*reflectTrackHorizontal - lineTransition*checkXY);
                  nextDist = (float)Math.abs((playerCar.position[0]*lineAddition + playerCar.position[1]*lineAdditionReflect + currentDist)/Math.sqrt((lineAddition*lineAddition + lineAdditionReflect*lineAdditionReflect)));

                  //Проверка на съезд с дороги 
                  if(nextDist > (trackWidth / 2)-3){
                     // Past the limit, forceX and forceY are set to the travel direction along the
                     // centre line (dx, dy), which drive receives together with nextCollision.
                     nextCollision = true;
                     forceX = -lineAdditionReflect;
                     forceY = lineAddition;

                     // The point 2 * targetSpeed further along the heading is also tested; if it
                     // is nearer the centre line, the car is already heading back, and
                     // nextCollision is cleared.
                     currentDistReflect = (float)Math.abs(((playerCar.position[0] + 2*playerCar.targetSpeed*playerCar.sinHeading)*lineAddition + (playerCar.position[1] + 2*playerCar.targetSpeed*playerCar.cosHeading)*lineAdditionReflect + currentDist)/Math.sqrt((lineAddition*lineAddition + lineAdditionReflect*lineAdditionReflect)));

                     if(currentDistReflect < nextDist) nextCollision = false;
                  }

                  //Проверяем угол поворота относительно участка трассы
                  if(playerCar.sinHeading != 0 || playerCar.cosHeading != 0){

                     // checkXY now holds the cosine between the heading (sinHeading, cosHeading)
                     // and the track direction. Below 0.7, about 45 degrees off, one side is
                     // locked: if heading + 10 degrees lines up better, lockLeft is set, otherwise
                     // lockRight. Example: track along +y, heading 60 gives 0.5 and heading 70
                     // about 0.34, so lockRight.
                     checkXY = (float)((-lineAdditionReflect*playerCar.sinHeading + lineAddition*playerCar.cosHeading)/Math.sqrt((lineAddition*lineAddition + lineAdditionReflect*lineAdditionReflect)));

                     if(checkXY < 0.7f){
                        nextDistReflect = (float)((-lineAdditionReflect*(float)Math.sin((playerCar.heading + 10)*Math.PI/180) + lineAddition*(float)Math.cos((playerCar.heading + 10)*Math.PI/180))/Math.sqrt((lineAddition*lineAddition + lineAdditionReflect*lineAdditionReflect)));

                        if(nextDistReflect > checkXY) playerCar.lockLeft = true;
                        else playerCar.lockRight = true;
                     }
                     else{
                        playerCar.lockRight = false;
                        playerCar.lockLeft = false;
                     }
                     // Car-to-car checks run only while the player is not blinking and skip
                     // blinking cars. Candidates are carGroup children with scope 1, which
                     // loadTrack gives to the player and AI meshes; equals skips the player
                     // itself.
                     if(!playerCar.isBlinking()){
                        collisionForceX = 0;
                        collisionForceY = 0;
                        for (int i = 0; i < carGroup.getChildCount(); i++) {
                           if(carGroup.getChild(i).getScope() == 1){
                              collisionCar = (Car)carGroup.getChild(i).getUserObject();
                              if(!collisionCar.equals(playerCar)){
                                 if(!collisionCar.isBlinking()){
                                    // Quick first test: the distance between centres must not
                                    // exceed half of both body lengths added, for example 6.5 / 2
                                    // + 9 / 2 = 7.75 for car ids 0 and 1.
                                    nextDist = (float)Math.sqrt((collisionCar.position[0] - playerCar.position[0])*(collisionCar.position[0] - playerCar.position[0]) + (collisionCar.position[1] - playerCar.position[1])*(collisionCar.position[1] - playerCar.position[1]));

                                    //Обработчик столкновения в преближении
                                    if(nextDist <= playerCar.bodyLength/2 + collisionCar.bodyLength/2 ){ 

                                       //Проверка пересечения прямоугольников по осям автомобиля игрока
                                       boolean checkCollision = false;
                                       // Box test on the player's two axes only: each car's four
                                       // corners are projected onto an axis and the two resulting
                                       // intervals are compared.
                                       float[] carTransformedVertices = new float[4], otherTransformedCarVertices = new float[4];

                                       float minCar0 = 0, maxCar0 = 0, minCar1 = 0, maxCar1 = 0;
                                       float[] carAxes = new float[2];

                                       // Corners of the player's box as x,y pairs. bodyLength is the
                                       // extent along the heading and bodyWidth the extent across
                                       // it.
                                       float[] carVertices = new float[] {
                                             playerCar.position[0] + playerCar.sinHeading * playerCar.bodyLength / 2 - playerCar.cosHeading * playerCar.bodyWidth / 2,
                                             playerCar.position[1] + playerCar.cosHeading * playerCar.bodyLength / 2 + playerCar.sinHeading * playerCar.bodyWidth / 2,
                                             playerCar.position[0] + playerCar.sinHeading * playerCar.bodyLength / 2 + playerCar.cosHeading * playerCar.bodyWidth / 2,
                                             playerCar.position[1] + playerCar.cosHeading * playerCar.bodyLength / 2 - playerCar.sinHeading * playerCar.bodyWidth / 2,
                                             playerCar.position[0] - playerCar.sinHeading * playerCar.bodyLength / 2 + playerCar.cosHeading * playerCar.bodyWidth / 2,
                                             playerCar.position[1] - playerCar.cosHeading * playerCar.bodyLength / 2 - playerCar.sinHeading * playerCar.bodyWidth / 2,
                                             playerCar.position[0] - playerCar.sinHeading * playerCar.bodyLength / 2 - playerCar.cosHeading * playerCar.bodyWidth / 2,
                                             playerCar.position[1] - playerCar.cosHeading * playerCar.bodyLength / 2 + playerCar.sinHeading * playerCar.bodyWidth / 2
                                       };

                                       float[] otherCarVertices = new float[] {
                                             collisionCar.position[0] + collisionCar.sinHeading*collisionCar.bodyLength/2 - collisionCar.cosHeading*collisionCar.bodyWidth/2,
                                             collisionCar.position[1] + collisionCar.cosHeading*collisionCar.bodyLength/2 + collisionCar.sinHeading*collisionCar.bodyWidth/2,
                                             collisionCar.position[0] + collisionCar.sinHeading*collisionCar.bodyLength/2 + collisionCar.cosHeading*collisionCar.bodyWidth/2,
                                             collisionCar.position[1] + collisionCar.cosHeading*collisionCar.bodyLength/2 - collisionCar.sinHeading*collisionCar.bodyWidth/2,
                                             collisionCar.position[0] - collisionCar.sinHeading*collisionCar.bodyLength/2 + collisionCar.cosHeading*collisionCar.bodyWidth/2,
                                             collisionCar.position[1] - collisionCar.cosHeading*collisionCar.bodyLength/2 - collisionCar.sinHeading*collisionCar.bodyWidth/2,
                                             collisionCar.position[0] - collisionCar.sinHeading*collisionCar.bodyLength/2 - collisionCar.cosHeading*collisionCar.bodyWidth/2,
                                             collisionCar.position[1] - collisionCar.cosHeading*collisionCar.bodyLength/2 + collisionCar.sinHeading*collisionCar.bodyWidth/2
                                       };

                                       //Продольная ось
                                       carAxes[0] = playerCar.sinHeading;
                                       carAxes[1] = playerCar.cosHeading;      
                                       for (int m = 0, n = 0; m < 4; m++, n += 2) {
                                          carTransformedVertices[m] = (carVertices[n + 0] * carAxes[0] + carVertices[n + 1] * carAxes[1]);
                                          otherTransformedCarVertices[m] = (otherCarVertices[n + 0] * carAxes[0] + otherCarVertices[n + 1] * carAxes[1]);
                                       }

                                       // The minimum and maximum of each car's four projections
                                       // give its interval on this axis.
                                       minCar0 = Math.min(Math.min(carTransformedVertices[0], carTransformedVertices[1]), Math.min(carTransformedVertices[2], carTransformedVertices[3]));
                                       maxCar0 = Math.max(Math.max(carTransformedVertices[0], carTransformedVertices[1]),Math.max(carTransformedVertices[2], carTransformedVertices[3]));
                                       minCar1 = Math.min(Math.min(otherTransformedCarVertices[0], otherTransformedCarVertices[1]), Math.min(otherTransformedCarVertices[2], otherTransformedCarVertices[3]));
                                       maxCar1 = Math.max(Math.max(otherTransformedCarVertices[0], otherTransformedCarVertices[1]),Math.max(otherTransformedCarVertices[2], otherTransformedCarVertices[3]));

                                       // Intervals overlap when an end of one lies strictly inside
                                       // the other; two intervals with exactly the same ends do
                                       // not count.
                                       if ((minCar0 > minCar1 && minCar0 < maxCar1) || (maxCar0 > minCar1 && maxCar0 < maxCar1) || (minCar1 > minCar0 && minCar1 < maxCar0) || (maxCar1 > minCar0 && maxCar1 < maxCar0)) {
                                          float overlapValue = 0.0f;
                                          // Depth on this axis is the inner length when one
                                          // interval holds the other, otherwise the shared span.
                                          // Example: player [0,6] and other [4,12] reach the third
                                          // case, giving 6 - 4 = 2.
                                          if (minCar0 > minCar1 && maxCar0 < maxCar1) {
                                             overlapValue = maxCar0 - minCar0;
                                          }
                                          else if (minCar1 > minCar0 & maxCar1 < maxCar0) {
                                             overlapValue = maxCar1 - minCar1;
                                          }
                                          else if (maxCar0 > minCar1 & maxCar0 < maxCar1) {
                                             overlapValue = maxCar0 - minCar1;
                                          }
                                          else if (minCar0 > minCar1 & minCar0 < maxCar1) {
                                             overlapValue = maxCar1 - minCar0;
                                          }

                                          // collisionOverlap[0] holds the depth along the heading
                                          // and [1] the depth across. The push step reads them back.
                                          collisionOverlap[0] = overlapValue;

                                          //Поперечная ось
                                          carAxes[0] = playerCar.cosHeading;
                                          // The across axis (cosHeading, -sinHeading) is at right
                                          // angles to the heading; a collision needs overlap on
                                          // both axes.
                                          carAxes[1] = -playerCar.sinHeading;
                                          for (int m = 0, n = 0; m < 4; m++, n += 2) {
                                             carTransformedVertices[m] = (carVertices[n + 0] * carAxes[0] + carVertices[n + 1] * carAxes[1]);
                                             otherTransformedCarVertices[m] = (otherCarVertices[n + 0] * carAxes[0] + otherCarVertices[n + 1] * carAxes[1]);
                                          }

                                          minCar0 = Math.min(Math.min(carTransformedVertices[0], carTransformedVertices[1]), Math.min(carTransformedVertices[2], carTransformedVertices[3]));
                                          maxCar0 = Math.max(Math.max(carTransformedVertices[0], carTransformedVertices[1]),Math.max(carTransformedVertices[2], carTransformedVertices[3]));
                                          minCar1 = Math.min(Math.min(otherTransformedCarVertices[0], otherTransformedCarVertices[1]), Math.min(otherTransformedCarVertices[2], otherTransformedCarVertices[3]));
                                          maxCar1 = Math.max(Math.max(otherTransformedCarVertices[0], otherTransformedCarVertices[1]),Math.max(otherTransformedCarVertices[2], otherTransformedCarVertices[3]));

                                          if ((minCar0 > minCar1 && minCar0 < maxCar1) || (maxCar0 > minCar1 && maxCar0 < maxCar1) || (minCar1 > minCar0 && minCar1 < maxCar0) || (maxCar1 > minCar0 && maxCar1 < maxCar0)) {
                                             if (minCar0 > minCar1 && maxCar0 < maxCar1) {
                                                overlapValue = maxCar0 - minCar0;
                                             }
                                             else if (minCar1 > minCar0 & maxCar1 < maxCar0) {
                                                overlapValue = maxCar1 - minCar1;
                                             }
                                             else if (maxCar0 > minCar1 & maxCar0 < maxCar1) {
                                                overlapValue = maxCar0 - minCar1;
                                             }
                                             else if (minCar0 > minCar1 & minCar0 < maxCar1) {
                                                overlapValue = maxCar1 - minCar0;
                                             }
                                             collisionOverlap[1] = overlapValue;

                                             checkCollision = true;
                                          }
                                          else {
                                             checkCollision = false;
                                          }
                                       }

                                       if(checkCollision){
                                          //Расталкиваем автомобили
                                          reflectTrackVertical = collisionCar.position[0] - playerCar.position[0];
                                          reflectTrackHorizontal = collisionCar.position[1] - playerCar.position[1];
                                          float distanceTo = (float)Math.sqrt(reflectTrackVertical * reflectTrackVertical + reflectTrackHorizontal * reflectTrackHorizontal);
                                          float projection = 0.0f;
                                          float curPos = 0.0f;

                                          // When the other car lies within about 18 degrees of
                                          // straight ahead or behind (cosine above 0.95), the
                                          // depth along the heading is used; otherwise the depth
                                          // across.
                                          projection = (reflectTrackVertical*playerCar.sinHeading + reflectTrackHorizontal*playerCar.cosHeading)/distanceTo;

                                          if (Math.abs(projection) > 0.95) {
                                             curPos = collisionOverlap[0];
                                          }
                                          else {
                                             curPos = collisionOverlap[1];
                                          }         

                                          playerCar.mesh.translate(-curPos*reflectTrackVertical/(distanceTo*2),-curPos*reflectTrackHorizontal/(distanceTo*2),0);
                                          playerCar.position[0] = playerCar.position[0] - curPos*reflectTrackVertical/(distanceTo*2);
                                          playerCar.position[1] = playerCar.position[1] - curPos*reflectTrackHorizontal/(distanceTo*2);

                                          collisionCar.mesh.translate(curPos*reflectTrackVertical/(distanceTo*2),curPos*reflectTrackHorizontal/(distanceTo*2),0);
                                          collisionCar.position[0] = collisionCar.position[0] + curPos*reflectTrackVertical/(distanceTo*2);
                                          collisionCar.position[1] = collisionCar.position[1] + curPos*reflectTrackHorizontal/(distanceTo*2);

                                          // distanceTo now holds the dot product of the two
                                          // headings. Cars facing the same way swap speeds; at 90
                                          // degrees or more apart, the other car is marked
                                          // finished and the player drops to 0.1.
                                          distanceTo = playerCar.sinHeading*collisionCar.sinHeading + playerCar.cosHeading*collisionCar.cosHeading;
                                          if(distanceTo > 0){
                                             curPos = playerCar.speed;
                                             playerCar.speed = collisionCar.speed;
                                             collisionCar.speed = curPos;
                                          }
                                          else{
                                             collisionCar.finished = true;
                                             playerCar.speed = 0.1f;
                                          }

                                          if(vibrationEnabled){
                                             Display.getDisplay(hostMidlet).vibrate(20);
                                          }

                                          // Both target speeds fall back to baseSpeed, which
                                          // removes any gain collected in mode 2.
                                          playerCar.targetSpeed = playerCar.baseSpeed;
                                          collisionCar.targetSpeed = collisionCar.baseSpeed;
                                       }
                                    }
                                 }
                              }                        
                           }
                        }
                     }

                     //Обрабатываем игровой режим 
                     if(gameMode != 2){                     
                        //Проверка пикирования предметов в гонке
                        if (playerCar.pendingAction == -1) {                        
                           //Предмет пикирования
                           if (carGroup.pick(12, playerCar.position[0], playerCar.position[1],1.0f, playerCar.sinHeading, playerCar.cosHeading,0.0f,pickResult)){

                              //Расстояние до предмета меньше скорости игрока
                              if (pickResult.getDistance() <= playerCar.speed) {

                                 // Вибрация включена
                                 if(vibrationEnabled){
                                    Display.getDisplay(hostMidlet).vibrate(20);
                                 }

                                 // Pickups are tried only while the player holds nothing
                                 // (pendingAction -1): a ray from the car at height 1 along its
                                 // heading is cast at carGroup nodes whose scope shares a bit with
                                 // 12, and a hit within this frame's travel (distance up to speed)
                                 // counts. The hit mesh's user object is the TrackSign.
                                 TrackSign current = (TrackSign) pickResult.getIntersected().getUserObject();

                                 //Обработка свойств предмета
                                 playerCar.pendingAction = current.type;

                                 // The pickup moves on from the player's track point; its type
                                 // became pendingAction just above, which selects the HUD icon.
                                 current.reposition(playerCar.trackPoint, gameMode == 2, false);
                              }
                           }
                        }
                     }
                     else{

                        //Подсчитываем дистанцию до чекпоинта 
                        float checkDist = (float)Math.sqrt((playerCar.position[0] - checkpoints[1].centerX) * (playerCar.position[0] - checkpoints[1].centerX) + (playerCar.position[1] - checkpoints[1].centerY) * (playerCar.position[1] - checkpoints[1].centerY));

                        //Сравниваем с текущей скоростью
                        if(checkDist <= playerCar.speed){

                           //Определение приближения к чекпоинту 
                           reflectTrackVertical = (checkpoints[1].centerX - playerCar.position[0]);
                           // The checkpoint counts only when its centre is within this frame's
                           // travel; the offsets to it are then used for the heading test.
                           reflectTrackHorizontal = (checkpoints[1].centerY - playerCar.position[1]);
                           checkDist = (float)Math.sqrt(reflectTrackVertical*reflectTrackVertical + reflectTrackHorizontal*reflectTrackHorizontal);

                           // The player must be heading toward the checkpoint, with a cosine above
                           // 0.6 (about 53 degrees). peakTargetSpeed keeps the highest targetSpeed
                           // reached, which renderFrame draws as the bar outline.
                           checkXY = (reflectTrackVertical*playerCar.sinHeading + reflectTrackHorizontal*playerCar.cosHeading)/checkDist;

                           if(checkXY > 0.6f){
                              // Each collected checkpoint adds 0.2 to targetSpeed and then moves
                              // on from the player's point, keeping its flipped setting.
                              playerCar.targetSpeed += 0.2f;
                              if(playerCar.peakTargetSpeed < playerCar.targetSpeed) playerCar.peakTargetSpeed = playerCar.targetSpeed;
                              checkpoints[1].reposition(playerCar.trackPoint, gameMode == 2, checkpoints[1].flipped);

                              //Вибрация включена
                              if(vibrationEnabled){
                                 Display.getDisplay(hostMidlet).vibrate(20);
                              }
                           }
                        }
                     }
                  }

                  //Обрабатываем физику игрока 
                  playerCar.drive(controlStates, nextCollision, forceX, forceY, gameMode);

               }
               catch (Exception e) {
                  System.out.println("check collisions: " + e.getMessage());
               }           

               playerCar.mesh.translate(0f, 0f, 0f);

               //отрисовка
               renderFrame(g);
               flushGraphics();
            } 
            else {
               // Paused during the race: the menu box is drawn over the last rendered frame, which
               // is not redrawn, so the scene stays frozen behind it. Rows are 15 pixels apart
               // from y 90, and the marker triangle sits beside the selected row.
               if (paused) {                  
                  handleInput();

                  //Нарисовать меню паузы 
                  g.setColor(0x55AAAAAA);
                  g.fillRect(50,80,screenWidth-100,screenHeight-230);
                  g.setColor(0x55FFFFFF);
                  g.drawRect(50,80,screenWidth-100,screenHeight-230);

                  for(int i = 0; i < 3; i++){
                     g.fillTriangle(60,92+pauseMenuSelection*15,60, 102+pauseMenuSelection*15, 65, 97+pauseMenuSelection*15);
                     drawText(pauseMenuItems[i],smallFont,54,70,90+i*15,Graphics.TOP,4, g,alphabet);   
                  }
                  flushGraphics();
               }
            }
         } 
         else {
            // Countdown before the start: each pass renders the scene and draws the current number
            // over it in winFont.
            if(countdownActive){
               renderFrame(g);
               countdownTicks++;
               // Every 15 ticks the number steps down: 15 gives 3, 30 gives 2, 45 gives 1 and 60
               // gives 0, which starts the race and skips drawing on that pass. Before tick 15 the
               // number shown is whatever countdownValue held, 4 after the first load.
               if(countdownTicks == 15*(countdownTicks/15)){
                  countdownValue = 4-(countdownTicks/15);
                  if(countdownValue == 0){
                     countdownActive = false;
                     raceStopped = false;
                     continue;
                  } 
               }
               // drawText looks each digit up in winText, the glyph order of winFont; language 0
               // slices the font into 10 glyphs, the others into 9.
               if(language == 0) drawText(Integer.toString(countdownValue),winFont,10,screenWidth/2,100,Graphics.TOP,1, g,winText);
               else drawText(Integer.toString(countdownValue),winFont,9,screenWidth/2,100,Graphics.TOP,1, g,winText);
               flushGraphics();
               continue;
            }
            else if(showingResults){
               handleInput();

               g.setColor(0x55AAAAAA);
               g.fillRect(40,50,screenWidth-80,screenHeight-200);
               g.setColor(0x55FFFFFF);
               g.drawRect(40,50,screenWidth-80,screenHeight-200);

               for(int i = 0; i < pointsTable.length; i++){

                  num = 0;

                  drawText(Integer.toString(pointsTable[i]),smallFont,54,screenWidth/2-pointsTable.length*20/2+i*20,60,Graphics.TOP,1, g,alphabet);                        

                  if(i == pointsTable.length-1){
                     g.drawLine(screenWidth/2-pointsTable.length*20/2+i*20-2, 60+smallFont.getHeight()+1,screenWidth/2-pointsTable.length*20/2+i*20+2, 60+smallFont.getHeight()+1);
                  }
               }
               // The next-race item is offered only before the last track; menuFirstItem, set
               // here, bounds the selection in handleInput.
               if(tournamentTrackIndex < tournamentTracks.length-1){

                  menuFirstItem = 0;

                  for(int i = 0; i < 4; i ++){
                     g.fillTriangle(60,92+tournamentSelection*15,60, 102+tournamentSelection*15, 65, 97+tournamentSelection*15);
                     drawText(tournamentMenuItems[i],smallFont,54,70,90+i*15,Graphics.TOP,4, g,alphabet);   
                  }                        
               }
               else{
                  menuFirstItem = 1;

                  for(int i = 1; i < 4; i ++){
                     g.fillTriangle(60,92+tournamentSelection*15,60, 102+tournamentSelection*15, 65, 97+tournamentSelection*15);
                     drawText(tournamentMenuItems[i],smallFont,54,70,90+i*15,Graphics.TOP,4, g,alphabet);   
                  }
               }

               flushGraphics();
               continue;
            }
            //Машина по инерции доезжает после финиша
            else if(playerCar.speed > 0.1f){
               controlStates[1] = false;
               controlStates[2] = false;
               playerCar.speed = playerCar.speed - playerCar.baseSpeed/15.0f;
               playerCar.mesh.setRenderingEnable(true);
               // Above 1.5 times baseSpeed the heading is forced straight along +y. Mesh and
               // camera move together, and the mesh spins about z by 15 degrees times the speed
               // ratio each frame.
               if(playerCar.speed > playerCar.baseSpeed*1.5f){
                  playerCar.sinHeading = 0;
                  playerCar.cosHeading = 1;
               }
               playerCar.mesh.translate(playerCar.speed*playerCar.sinHeading, playerCar.speed*playerCar.cosHeading, 0f);
               playerCar.camera.translate(playerCar.speed*playerCar.sinHeading, playerCar.speed*playerCar.cosHeading, 0f);
               playerCar.mesh.preRotate(15.0f*playerCar.speed/playerCar.baseSpeed, 0.0f, 0.0f, 1.0f);     

               //Находим ближайший поворот  
               trackIndex = findNearestSegment();

               // While coasting, objects are placed 4 points ahead, wrapped as in the race branch.
               if(trackIndex + 4 >= trackLeftX.length) num = (trackIndex + 4) - trackLeftX.length;
               else num = trackIndex + 4;

               placeObjects(num);
            }           
            //Машина остановилась, подводим итоги гонки чемпионата
            else{
               // Tournament finish, done once: each AI car draws a random place from 1 to 4,
               // redrawn until it differs from the player's racePosition and from earlier AI cars,
               // so the draw can only finish with at most three AI cars. Points are 10 - 2 *
               // place, so first earns 8 and fourth 2.
               if(hasTournament && !showingResults){
                  showingResults = true;

                  boolean doesRepeat = false;
                  int rand = 0;

                  //Определяем позицию в гонке для каждого бота, за исключением игрока 
                  for(int i = 0; i < opponentCars.length-1; i++){
                     doesRepeat = false;
                     rand = 0;
                     do{
                        doesRepeat = false;
                        rand = random.nextInt(4)+1;
                        opponentCars[i].finishPlace = rand;
                        for(int k = 0; k < i; k++){
                           if(opponentCars[k].finishPlace == rand){
                              doesRepeat = true;
                           }
                        }
                     }
                     while(playerCar.racePosition == rand || doesRepeat);
                  }   

                  //В последней гонке серии пункт «следующая гонка» недоступен
                  if(tournamentTrackIndex == tournamentTracks.length-1){
                     // On the last race the next-race item is hidden, so the selection starts on
                     // item 1.
                     tournamentSelection = 1;
                  }

                  //Каждый автомобиль соперника получает очки 
                  for(int i = 0; i < opponentCars.length-1; i++){
                     pointsTable[i]+= (10-2*opponentCars[i].finishPlace);
                  }

                  //Игрок получает очки 
                  pointsTable[opponentCars.length-1]+= (10-2*playerCar.racePosition);
               }
            }

            // In a single race, once the car has stopped, fire makes handleInput set
            // quitRequested, which ends the loop.
            if(!hasTournament && playerCar.speed < 0.1f){
               handleInput();
               if(quitRequested){
                  running = false;
               }
            }

            //Расстановка игроков на трассе (обгоны, столкновения) 
            raceController.update();

            //Обработка трафика (позиция, скорость)
            traffic.update();

            // Finished states still render each pass, with the AI and traffic updates continuing
            // behind the banner.
            renderFrame(g);
            flushGraphics();
         }
      }

      // The loop has ended: a pause exit always reports no win, otherwise playerWon is passed on;
      // fastRace returns to menu 0, and a career race to menu 4 with its league and race.
      if(paused){
         //Возврат в главное меню
         if(fastRace) hostMidlet.startMenu(0,false,0,0);
         //Возврат в меню карьеры после паузы
         else hostMidlet.startMenu(4,false,leagueIndex,raceIndex);
      }
      else{
         //Возврат в главное меню
         if(fastRace) hostMidlet.startMenu(0,false,0,0);
         //Возврат в меню карьеры после результатов гонки
         else{
            hostMidlet.startMenu(4,playerWon,leagueIndex,raceIndex);
         }
      }

   }

   //Загрузка мира вне гонки 
   private void loadTrack(int playerCarId, int opponentCarId, int trackId) {
      // Builds a race in order: HUD images, background, cars and their tints, object meshes, the
      // road ring, track points, object records, then the starting grid, camera, checkpoints and
      // managers. The map file is a run of little-endian 16-bit fields: a type count with seven
      // fields per type, a point count with four edge coordinates per point, and an object count
      // with seven fields per object. Any exception ends loading silently and leaves later fields
      // unset.
      try {

         playerWon = false;

         // Graphics3D is a singleton; renderFrame binds it to the canvas Graphics each frame.
         this.graphics3D = Graphics3D.getInstance();
         this.speedometerImage = Image.createImage("/res/speed.png");
         this.circlePosImage = Image.createImage("/res/circ_pos.png");
         this.circFont = Image.createImage("/res/font_circ_pos.png");
         bigFive = Image.createImage("/res/big_five.png");
         bigArrow = Image.createImage("/res/big_arrow.png");
         // Icon order matches pendingAction + 1.
         this.carIcons = new Image[4];
         carIcons[0] = Image.createImage("/res/empty.png");
         carIcons[1] = Image.createImage("/res/no.png");
         carIcons[2] = Image.createImage("/res/lili.png");
         carIcons[3] = Image.createImage("/res/fantom.png"); 

         //Загрузка заднего фона 
         background = new Background();
         // The background image repeats horizontally and is filled with the background colour
         // above and below.
         background.setImage(new Image2D(Image2D.RGB, Image.createImage("/res/back_" + Integer.toString(trackId) + ".png")));
         background.setImageMode(Background.REPEAT, Background.BORDER);
         // trackId also indexes backgroundColors for the background colour, so it must be between 0 and
         // 5.
         background.setColor(backgroundColors[trackId]);
         background.setCrop(0,0,screenWidth,screenHeight);

         //Основная группа (вместе с автомобилями)
         carGroup = new Group();
         sceneWorld = new World();
         // Sized for every AI car plus the player, who is stored in the last slot below.
         opponentCars = new Car[opponentCount + 1];

         // Tints for AI cars by index; the four entries cover up to four AI cars.
         int[] opponentColors = new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF555555};

         //Загрузка авто игрока 
         loadedWorld = (World)Loader.load("/res/car_" + Integer.toString(playerCarId) + ".m3g")[0];

         //Проверка на наличие смок-эффекта в коллекции модели автомобиля
         try{
            // getChild(1) throws when the world has one child, and the cast fails when child 1 is
            // not a Mesh; either way child 0 is used.
            playerCar = new Snake((Mesh)loadedWorld.getChild(1), opponentCars);
         }
         catch(Exception e){
            playerCar = new Snake((Mesh)loadedWorld.getChild(0), opponentCars);
         }
         // playerCarId indexes carLengths and carWidths, so car ids run from 0 to 2.
         playerCar.bodyLength = carLengths[playerCarId];     
         playerCar.bodyWidth = carWidths[playerCarId];     
         // Picking and scope 1 make the car a candidate in the car-to-car loop, and the user
         // object leads from the mesh back to its Car.
         playerCar.mesh.setPickingEnable(true);
         playerCar.mesh.setScope(1);
         playerCar.mesh.setUserObject(playerCar);   

         //Особые параметры автомобиля 
         int submeshCount = playerCar.mesh.getSubmeshCount();

         // Back-face culling is turned on for every submesh.
         for (int j = 0; j < submeshCount; j++) {
            Appearance appearance = playerCar.mesh.getAppearance(j);
            PolygonMode polygonMode = appearance.getPolygonMode();
            polygonMode.setCulling(PolygonMode.CULL_BACK);
         }   

         // An M3G node can have only one parent, so the mesh leaves the loaded World before
         // carGroup takes it.
         loadedWorld.removeChild(playerCar.mesh);     

         // 80-degree field of view, aspect 240 / 320 = 0.75, clipping from 0.5 to 200 units.
         playerCar.camera.setPerspective(80.0f,(float) screenWidth / screenHeight, 0.5f, 200.0f);

         //Загрузка авто соперников 
         for (int i = 0; i < opponentCount; i++) {
            loadedWorld = (World)Loader.load("/res/car_" + Integer.toString(opponentCarId) + ".m3g")[0];

            //Проверка на наличие смок-эффекта в коллекции модели автомобиля
            try{
               opponentCars[i] = new Car((Mesh)loadedWorld.getChild(1), opponentCars);
            }
            catch(Exception e){
               opponentCars[i] = new Car((Mesh)loadedWorld.getChild(0), opponentCars);
            }
            opponentCars[i].bodyLength = carLengths[opponentCarId];  
            opponentCars[i].bodyWidth = carWidths[opponentCarId];
            opponentCars[i].mesh.setPickingEnable(true);
            opponentCars[i].mesh.setScope(1);
            opponentCars[i].mesh.setUserObject(opponentCars[i]);

            //Особые параметры автомобиля 
            opponentCars[i].baseSpeed = opponentMaxSpeed;
            opponentCars[i].targetSpeed = opponentCars[i].baseSpeed;
            opponentCars[i].accelFactor = opponentAcceleration;

            loadedWorld.removeChild(opponentCars[i].mesh);
         }

         // The player fills the last slot, so code that walks all racers includes it.
         opponentCars[opponentCount] = playerCar;

         //Особые параметры автомобиля 
         playerCar.baseSpeed = playerMaxSpeed;
         playerCar.targetSpeed = playerCar.baseSpeed;
         playerCar.accelFactor = playerAcceleration;
         // maxSteer is 4 plus steerOffset, and steerOffset also becomes steerStep.
         playerCar.maxSteer = 4.0f+steerOffset;
         playerCar.steerStep = steerOffset;

         // Each car's own texture is recoloured: the player with carStyle, AI cars with
         // opponentColors by index.
         Image tintTexture = Image.createImage("/res/car_" + Integer.toString(playerCarId) + ".png");
         tintCarMesh(playerCar.mesh,carStyle,tintTexture);

         Image tintTexture2 = Image.createImage("/res/car_" + Integer.toString(opponentCarId) + ".png");
         for (int j = 0; j < opponentCars.length-1; j++) {
            tintCarMesh(opponentCars[j].mesh,opponentColors[j],tintTexture2);
         }

         // One blending setup shared by all translucent object meshes: alpha blending with depth
         // testing.
         CompositingMode compositingMode = new CompositingMode();
         compositingMode.setBlending(CompositingMode.ALPHA);
         compositingMode.setColorWriteEnable(true);
         compositingMode.setAlphaWriteEnable(true);
         compositingMode.setDepthTestEnable(true);           

         //загрузка карты и предметов 
         short segmentCount;
         short currentPoint;
         int currentObject = 0;

         //Загрузка основных составных частей трассы 
         DataInputStream map = new DataInputStream(this.getClass().getResourceAsStream("/res/map_" + Integer.toString(trackId) + ".db"));

         //Числа в файле записаны младшим байтом вперед
         short ib0;
         short ib1;

         // Each field is two bytes, low byte first. readByte is signed, so the low byte is masked
         // with 0xff: bytes 0x2C then 0x01 give 1 << 8 | 44 = 300.
         ib0 = map.readByte();
         ib1 = map.readByte();
         segmentCount = (short)(ib1 << 8 | ib0 & 0xff);
         segmentMeshIds = new int[segmentCount];
         segmentLengths = new int[segmentCount];
         segmentHeights = new int[segmentCount];
         segmentIsModel = new boolean[segmentCount];
         segmentTranslucent = new boolean[segmentCount];
         segmentCounts = new byte[segmentCount];
         segmentPerspective = new boolean[segmentCount];
         segmentUsage = new byte[segmentMeshIds.length];
         lastPlacedIndex = -1;
         segmentBaseIndex = new short[segmentMeshIds.length];

         currentPoint = 0;
         while (currentPoint < segmentCount) {

            //Основной тип сегмента 
            ib0 = map.readByte();
            ib1 = map.readByte();
            // The type id, later matched against objectType and used as the name of its .m3g or
            // .png resource.
            segmentMeshIds[currentPoint] = (short)(ib1 << 8 | ib0 & 0xff);

            //3D модель или изображение 
            ib0 = map.readByte();
            ib1 = map.readByte();
            // A value of exactly 1 marks a model; any other value a textured quad.
            if ((short)(ib1 << 8 | ib0 & 0xff) == 1) {
               segmentIsModel[currentPoint] = true;
            } 
            else {
               segmentIsModel[currentPoint] = false;
            }

            //Длина сегмента 
            ib0 = map.readByte();
            ib1 = map.readByte();
            segmentLengths[currentPoint] = (short)(ib1 << 8 | ib0 & 0xff);

            //Высота сегмента 
            ib0 = map.readByte();
            ib1 = map.readByte();
            segmentHeights[currentPoint] = (short)(ib1 << 8 | ib0 & 0xff);

            //Количество  сегментов 
            ib0 = map.readByte();
            ib1 = map.readByte();
            // The copy count is cut down to a byte.
            segmentCounts[currentPoint] = (byte)(ib1 << 8 | ib0 & 0xff);

            //Прозрачность сегмента 
            ib0 = map.readByte();
            ib1 = map.readByte();
            if ((short)(ib1 << 8 | ib0 & 0xff) == 1) {
               segmentTranslucent[currentPoint] = true;
            } 
            else {
               segmentTranslucent[currentPoint] = false;
            }

            //Коррекция перспективы
            ib0 = map.readByte();
            ib1 = map.readByte();
            if ((short)(ib1 << 8 | ib0 & 0xff) == 1) {
               segmentPerspective[currentPoint] = true;
            } 
            else {
               segmentPerspective[currentPoint] = false;
            }

            currentPoint++;
         }

         // trackMeshes needs one slot for each copy of every type.
         totalMeshCount = 0;
         for (currentPoint = 0; currentPoint < segmentMeshIds.length; currentPoint++) {
            totalMeshCount += segmentCounts[currentPoint];
         }

         trackMeshes = new Mesh[ totalMeshCount];

         //Текстуры плоских сегментов
         Texture2D[] segmentTextures = new Texture2D[segmentMeshIds.length];

         currentPoint = 0;
         int index = 0;
         // For each type, a model is loaded once and duplicated for each copy, or a texture is
         // loaded once and shared by every quad of that type.
         while (index < segmentMeshIds.length) {            
            Mesh mesh = null;
            if (segmentIsModel[index]) {
               loadedWorld = (World)Loader.load("/res/" + segmentMeshIds[index] + ".m3g")[0];
               //Получаем номер сетки 
               if (loadedWorld.getChildCount() == 1) {
                  mesh = (Mesh)loadedWorld.getChild(0);
               } 
               else {
                  mesh = (Mesh)loadedWorld.getChild(1);
               }
               loadedWorld.removeChild(mesh);
            } 
            else {
               //Текстурный сегмент
               segmentTextures[index] = new Texture2D(new Image2D(Image2D.RGBA,Image.createImage("/res/" + segmentMeshIds[index] + ".png")));
            }

            // Copies of this type start here in trackMeshes.
            segmentBaseIndex[index] = (short) currentPoint;
            for (int copy = 0; copy < segmentCounts[index]; copy++) {
               if (segmentIsModel[index]) {
                  // Each copy is a separate node, so it can be positioned on its own.
                  Mesh meshCopy = (Mesh) mesh.duplicate();
                  trackMeshes[currentPoint] = meshCopy;
               } 
               else {
                  //Плоский прямоугольник с текстурой
                  int length = segmentLengths[index];
                  int height = segmentHeights[index];
                  Texture2D texture = segmentTextures[index];
                  short[] vertexArray;
                  int numVertex = 0;
                  int step = 0;

                  // An upright quad in the x-z plane, centred on x and standing from z 0 to
                  // height: length 20 and height 30 give corners at x -10 and 10, z 0 and 30.
                  vertexArray = new short[12];
                  vertexArray[numVertex++] = (short) (-(length) / 2);
                  vertexArray[numVertex++] = 0;
                  vertexArray[numVertex++] = 0;
                  vertexArray[numVertex++] = (short) ((length) / 2);
                  vertexArray[numVertex++] = 0;
                  vertexArray[numVertex++] = 0;
                  vertexArray[numVertex++] = (short) ((length) / 2);
                  vertexArray[numVertex++] = 0;
                  vertexArray[numVertex++] = (short) height;
                  vertexArray[numVertex++] = (short) (-(length) / 2);
                  vertexArray[numVertex++] = 0;
                  vertexArray[numVertex++] = (short) height;

                  VertexArray vertexArray2 = new VertexArray(vertexArray.length / 3, 3, 2);
                  vertexArray2.set(0, vertexArray.length / 3, vertexArray);

                  numVertex = 0;
                  short[] texCoordArray = new short[8];

                  // Bottom corners get t 255 and top corners t 0, scaled by 1/255 to the range 0
                  // to 1, so the image stands upright with its top row at the top of the quad.
                  texCoordArray[numVertex++] = 0;
                  texCoordArray[numVertex++] = 255;
                  texCoordArray[numVertex++] = 255;
                  texCoordArray[numVertex++] = 255;

                  texCoordArray[numVertex++] = 255;
                  texCoordArray[numVertex++] = 0;
                  texCoordArray[numVertex++] = 0;
                  texCoordArray[numVertex++] = 0;

                  VertexArray textureCoordVA = new VertexArray(texCoordArray.length / 2, 2, 2);
                  textureCoordVA.set(0, texCoordArray.length / 2, texCoordArray);

                  VertexBuffer vertexBuffer = new VertexBuffer();
                  vertexBuffer.setPositions(vertexArray2, 1.0f, null);

                  vertexBuffer.setTexCoords(0, textureCoordVA, 1.0f / 255.0f, null);

                  // Strip order 0, 1, 3, 2 makes the two triangles of the quad.
                  int[] indices = new int[4];
                  indices[step++] = 0;
                  indices[step++] = 1;
                  indices[step++] = 3;
                  indices[step++] = 2;

                  int[] stripLengths = {
                        4
                  };

                  TriangleStripArray triangleStripArray = new TriangleStripArray(indices, stripLengths);

                  //Set up appearance
                  Appearance appearance = new Appearance();

                  PolygonMode polygonMode = new PolygonMode();
                  polygonMode.setCulling(PolygonMode.CULL_BACK);
                  appearance.setPolygonMode(polygonMode);
                  appearance.setTexture(0, texture);
                  Mesh mesh2 = new Mesh(vertexBuffer, triangleStripArray, appearance);
                  trackMeshes[currentPoint] = mesh2;
               }

               //Они прозрачны
               if (segmentTranslucent[index]) {
                  // Translucent types replace the fragment colour with the texture and blend by
                  // its alpha.
                  trackMeshes[currentPoint].getAppearance(0).getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
                  trackMeshes[currentPoint].getAppearance(0).setCompositingMode(compositingMode);
               }

               //Возможно, поддержка фильтрации изображений отсутствует
               try{
                  // Filtering may not be supported; a failure is ignored and the default filtering
                  // stays.
                  trackMeshes[currentPoint].getAppearance(0).getTexture(0).setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
               }
               catch(Exception e){

               }
               trackMeshes[currentPoint].getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(segmentPerspective[index]);

               // Hidden until placeObjects gives it a position.
               trackMeshes[currentPoint].setRenderingEnable(false);
               sceneWorld.addChild(trackMeshes[currentPoint]);

               currentPoint++;
            }
            index++;
         }

         loadedWorld = null;
         System.gc();

         //фрагменты дороги
         roadSegmentMeshes = new Mesh[segmentWindow - 1];

         // All six road strips share this one texture; if it fails to load, the handle stays null
         // and the strips get no texture.
         Texture2D sharedTextureHandle = null;

         try{
            Image2D sharedImage = null;            
            Image unprocessedRoadTexture = Image.createImage("/res/road_" + Integer.toString(trackId) + ".png");

            sharedImage = new Image2D(Image2D.RGBA, unprocessedRoadTexture);

            sharedTextureHandle = new Texture2D(sharedImage);
            sharedTextureHandle.setBlending(Texture2D.FUNC_REPLACE);
            // Clamping keeps u 0 and 255 on the image edges without wrapping.
            sharedTextureHandle.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
            sharedTextureHandle.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
         }
         catch(Exception e){

         }

         //Все фрагменты используют одну и ту-же текстуру
         for (index = 0; index < roadSegmentMeshes.length; index++) {

            // These start positions only fix the layout of eight vertices; all are overwritten
            // with track coordinates once the points are read.
            short vertexArray[] = {
                  0, 32, 5, 0, 0, 5, 40, 0, 0, 40, 32, 0, 72, 32, 0, 72, 0, 0, 112, 0, 5, 112, 32, 5
            };

            // u runs 0, 64, 192, 255 across the strip: the outer quarter of the image on each
            // verge and the middle half on the road, while v alternates 0 and 255 along it.
            short[] texCoordArray = new short[16];
            int numVertex = 0;

            texCoordArray[numVertex++] = 0;
            texCoordArray[numVertex++] = 0;
            texCoordArray[numVertex++] = 0;
            texCoordArray[numVertex++] = 255;

            texCoordArray[numVertex++] = 64;
            texCoordArray[numVertex++] = 255;
            texCoordArray[numVertex++] = 64;
            texCoordArray[numVertex++] = 0;

            texCoordArray[numVertex++] = 192;
            texCoordArray[numVertex++] = 0;
            texCoordArray[numVertex++] = 192;
            texCoordArray[numVertex++] = 255;

            texCoordArray[numVertex++] = 255;
            texCoordArray[numVertex++] = 255;
            texCoordArray[numVertex++] = 255;
            texCoordArray[numVertex++] = 0;

            VertexArray vertexArray2 = new VertexArray(vertexArray.length / 3, 3, 2);
            vertexArray2.set(0, vertexArray.length / 3, vertexArray);
            //set up texture coordinates
            VertexArray textureCoordVA = new VertexArray(texCoordArray.length / 2, 2, 2);
            textureCoordVA.set(0, texCoordArray.length / 2, texCoordArray);

            VertexBuffer vertexBuffer = new VertexBuffer();

            vertexBuffer.setPositions(vertexArray2, 1.0f, null);
            vertexBuffer.setTexCoords(0, textureCoordVA, 1.0f / 255.0f, null);

            // Eight indexes in one strip give six triangles; the swapped pairs keep the zig-zag
            // going across each band.
            int[] indices = {
                  0, 1, 3, 2, 4, 5, 7, 6
            };

            int[] stripLengths = {
                  8
            };

            TriangleStripArray triangleStripArray = new TriangleStripArray(indices, stripLengths);

            //Set up appearance
            Appearance appearance = new Appearance();

            PolygonMode polygonMode = new PolygonMode();
            polygonMode.setCulling(PolygonMode.CULL_BACK);
            polygonMode.setPerspectiveCorrectionEnable(true);
            appearance.setPolygonMode(polygonMode);

            appearance.setTexture(0, sharedTextureHandle);

            //Собираем фрагмент 
            roadSegmentMeshes[index] = new Mesh(vertexBuffer, triangleStripArray, appearance);
         }

         System.gc();

         //Сегменты пути 
         ib0 = map.readByte();
         ib1 = map.readByte();
         segmentCount = (short)(ib1 << 8 | ib0 & 0xff);
         trackLeftX = new short[segmentCount];
         trackLeftY = new short[segmentCount];
         trackRightX = new short[segmentCount];
         trackRightY = new short[segmentCount];
         firstObjectIndex = new short[segmentCount];
         lastObjectIndex = new short[segmentCount];

         currentPoint = 0;

         while (currentPoint < segmentCount) {

            ib0 = map.readByte();
            ib1 = map.readByte();
            trackLeftX[currentPoint] = (short)(ib1 << 8 | ib0 & 0xff);

            ib0 = map.readByte();
            ib1 = map.readByte();
            trackLeftY[currentPoint] = (short)(ib1 << 8 | ib0 & 0xff);

            ib0 = map.readByte();
            ib1 = map.readByte();
            trackRightX[currentPoint] = (short)(ib1 << 8 | ib0 & 0xff);

            ib0 = map.readByte();
            ib1 = map.readByte();
            trackRightY[currentPoint] = (short)(ib1 << 8 | ib0 & 0xff);

            currentPoint++;
         }

         //фрагменты дорожного полотна у поворота
         for (index = 0; index < roadSegmentMeshes.length; index++) {
            // Strip i covers points i and i + 1: vertices 0 and 1 are the outer right verge at
            // markerHeight, 2 and 3 the right road edge and 4 and 5 the left road edge at z 0, and
            // 6 and 7 the outer left verge. getPositions returns the mesh's own array, so set
            // changes the drawn strip in place.
            VertexArray vertexArray = roadSegmentMeshes[index].getVertexBuffer().getPositions(null);
            // The edge points are assumed 32 units apart, so (right-left)/32 is a unit vector
            // across the track. widening (40-32)/2 = 4 widens each side so the road is trackWidth
            // wide, and roadMargin adds a 40-unit verge raised to markerHeight. With left x 0 and
            // right x 32, the road runs from -4 to 36 and the verges reach -44 and 76.
            float widening = (trackWidth-32.0f)/2;

            float acrossXNear = (trackRightX[index + 1] - trackLeftX[index + 1])/32.0f, acrossYNear = (trackRightY[index + 1] - trackLeftY[index + 1])/32.0f;
            float acrossXFar = (trackRightX[index] - trackLeftX[index])/32.0f, acrossYFar = (trackRightY[index] - trackLeftY[index])/32.0f;

            //Настоящие вершины    
            scratchVertices[0] = (short)(trackRightX[index + 1] + ((roadMargin)*acrossXNear) + widening*acrossXNear);
            scratchVertices[1] = (short)(trackRightY[index + 1] + ((roadMargin)*acrossYNear) + widening*acrossYNear);
            scratchVertices[2] = (short)markerHeight;

            scratchVertices[3] = (short)(trackRightX[index] + ((roadMargin)*acrossXFar)+ widening*acrossXFar);
            scratchVertices[4] = (short)(trackRightY[index] + ((roadMargin)*acrossYFar)+widening*acrossYFar);
            scratchVertices[5] = (short)markerHeight;

            scratchVertices[6] = (short)(trackRightX[index] + widening*acrossXFar);
            scratchVertices[7] = (short)(trackRightY[index] + widening*acrossYFar);
            scratchVertices[8] = 0;

            scratchVertices[9] = (short)(trackRightX[index + 1] + widening*acrossXNear);
            scratchVertices[10] = (short)(trackRightY[index + 1] + widening*acrossYNear);
            scratchVertices[11] = 0;

            scratchVertices[12] = (short)(trackLeftX[index + 1] - widening*acrossXNear);
            scratchVertices[13] = (short)(trackLeftY[index + 1] - widening*acrossYNear);
            scratchVertices[14] = 0;

            scratchVertices[15] = (short)(trackLeftX[index] - widening*acrossXFar);
            scratchVertices[16] = (short)(trackLeftY[index] - widening*acrossYFar);
            scratchVertices[17] = 0;

            scratchVertices[18] = (short)(trackLeftX[index] -  ((roadMargin)*acrossXFar) - widening*acrossXFar);
            scratchVertices[19] = (short)(trackLeftY[index] - ((roadMargin)*acrossYFar)- widening*acrossYFar);
            scratchVertices[20] = (short)markerHeight;

            scratchVertices[21] = (short)(trackLeftX[index + 1] - ((roadMargin)*acrossXNear) - widening*acrossXNear);
            scratchVertices[22] = (short)(trackLeftY[index + 1] - ((roadMargin)*acrossYNear) - widening*acrossYNear);
            scratchVertices[23] = (short)markerHeight;

            vertexArray.set(0,scratchVertices.length/3,scratchVertices);
         }

         //Дорожные предметы
         ib0 = map.readByte();
         ib1 = map.readByte();
         short objectCount  = (short)(ib1 << 8 | ib0 & 0xff);

         objectX = new float[objectCount];
         objectY = new float[objectCount];
         objectZ = new float[objectCount];

         objectRotation = new short[objectCount];
         objectScale = new byte[objectCount];
         objectType = new byte[objectCount];
         objectSegment = new short[objectCount];

         currentPoint = 0;

         while (currentPoint < objectCount) {

            //Позиция по оси X 
            ib0 = map.readByte();
            ib1 = map.readByte();
            // Coordinates are whole numbers stored in floats.
            objectX[currentObject] = (short)(ib1 << 8 | ib0 & 0xff);

            //Позиция по оси Y 
            ib0 = map.readByte();
            ib1 = map.readByte();
            objectY[currentObject] = (short)(ib1 << 8 | ib0 & 0xff);

            //Позиция по оси Z  
            ib0 = map.readByte();
            ib1 = map.readByte();
            objectZ[currentObject] = (short)(ib1 << 8 | ib0 & 0xff);

            //Поворот предмета 
            ib0 = map.readByte();
            ib1 = map.readByte();
            objectRotation[currentObject] = (short)(ib1 << 8 | ib0 & 0xff);

            //Увеличение предмета
            ib0 = map.readByte();
            ib1 = map.readByte();
            objectScale[currentObject] = (byte)(ib1 << 8 | ib0 & 0xff);

            //Тип предмета 
            ib0 = map.readByte();
            ib1 = map.readByte();
            objectType[currentObject] = (byte)(ib1 << 8 | ib0 & 0xff);

            //Сегмент трассы, к которому относится предмет
            ib0 = map.readByte();
            ib1 = map.readByte();
            objectSegment[currentObject] = (short)(ib1 << 8 | ib0 & 0xff);

            currentObject++;
            currentPoint++;
         }

         for (index = 0; index < trackRightX.length; index++) {
            firstObjectIndex[index] = -1;
            lastObjectIndex[index] = -2;
         }

         //Индексы первых и последних совпадений 
         for (index = 0; index < trackRightX.length; index++) {

            // For each point, the first matching record sets both ends and every later match moves
            // the last end up by one, so one point's records must be consecutive in the file for
            // the range to hold only them.
            boolean isFirst = false;
            for (currentPoint = 0; currentPoint < objectSegment.length; currentPoint++) {
               if (index == objectSegment[currentPoint] && !isFirst) {
                  firstObjectIndex[index] = (short) currentPoint;
                  lastObjectIndex[index] = (short) currentPoint;
                  isFirst = true;
               } 
               else if (index == objectSegment[currentPoint] && isFirst) {
                  lastObjectIndex[index]++;
               }
            }
         }

         //Закрываем игровые потоки 
         map.close();

         //Освобождаем занятые ресурсы 
         System.gc();

         //Набор основных компонентов 
         carGroup.addChild(playerCar.mesh);

         //Добавляем ботов на трассу
         for (index = 0; index < opponentCount; index++) {
            // AI smoke meshes go to sceneWorld rather than carGroup.
            carGroup.addChild(opponentCars[index].mesh);
            for(currentPoint = 0; currentPoint < opponentCars[index].smokeCount; currentPoint++){
               sceneWorld.addChild(opponentCars[index].smokeMeshes[currentPoint]);
            }
         }

         //Расстановка ботов на старте в шахматном порядке
         for (index = 0; index < opponentCount; index++) {
            // Staggered grid: AI car index stands on point 2 + opponentCount - index, so car 0 is
            // furthest ahead, and each car is also index units further back in y. Even indexes sit
            // halfway between the centre and the right edge, odd ones halfway to the left edge.
            // With three AI cars they use points 5, 4 and 3.
            int gridPoint = 2 + opponentCount - index;

            if (index == 2*(index/2)) {
               opponentCars[index].mesh.translate(
                     ((trackRightX[gridPoint]+trackLeftX[gridPoint])/2 + trackRightX[gridPoint])/2, 
                     trackLeftY[2 + opponentCount - index] - index, 
                     0);
               opponentCars[index].position[0] = ((trackRightX[gridPoint]+trackLeftX[gridPoint])/2 + trackRightX[gridPoint])/2;
               opponentCars[index].position[1] = trackLeftY[2 + opponentCount - index] - index;
               opponentCars[index].position[2] = 0;
            } 
            else {
               opponentCars[index].mesh.translate(
                     ((trackRightX[gridPoint]+trackLeftX[gridPoint])/2 + trackLeftX[gridPoint])/2, 
                     trackRightY[2 + opponentCount - index] - index, 
                     0);
               opponentCars[index].position[0] = ((trackRightX[gridPoint]+trackLeftX[gridPoint])/2 + trackLeftX[gridPoint])/2;
               opponentCars[index].position[1] = trackRightY[2 + opponentCount - index] - index;
               opponentCars[index].position[2] = 0;
            }
         }

         // The player starts on point 2, right of centre when opponentCount is even and left when
         // it is odd, opponentCount units back in y.
         if (opponentCount == 2*(opponentCount/2)) {
            playerCar.mesh.translate(
                  ((trackRightX[2]+trackLeftX[2])/2 + trackRightX[2])/2, 
                  trackLeftY[2] - opponentCount, 
                  0);

            playerCar.position[0] = ((trackRightX[2]+trackLeftX[2])/2 + trackRightX[2])/2;
            playerCar.position[1] = trackLeftY[2] - opponentCount;
            playerCar.position[2] = 0;
         } 
         else {
            playerCar.mesh.translate(
                  ((trackRightX[2]+trackLeftX[2])/2 + trackLeftX[2])/2, 
                  trackRightY[2] - opponentCount, 
                  0);

            playerCar.position[0] = ((trackRightX[2]+trackLeftX[2])/2 + trackLeftX[2])/2;
            playerCar.position[1] = trackRightY[2] - opponentCount;       
            playerCar.position[2] = 0;
         }

         // Camera 20 units behind and 5 above the car; turning it 90 degrees about x makes it look
         // along +y with +z up.
         playerCar.camera.setTranslation(playerCar.position[0], playerCar.position[1] - 20, 5);
         playerCar.camera.setOrientation(90f, 1f, 0f, 0f);

         sceneWorld.setBackground(background);

         for (index = 0; index < roadSegmentMeshes.length; index++) {
            sceneWorld.addChild(roadSegmentMeshes[index]);
         }

         sceneWorld.addChild(playerCar.camera);

         for(currentPoint = 0; currentPoint < playerCar.smokeCount; currentPoint++){
            sceneWorld.addChild(playerCar.smokeMeshes[currentPoint]);
         }

         sceneWorld.setActiveCamera(playerCar.camera);

         //Создаем чекпоинты
         if(gameMode == 2){
            // Mode 2 builds two checkpoints with the mode flag set, the first with the flipped
            // flag true.
            checkpoints = new TrackSign[2];
            checkpoints[0] = new TrackSign((byte)0, trackLeftX, trackLeftY, trackRightX, trackRightY, gameMode == 2,true);
            checkpoints[1] = new TrackSign((byte)0, trackLeftX, trackLeftY, trackRightX, trackRightY, gameMode == 2,false);
         }
         else{
            checkpoints = new TrackSign[3];
            checkpoints[0] = new TrackSign((byte)0, trackLeftX, trackLeftY, trackRightX, trackRightY, false,false);
            checkpoints[1] = new TrackSign((byte)1, trackLeftX, trackLeftY, trackRightX, trackRightY, false,false);
            checkpoints[2] = new TrackSign((byte)2, trackLeftX, trackLeftY, trackRightX, trackRightY, false,false);
         } 

         // The AI manager gets every racer including the player, the checkpoints, the mode and the
         // lap count.
         raceController = new AiManager(opponentCars, trackLeftX, trackLeftY, trackRightX, trackRightY, carGroup, checkpoints, gameMode, lapCount);
         traffic = new TrafficManager(trackLeftX, trackLeftY, trackRightX, trackRightY, carGroup, difficulty);

         // Checkpoint meshes join carGroup so that carGroup.pick can hit them.
         for(index = 0; index < checkpoints.length; index++){
            carGroup.addChild(checkpoints[index].mesh);
         }
         sceneWorld.addChild(carGroup);

         System.gc();
      } 
      catch (Exception e) {

      }
   }

   //Обработка кадра
   private void renderFrame(Graphics graphics) {
      // Draws one frame: the 3D world into the canvas Graphics, then the 2D HUD over it, plus the
      // end banner and the mode 2 speed bars when they apply. Any exception skips the rest of the
      // frame and prints a message.
      try {

         // The target must be released before 2D drawing resumes on the same Graphics.
         graphics3D.bindTarget(graphics, true, Graphics3D.OVERWRITE);

         //Сдвиг фона
         background.setCrop(playerCar.frameIndex, -30, screenWidth, screenHeight-30);

         graphics3D.render(sceneWorld);         

         graphics3D.releaseTarget();

         graphics.drawImage(speedometerImage,10,screenHeight-10,Graphics.BOTTOM | Graphics.LEFT);      
         graphics.drawImage(circlePosImage,screenWidth-10,screenHeight-10,Graphics.BOTTOM | Graphics.RIGHT);     
         graphics.setColor(255,255,0);

         //Угол стрелки спидометра: от 5π/6, на 4π/3 за 260 единиц скорости
         int num = (int)(180*playerCar.baseSpeed*(playerCar.speed/playerCar.baseSpeed)/7.0f);
         // num is 180 * speed / 7, since baseSpeed cancels out: speed 1.4 gives 36. With num 130
         // the angle is 5π/6 + 2π/3 = 3π/2, so the 10-pixel needle points straight up, because
         // screen y grows downward.
         float turnLimit = (float)(2.6179938779914944 + 4.1887902047863905*num/260.0);
         int centeredX = 10 + speedometerImage.getWidth()/2;
         int centeredY = screenHeight - 25;
         graphics.drawLine(centeredX,centeredY,(int)(centeredX + 10.0*Math.cos(turnLimit)),(int)(centeredY + 10.0*Math.sin(turnLimit)));          
         graphics.setColor(255,255,255);

         //Выводим скорость игрока 
         if(num < 0) num = 0;
         // Negative speeds show as 0; the number is centred under the dial using speedFont's ten
         // digit glyphs.
         drawText(Integer.toString(num),speedFont,10,10 + speedometerImage.getWidth()/2,screenHeight - 20,Graphics.TOP,1,graphics,digits);         

         //Разделители счетчиков позиции и кругов
         drawText("/",circFont,6,screenWidth - 46,screenHeight - 20,Graphics.TOP,8, graphics,slashChars);
         drawText("/",circFont,6,screenWidth - 46,screenHeight - 40,Graphics.TOP,8, graphics,slashChars);

         //Позиция в гонке и круг
         drawText(Integer.toString(playerCar.racePosition) + Integer.toString(raceController.activeCount),circFont,6,screenWidth - 42,screenHeight - 20,Graphics.TOP,8, graphics,slashChars);
         drawText(Integer.toString(playerCar.lap) + Integer.toString(lapCount),circFont,6,screenWidth - 42,screenHeight - 40,Graphics.TOP,8, graphics,slashChars);

         graphics.drawImage(carIcons[playerCar.pendingAction+1],5,5,Graphics.TOP | Graphics.LEFT); 

         // End banner, shown once the race is over and the countdown is not running.
         if(raceStopped && !countdownActive){

            if(playerWon){
               if(language == 0) drawText(winTextBig,winFont,10,screenWidth/2,100,Graphics.TOP,1, graphics,winText);
               else if(language == 1) drawText(winTextBig,winFont,9,screenWidth/2,100,Graphics.TOP,1, graphics,winText);
               else drawText(winTextBig,winFont,9,screenWidth/2,100,Graphics.TOP,1, graphics,winText);               
            }
            else{
               if(language == 0) drawText(loseTextLine,loseFont,10,screenWidth/2,100,Graphics.TOP,1, graphics,loseText);
               else if(language == 1){
                  //На узбекском языке длинная надпись переносится в две строки
                  drawText(loseTextLine.substring(0, 3),loseFont,12,screenWidth/2,100,Graphics.TOP,1, graphics,loseText);
                  // For language 1 the loss text is split: characters 0 to 2 on one line, and
                  // characters from index 4 onward on a line loseFont.getHeight() + 5 lower.
                  drawText(loseTextLine.substring(4, loseTextLine.length()),loseFont,12,screenWidth/2,100+loseFont.getHeight()+5,Graphics.TOP,1, graphics,loseText);
               }
               else drawText(loseTextLine,loseFont,6,screenWidth/2,100,Graphics.TOP,1, graphics,loseText);               
            }

            // Outside a series, an arrow bobbing by arrowOffset is drawn above the bigFive image.
            if(!hasTournament){
               if(arrowOffset > 5){
                  arrowDirection = -1;
               }
               if(arrowOffset < 0){
                  arrowDirection = 1;
               }

               arrowOffset = arrowOffset + arrowDirection;

               graphics.drawImage(bigArrow,screenWidth/2,screenHeight - 50 - arrowOffset,Graphics.BOTTOM | Graphics.HCENTER);
               graphics.drawImage(bigFive,screenWidth/2,screenHeight - 32,Graphics.BOTTOM | Graphics.HCENTER);
            }
         }
         // Mode 2 bars, one row per racer 30 pixels apart: opponentCars[0] first and the player
         // last.
         if(gameMode == 2){
            for(int i = 0; i < opponentCars.length; i ++){
               graphics.setColor(255,255,255);
               drawText(speedNames[i],smallFont,54,screenWidth/2-15,10+i*30,Graphics.TOP,8, graphics,alphabet);
               // Bars are 7 pixels per unit. The outline uses the larger of targetSpeed and
               // peakTargetSpeed, so it never falls short of the filled part.
               graphics.drawRect(screenWidth/2-10,10+i*30,(int)(7*Math.max(opponentCars[i].targetSpeed,opponentCars[i].peakTargetSpeed)),10);
               graphics.fillRect(screenWidth/2-10,10+i*30,(int)(7*opponentCars[i].targetSpeed),10);
            }
         }

      } catch (Exception e) {
         System.out.print("draw");
      }
   }

   //Вывод текста растровым шрифтом; anchor2 задает выравнивание (1 — по центру, 4 — слева, 8 — справа)
   private static void drawText(String text, Image image, int symbolCount, int x, int y, int anchor1,int anchor2, Graphics graphics, String alphabet) {      
      // The font image is one row of symbolCount equal glyphs, so 540 pixels wide with 54 glyphs
      // gives 10-pixel glyphs. Centring 5 such glyphs at x 120 starts at 120 - 50 / 2 = 95; an
      // anchor2 other than 1, 4 or 8 leaves startX at 0.
      int symbolWidth = image.getWidth() / symbolCount;
      int symbolHeight = image.getHeight();
      int textWidth;
      int textHeight = y;
      int startX=0;
      int symbolIndex;
      int i = 0;

      switch(anchor2){
      case 1:
         startX = x - (text.length()*symbolWidth/2);
         break;      
      case 4:
         startX = x;
         break;
      case 8:
         startX = x - (text.length()*symbolWidth);
         break;
      }
      textWidth = startX;   

      for (i = 0; i < text.length(); i++) {
         symbolIndex = 0;
         symbolIndex = alphabet.indexOf(text.charAt(i));
         // A character missing from the alphabet draws nothing but still takes its width, since
         // each glyph goes at startX + i * symbolWidth.
         if(symbolIndex != -1) graphics.drawRegion(image, symbolIndex * symbolWidth, 0, symbolWidth, symbolHeight, 0, textWidth + i*symbolWidth, textHeight, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Finds which track point's cross-line the player has just passed, testing nearestSegment and
    * the point after it. On a crossing it counts laps, ends the race when the mode's rule is met,
    * updates playerCar.trackPoint, may move the mode 2 checkpoint and rewrites one road strip
    * ahead. It returns the crossed point, or nearestSegment when none was crossed or the car is
    * not moving forward; exceptions are printed and the last value is returned.
    */
   private  int findNearestSegment() {
      try{
         //движение
         if (playerCar.speed > 0) {
            int segmentIndex = 0;
            float trackX, trackY, lineA, lineB, lineC;
            float currentDist = 0;
            double nextDist = 0;

            for (segmentIndex = nearestSegment; segmentIndex < (nearestSegment + 2); segmentIndex++) {

               // Indexes past the end wrap to the start.
               if (segmentIndex >= trackRightX.length) {
                  segmentIndex = segmentIndex - trackRightX.length;
               }

               //центр поперечной линии трассы
               trackX = (trackRightX[segmentIndex] + trackLeftX[segmentIndex])/2;
               trackY = (trackRightY[segmentIndex] + trackLeftY[segmentIndex])/2;

               lineA = (trackLeftY[segmentIndex] - trackRightY[segmentIndex]);
               lineB = (trackRightX[segmentIndex] - trackLeftX[segmentIndex]);
               lineC = (trackRightY[segmentIndex] * trackLeftX[segmentIndex] - trackRightX[segmentIndex] * trackLeftY[segmentIndex]);

               currentDist = (float)Math.sqrt((trackX - playerCar.position[0])*(trackX - playerCar.position[0]) + (trackY - playerCar.position[1])*(trackY - playerCar.position[1])); //расстояние до центра линии.

               // lineA, lineB and lineC describe the line through the left and right edge points of this
               // index, and the left point satisfies it exactly. The player has crossed that
               // cross-line when this distance is within one frame of travel (speed) and the line
               // centre is within 30 units.
               nextDist = Math.abs(lineA*playerCar.position[0] + lineB*playerCar.position[1] + lineC)/Math.sqrt((lineA*lineA + lineB*lineB)); //расстояние до линии трассы.

               if (nextDist <= playerCar.speed) {
                  // A crossing also needs the line's midpoint within 30 units, so a distant part
                  // of the same infinite line does not count.
                  if(currentDist <  30){

                     // A lap counts only when the player reaches point 0 while trackPoint still holds
                     // the last point. Reaching point 0 from any other point adds nothing.
                     if (segmentIndex == 0 && playerCar.trackPoint == trackRightX.length-1) {
                        playerCar.lap++;

                        //Определяем победителя
                        switch(gameMode){

                        case 0:
                           // Mode 0 ends after the last lap, and the player wins only in first
                           // place.
                           if(playerCar.lap == lapCount+1){
                              raceStopped = true;
                              if(playerCar.racePosition == 1) playerWon = true;
                           }
                           break;
                           //Игровой режим 2 
                        case 1:
                           // In elimination the race ends for the player once racePosition exceeds
                           // opponentCars.length - lap + 1. With four cars, on lap 2 only
                           // racePosition 4 ends it; on lap 3 racePosition 3 or 4 does.
                           if( playerCar.lap == lapCount+1 || (playerCar.racePosition > opponentCars.length - playerCar.lap+1) ) {
                              raceStopped = true;
                              if(playerCar.racePosition == 1) playerWon = true;

                              //Игрок выбывает по итогам круга
                              if(playerCar.racePosition > opponentCars.length - playerCar.lap+1){
                                 playerWon = false;
                              }
                           }
                           break;
                        case 2: 
                           if(playerCar.lap == lapCount+1){
                              raceStopped = true;                               
                              // Mode 2 ends after the last lap and compares peak speeds, with a
                              // tie going to the player.
                              if(playerCar.peakTargetSpeed >= opponentCars[0].peakTargetSpeed) playerWon = true;                               
                           }
                           break;

                        }
                     }

                     nearestSegment = segmentIndex;

                     // trackPoint is read by placeObjects, the pickup and checkpoint code, and the
                     // lap test above.
                     playerCar.trackPoint = nearestSegment;

                     //Обработка чекпоинта второго игрока 
                     if (nearestSegment != lastSegment) {
                        // The mode 2 checkpoint moves when it is behind the player by less than 10
                        // points or more than 10 ahead. With trackPoint 20, a checkpoint at 15
                        // moves, one at 35 moves and one at 25 stays.
                        if(gameMode == 2 && (checkpoints[1].segmentIndex < playerCar.trackPoint || checkpoints[1].segmentIndex - playerCar.trackPoint > 10) && playerCar.trackPoint - checkpoints[1].segmentIndex < 10){
                           checkpoints[1].reposition(playerCar.trackPoint, true, false);
                        }
                        lastSegment = nearestSegment;

                        // One strip per newly crossed point: the next ring mesh gets the strip
                        // between points nearestSegment + 4 and + 5, wrapped, so crossing point 10
                        // rebuilds the strip from 14 to 15. Vertex layout and widths follow
                        // loadTrack.
                        VertexArray vertexArray = roadSegmentMeshes[nextBufferIndex].getVertexBuffer().getPositions(null);
                        nextBufferIndex++;
                        if (nextBufferIndex == roadSegmentMeshes.length) {
                           nextBufferIndex = 0;
                        }

                        int segmentIndex1 = nearestSegment + segmentWindow - 3;
                        int segmentIndex2 = nearestSegment + segmentWindow - 2;

                        if (segmentIndex1 >= trackRightX.length) {
                           segmentIndex1 -= trackRightX.length;
                        }

                        if (segmentIndex2 >= trackRightX.length) {
                           segmentIndex2 -= trackRightX.length;
                        }

                        float widening = (trackWidth - 32.0f)/2;

                        float acrossXNear = (trackRightX[segmentIndex2] - trackLeftX[segmentIndex2])/32.0f, acrossYNear = (trackRightY[segmentIndex2] - trackLeftY[segmentIndex2])/32.0f;
                        float acrossXFar = (trackRightX[segmentIndex1] - trackLeftX[segmentIndex1])/32.0f, acrossYFar = (trackRightY[segmentIndex1] - trackLeftY[segmentIndex1])/32.0f;

                        scratchVertices[0] = (short)(trackRightX[segmentIndex2] + ((roadMargin)*acrossXNear) + widening*acrossXNear);
                        scratchVertices[1] = (short)(trackRightY[segmentIndex2] + ((roadMargin)*acrossYNear) + widening*acrossYNear);
                        scratchVertices[2] = (short)markerHeight;

                        scratchVertices[3] = (short)(trackRightX[segmentIndex1] + ((roadMargin)*acrossXFar)+ widening*acrossXFar);
                        scratchVertices[4] = (short)(trackRightY[segmentIndex1] + ((roadMargin)*acrossYFar)+widening*acrossYFar);
                        scratchVertices[5] = (short)markerHeight;

                        scratchVertices[6] = (short)(trackRightX[segmentIndex1] + widening*acrossXFar);
                        scratchVertices[7] = (short)(trackRightY[segmentIndex1] + widening*acrossYFar);
                        scratchVertices[8] = 0;

                        scratchVertices[9] = (short)(trackRightX[segmentIndex2] + widening*acrossXNear);
                        scratchVertices[10] = (short)(trackRightY[segmentIndex2] + widening*acrossYNear);
                        scratchVertices[11] = 0;

                        scratchVertices[12] = (short)(trackLeftX[segmentIndex2] - widening*acrossXNear);
                        scratchVertices[13] = (short)(trackLeftY[segmentIndex2] - widening*acrossYNear);
                        scratchVertices[14] = 0;

                        scratchVertices[15] = (short)(trackLeftX[segmentIndex1] - widening*acrossXFar);
                        scratchVertices[16] = (short)(trackLeftY[segmentIndex1] - widening*acrossYFar);
                        scratchVertices[17] = 0;

                        scratchVertices[18] = (short)(trackLeftX[segmentIndex1] -  ((roadMargin)*acrossXFar) - widening*acrossXFar);
                        scratchVertices[19] = (short)(trackLeftY[segmentIndex1] - ((roadMargin)*acrossYFar)- widening*acrossYFar);
                        scratchVertices[20] = (short)markerHeight;

                        scratchVertices[21] = (short)(trackLeftX[segmentIndex2] - ((roadMargin)*acrossXNear) - widening*acrossXNear);
                        scratchVertices[22] = (short)(trackLeftY[segmentIndex2] - ((roadMargin)*acrossYNear) - widening*acrossYNear);
                        scratchVertices[23] = (short)markerHeight;

                        vertexArray.set(0,scratchVertices.length/3,scratchVertices);
                     }

                     // On the last point nearestSegment resets to 0, so the next search tests
                     // points 0 and 1, while this call still returns the last point.
                     if (segmentIndex == trackRightX.length - 1) {
                        nearestSegment = 0;
                        return segmentIndex;
                     } 
                     else {
                        return nearestSegment;
                     }
                  }
               }
            }
            if (nearestSegment == trackRightX.length - 1) {
               nearestSegment = 0;
            }
         }
      }
      catch(Exception e){
         System.out.print("current line");
      }
      return nearestSegment;
   }

   /**
    * Recolours a car texture and gives the mesh a fresh appearance using it. Only the top-left
    * 128x128 pixels of the image are read, so it must be at least that size. Pixels with equal
    * red, green and blue take the given colour scaled by their grey level, and all others keep
    * their colour: colour 0xFF0000 on grey 128 gives red 128, 0x800000.
    */
   private static void tintCarMesh(Mesh mesh, int color, Image twoDImage) {
      float colorFactor;
      int[] textureRGB = new int[128*128];
      twoDImage.getRGB(textureRGB, 0, 128, 0, 0, 128,128);
      int[] colorRGB = new int[3];

      int r = 0;

      colorRGB[r++] = ((color >> 16) & 0xff);
      colorRGB[r++] = ((color >> 8) & 0xff);
      colorRGB[r++] = ((color) & 0xff);

      for (int m = 0; m < textureRGB.length; m++) {
         int pixelColor = textureRGB[m];
         int pixelValue0 = (pixelColor >> 16) & 0xff;
         int pixelValue1 = (pixelColor >> 8) & 0xff;
         int pixelValue2 = (pixelColor & 0xff);
         colorFactor = ((pixelValue0) / 255.0f);
         //Серые пиксели перекрашиваются в заданный цвет с сохранением яркости
         if ((pixelValue0 - pixelValue1 == 0) && (pixelValue0 - pixelValue2) == 0) {
            textureRGB[m] = (int)(colorRGB[0] * colorFactor) << 16 | (int)(colorRGB[1] * colorFactor) << 8 | (int)(colorRGB[2] * colorFactor) & 0xff;
         }
      }

      mesh.setAppearance(0,new Appearance());
      // The image is built without alpha processing, so the texture is opaque.
      mesh.getAppearance(0).setTexture(0,new Texture2D(new Image2D(Image2D.RGBA,Image.createRGBImage(textureRGB,128,128,false))));
      // A second submesh shares the same appearance.
      if(mesh.getSubmeshCount() == 2) mesh.setAppearance(1,mesh.getAppearance(0));

      System.gc();
   }

   /**
    * For one track point, moves recycled meshes onto that point's object records, then moves
    * checkpoints and traffic cars that have fallen behind the player further ahead. A repeat call
    * for the same point does nothing, and any exception, such as an index outside the tables, is
    * caught and printed.
    */
   private void placeObjects(int segmentIndex) {
      int m = 0;

      try{

         if (segmentIndex != lastPlacedIndex) {

            // Each record takes the next copy of the first type whose id equals its objectType; a
            // record with no matching type is skipped.
            for (int l = firstObjectIndex[segmentIndex]; l <= lastObjectIndex[segmentIndex]; l++) {
               for (m = 0; m < segmentMeshIds.length; m++) {
                  if (objectType[l] == segmentMeshIds[m]) {

                     //Очередной меш этого типа
                     Mesh mesh = trackMeshes[segmentBaseIndex[m] + segmentUsage[m]];

                     //Увеличиваем индекс использованного меша в группе
                     segmentUsage[m]++;

                     //Трансляция меша
                     mesh.setTranslation(
                           objectX[l],
                           objectY[l],
                           objectZ[l]
                     );

                     //Масштабирование меша
                     mesh.setScale(
                           objectScale[l],
                           objectScale[l],
                           objectScale[l]
                     );

                     //Ориентация меша
                     mesh.setOrientation(-objectRotation[l], 0.0f, 0.0f, 1.0f);

                     //Видимость меша на экране 
                     mesh.setRenderingEnable(true);

                     //сбрасываем счетчик, если использованы все меши этого типа
                     if (segmentUsage[m] == segmentCounts[m]) {
                        // Copies are reused in turn: with 3 copies of a type, the fourth record of
                        // that type moves the first copy, so at most 3 of that type are ever
                        // shown.
                        segmentUsage[m] = 0;
                     }

                     break;
                  }
               }
            }

            //Запоминаем обработанный сегмент
            lastPlacedIndex = segmentIndex;

            if(gameMode != 2){
               //Переставляем оставшиеся позади чекпоинты вперед
               for(int i = 0; i < checkpoints.length; i++){
                  // Checkpoints 4 to 14 points behind are moved ahead. The second test adds the
                  // track length for when the player has passed point 0 and the checkpoint is near
                  // the end. With 50 points, trackPoint 2 and a checkpoint at 45: 2 + 50 - 45 = 7, so
                  // it moves.
                  if(((playerCar.trackPoint - checkpoints[i].segmentIndex > 3  && playerCar.trackPoint - checkpoints[i].segmentIndex < 15)) || playerCar.trackPoint + trackRightX.length - checkpoints[i].segmentIndex > 3 && (playerCar.trackPoint + trackRightX.length - checkpoints[i].segmentIndex < 15)){
                     checkpoints[i].reposition(playerCar.trackPoint, false, false);
                  } 
               }
            }

            //Переставляем оставшиеся позади объекты трафика вперед
            if(difficulty > 0){
               // The window for recycling traffic widens as difficulty drops: a car between 3 + (4
               // - difficulty) and 10 + (4 - difficulty) * 9 points behind moves to 9 + (4 -
               // difficulty) * 9 points ahead, wrapped. With difficulty 2 that is more than 5 and
               // less than 28 behind, placed 27 ahead; with difficulty 4 the numbers are 3, 10 and
               // 9.
               for(int i = 0; i < traffic.cars.length; i++){
                  if((playerCar.trackPoint - traffic.cars[i].trackPoint  > 3+(4-difficulty) && playerCar.trackPoint - traffic.cars[i].trackPoint < 10 + (4 - difficulty)*9) || (playerCar.trackPoint + trackRightX.length - traffic.cars[i].trackPoint  > 3 + (4-difficulty) && (playerCar.trackPoint + trackRightX.length - traffic.cars[i].trackPoint < 10 + (4-difficulty)*9))){

                     int pointPlace = playerCar.trackPoint + 9 + (4-difficulty)*9;
                     if(pointPlace >= trackRightX.length)
                        pointPlace = pointPlace - trackRightX.length;

                     traffic.placeCar(i,pointPlace);
                  } 
               }
            }
         }
      }
      catch(Exception e){
         System.out.print("error in correct objects");

      }
   }

   /**
    * Pause request from outside the canvas; run shows the menu on its next pass.
    */
   public final void requestPause() {
      paused = true;
   }

   /**
    * Reads the key state once and acts by screen: after the finish, fire requests a quit; on the
    * series results menu keys move the selection or run the chosen item; during the race they fill
    * controlStates; while paused they drive the pause menu. Items that restart release the scene,
    * show a 3-second loading screen with gc requests, then reload.
    */
   private void handleInput() {
      // getKeyStates also reports keys pressed and released since the previous call, so short taps
      // are not lost.
      int code = this.getKeyStates();

      //Выход из игры после финиша
      if(raceStopped && !showingResults && ((code & FIRE_PRESSED) != 0)){

         quitRequested = true; 
      }      

      if(showingResults){
         if ((code & DOWN_PRESSED) == 0 && (code & UP_PRESSED) == 0 ){
            buttonReleased = true;
         }

         if ((code & DOWN_PRESSED) != 0 && buttonReleased) {
            tournamentSelection = tournamentSelection + 1;     
            // Down wraps from 3 to menuFirstItem and up from menuFirstItem to 3: with
            // menuFirstItem 1, up from 1 gives 0, which wraps to 3.
            if(tournamentSelection == 4){
               tournamentSelection = menuFirstItem;
            }
            buttonReleased = false;
         }

         if ((code & UP_PRESSED) != 0 && buttonReleased) {
            tournamentSelection = tournamentSelection - 1;     
            if(tournamentSelection == menuFirstItem-1){
               tournamentSelection = 3;
            }
            buttonReleased = false;
         }
         Graphics g = getGraphics();
         long startTime = 0;

         if ((code & FIRE_PRESSED) != 0 && buttonReleased ) {

            switch(tournamentSelection){      

            //Следующая гонка 
            case 0:
               // The series index moves on before the next track loads.
               tournamentTrackIndex++;               

               // release and loadTrack, with a 3-second loading screen between them that keeps
               // requesting garbage collection.
               release();
               startTime = System.currentTimeMillis();
               while(System.currentTimeMillis() - startTime < 3000){
                  Runtime.getRuntime().gc();
                  Thread.yield();
                  g.setColor(0,0,0);
                  g.fillRect(0,0,screenWidth,screenHeight);
                  g.setColor(255,255,255);
                  g.drawString(loadingText,screenWidth/2,screenHeight/2,Graphics.TOP | Graphics.HCENTER);
                  flushGraphics();
               }

               loadTrack(playerCarId,opponentCarId,tournamentTracks[tournamentTrackIndex]);
               for (int i = 0; i < 6; i++) placeObjects(i);

               // Flags and counters go back to the pre-race state so run restarts the countdown,
               // and the road ring restarts from its first mesh.
               showingResults = false;
               raceStopped = true;
               countdownActive = true;
               countdownTicks = 0;
               nearestSegment = 1; 
               lastSegment = -1;
               nextBufferIndex = 0;
               break;
            //повтор гонки
            case 1:
               // Repeating a race takes back the points it awarded, so the rerun counts only once.
               for(int i = 0; i < opponentCars.length-1; i++){
                  pointsTable[i] = pointsTable[i] - (10-2*opponentCars[i].finishPlace);
               }   
               pointsTable[opponentCars.length-1] = pointsTable[opponentCars.length-1] - (10-2*playerCar.racePosition);

               release();
               startTime = System.currentTimeMillis();
               while(System.currentTimeMillis() - startTime < 3000){
                  Runtime.getRuntime().gc();
                  Thread.yield();
                  g.setColor(0,0,0);
                  g.fillRect(0,0,screenWidth,screenHeight);
                  g.setColor(255,255,255);
                  g.drawString(loadingText,screenWidth/2,screenHeight/2,Graphics.TOP | Graphics.HCENTER);
                  flushGraphics();
               }

               loadTrack(playerCarId,opponentCarId,tournamentTracks[tournamentTrackIndex]);
               for (int i = 0; i < 6; i++) placeObjects(i);

               showingResults = false;
               raceStopped = true;
               countdownActive = true;
               countdownTicks = 0;
               nearestSegment = 1; 
               lastSegment = -1;
               nextBufferIndex = 0;
               break;
            //перезапуск серии
            case 2:

               // A series restart clears all points and goes back to the first track.
               for(int i = 0; i < opponentCars.length; i ++ ){
                  pointsTable[i] = 0;
               }
               tournamentTrackIndex = 0;

               release();
               startTime = System.currentTimeMillis();
               while(System.currentTimeMillis() - startTime < 3000){
                  Runtime.getRuntime().gc();
                  Thread.yield();
                  g.setColor(0,0,0);
                  g.fillRect(0,0,screenWidth,screenHeight);
                  g.setColor(255,255,255);
                  g.drawString(loadingText,screenWidth/2,screenHeight/2,Graphics.TOP | Graphics.HCENTER);
                  flushGraphics();
               }

               loadTrack(playerCarId,opponentCarId,tournamentTracks[tournamentTrackIndex]);                  
               for (int i = 0; i < 6; i++) placeObjects(i);
               showingResults = false;
               raceStopped = true;
               countdownActive = true;
               countdownTicks = 0;
               nearestSegment = 1; 
               lastSegment = -1;
               nextBufferIndex = 0;
               break;

            //назад в главное меню, финал
            case 3:

               // The player wins the series only on its last race and only if no AI car has more
               // points; a tie still counts as a win.
               playerWon = true;
               for(int i = 0; i < opponentCars.length-1; i ++){
                  if(pointsTable[i] > pointsTable[opponentCars.length-1]){
                     playerWon = false;
                  }
               }
               if(tournamentTrackIndex < tournamentTracks.length-1){
                  playerWon = false;
               }
               running = false;
               break;
            }
         }
         // The results menu handles every key itself and leaves the race controls untouched.
         return;
      }

      // controlStates order as passed to drive: 0 fire, 1 set whenever down is not held, 2 down, 3
      // left, 4 right.
      if (!paused) {
         controlStates[0] = (code & FIRE_PRESSED) != 0;
         controlStates[2] = (code & DOWN_PRESSED) != 0;
         controlStates[1] = !controlStates[2];
         controlStates[3] = (code & LEFT_PRESSED) != 0;
         controlStates[4] = (code & RIGHT_PRESSED) != 0;
      } 
      else if (paused) {

         if ((code & DOWN_PRESSED) == 0 && (code & UP_PRESSED) == 0 ){
            buttonReleased = true;
         }

         if ((code & DOWN_PRESSED) != 0 && buttonReleased) {
            pauseMenuSelection++;

            // The pause selection wraps over the three items, 0 to 2.
            if(pauseMenuSelection == 3){
               pauseMenuSelection = 0;
            }
            buttonReleased = false;
         } 
         if ((code & UP_PRESSED) != 0 && buttonReleased) {
            pauseMenuSelection --;
            if(pauseMenuSelection == -1){
               pauseMenuSelection = 2;
            }
            buttonReleased = false;
         }
         if ((code & FIRE_PRESSED) != 0 && buttonReleased ) {      
            // After the finish, fire also requests a quit whichever item is chosen.
            if(raceStopped){
               quitRequested = true;
            }
            if(pauseMenuSelection == 0){
               paused = false;
            }
            // Restart reloads the same track, or the current series track in a tournament.
            // countdownValue 2 is shown until tick 15, after which the usual 3, 2, 1 follows.
            if(pauseMenuSelection == 1){
               release();

               Graphics g = getGraphics();
               long startTime = System.currentTimeMillis();
               while(System.currentTimeMillis() - startTime < 3000){
                  Runtime.getRuntime().gc();
                  Thread.yield();
                  g.setColor(0,0,0);
                  g.fillRect(0,0,screenWidth,screenHeight);
                  g.setColor(255,255,255);
                  g.drawString(loadingText,screenWidth/2,screenHeight/2,Graphics.TOP | Graphics.HCENTER);
                  flushGraphics();
               }

               if(hasTournament){
                  loadTrack(playerCarId,opponentCarId,tournamentTracks[tournamentTrackIndex]);
               }
               else loadTrack(playerCarId,opponentCarId,trackId);
               for (int i = 0; i < 6; i++) placeObjects(i);

               nearestSegment = 1; 
               lastSegment = -1;
               nextBufferIndex = 0;

               countdownTicks = 0;
               countdownValue = 2;

               raceStopped = true;
               countdownActive = true;

               // paused is cleared last, so run goes back to the countdown rather than the menu.
               paused = false;
            }
            // Exiting leaves paused true, so run takes the pause exit and reports no win.
            if(pauseMenuSelection == 2){
               running = false;         
            }
            buttonReleased = false;
         } 

      }
   }

   //Клавиша с кодом -6 (левая софт-клавиша) ставит игру на паузу
   protected final void keyPressed(int code) {
      // The pause key also resets the menu selection to its first item.
      if (code == -6) {         
         pauseMenuSelection = 0;
         paused = true;
      }
   }
}// Класс RaceCanvas
