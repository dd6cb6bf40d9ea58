/*
 * Runs the application lifecycle. The first start shows a splash image, then the menu canvas.
 * startGame shows a wait screen, drops every reference the menu canvas holds (images, the 3D
 * world, meshes and text arrays), requests garbage collection, waits three seconds and then builds
 * the RaceCanvas. startMenu does the reverse, releasing the race and building a fresh menu that
 * can record a career result. The instance is kept in a static field so that die can end the
 * MIDlet from anywhere.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Uzracer_3D extends MIDlet   {


    private boolean started=false;
    private Display display=null;
    private GameMenuCanvas currentScreen=null;
    private RaceCanvas game=null;
    public int selected_lang_code=-1;
    private static MIDlet app=null;
    private ControlHelpCanvas waitScreen=new ControlHelpCanvas();

    private boolean inGame=false;
    protected void startApp() {
        // started makes this setup run once, because startApp is called again each time the MIDlet
        // resumes from a pause.
        if (!started) {
            display=Display.getDisplay(this);
            try {
                SplashCanvas splashScreen = new SplashCanvas("/res/splash.png", 0, 0, 0);  // splash screen
                display.setCurrent(splashScreen);                                // found in res folder.
                // The splash stays for two seconds, then its image is released and a collection is
                // requested before the menu loads its own resources.
                Thread.sleep(2000);
                splashScreen.releaseLogo();
                System.gc();
            } catch (Exception e) {
            }
            currentScreen=new GameMenuCanvas(display,this,selected_lang_code); // display the menu
            display.setCurrent(currentScreen);
            // app is assigned only here, so die needs startApp to have run first.
            app=this;
            started=true;
        }
    }
    public void  startGame(int unused,int raceType,int lapCount,int opponentCount,float opponentAcceleration,float opponentMaxSpeed,int difficulty,int carStyle,boolean fastRace,int leagueIndex,int raceIndex,float playerMaxSpeed,float playerAcceleration ,float steerOffset,int playerCarId,int opponentCarId,int trackId,int[] tournamentTracks,boolean vibrationEnabled) {

        try {
         
            // The wait screen goes up first so it is showing while the menu resources are
            // released.
            display.setCurrent(waitScreen);  // flash up filler screen
            waitScreen.repaint();
            currentScreen.backgroundImage=null;
            currentScreen.arrowImage=null;
            currentScreen.itemLeftImage=null;
            currentScreen.itemCenterImage=null;
            currentScreen.itemRightImage=null;
            currentScreen.fontImage=null;
            currentScreen.fontWhiteImage=null;
            currentScreen.smallFontImage=null;
            currentScreen.smallFontWhiteImage=null;
            currentScreen.smallFontGreyImage=null;
            currentScreen.captionImage=null;
            currentScreen.helpPictoImage=null;
            currentScreen.settingsPictoImage=null;
            currentScreen.fastGamePictoImage=null;
            currentScreen.careerPictoImage=null;
            currentScreen.carPictoImage=null;
            currentScreen.diaryPictoImage=null;
            currentScreen.competitionsPictoImage=null;
            currentScreen.sparePartsPictoImage=null;
            currentScreen.garagePictoImage=null;
            currentScreen.bugzImage=null;
            currentScreen.koshelImage=null;
            currentScreen.newDetailImage=null;
            currentScreen.oldDetailImage=null;
            currentScreen.warningImage=null;
            // Children are removed from the last index down, so each removal leaves the indices
            // still to visit unchanged.
            for (int a=currentScreen.world.getChildCount()-1;a>=0;a--) {
                currentScreen.world.removeChild(currentScreen.world.getChild(a));
            }
            currentScreen.world.setBackground(null);
            currentScreen.world=null;
            currentScreen.backgroundImage2D=null;
            currentScreen.background=null;
            for (int tex=0;tex<currentScreen.trackTextures.length;tex++) {
                currentScreen.trackTextures[tex]=null;
            }
            currentScreen.trackTextures=null;
            currentScreen.trackMesh=null;
            // A failure while stripping one mesh's textures and appearances is swallowed, so the
            // remaining meshes are still released.
            for (int i = 0; i < currentScreen.carMeshes.length; i++) {
                try {
                    for (int m = 0; m < currentScreen.carMeshes[i].getSubmeshCount(); m++) {
                        currentScreen.carMeshes[i].getAppearance(m).setTexture(0, null);
                        currentScreen.carMeshes[i].setAppearance(m, null);
                    }
                } catch (Exception e) { }
                currentScreen.carMeshes[i]=null;
            }
            currentScreen.carMeshes=null;
          
            for (int tex=0;tex<currentScreen.carImages.length;tex++) {
                currentScreen.carImages[tex]=null;
            }
            currentScreen.carImages=null;
            currentScreen.markImage=null;
            currentScreen.languageNames=null;
            currentScreen.mainMenuItems=null;
            currentScreen.careerMenuItems=null;
            currentScreen.settingsMenuItems=null;
            currentScreen.carStatNames=null;
            currentScreen.raceTypeNames=null;
            currentScreen.careerRaceTypeNames=null;
            currentScreen.captionNames=null;
            currentScreen.trackNames=null;
            currentScreen.carPrices=null;
           
            for (int ty=0;ty<currentScreen.settingsVariants.length;ty++) {
                for (int var=0;var<currentScreen.settingsVariants[ty].length;var++) {
                    currentScreen.settingsVariants[ty][var]=null;
                }
            }
            currentScreen.settingsVariants=null;
            currentScreen.settingsValues=null;
            currentScreen.fastGameMenuItems=null;
            currentScreen.helpTopics=null;
            for (int ht=0;ht<currentScreen.helpTexts.length;ht++) {
                for (int hwords=0;hwords<currentScreen.helpTexts[ht].length;hwords++) {
                    currentScreen.helpTexts[ht][hwords]=null;
                }
            }
            currentScreen.helpTexts=null;
            currentScreen.sparePartNames=null;
            for (int spt=0;spt<currentScreen.sparePartTexts.length;spt++) {
                for (int spword=0;spword<currentScreen.sparePartTexts[spt].length;spword++) {
                    currentScreen.sparePartTexts[spt][spword]=null;
                }
            }
            currentScreen.sparePartTexts=null;
            currentScreen.sparePartPrices=null;
            for (int di=0;di<currentScreen.diaryTexts.length;di++) {
                for (int diword=0;diword<currentScreen.diaryTexts[di].length;diword++) {
                    currentScreen.diaryTexts[di][diword]=null;
                }
            }
            currentScreen.diaryTexts=null;
            currentScreen.ligaNames=null;
            for (int c=0;c<currentScreen.ligaCompetitions.length;c++) {
                for (int cword=0;cword<currentScreen.ligaCompetitions[c].length;cword++) {
                    currentScreen.ligaCompetitions[c][cword]=null;
                }
            }
            currentScreen.ligaCompetitions=null;
            // From here until startMenu builds a new menu, currentScreen is null.
            currentScreen=null;
           
            Runtime.getRuntime().gc();
            long now=System.currentTimeMillis();
            // The loop spins for three seconds and repaints the wait screen on every pass.
            while(System.currentTimeMillis()-now<3000) {
              waitScreen.repaint();
            }

            // inGame is set before game is assigned, so a pause during construction finds game
            // null and skips requestPause.
            inGame=true;
            // Any exception in this method is swallowed, and the wait screen stays current.
            game=new RaceCanvas(unused,raceType,lapCount,opponentCount,opponentAcceleration,opponentMaxSpeed,difficulty,carStyle,this,fastRace,leagueIndex,raceIndex,playerMaxSpeed,playerAcceleration,steerOffset,playerCarId,opponentCarId,trackId,tournamentTracks,vibrationEnabled,selected_lang_code,display);      // start up the game engine
            
          
        } catch (Exception _ignored) {
        }
    }

    /**
     * menuType 4 records a career result, saves progress and opens the career menu. menuType 0
     * opens the main menu. Any other value keeps the state the new GameMenuCanvas starts with.
     * leagueIndex and raceIndex are the two indices into raceCompleted and raceWinnings.
     */
    public void startMenu(int menuType, boolean isFinished,int leagueIndex,int raceIndex) {
        display.setCurrent(waitScreen);
        waitScreen.repaint();
        // game must be non-null here, because release is called on it without a check.
        game.release();
        game=null;
        Runtime.getRuntime().gc();
        long now=System.currentTimeMillis();
        // Same three-second repaint loop as in startGame, after the race is released.
        while(System.currentTimeMillis()-now<3000) {
          waitScreen.repaint();
        }
        inGame=false;
        currentScreen=new GameMenuCanvas(display,this,selected_lang_code);    // go back into the main menu
        if (menuType==4) {
            if (isFinished) {
                // Only a finished race is marked and paid. With leagueIndex 1 and raceIndex 2,
                // raceCompleted[1][2] is set and raceWinnings[1][2] is added to money.
                // saveProgress runs for menuType 4 either way.
                currentScreen.raceCompleted[leagueIndex][raceIndex]=true;
                currentScreen.money+=currentScreen.raceWinnings[leagueIndex][raceIndex];

            }


            currentScreen.saveProgress(false,false);


            currentScreen.updateMenuState();
            currentScreen.currentMenu=currentScreen.careerMenuItems;                                   // go to career menu
            currentScreen.menuState=4;
        }
        if (menuType==0) {
            currentScreen.currentMenu=currentScreen.mainMenuItems;
            currentScreen.menuState=0;
        }
        display.setCurrent(currentScreen);

    }



    protected void pauseApp() {
       // game is null while the race is built and while startMenu waits for the new menu.
       if (inGame && game!=null) {game.requestPause();}
    }


    protected void destroyApp(boolean unconditional) {
        // The application signals that it is destroyed at once, whatever unconditional is.
        notifyDestroyed();
    }

    public static void die() {
        // Any code can end the application through the stored instance.
        app.notifyDestroyed();
    }

}
