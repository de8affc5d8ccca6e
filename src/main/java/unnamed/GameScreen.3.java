package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends PopupCanvas implements ResultListener, Runnable {
    private static int[] actionCodes = {3, 6, 8, 11, 12, 13, 14, 15, 16, 17};
    protected boolean paused;
    protected boolean dirty;
    private int frameCount;
    private int tickCount;
    private int menuTop;
    private int menuBottom;
    private int menuStep;
    private int lastKey;
    private int menuOffset;
    private int cursorX;
    private int cursorY;
    private char[][] labelNames;
    private int[] fieldLengths;
    private int focusIndex;
    private int commandState;
    private int returnScreen;
    private Image icon;
    private int pageNumber;
    private Object fontSmall;
    private Object backCommand;
    private Object buttonB;
    private Object backLabel;
    private Object backAction;
    private Object cancelLabel;
    private Object altLabel;
    private Object detailCommand;
    private char[] chosenName;
    private int bulletLimit;
    public int currentSpeed;
    public Board[] bullets;
    public Board player;
    public int bestIndex;
    public int bestLevel;
    public int cursorIndex;
    public int pageSize;
    public int bonusCount = 0;
    public int cursorRow;
    public final void handleCommand(Board source, int cmd, Object command) {
      int rating;
      switch(cmd) {
      case 1:
         if(command == this.backLabel) {
            this.setOption(true);
         } else if(command == this.backAction) {
            this.setOption(false);
         }

         // Both saves run first; if either fails, screen 20 is shown instead of going on to the
         // online or offline path.
         if(this.saveOptions(-1) && this.saveRecords(-1)) {
            if(this.isOnlineEnabled()) {
               // A null or empty player name means no account is known yet, so the client connects
               // before screen 23 can be used.
               if(this.getPlayerName() == null || this.getPlayerName().length == 0) {
                  // The 23, 28 pair is passed before connect so the callback has its state in
                  // place when the result arrives.
                  this.onPointerMove(23, 28);
                  this.getClient().connect(this.getCallback());
                  return;
               }

               this.setOfflineMode(false);
               this.showScreen(23);
               return;
            }

            this.changeScreen(2);
            return;
         }

         this.showScreen(20);
         return;
      case 7:
         this.showScreen(6);
         return;
      case 8:
         if(command == this.backLabel) {
            this.saveRecords(-1);
            this.saveOptions(-1);
            // Both saves run before the catalog URL opens, because opening it may take the device
            // out of the application.
            GameCanvas.openUrl(((MIDlet)BaseMidlet.instance).getAppProperty("UNITYGAMECATALOGURL"));
            this.showScreen(5);
            return;
         }
         break;
      case 9:
      case 12:
      case 13:
      case 14:
      case 15:
      case 48:
         if(!this.isTextComplete()) {
            this.advanceText();
         }
         break;
      case 16:
         if(command == this.backLabel) {
            this.saveRecords(-1);
            this.saveOptions(-1);
            // The screen is marked dirty and the data is saved before destroyApp, which ends the
            // MIDlet.
            this.dirty = true;
            BaseMidlet.instance.destroyApp(true);
            return;
         }
         break;
      case 17:
      case 20:
      case 21:
      case 22:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 43:
      case 44:
      case 46:
      case 47:
      // The default label shares this branch, so any command number without its own case is
      // checked against the online sub-commands below.
      default:
         if(this.isOnlineEnabled()) {
            switch(cmd) {
            case 22:
               if(command == this.detailCommand) {
                  this.cancelRequest();
                  this.showScreen(this.returnScreen);
                  return;
               }
               break;
            case 23:
               if(command == this.buttonB) {
                  this.changeScreen(2);
                  return;
               }
               break;
            case 24:
               if(command == this.fontSmall) {
                  // A selected index other than 0 picks offline play; only index 0 goes on to the
                  // name entry on screen 25.
                  if(source.getSelectedIndex() != 0) {
                     this.setOfflineMode(true);
                     this.changeScreen(2);
                     return;
                  }

                  this.showScreen(25);
                  return;
               }
               break;
            case 25:
               if(command == this.fontSmall) {
                  // These providers also ask for a password on the next screen
                  if(this.getProviderCode().equals("CNG") || this.getProviderCode().equals("SPR") || this.getProviderCode().equals("NXT")) {
                     this.showScreen(26);
                     return;
                  }

                  // For other providers the login sends a null password and uses the name alone.
                  this.getClient().login(new String(this.nameInput), (String)null, this.getCallback());
                  this.onPointerMove(25, 25);
                  return;
               }

               if(command == this.altLabel) {
                  this.openNameEditor();
                  return;
               }

               if(command == this.backCommand) {
                  this.showScreen(24);
                  return;
               }
               break;
            case 26:
               if(command == this.buttonB) {
                  this.getClient().login(new String(this.nameInput), new String(this.passwordInput), this.getCallback());
                  this.onPointerMove(26, 26);
                  return;
               }

               if(command == this.altLabel) {
                  this.openPasswordEditor();
                  return;
               }

               if(command == this.backCommand) {
                  this.showScreen(25);
                  return;
               }
               break;
            case 30:
               if(command == this.buttonB) {
                  // The list is read from the top down, so index 0 gives a rating of 10 and index
                  // 3 gives 7.
                  rating = 10 - source.getSelectedIndex();
                  this.reportAction();
                  this.getClient().sendRating(rating, this.getCallback());
                  this.onPointerMove(30, 30);
                  return;
               }

               this.showScreen(35);
               return;
            case 34:
               if(!this.isTextComplete()) {
                  this.advanceText();
                  return;
               }
               break;
            case 42:
               // Any command other than backLabel leaves for screen 15; only backLabel starts the
               // level.
               if(command != this.backLabel) {
                  this.changeScreen(15);
                  return;
               }

               this.startLevel();
               return;
            }
         }
         break;
      case 18:
         if(command == this.backLabel) {
            this.paused = true;
            // Starting over resets the environment index, the shared turn counter and the best
            // level before the name is chosen.
            super.envIndex = 0;
            Board.turnCount = 0;
            this.bestLevel = 0;
            this.clearToggles(false);
            this.saveOptions(-1);
            // With online play and no name entry needed, the stored player name is reused and
            // screen 19 is skipped.
            if(this.isOnlineEnabled() && !this.needsNameEntry()) {
               this.chosenName = this.getPlayerName();
               this.showScreen(45);
               return;
            }

            this.showScreen(19);
            return;
         }

         if(command == this.backAction) {
            this.showScreen(5);
            return;
         }
         break;
      case 19:
         if(command == this.buttonB) {
            // An empty name does nothing and falls through to break, so the player stays on the
            // entry screen.
            if(this.nameInput.length > 0) {
               this.chosenName = this.nameInput;
               this.showScreen(45);
               return;
            }
         } else {
            if(command == this.altLabel) {
               this.openNameEditor();
               return;
            }

            if(command == this.backCommand) {
               this.showScreen(5);
               return;
            }
         }
         break;
      case 45:
         // The bullet list may be null; the first bullet's position and the bonus count are
         // cleared only when it exists.
         if(this.bullets != null) {
            this.bullets[0].position = 0;
            this.bonusCount = 0;
         }
         super.envIndex = 0;
         Board.turnCount = 0;
         this.bestLevel = 0;
         if(this.player != null) {
            // Environment 0 is compared with level 21's environment: a match opens screen 10, any
            // other value opens screen 11.
            if(PopupCanvas.envIndexByLevel[super.envIndex] != PopupCanvas.envIndexByLevel[21]) {
               this.startRequested = true;
               this.changeScreen(11);
            } else {
               this.startRequested = true;
               this.changeScreen(10);
            }
         } else {
            this.changeScreen(9);
         }

         // This runs after the screen change. Any command other than backLabel sets bestIndex to
         // -1 and moves to environment 1.
         if(command != this.backLabel) {
            this.bestIndex = -1;
            super.envIndex = 1;
            this.clearToggles(false);
         }
         break;
      case 49:
         if(command == this.cancelLabel) {
            this.openSplash();
            return;
         }

         if(command == this.fontSmall) {
            this.changeScreen(8);
            return;
         }
      }

   }

   public final void handleKeyPress(int code) {
      int menuType = this.getMenuType();
      if(menuType == 5 || menuType == 6) {
         if(code == 4 || code == 3) {
            this.selectMenuItem(code);
            return;
         }

         if(code == 1) {
            --this.pageNumber;
            // Paging back past the first page leaves the menu and follows the same save and online
            // path as command 1.
            if(this.pageNumber <= -1) {
               if(!this.saveRecords(-1)) {
                  this.showScreen(20);
                  return;
               }

               if(!this.isOnlineEnabled()) {
                  this.changeScreen(2);
                  return;
               }

               if(this.getPlayerName() == null || this.getPlayerName().length == 0) {
                  this.onPointerMove(23, 28);
                  this.getClient().connect(this.getCallback());
                  return;
               }

               this.setOfflineMode(false);
               this.showScreen(23);
               return;
            }

            this.selectMenuItem(code);
         }
      }

   }

   public final void handleKeyRelease(int code) {
      switch(this.getMenuType()) {
      case 5:
      case 6:
         switch(code) {
         case 3:
            if(this.isGameActive()) {
               this.changeScreen(9);
               return;
            }

            // The sound plays only when no game is active, since the active case has already
            // returned.
            if(this.soundOn) {
               this.playSound(0, 0);
            }

            this.showScreen(5);
            return;
         case 4:
            this.changeScreen(2);
            return;
         default:
            if(this.isOnlineEnabled()) {
               switch(code) {
               case 22:
                  // Cancel the pending request and report the failure to its handler
                  this.cancelRequest();
                  // commandState picks which result handler gets the -1 failure code; states not
                  // listed here go on to the second switch.
                  switch(this.commandState) {
                  case 0:
                     this.onFetchResult(-1);
                     return;
                  case 3:
                     this.onUpdateResult(-1);
                     return;
                  case 4:
                     this.onQueryResult(-1, -1);
                     return;
                  default:
                     break;
                  }
                  break;
               default:
                  return;
               }
               // Only states 25, 26, 30 and 42 get a failure report here; every other state
               // returns quietly.
               switch(this.commandState) {
               case 25:
               case 26:
                  this.onLoginResult(-1, (String)null, -1);
                  return;
               case 30:
                  this.onRatingResult(-1);
                  return;
               case 42:
                  this.onContentResult(-1);
                  return;
               default:
                  return;
               }
            }
            return;
         }
      default:
      }
   }

   private void changeState(int event, int stateA) {
      switch(stateA) {
      case 1:
         // The 128 by 128 buffer image is created only once and is reused on later entries to this
         // state.
         if(GameCanvas.bufferImage == null) {
            GameCanvas.bufferImage = Image.createImage(128, 128);
         }

         // The order of these events matters: they are enqueued in this sequence and run in that
         // order.
         this.enqueueEvent(7);
         this.enqueueEvent(11);
         this.enqueueEvent(1);
         this.enqueueEvent(2);
         this.enqueueEvent(9);
         this.enqueueEvent(8);
         this.enqueueEvent(0);
         this.enqueueEvent(10);
         this.enqueueEvent(3);
         this.enqueueEvent(4);
         return;
      case 2:
         this.cachedFront = null;
         this.cachedBack = null;
         return;
      case 3:
      case 4:
         super.needsReload = false;
         // Environment 20 is a temporary popup environment; leaving it puts back the saved popupId
         // and its state.
         if(event == 15 && super.envIndex == 20) {
            super.envIndex = super.popupId;
            this.restoreState();
         }

         if(event == 7 || event == 8 || event == 9 || event == 11 || event == 10) {
            if(super.envIndex == 20) {
               super.envIndex = super.popupId;
               this.restoreState();
            }

            this.clearPageLines();
            this.resetView();
         }

         this.cachedFront = null;
         this.cachedBack = null;
         this.enqueueEvent(4);
         if(this.soundOn) {
            this.stopSound();
            return;
         }
         break;
      case 5:
         if(event == 2) {
            this.icon = null;
            this.showScreen(3);
            return;
         }

         if(event == 6) {
            this.showScreen(5);
            return;
         }

         if(event == 3) {
            this.showScreen(5);
            if(this.soundOn) {
               this.playSound(0, 0);
               return;
            }
            break;
         }

         if(event == 1) {
            // Volume is forced to 0 when there is no sound, or when sound exists but no setting is
            // chosen or saved.
            if(GameCanvas.isSoundAvailable() && this.getSoundSetting() == -1 && !this.isSoundSettingSaved() || !GameCanvas.isSoundAvailable()) {
               this.setVolume(0);
            }

            // The sound prompt on screen 0 appears only when sound exists and no setting has been
            // chosen.
            if(!GameCanvas.isSoundAvailable() || this.getSoundSetting() != -1) {
               this.showScreen(1);
               return;
            }

            this.showScreen(0);
            return;
         }

         if(event == 12) {
            this.showScreen(6);
            return;
         }

         if(event == 13) {
            this.showScreen(1);
            return;
         }

         if(event == 14) {
            this.showScreen(this.bulletLimit);
            return;
         }
         break;
      case 6:
         if(!this.isOnlineEnabled()) {
            this.showScreen(10);
            return;
         }

         if(this.getProviderCode().equals("SPR") || this.getProviderCode().equals("NXT") || this.getProviderCode().equals("CNG")) {
            this.onPointerMove(42, 5);
            this.requestContent(this.lastKey);
            return;
         }

         this.showScreen(42);
         return;
      case 7:
         if(event == 8 || event == 9 || event == 11 || event == 10 || event == 15 || event == 16) {
            if(event == 16) {
               // focusIndex is used as a one-based index here, so it must be at least 1 when event
               // 16 arrives.
               this.fieldLengths[this.focusIndex - 1] = 15;
            }

            if(event == 8) {
               this.stopSound();
            }

            GameCanvas.showResume = true;
            // Resume stays offered only when leaving from the popup environment 20.
            if(event == 15 || event == 16) {
               if(super.envIndex != 20) {
                  GameCanvas.showResume = false;
               }
            }

            this.showScreen(39);
            return;
         }
         break;
      case 8:
         if(event == 9 || event == 11 || event == 10) {
            if(this.chosenName == null) {
               this.chosenName = GameBoardRenderer.defaultName;
            }

            this.showIntro();
            return;
         }

         if(event == 7) {
            this.setMode(0);
            super.assets.reset();
            // The music is restarted only on screen 39 with sound on and a music file set for this
            // environment, and never for cursor 19 or 7.
            if(this.currentScreen == 39 && this.soundOn && Board.musicFiles[PopupCanvas.envIndexByLevel[super.envIndex]] != "") {
               int cursor = this.cursorIndex;
               if(cursor != 19) {
                  if(cursor != 7) {
                     this.stopSound();
                     this.loadSound(GameBoardRenderer.musicIds[PopupCanvas.envIndexByLevel[super.envIndex]], -1);
                     this.playSound(GameBoardRenderer.musicIds[PopupCanvas.envIndexByLevel[super.envIndex]], 0);
                  }
               }
            }

            // Images are kept when the menu type is 7; every other type releases them.
            if(this.getMenuType() == 7) {
               return;
            }

            this.releaseImages();
            return;
         }

         if(event != 15 && event != 16) {
            return;
         }

         // Environments 0 to 18 go to a level screen; 20 goes back to the saved popup, and any
         // other value resets to 0 and opens screen 3.
         if(super.envIndex <= 18) {
            if(PopupCanvas.envIndexByLevel[super.envIndex] != PopupCanvas.envIndexByLevel[21]) {
               this.changeScreen(11);
               break;
            }

            this.changeScreen(10);
            return;
         }

         if(super.envIndex == 20) {
            super.envIndex = super.popupId;
            this.restoreState();
         } else {
            super.envIndex = 0;
         }

         this.changeScreen(3);
         return;
      case 9:
      case 10:
      case 11:
         // Event 7 keeps the loaded level and images; every other event flushes them and resets
         // the mode first.
         if(event != 7) {
            this.flushImages();
            this.releaseLevel();
            // Event 5 also drops the label names and flushes images a second time after they are
            // gone.
            if(event == 5) {
               this.labelNames = null;
               this.flushImages();
            }

            // The event 8 reload is enqueued only past environment 0, and only when no reload is
            // already pending.
            if(super.envIndex > 0 && !super.needsReload) {
               this.enqueueEvent(8);
            }

            this.setMode(0);
         }

         if(stateA == 9) {
            this.enqueueEvent(5);
         }

         if(stateA == 10) {
            this.enqueueEvent(12);
         }

         if(stateA == 11) {
            this.enqueueEvent(6);
         }

         this.cachedFront = null;
         this.cachedBack = null;
         return;
      case 12:
      case 13:
         this.enqueueEvent(0);
         this.enqueueEvent(10);
         this.enqueueEvent(4);
         return;
      case 14:
         this.showScreen(2);
         return;
      case 15:
         this.stopSound();
         this.showScreen(49);
         return;
      case 16:
         this.stopSound();
         // The SPR provider starts the level directly; other providers see screen 42 first.
         if(this.getProviderCode().equals("SPR")) {
            this.startLevel();
            return;
         }

         this.showScreen(42);
         return;
      case 17:
         this.enqueueEvent(13);
         return;
      }

   }

}
