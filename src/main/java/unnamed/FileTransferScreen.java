/*
 * Drives a state-based screen for browsing, sending, forwarding, deleting and downloading files,
 * taking camera photos and playing voice messages over one session. The int state field picks the
 * view: buildItems builds widgets and soft-key labels for it, while onFire, the soft-key handlers
 * and the dialog callbacks act on the same value and switch states. Uploads start in sendTransfer
 * with a fresh transferId, then advance through the cmd 3 replies in handleStanza until
 * completion. Downloads start from the voice control in onFire, gather numbered cmd 2 chunks into
 * dataBuffer, and end in endDownload and playDownloadedVoice. The static accessors let
 * ChunkReceiver, ProgressTimer and ImageLoaderThread read and set private fields, and the static
 * downloading flag is shared by every instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class FileTransferScreen extends ChatView implements PlayerListener, StanzaListener, Listener, Callback, StatusListener, NetworkListener {
   
   /**
    * Static, so one value is shared by all instances. onFire sets it when a voice download starts
    * and endDownload clears it. handleStanza checks it before waking the chunk receiver for each
    * accepted data chunk.
    */
   private static boolean downloading;
   
   /**
    * Selects the current view. Values handled here: 0 path list, 2 and 3 a picked file to send or
    * set as avatar, 10 to 12 file details, 13 to 15 voice message details, 20 and 21 the file
    * list, 30 camera, 31 photo, 40 to 42 voice playback, 50 recipient picker, 51 type filter.
    * Constructors map 1 to 0 and 32 to 30.
    */
   private int state;
   
   /**
    * The voice details state (13, 14 or 15) recorded each time buildItems builds it. restoreState
    * returns to it after playback in state 42 ends or fails.
    */
   private int savedState;
   
   /**
    * The list state (20 or 21) that a details view was opened from. returnFromSelection and
    * onDialogCancel go back to it.
    */
   private int returnState;
   
   /**
    * Row of the opened entry in savedItems. It is recorded when a list row is opened in onFire and
    * is used to remove that row after a delete or decline.
    */
   private int selectedIndex;
   
   /**
    * Set by sendTransfer to the current time in milliseconds as a string, and reset to "0" by
    * cancelUpload. Upload replies in handleStanza are acted on only when their transfer id equals
    * this value.
    */
   private String transferId;
   
   /**
    * Id of the latest cmd 2 stanza. A cancel of dialog 67 answers with this id. Until the first
    * stanza arrives it holds the constructor's default tag.
    */
   private String transferTag;
   
   /**
    * The same Vector object as the list's entries, not a copy. Removing a row from it therefore
    * also removes the row from the list that returnFromSelection restores.
    */
   private Vector savedItems;
   
   /**
    * Collects the decoded chunks as text, in order. endDownload turns it into fileData bytes with
    * Account.textToBytes and then drops it.
    */
   private StringBuffer dataBuffer;
   
   /**
    * Byte size taken from the download's open request. It drives the free-memory check for each
    * chunk and is 0 while no download runs.
    */
   private long expectedSize;
   
   private char lastChunkSeq;
   
   /**
    * Counter that is read and changed only through the static accessors. endDownload resets it to
    * 0.
    */
   private int chunkCount;
   
   /**
    * Set from item.stage when playback of a downloaded voice message starts. ProgressTimer reads
    * it through getVoiceLength.
    */
   private int voiceLength;
   
   /**
    * The length of the recorded voice message (setDuration), shown and sent as a duration.
    */
   private long recordedDuration;

   /**
    * Bytes of the current photo, recorded voice message or downloaded voice message. buildItems
    * clears it in states 20 and 21, so each newly opened voice details view starts with the
    * download label.
    */
   private byte[] fileData;
   
   /**
    * Holds either the camera player in state 30 or the AMR audio player. Only one is kept at a
    * time, and closeMediaPlayer, stopVoice and playerUpdate close it and set it to null.
    */
   private Player mediaPlayer;
   
   /**
    * The link controls below are rebuilt by buildItems for their states. onFire checks which one
    * has focus, in a fixed order, to decide the action.
    */
   private CheckBox voiceButton;
   
   private SelectList mediaList;
   
   private Image preview;
   
   /**
    * Created on first use and reused afterwards. It serves path navigation in state 0, snapshots
    * in the camera view and the upload once the peer opens the transfer. capturePhoto always
    * replaces it with a new instance.
    */
   private Account browser;
   
   /**
    * Taken from the camera player in buildItems for state 30. closeMediaPlayer sets it to null.
    */
   private VideoControl videoControl;
   
   private InputField nameField;
   
   private InputField captionField;
   
   private SelectList typeList;
   
   /**
    * Four icons loaded once, indexed 0 image, 1 sound, 2 video and 3 voice. The icon index arrays
    * in buildItems follow this order.
    */
   private Image[] typeIcons;

   private CheckBox declineButton;
   
   private CheckBox deleteButton;
   
   private CheckBox listenButton;
   
   private CheckBox forwardButton;
   
   private CheckBox recordAgainButton;
   
   private CheckBox deleteVoiceButton;
   
   private SelectList recipientList;
   
   /**
    * Contacts that an upload or forward goes to. They come from a constructor or, for a forward,
    * from the contacts group, and state 40 and handleStanza read their display names.
    */
   private RosterContact[] recipients;
   
   /**
    * The entry the screen works on: a picked file, an opened list row, or a new entry built for a
    * photo or voice upload.
    */
   private BoshSession item;
   
   /**
    * When true, state 0 has no ".." row and no Back label, and rows map straight to entries.
    * onList sets it for mode 3.
    */
   private boolean sendingMode = false;
   
   /**
    * State to return to when the recipient picker (state 50) is left, either by Back or after a
    * forward has been sent.
    */
   private int targetState;
   
   /**
    * When true, Back uses closeScreen instead of showMainScreen.
    */
   private boolean resumed;
   
   private Vector entries;

   /**
    * List mode that returnFromSelection passes to showList from states 11 and 14. The value -1
    * means none was given, and mode 8 is used instead.
    */
   private int pendingMode = -1;
   
   /**
    * Exists only while a download runs. onFire creates it before the request is sent, and
    * handleStanza starts it on the open request and notifies it for each accepted chunk.
    */
   private ChunkReceiver chunkReceiver;
   
   private ProgressTimer progressTimer;
   
   /**
    * True from a successful player start until endOfMedia, stopVoice or endDownload clears it.
    * playDownloadedVoice and onDialogTimeout check it.
    */
   private boolean voicePlaying;
   
   /**
    * Set when a download is abandoned by the user, by low memory or by an out-of-order chunk.
    * While set, cmd 2 stanzas only update transferTag, and endDownload drops the data instead of
    * keeping it.
    */
   private boolean cancelled;
   
   /**
    * Same as the two-argument constructor, and additionally keeps the list mode that states 11 and
    * 14 return to.
    */
   public FileTransferScreen(int state, BoshSession target, int pendingMode) {
      this(state, target);
      this.pendingMode = pendingMode;
   }

   public static boolean isDownloading() {
      return downloading;
   }

   /**
    * Post-increment, so the value before the change is returned: a count of 3 returns 3 and leaves
    * 4.
    */
   public static int incrementChunkCount(FileTransferScreen screen) {
      return screen.chunkCount++;
   }

   public static long getExpectedSize(FileTransferScreen screen) {
      return screen.expectedSize;
   }

   public static ChunkReceiver getChunkReceiver(FileTransferScreen screen) {
      return screen.chunkReceiver;
   }

   public static Image getPreview(FileTransferScreen screen) {
      return screen.preview;
   }

   public static MainController getApp(FileTransferScreen screen) {
      return screen.app;
   }

   public static int getWidth(FileTransferScreen screen) {
      return screen.width;
   }

   public static int getVoiceLength(FileTransferScreen screen) {
      return screen.voiceLength;
   }

   public static int getChunkCount(FileTransferScreen screen) {
      return screen.chunkCount;
   }

   /**
    * Each of these setters returns its argument, so a caller can assign and use the value in one
    * expression.
    */
   public static int setChunkCount(FileTransferScreen screen, int count) {
      screen.chunkCount = count;
      return count;
   }

   public static Image setPreview(FileTransferScreen screen, Image image) {
      screen.preview = image;
      return image;
   }

   public static Player getPlayer(FileTransferScreen screen) {
      return screen.mediaPlayer;
   }

   public static Player setPlayer(FileTransferScreen screen, Player player) {
      screen.mediaPlayer = player;
      return player;
   }

   public static VideoControl getVideoControl(FileTransferScreen screen) {
      return screen.videoControl;
   }

   public static VideoControl setVideoControl(FileTransferScreen screen, VideoControl control) {
      screen.videoControl = control;
      return control;
   }

   /**
    * True while a downloaded voice message plays (ProgressTimer runs until then).
    */
   public static boolean isPlaying(FileTransferScreen screen) {
      return screen.voicePlaying;
   }

   /**
    * The open dialog, whose gauge ProgressTimer moves.
    */
   public static AlertScreen getDialog(FileTransferScreen screen) {
      return screen.app.getDialog();
   }

   /**
    * The snapshot parameters chosen on the camera settings page (settings.platform), or "" for the
    * camera's default encoding.
    */
   public static String getSnapshotParameters(FileTransferScreen screen) {
      String encoding = screen.app.getSettings().platform;
      return encoding == null ? "" : encoding;
   }
   
   /**
    * Handles the select key for the current state. Link controls are checked in a fixed order, and
    * the first one with focus decides the action.
    */
   public void onFire() {
      switch(this.state) {
         case 0: {
            // The loading dialog opens before navigation starts, and the app is passed as its
            // listener.
            this.app.showDialog(38, null, MainController.getText(Strings.LOADING_FOLDER), this.app);
            int selected = this.selectedItem;
            if(!this.sendingMode && selected == 0) {
               this.navigateBack();
               return;
            }

            String path;
            if(!this.sendingMode) {
               // Outside sendingMode the list starts with a ".." row (see buildItems), so row n
               // maps to entries entry n - 1. Row 0 is handled above as going up.
               BoshSession entry = (BoshSession)this.entries.elementAt(selected - 1);
               // Name and region are concatenated with no separator between them: a region "a/"
               // and a name "b" give "a/b".
               String name = entry.birthMonth;
               path = entry.region + name;
            } else {
               // In sendingMode there is no ".." row, so rows map straight to entries, and only the
               // entry's region is used as the path.
               BoshSession entry = (BoshSession)this.entries.elementAt(selected);
               path = entry.region;
            }

            // A browser created earlier, for example by navigateBack, is reused so that its
            // current position is kept.
            if(this.browser == null) {
               this.browser = new Account(this);
            }

            // Navigation is followed by refresh, which loads the new location's contents.
            this.browser.navigateTo(path);
            this.browser.refresh();
            break;
         }
         case 10:
         case 11:
         case 12: {
            if(this.declineButton != null && this.declineButton.isFocused()) {
               // As a delete: a file opened from the list (state 10) leaves the list.
               if(this.state == 10 && this.savedItems != null) {
                  this.savedItems.removeElementAt(this.selectedIndex);
               }

               // The entry is saved first because returnFromSelection can set item to null when
               // the list becomes empty.
               BoshSession current = this.item;
               this.returnFromSelection();
               this.app.showDialog(1, null, MainController.getText(Strings.DECLINING_FILE), this);
               // The screen registers with the session before each request. The decline result
               // later reaches handleStanza as isDeclineResult.
               this.app.getSession().setPayload(this);
               this.app.getSession().decline(current.birthMonth);
               return;
            }

            if(this.deleteButton != null && this.deleteButton.isFocused()) {
               // Only a confirmation is shown here. The delete itself runs in onDialogOk once the
               // user confirms.
               this.app.showDialog(7, null, MainController.getText(Strings.CONFIRM_DELETE_FILE, this.item.birthMonth), this);
               return;
            }

            if(this.forwardButton != null && this.forwardButton.isFocused()) {
               // Forward candidates are the members of the contacts group. targetState keeps the
               // details state so that state 50 can return to it after sending or on Back.
               this.recipients = this.app.findGroup(MainController.getText(Strings.CONTACTS_GROUP)).toContactArray();
               this.targetState = this.state;
               this.state = 50;
               this.updateMenu();
               this.resetAndRepaint();
            }
            break;
         }
         case 13:
         case 14:
         case 15: {
            if(this.voiceButton != null && this.voiceButton.isFocused()) {
               // Once the message has been downloaded, the same control plays it instead of
               // fetching it again. buildItems switches the control's label to match.
               if(this.fileData != null) {
                  this.playDownloadedVoice();
                  return;
               }

               // endDownload clears downloading, chunkReceiver and the buffer, so those are
               // set only after it. In the reverse order the download would run without a
               // receiver.
               this.endDownload();
               // Dialog 67 belongs to the download. Cancelling it is handled on its own path in
               // onDialogCancel, which aborts the transfer.
               this.app.showDialog(67, this);
               FileTransferScreen.downloading = true;
               this.cancelled = false;
               this.chunkReceiver = new ChunkReceiver(this);
               this.app.getSession().setPayload(this);
               this.app.getSession().requestDownload(this.item.birthMonth);
               return;
            }

            if(this.deleteVoiceButton != null && this.deleteVoiceButton.isFocused()) {
               // The confirmation text is filled with the sender address and the nickname field,
               // the same pair used by onLeftSoftKey in the list states.
               String[] args = new String[]{this.item.address, this.item.nickname};
               this.app.showDialog(7, null, MainController.getText(Strings.CONFIRM_DELETE_VOICE_MESSAGE, args), this);
            }
            break;
         }
         case 20:
         case 21: {
            // With no list or no entries, select does nothing, so an empty list cannot index into
            // entries.
            if(this.mediaList != null && this.entries != null && this.entries.size() > 0) {
               // Remembered for the later delete in onDialogOk and for returning to the
               // list.
               this.selectedIndex = this.mediaList.getSelectedIndex();
               this.item = (BoshSession)this.entries.elementAt(this.selectedIndex);
               Account.setMessageState(6, this.item.messageId, true);
               this.returnState = this.state;
               this.savedItems = this.entries;
               // country may be null here. Only an exact "voicemessage" opens the voice view.
               if(this.item.country != null && this.item.country.equals("voicemessage")) {
                  this.state = 13;
               } else {
                  this.state = 10;
               }

               this.updateMenu();
               this.resetAndRepaint();
            }
            break;
         }
         case 30:
            // In the camera view the select key captures, like the left soft key while its label
            // is present.
            this.capturePhoto();
            break;
         case 40: {
            if(this.listenButton != null && this.listenButton.isFocused()) {
               // Playback starts before dialog 60 opens with the recorded duration. Cancelling
               // that dialog stops playback in onDialogCancel.
               this.playVoice();
               RosterContact contact = RosterContact.mergeContacts(this.recipients);
               this.app.setDialogDuration(this.recordedDuration);
               this.app.showDialog(60, contact, null, this);
               return;
            }

            if(this.recordAgainButton != null && this.recordAgainButton.isFocused()) {
               // Recording again is left to the app. This screen does not reset fileData or
               // recordedDuration here.
               this.app.recordAgain();
            }
            break;
         }
         case 41: {
            if(this.listenButton != null && this.listenButton.isFocused()) {
               this.replayVoice();
            }
            break;
         }
         case 51: {
            if(this.typeList != null) {
               // The row order must match the labels built for state 51 in buildItems.
               switch(this.typeList.getSelectedIndex()) {
                  case 0:
                     this.app.transferKind = "all";
                     this.app.startTransfer(this);
                     break;
                  case 1:
                     this.app.transferKind = "voicemessage";
                     this.app.startTransfer(this);
                     break;
                  case 2:
                     this.app.transferKind = "audio";
                     this.app.startTransfer(this);
                     break;
                  case 3:
                     this.app.transferKind = "video";
                     this.app.startTransfer(this);
                     break;
                  case 4:
                     this.app.transferKind = "image";
                     this.app.startTransfer(this);
                     break;
                  default:
                     break;
               }
            }
            break;
         }
         default:
            break;
      }

   }

   /**
    * Shows the type-ahead bar only in state 50 and hides it in every other state, creating it on
    * first use. Each state change in this class calls it so that the bar matches the new view.
    */
   private void updateMenu() {
      switch(this.state) {
         case 50:
            if(this.typeAheadBar == null) {
               this.typeAheadBar = new MenuCommand(1, this.itemFont, this.bottomBarHeight, this);
            }

            this.typeAheadBar.setVisible(true);
            return;
         default:
            if(this.typeAheadBar != null) {
               this.typeAheadBar.setVisible(false);
            }
            return;
      }
   }

   /**
    * The list states report their list's height, or 0 before the list exists. Every other state
    * uses ChatView's own calculation.
    */
   public int getContentHeight() {
      if(this.state == 20 || this.state == 21) {
         if(this.mediaList != null) {
            return this.mediaList.getContentHeight();
         }
      } else if(this.state == 50) {
         if(this.recipientList != null) {
            return this.recipientList.getContentHeight();
         }
      } else if(this.state == 51) {
         if(this.typeList != null) {
            return this.typeList.getContentHeight();
         }
      } else {
         return super.getContentHeight();
      }

      return 0;
   }

   /**
    * Mirrors getContentHeight: the list states report their list's offset, or 0 before the list
    * exists.
    */
   public int getScrollOffset() {
      if(this.state == 20 || this.state == 21) {
         if(this.mediaList != null) {
            return this.mediaList.getScrollOffset();
         }
      } else if(this.state == 50) {
         if(this.recipientList != null) {
            return this.recipientList.getScrollOffset();
         }
      } else if(this.state == 51) {
         if(this.typeList != null) {
            return this.typeList.getScrollOffset();
         }
      } else {
         return super.getScrollOffset();
      }

      return 0;
   }

   /**
    * File details states, which are left through returnFromSelection and whose confirmed dialog
    * deletes the entry.
    */
   private boolean isOutgoingState() {
      return this.state == 10 || this.state == 11 || this.state == 12;
   }

   private boolean isIncomingState() {
      return this.state == 13 || this.state == 14 || this.state == 15;
   }

   /**
    * Shortcuts are turned off only in state 31, the photo view with its name and comment fields.
    */
   public boolean isShortcutEnabled() {
      return this.state != 31;
   }

   public void paintOverlay(Graphics g) {}

   public void onPhonebookRead(XmppConnection[] entries) {}

   public void onRecorded(byte[] data, long duration) {}

   public void onDisconnected() {}

   private void loadTypeIcons() {
      if(this.typeIcons == null) {
         this.typeIcons = new Image[4];
         this.typeIcons[0] = this.app.getUi().loadImage("filesimage");
         this.typeIcons[1] = this.app.getUi().loadImage("filessound");
         this.typeIcons[2] = this.app.getUi().loadImage("filesvideo");
         this.typeIcons[3] = this.app.getUi().loadImage("filesvoice");
      }

   }

   /**
    * Type-ahead in the recipient picker selects the first label that starts with the typed text.
    * If none matches, the selection stays where it was.
    */
   public synchronized void onTypedText(String query) {
      if(this.recipientList != null) {
         String[] labels = this.recipientList.getLabels();
         if(labels != null) {
            int index = ChatView.indexOfPrefix(labels, query);
            if(index != -1) {
               this.recipientList.setSelectedIndex(index);
               this.recipientList.repaint();
               this.app.repaint();
            }
         }
      }

   }

   /**
    * Resetting transferId to "0" means later replies carrying the old id no longer match in
    * handleStanza.
    */
   private void cancelUpload() {
      this.app.stopUpload();
      this.transferId = "0";
      if(this.browser != null) {
         this.browser.setShown(false);
      }
   }

   public void onConnected() {
      this.app.setDisplayed(true);
      if(this.browser != null) {
         this.browser.show();
      }

   }

   /**
    * onStart adds the bar height and onStop subtracts it, so the available height stays correct
    * only if the two are called in pairs.
    */
   public synchronized void onStart() {
      this.height += this.typeAheadBar.getHeight();
      if(this.recipientList != null) {
         this.recipientList.setAvailableHeight(this.height);
         this.recipientList.setScrollOffset(0);
         this.recipientList.repaint();
      }

   }

   public synchronized void onStop() {
      this.height -= this.typeAheadBar.getHeight();
      if(this.recipientList != null) {
         this.recipientList.setAvailableHeight(this.height);
      }

   }

   public void onDialogChanged(MenuCommand cmd) {}

   /**
    * Leaves a details view. States 10 and 13 return to the list while it still has rows, and
    * otherwise clear item and entries and go to the main screen. States 11 and 14 reopen a list,
    * and 12 and 15 go to the main screen. For example, declining the only row empties savedItems
    * and leads to the main screen.
    */
   private void returnFromSelection() {
      if(this.state == 10 || this.state == 13) {
         this.entries = this.savedItems;
         if(this.entries != null && this.entries.size() > 0) {
            this.state = this.returnState;
            this.updateMenu();
            this.resetAndRepaint();
            return;
         }

         this.item = null;
         this.entries = null;
         this.app.showMainScreen();
      } else if(this.state == 11 || this.state == 14) {
         if(this.pendingMode == -1) {
            this.app.showList(8);
         } else {
            this.app.showList(this.pendingMode);
         }
      } else if(this.state == 12 || this.state == 15) {
         this.app.showMainScreen();
      }

   }

   /**
    * Gathers the checked contacts in list order into an array sized by selectedCount. It returns
    * to targetState before forwarding by the target's name. With a null target nothing is sent and
    * the picker stays open.
    */
   private void sendToRecipients(int selectedCount, BoshSession target) {
      int count = 0;
      boolean[] checked = this.recipientList.getCheckedStates();
      RosterContact[] selected = new RosterContact[selectedCount];

      for(int index = 0; index < checked.length; ++index) {
         if(checked[index]) {
            selected[count] = this.recipients[index];
            ++count;
         }
      }

      if(target != null) {
         this.state = this.targetState;
         this.updateMenu();
         this.resetAndRepaint();
         this.app.showDialog(1, null, MainController.getText(Strings.FORWARDING_FILE), this);
         this.app.getSession().setPayload(this);
         this.app.getSession().forwardFile(selected, target.birthMonth);
      }

   }

   /**
    * A new path listing always shows as state 0, and only mode 3 turns on sendingMode.
    */
   public void onList(int mode, Vector entries) {
      this.state = 0;
      this.updateMenu();
      this.entries = entries;
      this.sendingMode = mode == 3;

      this.resetAndRepaint();
      this.app.goBack();
   }

   /**
    * Chooses the avatar view when the app is in avatar mode, and otherwise the send view for the
    * picked file.
    */
   public void onFilePicked(int mode, BoshSession target) {
      this.item = target;
      if(this.app.avatarMode) {
         this.state = 3;
      } else {
         this.state = 2;
      }

      this.updateMenu();
      this.resetAndRepaint();
      this.app.goBack();
   }

   private void restoreState() {
      this.state = this.savedState;
      this.updateMenu();
      this.resetAndRepaint();
   }

   /**
    * Plays the downloaded voice message in state 42, unless playback is already running. With no
    * data, it only returns to the saved details state. voiceLength is item.stage, the same
    * value the details view shows as the duration; ProgressTimer moves the gauge over it.
    */
   private void playDownloadedVoice() {
      // A second request while audio already plays is ignored.
      if(!this.voicePlaying) {
         this.state = 42;
         if(this.fileData == null) {
            this.restoreState();
            this.app.goBack();
            return;
         }

         RosterContact contact = new RosterContact(null, this.item.getDisplayName(), null, null, 0, null);
         this.app.showDialog(66, contact, null, this);
         this.playVoice();
         this.voiceLength = this.item.stage;
         this.progressTimer = new ProgressTimer(this);
         this.progressTimer.start();
      }

   }

   /**
    * Avatar mode is cleared first for every state, so a later upload is treated as a normal file
    * unless the mode is set again.
    */
   public void onRightSoftKey() {
      this.app.avatarMode = false;
      switch(this.state) {
         case 0:
         case 2:
         case 3:
            if(this.browser != null) {
               this.browser.show();
            }

            // A screen opened through states 1 or 32 was marked resumed by its constructor, and
            // closes instead of going to the main screen.
            if(this.resumed) {
               this.app.closeScreen();
               break;
            } else {
               this.app.showMainScreen();
               break;
            }
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
            this.returnFromSelection();
            break;
         case 20:
         case 21:
            // The file lists go back to the type filter, unless the screen was resumed.
            if(!this.resumed) {
               this.state = 51;
               this.updateMenu();
               this.resetAndRepaint();
            } else {
               this.app.closeScreen();
            }
            break;
         case 30:
            // The camera player is closed before leaving, so the preview does not keep running
            // behind the next screen.
            this.closeMediaPlayer();
            if(!this.resumed) {
               this.app.showMainScreen();
               break;
            } else {
               this.app.closeScreen();
               break;
            }
         case 31:
            if(!this.resumed) {
               this.app.showMainScreen();
            } else {
               this.app.closeScreen();
            }
            break;
         case 40:
         case 41:
            this.app.showMainScreen();
            break;
         case 50:
            // Leaving the picker returns to the state it was opened from, which is the details or
            // list state.
            this.state = this.targetState;
            this.updateMenu();
            this.resetAndRepaint();
            break;
         case 51:
            this.app.showMainScreen();
            break;
         default:
            break;
      }

   }

   public boolean isKeyHandled(int keyCode, int mode) {
      return false;
   }

   /**
    * Ends a download. Without a cancel, a collected buffer becomes fileData. After a cancel,
    * fileData is dropped. If neither applies, fileData keeps its previous value. Every download
    * field then returns to its constructor value, so the next download starts from sequence 0.
    */
   private void endDownload() {
      try {
         if(!this.cancelled) {
            if(this.chunkReceiver != null && this.dataBuffer != null) {
               this.fileData = Account.textToBytes(this.dataBuffer.toString());
            }
         } else {
            this.fileData = null;
         }

         this.lastChunkSeq = '\uffff';
         downloading = false;
         this.dataBuffer = null;
         this.expectedSize = 0L;
         this.chunkCount = 0;
         this.chunkReceiver = null;
         this.voicePlaying = false;
      } catch (OutOfMemoryError error) {
         // Running out of memory while converting is passed to the app's shared handler instead of
         // escaping to the caller.
         MainController.onOutOfMemory();
      }

   }

   /**
    * Dialog 64 runs for 5000 ms. onDialogTimeout with 64 stops playback and asks whether to reply.
    */
   private void replayVoice() {
      this.playVoice();
      this.app.setDialogDuration(5000L);
      this.app.showDialog(64, null, null, this);
   }

   /**
    * A fresh browser is made for every capture and attached to the app. The snapshot comes back
    * through onSnapshot, or failures through onError.
    */
   private void capturePhoto() {
      this.app.showDialog(38, null, MainController.getText(Strings.CAPTURING_PHOTO), this);
      this.browser = new Account(this);
      this.browser.attach(this.app);
      this.browser.takeSnapshot(this.videoControl);
   }

   /**
    * Below the root, ".." is listed as a normal path. At the root, goUp leaves the listing.
    */
   private void navigateBack() {
      if(this.browser == null) {
         this.browser = new Account(this);
      }

      if(!this.browser.isAtRoot()) {
         this.browser.navigateTo("..");
         this.browser.refresh();
      } else {
         this.browser.goUp();
      }

   }

   public void onFailure(Exception ex, boolean retry) {}

   /**
    * Plays fileData as AMR audio. voicePlaying marks running playback and is cleared again
    * by endOfMedia or stopVoice. Failures go to handleError, which reacts according to the current
    * state.
    */
   private void playVoice() {
      ByteArrayInputStream stream = new ByteArrayInputStream(this.fileData);

      try {
         // The content type is fixed, so fileData must hold AMR audio. Photo data is never played
         // here.
         this.mediaPlayer = Manager.createPlayer(stream, "audio/amr");
         if(this.mediaPlayer == null) {
            // MicroEmulator's Manager answers an unplayable type with null, not MediaException.
            throw new MediaException("audio/amr");
         }
         this.mediaPlayer.realize();
         this.mediaPlayer.addPlayerListener(this);
         this.mediaPlayer.start();
         this.voicePlaying = true;
      } catch (IOException ex) {
         this.handleError(ex);
      } catch (MediaException ex) {
         this.handleError(ex);
      }

   }

   /**
    * If stop or close throws MediaException, the player reference and voicePlaying keep their
    * values.
    */
   private void stopVoice() {
      try {
         this.mediaPlayer.stop();
         this.mediaPlayer.close();
         this.mediaPlayer = null;
         this.voicePlaying = false;
      } catch (MediaException ex) {
         ;
      }

   }

   /**
    * Stops the player only while it is started, always closes it, and drops videoControl. Nothing
    * may use videoControl after this call.
    */
   private synchronized void closeMediaPlayer() {
      if(this.mediaPlayer != null) {
         // stop is called only in the STARTED state. close runs in every case and releases the
         // camera or audio.
         if(this.mediaPlayer.getState() == Player.STARTED) {
            try {
               this.mediaPlayer.stop();
            } catch (MediaException ex) {
               ;
            }
         }

         this.mediaPlayer.close();
         this.mediaPlayer = null;
      }

      this.videoControl = null;
   }

   /**
    * Receives the captured photo and moves to state 31. With data, the photo is decoded into
    * preview and ImageLoaderThread continues from there. Without data, the view is rebuilt and the
    * dialog closed. In both cases the camera is released at the end.
    */
   public void onSnapshot(byte[] data) {
      // videoControl is hidden before closeMediaPlayer, which sets it to null at the end of this
      // method.
      this.videoControl.setVisible(false);
      // The player is stopped only while it is running.
      if(this.mediaPlayer.getState() == Player.STARTED) {
         try {
            this.mediaPlayer.stop();
         } catch (MediaException ex) {
            ;
         }
      }

      this.state = 31;
      this.updateMenu();
      // fileData later supplies the shown size, the upload size and the bytes that handleStanza
      // uploads.
      this.fileData = data;
      if(this.fileData != null) {
         this.preview = Image.createImage(this.fileData, 0, this.fileData.length);
         (new ImageLoaderThread(this)).start();
      } else {
         this.resetAndRepaint();
         this.app.goBack();
      }

      this.closeMediaPlayer();
   }

   /**
    * A SecurityException in the camera view leaves the screen and explains the denied access.
    * Elsewhere it only shows a message. Other errors close the camera in state 30 or show the
    * exception text. In states 2 and 3 the upload stops instead and the dialog closes.
    */
   public void onError(Exception ex) {
      if(ex instanceof SecurityException && this.state == 30) {
         this.closeMediaPlayer();
         if(!this.resumed) {
            this.app.showMainScreen();
         } else {
            this.app.closeScreen();
         }

         this.app.showDialog(40, null, MainController.getText(Strings.CAMERA_ACCESS_DENIED), this);
      } else if(ex instanceof SecurityException) {
         this.app.showMessage(MainController.getText(Strings.ACCESS_DENIED), false, false);
      } else if(this.state != 2 && this.state != 3) {
         if(this.state == 30) {
            this.closeMediaPlayer();
            this.app.showDialog(40, null, MainController.getText(Strings.CAMERA_ERROR), this);
         } else {
            this.app.showMessage(ex.getMessage(), true, false);
         }
      } else {
         this.app.stopUpload();
         if(this.browser != null) {
            this.browser.show();
         }

         this.app.goBack();
      }

   }

   /**
    * Reacts to a playback failure according to the view. States 40 and 42 show a message chosen by
    * the exception type, and state 41 goes straight to the reply prompt.
    */
   private void handleError(Exception ex) {
      switch(this.state) {
         case 40:
         case 42:
            if(ex instanceof IOException) {
               this.app.showMessage(MainController.getText(Strings.AUDIO_READ_FAILED), true, false);
            } else if(ex instanceof MediaException) {
               this.app.showMessage(MainController.getText(Strings.PLAYBACK_FAILED), true, false);
            }

            if(this.state == 42) {
               // Nothing plays: the details view takes its keys again behind the message.
               this.restoreState();
            }
            break;
         case 41:
            if(this.state == 41) {
               this.app.showDialog(7, null, MainController.getText(Strings.REPLY_WITH_VOICE_PROMPT), this);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Only endOfMedia is handled. The player is closed and playback marked over, and then state 41
    * asks about replying, state 42 returns to the details view, and state 40 closes the listen
    * dialog.
    */
   public void playerUpdate(Player player, String event, Object data) {
      if(event.equals("endOfMedia")) {
         if(this.mediaPlayer != null) {
            this.mediaPlayer.close();
            this.mediaPlayer = null;
         }

         this.voicePlaying = false;
         if(this.state == 41) {
            this.app.showDialog(7, null, MainController.getText(Strings.REPLY_WITH_VOICE_PROMPT), this);
         } else if(this.state == 42) {
            this.restoreState();
            this.app.goBack();
         } else if(this.state == 40) {
            this.app.goBack();
         }
      }

   }

   /**
    * Upload states cancel the upload when their dialog times out. In state 41, dialog 64 timing
    * out during playback stops it and opens the reply prompt instead of closing the dialog.
    */
   public void onDialogTimeout(int cmd) {
      if(this.state == 2 || this.state == 3) {
         this.cancelUpload();
      }

      if(this.state == 31) {
         this.cancelUpload();
      }

      // State 40 also cancels the upload. Every other state only closes the dialog at the end.
      if(this.state != 40) {
         if(this.state == 41 && cmd == 64 && this.voicePlaying && this.mediaPlayer != null) {
            this.stopVoice();
            this.app.showDialog(7, null, MainController.getText(Strings.REPLY_WITH_VOICE_PROMPT), this);
            return;
         }
      } else {
         this.cancelUpload();
      }

      this.app.goBack();
   }

   /**
    * Handles the cancel of a dialog, by dialog id and state. Except for the paths that return
    * early, the dialog is closed at the end.
    */
   public void onDialogCancel(int cmd) {
      if(cmd != 67) {
         if(this.state == 2 || this.state == 3) {
            // Same steps as cancelUpload: stop the upload, reset the id and hide the browser.
            this.app.stopUpload();
            this.transferId = "0";
            if(this.browser != null) {
               this.browser.setShown(false);
            }
         } else if(this.state == 10 || this.state == 13) {
            this.state = this.returnState;
            this.updateMenu();
            this.resetAndRepaint();
         } else if(this.state == 11 || this.state == 12 || this.state == 14 || this.state == 15) {
            this.returnFromSelection();
         } else if(this.state == 31) {
            this.cancelUpload();
         } else if(this.state == 42 && cmd == 66 || this.state == 40 && cmd == 60 || this.state == 41 && cmd == 64) {
            if(this.mediaPlayer != null && this.mediaPlayer.getState() == Player.STARTED) {
               this.stopVoice();
            }

            if(this.state == 42 && cmd == 66) {
               this.restoreState();
            } else if(this.state == 41 && cmd == 64) {
               this.app.showDialog(7, null, MainController.getText(Strings.REPLY_WITH_VOICE_PROMPT), this);
               return;
            }
         } else if(this.state == 41 && cmd == 7) {
            // Dialog 7 in state 41 is the reply prompt. Cancelling it reports that the voice
            // message was heard, and that path handles the dialog itself.
            this.app.onVoiceTestHeard();
            return;
         }
      } else {
         // Dialog 67 is the one opened when a download starts, and an update from it cancels the
         // download. The peer is flagged with the latest stanza id. Because cancelled is set
         // before endDownload, the partial data is dropped.
         this.cancelled = true;
         this.app.getSession().answerChunk(this.transferTag, true);
         this.endDownload();
      }

      this.app.goBack();
   }

   /**
    * cmd 1, the progress dialog shown for delete, decline and forward, is ignored. In the details
    * states, confirming deletes the current entry. In the list states, dialog 7 deletes the
    * selected row. Dialog 40 in the camera view leaves the screen, and dialog 7 in state 41
    * reports a positive voice test result.
    */
   public void onDialogOk(int cmd) {
      if(cmd != 1) {
         if(this.isOutgoingState() || this.isIncomingState()) {
            // Only states 10 and 13 are reached from the file list, where savedItems and
            // selectedIndex were recorded. savedItems is the same Vector as the list's entries, so
            // the removal shows when the list is restored.
            if((this.state == 10 || this.state == 13) && this.savedItems != null) {
               this.savedItems.removeElementAt(this.selectedIndex);
            }

            // returnFromSelection() may clear the current item
            BoshSession current = this.item;
            this.returnFromSelection();
            this.app.showDialog(1, null, MainController.getText(Strings.DELETING_FILE), this);
            this.app.getSession().setPayload(this);
            this.app.getSession().deleteFile(current.birthMonth);
            return;
         }

         // The list delete runs only for state 20 or 21 together with dialog 7. Every other
         // pairing falls through to the checks below.
         if(this.state != 20 && this.state != 21 || cmd != 7) {
            if(this.state == 30 && cmd == 40) {
               if(!this.resumed) {
                  this.app.showMainScreen();
                  return;
               }

               this.app.closeScreen();
            } else if(this.state == 41 && cmd == 7) {
               this.app.onVoiceTestResult(true, true);
               return;
            }
         } else if(this.mediaList != null) {
            int index = this.mediaList.getSelectedIndex();
            if(this.entries != null) {
               // The row is removed from entries before the request, so the rebuilt list no longer
               // shows it.
               BoshSession selected = (BoshSession)this.entries.elementAt(index);
               this.entries.removeElementAt(index);
               this.app.getSession().setPayload(this);
               this.app.getSession().deleteFile(selected.birthMonth);
               this.app.showDialog(1, null, MainController.getText(Strings.DELETING_FILE), this);
               this.resetAndRepaint();
               return;
            }
         }
      }

   }

   /**
    * Builds the view for the current state. The first switch sets the soft-key labels and the
    * second adds the header and items. A state with no case here gets no items.
    */
   public void buildItems() {
      switch(this.state) {
         case 0:
            if(!this.sendingMode) {
               this.setLeftText(MainController.getText(Strings.BACK));
            } else {
               this.setLeftText(null);
            }

            this.setRightText(MainController.getText(Strings.CANCEL));
            break;
         case 2:
            this.setLeftText(MainController.getText(Strings.SEND));
            this.setRightText(MainController.getText(Strings.CANCEL));
            break;
         case 3:
            this.setLeftText(MainController.getText(Strings.SET_AVATAR));
            this.setRightText(MainController.getText(Strings.CANCEL));
            break;
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
            this.setLeftText(null);
            this.setRightText(MainController.getText(Strings.BACK));
            break;
         case 20:
         case 21:
            // Without entries there is no Delete label, which matches onLeftSoftKey doing nothing
            // on an empty list.
            if(this.entries != null && this.entries.size() > 0) {
               this.setLeftText(MainController.getText(Strings.DELETE));
            }

            this.setRightText(MainController.getText(Strings.BACK));
            break;
         case 30:
            this.setLeftText(MainController.getText(Strings.CAPTURE));
            this.setRightText(MainController.getText(Strings.BACK));
            break;
         case 31:
            if(this.app.avatarMode) {
               this.setLeftText(MainController.getText(Strings.SET_AVATAR));
            } else {
               this.setLeftText(MainController.getText(Strings.SEND));
            }

            this.setRightText(MainController.getText(Strings.BACK));
            break;
         case 40:
            this.setLeftText(MainController.getText(Strings.SEND));
            this.setRightText(MainController.getText(Strings.CANCEL));
            break;
         case 41:
            this.setLeftText(MainController.getText(Strings.PLAY_AGAIN));
            this.setRightText(MainController.getText(Strings.CANCEL));
            break;
         case 50:
            this.setLeftText(MainController.getText(Strings.SEND));
            this.setRightText(MainController.getText(Strings.BACK));
            break;
         case 51:
            this.setLeftText(null);
            this.setRightText(MainController.getText(Strings.BACK));
            break;
         default:
            break;
      }

      switch(this.state) {
         case 0:
            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.MY_FILES_TITLE)));
            if(!this.sendingMode) {
               // Only the non-sending listing gets the ".." row first. onFire relies on this when
               // it shifts row indexes by one.
               this.addItem(new CheckBox(0, 20, 1, 0, 2, 2, this, this.itemFont, null, null, null, ".."));
            }

            if(this.entries != null) {
               for(int index = 0; index < this.entries.size(); index++) {
                  BoshSession entry = (BoshSession)this.entries.elementAt(index);
                  this.addItem(new CheckBox(0, 20, 1, 0, 2, 2, this, this.itemFont, null, null, null, entry.birthMonth));
               }
            }
            break;
         case 2: {
            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.SEND_FILE_TITLE)));
            this.addItem(new WrappedTextItem(0, 20, 6, 0, 2, 2, this, MainController.getText(Strings.FILE_NAME_FORMAT, this.item.birthMonth), this.itemFont));
            // The entry's timestamp field is shown as kilobytes by integer division, so 5000 shows
            // as 4 and 1023 shows as 0.
            String size = Long.toString(this.item.timestamp / 1024);
            this.addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, MainController.getText(Strings.FILE_SIZE_FORMAT, size), this.itemFont));
            this.addItem(new WrappedTextItem(0, 20, 8, 0, 2, 2, this, MainController.getText(Strings.COMMENT_HINT), this.itemFont));
            this.captionField = new InputField(0, 20, 4, 0, 2, 2, this, this.itemFont, 0, 200, MainController.getText(Strings.COMMENT), this.titleFont);
            this.addItem(this.captionField);
            this.addItem(new WrappedTextItem(0, 20, 8, 2, 2, 2, this, MainController.getText(Strings.SEND_HINT), this.itemFont));
            return;
         }
         case 3: {
            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.SET_AVATAR_TITLE)));
            this.addItem(new WrappedTextItem(0, 20, 6, 0, 2, 2, this, MainController.getText(Strings.FILE_NAME_FORMAT, this.item.birthMonth), this.itemFont));
            String size = Long.toString(this.item.timestamp / 1024);
            this.addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, MainController.getText(Strings.FILE_SIZE_FORMAT, size), this.itemFont));
            return;
         }
         case 10:
         case 11:
         case 12: {
            // The sender is empty when the address is blank or the display name is null, and that
            // decides which rows follow.
            String sender = "";
            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.FILE_DETAILS_TITLE)));
            if(!ChatView.isBlank(this.item.address)) {
               sender = this.item.getDisplayName();
            }

            if(sender != null) {
               if(sender.equals("")) {
                  sender = "";
               }
            } else {
               sender = "";
            }

            int spacing = 0;
            // In state 10, a missing sender line is replaced by spacing 6 on the file name row.
            // States 11 and 12 always add a shared-by line, even with an empty sender.
            if(this.state != 11 && this.state != 12) {
               if(!sender.equals("")) {
                  this.addItem(new WrappedTextItem(0, 20, 6, 0, 2, 2, this, MainController.getText(Strings.SENT_BY) + " " + sender, this.itemFont));
               } else {
                  spacing = 6;
               }
            } else {
               String sharedText = MainController.getText(Strings.SHARED_BY, sender);
               this.addItem(new WrappedTextItem(0, 20, 6, 0, 2, 2, this, sharedText, this.itemFont));
            }

            this.addItem(new WrappedTextItem(0, 20, spacing, 0, 2, 2, this, MainController.getText(Strings.FILE_NAME_FORMAT, this.item.birthMonth), this.itemFont));
            String size = Long.toString(this.item.timestamp / 1024);
            this.addItem(new WrappedTextItem(0, 20, 0, 0, 2, 2, this, MainController.getText(Strings.FILE_SIZE_FORMAT, size), this.itemFont));
            // The comment row is added only when gender holds text.
            if(this.item.gender != null && !this.item.gender.equals("")) {
               this.addItem(new WrappedTextItem(0, 20, 0, 0, 2, 2, this, MainController.getText(Strings.COMMENT) + ": " + this.item.gender, this.itemFont));
            }

            // Style 4 is Font.STYLE_UNDERLINED. These links act as decline, forward and delete,
            // and onFire checks them in that order.
            this.declineButton = new CheckBox(0, 20, 4, 0, 4, 2, this, Font.getFont(this.itemFont.getFace(), Font.STYLE_UNDERLINED, this.itemFont.getSize()), null, null, null, MainController.getText(Strings.DECLINE_LABEL));
            this.declineButton.setLink(true);
            this.addItem(this.declineButton);
            this.forwardButton = new CheckBox(0, 20, 0, 0, 4, 2, this, Font.getFont(this.itemFont.getFace(), Font.STYLE_UNDERLINED, this.itemFont.getSize()), null, null, null, MainController.getText(Strings.FORWARD));
            this.forwardButton.setLink(true);
            this.addItem(this.forwardButton);
            this.deleteButton = new CheckBox(0, 20, 0, 0, 4, 2, this, Font.getFont(this.itemFont.getFace(), Font.STYLE_UNDERLINED, this.itemFont.getSize()), null, null, null, MainController.getText(Strings.DELETE_LABEL));
            this.deleteButton.setLink(true);
            this.addItem(this.deleteButton);
            this.addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, MainController.getText(Strings.DETAILS_HINT), this.itemFont));
            return;
         }
         case 13:
         case 14:
         case 15: {
            // Recorded on every build, so restoreState returns to whichever voice details state
            // was shown last.
            this.savedState = this.state;
            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.VOICE_MESSAGE_TITLE)));
            String sender = "";
            if(!ChatView.isBlank(this.item.address)) {
               sender = this.item.getDisplayName();
            }

            if(sender != null) {
               if(sender.equals("")) {
                  sender = "";
               }
            } else {
               sender = "";
            }

            int spacing = 0;
            if(!sender.equals("")) {
               this.addItem(new WrappedTextItem(0, 20, 6, 0, 2, 2, this, MainController.getText(Strings.SENT_BY) + " " + sender, this.itemFont));
            } else {
               spacing = 6;
            }

            // The stored stage value is shown as the duration, and playDownloadedVoice uses the
            // same value as voiceLength.
            String duration = String.valueOf(this.item.stage);
            this.addItem(new WrappedTextItem(0, 20, spacing, 0, 2, 2, this, MainController.getText(Strings.DURATION_FORMAT, duration), this.itemFont));
            this.addItem(new WrappedTextItem(0, 20, 0, 0, 2, 2, this, MainController.getText(Strings.SENT_ON_FORMAT, this.item.nickname), this.itemFont));
            if(this.item.gender != null && !this.item.gender.equals("")) {
               this.addItem(new WrappedTextItem(0, 20, 0, 0, 2, 2, this, MainController.getText(Strings.COMMENT) + ": " + this.item.gender, this.itemFont));
            }

            // The same link fetches the message or, once fileData exists, plays it. onFire follows
            // the same test.
            String voiceLabel = MainController.getText(Strings.DOWNLOAD_LABEL);
            if(this.fileData != null) {
               voiceLabel = MainController.getText(Strings.PLAY_LABEL);
            }

            this.voiceButton = new CheckBox(0, 20, 4, 0, 4, 2, this, Font.getFont(this.itemFont.getFace(), Font.STYLE_UNDERLINED, this.itemFont.getSize()), null, null, null, voiceLabel);
            this.voiceButton.setLink(true);
            this.addItem(this.voiceButton);
            this.deleteVoiceButton = new CheckBox(0, 20, 0, 0, 4, 2, this, Font.getFont(this.itemFont.getFace(), Font.STYLE_UNDERLINED, this.itemFont.getSize()), null, null, null, MainController.getText(Strings.DELETE_LABEL));
            this.deleteVoiceButton.setLink(true);
            this.addItem(this.deleteVoiceButton);
            this.addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, MainController.getText(Strings.DETAILS_HINT), this.itemFont));
            return;
         }
         case 20:
         case 21:
            this.fileData = null;
            if(this.entries != null) {
               this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.FILES_TITLE)));
               if(this.typeIcons == null) {
                  this.loadTypeIcons();
               }

               String[] labels = new String[this.entries.size()];
               String[] subtitles = new String[this.entries.size()];
               int[] icons = new int[this.entries.size()];
               for(int index = 0; index < this.entries.size(); index++) {
                  BoshSession entry = (BoshSession)this.entries.elementAt(index);
                  // A null row keeps a null label and icon 0 in the arrays.
                  if(entry != null) {
                     labels[index] = entry.getLabel();
                     if(entry.gender != null) {
                        subtitles[index] = MainController.getText(Strings.COMMENT) + ": " + entry.gender;
                     }

                     // Uses the same icon indexes as typeIcons, and types other than the four
                     // listed get -1. country must not be null here.
                     int icon = -1;
                     String type = entry.country;
                     if(!type.equals("audio")) {
                        if(!type.equals("image")) {
                           if(!type.equals("video")) {
                              if(type.equals("voicemessage")) {
                                 icon = 3;
                              }
                           } else {
                              icon = 2;
                           }
                        } else {
                           icon = 0;
                        }
                     } else {
                        icon = 1;
                     }

                     icons[index] = icon;
                  }
               }

               // Rows with icon -1 use the generic "file" image. The other rows index typeIcons.
               this.mediaList = new SelectList(this.width, this.height, 2, this, this.app.getUi().loadImage("file"), this.typeIcons, icons, this.itemFont);
               this.mediaList.setSubtitles(subtitles);
               this.mediaList.setLabels(labels);
               this.addItem(this.mediaList);
               return;
            }
            break;
         case 30:
            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.CAMERA_TITLE)));
            try {
               try {
                  // Image capture is tried first. If creating that player throws, video capture is
                  // used instead.
                  this.mediaPlayer = Manager.createPlayer("capture://image");
               } catch (Exception ex) {
                  this.mediaPlayer = Manager.createPlayer("capture://video");
               }

               this.mediaPlayer.realize();
               this.videoControl = (VideoControl)this.mediaPlayer.getControl("VideoControl");
               // Without a VideoControl there is no preview. Dialog 40 opens, and confirming it
               // leaves the screen through onDialogOk.
               if(this.videoControl != null) {
                  this.app.prepareVideoDisplay();
                  this.videoControl.initDisplayMode(1, this.app.getDisplay());
                  int sourceWidth = this.videoControl.getSourceWidth();
                  int sourceHeight = this.videoControl.getSourceHeight();
                  try {
                     // scale factors in thousandths so the preview fits the screen
                     int widthScale = (this.width - 16) * 1000 / sourceWidth;
                     int heightScale = (this.height - 16) * 1000 / sourceHeight;
                     if(widthScale < 1000 || heightScale < 1000) {
                        if(widthScale >= heightScale) {
                           int displayWidth = sourceWidth * heightScale / 1000;
                           this.videoControl.setDisplaySize(displayWidth, sourceHeight * heightScale / 1000);
                        } else {
                           int displayWidth = sourceWidth * widthScale / 1000;
                           this.videoControl.setDisplaySize(displayWidth, sourceHeight * widthScale / 1000);
                        }
                     }
                  } catch (MediaException ex) {
                  }

                  // The size actually applied is read back, because setDisplaySize may have
                  // failed. The preview is then centered: the 224 by 168 example sits at x 8 and y
                  // topY plus 66.
                  int displayWidth = this.videoControl.getDisplayWidth();
                  int displayHeight = this.videoControl.getDisplayHeight();
                  int x = (this.width - displayWidth) / 2;
                  int y = this.topY + (this.height - displayHeight) / 2;
                  this.videoControl.setDisplayLocation(x, y);
                  if(this.mediaPlayer != null) {
                     this.mediaPlayer.start();
                  }

                  this.videoControl.setVisible(true);
                  return;
               }

               this.app.showDialog(40, null, MainController.getText(Strings.CAMERA_UNAVAILABLE), this);
               return;
            } catch (OutOfMemoryError error) {
               MainController.onOutOfMemory();
               return;
            } catch (Exception ex) {
               // Any other failure, including an ArithmeticException from a zero source dimension
               // in the scaling above, shows the unavailable text. It also removes the left label,
               // which onLeftSoftKey checks before starting a capture.
               this.addItem(new WrappedTextItem(1, 20, 4, 0, 2, 2, this, MainController.getText(Strings.CAMERA_UNAVAILABLE), this.itemFont));
               this.setLeftText(null);
               return;
            }
         case 31:
            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.PHOTO_TITLE)));
            if(this.preview != null) {
               int centerX = this.width / 2;
               this.addItem(new ImageLabel(centerX, 17, 6, 4, 2, 0, this, this.preview));
               String size = Long.toString(this.fileData.length / 1024);
               this.addItem(new WrappedTextItem(0, 20, 6, 0, 2, 2, this, MainController.getText(Strings.FILE_SIZE_FORMAT, size), this.itemFont));
               if(!this.app.avatarMode) {
                  // A default name from "NIM" and the current time in milliseconds is placed in
                  // the field, and the user may edit it.
                  String defaultName = "NIM" + System.currentTimeMillis();
                  this.nameField = new InputField(0, 20, 6, 0, 2, 2, this, this.itemFont, 0, 200, MainController.getText(Strings.FILE_NAME_LABEL), this.titleFont);
                  this.nameField.setText(defaultName);
                  this.addItem(this.nameField);
                  this.addItem(new WrappedTextItem(0, 20, 8, 0, 2, 2, this, MainController.getText(Strings.COMMENT_HINT), this.itemFont));
                  this.captionField = new InputField(0, 20, 4, 0, 2, 2, this, this.itemFont, 0, 200, MainController.getText(Strings.COMMENT), this.titleFont);
                  this.addItem(this.captionField);
                  this.addItem(new WrappedTextItem(0, 20, 8, 2, 2, 2, this, MainController.getText(Strings.SEND_HINT), this.itemFont));
                  return;
               }
            }
            break;
         case 40: {
            // The header names the single recipient, or uses the multiple-contacts text when there
            // are several.
            String recipientName = MainController.getText(Strings.MULTIPLE_CONTACTS);
            if(this.recipients.length == 1) {
               recipientName = this.recipients[0].getDisplayName();
            }

            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.VOICE_MESSAGE_TO_FORMAT, recipientName)));
            String size = ChatView.formatKilobytes(this.fileData.length);
            String duration = ChatView.formatSeconds(this.recordedDuration);
            String[] details = {recipientName, duration, size};
            this.addItem(new WrappedTextItem(0, 20, 10, 0, 2, 2, this, MainController.getText(Strings.VOICE_MESSAGE_DETAILS, details), this.itemFont));
            this.listenButton = new CheckBox(0, 20, 0, 0, 4, 2, this, Font.getFont(this.itemFont.getFace(), Font.STYLE_UNDERLINED, this.itemFont.getSize()), null, null, null, MainController.getText(Strings.LISTEN));
            this.listenButton.setLink(true);
            this.addItem(this.listenButton);
            this.recordAgainButton = new CheckBox(0, 20, 0, 0, 4, 2, this, Font.getFont(this.itemFont.getFace(), Font.STYLE_UNDERLINED, this.itemFont.getSize()), null, null, null, MainController.getText(Strings.RECORD_AGAIN_LABEL));
            this.recordAgainButton.setLink(true);
            this.addItem(this.recordAgainButton);
            return;
         }
         case 41: {
            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.VOICE_RECEIVED_TITLE)));
            String replayText = MainController.getText(Strings.REPLAY_LABEL);
            this.addItem(new WrappedTextItem(0, 20, 10, 0, 2, 2, this, MainController.getText(Strings.VOICE_RECEIVED_TEXT, replayText), this.itemFont));
            this.listenButton = new CheckBox(0, 20, 6, 0, 4, 2, this, Font.getFont(this.itemFont.getFace(), Font.STYLE_UNDERLINED, this.itemFont.getSize()), null, null, null, replayText);
            this.listenButton.setLink(true);
            this.addItem(this.listenButton);
            return;
         }
         case 50:
            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.RECIPIENTS_TITLE)));
            if(this.recipients != null) {
               this.recipientList = new SelectList(this.width, this.height, 4, this, 1, this.itemFont);
               this.addItem(this.recipientList);
               this.recipientList.setHeader(MainController.getText(Strings.SELECT_RECIPIENTS), this.itemFont);
               int length = this.recipients.length;
               String[] labels = new String[length];
               for(int index = 0; index < length; index++) {
                  RosterContact contact = this.recipients[index];
                  labels[index] = contact.getDisplayName();
                  // Contacts whose transport is not "quabedor" get their network name added in
                  // brackets.
                  if(!contact.transport.equals("quabedor")) {
                     labels[index] = labels[index] + " (" + contact.networkName + ")";
                  }
               }

               this.recipientList.setLabels(labels);
            }
            break;
         case 51: {
            this.setHeaderText(ChatView.truncateToWidth(this.titleFont, this.width, MainController.getText(Strings.FILES_TITLE)));
            this.loadTypeIcons();
            // Icon indexes follow the order of typeIcons (image 0, sound 1, video 2, voice 3) and
            // line up with the labels below; -1 means the generic file image. onFire maps the
            // same row order to the filters all, voicemessage, audio, video and image.
            int[] icons = {-1, 3, 1, 2, 0};
            // The generic "file" image serves rows with icon -1, here the all-files row.
            this.typeList = new SelectList(this.width, this.height, 2, this, this.app.getUi().loadImage("file"), this.typeIcons, icons, this.itemFont);
            this.addItem(this.typeList);
            String[] labels = {MainController.getText(Strings.ALL_FILES), MainController.getText(Strings.VOICE_MESSAGES), MainController.getText(Strings.AUDIO_FILES), MainController.getText(Strings.VIDEO_FILES), MainController.getText(Strings.IMAGES)};
            this.typeList.setLabels(labels);
            return;
         }
         default:
            break;
      }
   }

   /**
    * Handles the left soft key for the current state. States with no label or no matching
    * condition do nothing.
    */
   public void onLeftSoftKey() {
      switch(this.state) {
         case 0:
            if(!this.sendingMode) {
               this.navigateBack();
               return;
            }
            break;
         case 2:
         case 3:
            this.sendTransfer();
            return;
         case 20:
         case 21:
            if(this.mediaList != null) {
               int index = this.mediaList.getSelectedIndex();
               if(this.entries != null && this.entries.size() > 0) {
                  BoshSession selected = (BoshSession)this.entries.elementAt(index);
                  // Voice messages and other files get different confirmation texts. Both use
                  // dialog 7, which onDialogOk turns into the delete.
                  if(selected.country.equals("voicemessage")) {
                     String[] args = {selected.address, selected.nickname};
                     this.app.showDialog(7, null, MainController.getText(Strings.CONFIRM_DELETE_VOICE_MESSAGE, args), this);
                     return;
                  }

                  this.app.showDialog(7, null, MainController.getText(Strings.CONFIRM_DELETE_FILE, selected.birthMonth), this);
                  return;
               }
            }
            break;
         case 30:
            // leftText is null when the camera failed in buildItems, so a capture without a
            // preview is not started.
            if(this.leftText != null) {
               this.capturePhoto();
               return;
            }
            break;
         case 31: {
            // In avatar mode the generated name is used and there is no caption. Otherwise the
            // typed name must be non-blank and free of special characters, and the caption comes
            // along.
            String baseName = "NIM" + System.currentTimeMillis();
            String description = null;
            if(!this.app.avatarMode) {
               if(ChatView.isBlank(this.nameField.getText())) {
                  this.app.showMessage(MainController.getText(Strings.FILE_NAME_EMPTY), true, false);
                  return;
               }

               if(!ChatView.hasNoSpecialChars(this.nameField.getText())) {
                  this.app.showMessage(MainController.getText(Strings.FILE_NAME_INVALID), true, false);
                  return;
               }

               baseName = this.nameField.getText();
               description = this.captionField.getText();
            }

            String snapshotParams = this.app.getSettings().platform;
            // Without configured snapshot parameters, the snapshot encoding decides the file
            // extension.
            if(snapshotParams == null || snapshotParams.equals("")) {
               snapshotParams = ChatView.getSnapshotEncoding();
            }

            // The extension comes from the snapshot parameters, or from the default snapshot
            // encoding when none are set.
            String fileExtension = ChatView.getImageFormat(snapshotParams);
            String fileName = baseName + "." + fileExtension;
            this.item = new BoshSession(fileName, false, null, Long.toString(this.fileData.length), description);
            this.sendTransfer();
            return;
         }
         case 40: {
            // Recorded voice is uploaded with a generated name made of "VM", the current time and
            // "J.amr", and no description.
            String defaultFileName = "VM" + System.currentTimeMillis() + "J.amr";
            this.item = new BoshSession(defaultFileName, false, null, Long.toString(this.fileData.length), null);
            this.sendTransfer();
            return;
         }
         case 41:
            this.replayVoice();
            return;
         case 50: {
            if(this.recipientList != null) {
               int count = this.recipientList.getSelectedCount();
               if(count == 0) {
                  this.app.showMessage(MainController.getText(Strings.NO_RECIPIENT_SELECTED), true, false);
                  return;
               }

               // A forward started from a details view sends the current item. A forward started
               // from a list sends the row selected there.
               if(this.targetState == 10 || this.targetState == 11 || this.targetState == 12) {
                  this.sendToRecipients(count, this.item);
                  break;
               }

               if(this.mediaList != null) {
                  int index = this.mediaList.getSelectedIndex();
                  if(this.entries != null && this.entries.size() > 0) {
                     this.sendToRecipients(count, (BoshSession)this.entries.elementAt(index));
                     return;
                  }
               }
            }
            break;
         }
         default:
            break;
      }

   }

   /**
    * Starts an upload. It opens the progress dialog for the state (77 avatar, 52 voice, 51
    * otherwise) and stamps a new transferId. Avatars go through uploadAvatar with no recipients or
    * comment. Other files go through sendFile, which also carries the voice flag and the recorded
    * duration.
    */
   private void sendTransfer() {
      boolean voice = false;
      this.app.transferSize = this.item.timestamp;
      long duration = 0L;
      if(this.state != 40) {
         if(this.state == 3) {
            this.app.showDialog(77, this);
         } else {
            this.app.showDialog(51, this);
         }
      } else {
         duration = this.recordedDuration;
         voice = true;
         this.app.showDialog(52, this);
      }

      // The millisecond timestamp identifies this upload. Replies in handleStanza are acted on
      // only when their transfer id equals it.
      this.transferId = "" + System.currentTimeMillis();
      this.app.getSession().setPayload(this);
      String comment = null;
      if(this.captionField != null) {
         comment = this.captionField.getText();
      }

      // Avatar uploads carry only the name, the size and the transfer id.
      if(this.app.avatarMode) {
         this.app.getSession().uploadAvatar(this.item.birthMonth, "" + this.item.timestamp, this.transferId);
         return;
      }

      this.app.getSession().sendFile(this.recipients, this.item.birthMonth, "" + this.item.timestamp, comment, this.transferId, voice, duration);
   }

   /**
    * Sorts incoming IQ stanzas by cmd: 4 carries failures, 3 carries upload, delete and decline
    * results, and 2 carries download traffic. Other elements are ignored.
    */
   public void handleStanza(XmlElement element, int cmd) {
      if(element instanceof IqPacket) {
         IqPacket iq = (IqPacket)element;
         // Stream stanzas are passed on to the app, except while avatarMode is set.
         if(Account.isStreamPacket(iq) && !this.app.avatarMode) {
            this.app.handleStanza(element, cmd);
         } else if(cmd == 4) {
            this.app.avatarMode = false;
            if(Account.isFailed(iq)) {
               String error = Account.getErrorText(iq);
               // A failed upload leaves the screen in the same way the Back key would, and then
               // shows the error text or a generic failure.
               if(this.state == 2 || this.state == 3) {
                  if(!this.resumed) {
                     this.app.showMainScreen();
                  } else {
                     this.app.closeScreen();
                  }
               }

               if(this.state == 40) {
                  this.app.showMainScreen();
               }

               if(error == null) {
                  error = MainController.getText(Strings.TRANSFER_FAILED);
               }

               this.app.showMessage(error, true, false);
               this.app.stopUpload();
               return;
            }

            // These two error codes also end a running download and leave the details view.
            if(Account.parseErrorCode(iq) == 10 || Account.parseErrorCode(iq) == 1) {
               this.endDownload();
               this.returnFromSelection();
               String error = Account.getErrorText(iq);
               if(error == null) {
                  error = MainController.getText(Strings.TRANSFER_FAILED);
               }

               this.app.showMessage(error, true, false);
            }
         } else if(cmd == 3) {
            if(Account.isUploadReady(iq)) {
               String id = Account.getTransferId(iq);
               if(this.transferId.equals(id)) {
                  // The open request names the mode: "avatar" in avatar mode and "saf" otherwise.
                  String mode = "saf";
                  this.app.getSession().setPayload(this);
                  if(this.app.avatarMode) {
                     mode = "avatar";
                  }

                  this.app.getSession().sendFileOpen(mode, this.transferId);
               }
            } else if(Account.isUploadOpen(iq)) {
               String id = Account.getTransferId(iq);
               if(this.transferId.equals(id)) {
                  // Once the peer opens the transfer, the upload starts. A picked file (states 2
                  // and 3) is opened through the browser, while a photo (31) or voice recording
                  // (40) is sent from fileData in memory.
                  this.app.startUpload(this.transferId, this.recipients);
                  if(this.browser == null) {
                     this.browser = new Account(this);
                  }

                  this.browser.attach(this.app);
                  if(this.state == 2 || this.state == 3) {
                     this.browser.open();
                  }

                  if(this.state == 31) {
                     this.browser.uploadBytes(this.fileData);
                  }

                  if(this.state == 40) {
                     this.browser.uploadBytes(this.fileData);
                  }
               }
            } else if(Account.isTransferStarted(iq)) {
               this.app.showTransferStarted();
            } else if(Account.isTransferCompleted(iq)) {
               // The screen is left first. Then, outside avatar mode, the sent message is recorded
               // in a chat with the single recipient's jid or with "group" for several recipients,
               // and a confirmation is shown.
               if(this.resumed) {
                  this.app.closeScreen();
               } else {
                  this.app.showMainScreen();
               }

               this.app.goBack();
               if(!this.app.avatarMode) {
                  String jid = "group";
                  String nickname;
                  if(this.recipients.length <= 1) {
                     jid = this.recipients[0].jid;
                     nickname = this.recipients[0].getDisplayName();
                  } else {
                     nickname = MainController.getText(Strings.MULTIPLE_CONTACTS);
                  }

                  BoshSession chat = new BoshSession(0, jid, nickname, null, true);
                  if(this.state != 40) {
                     String text = MainController.getText(Strings.FILE_SENT_MESSAGE, this.item.birthMonth);
                     // The caption is added to the sent message only when it has text after
                     // trimming.
                     if(this.captionField != null && this.captionField.getText() != null && this.captionField.getText().trim().length() > 0) {
                        String comment = this.captionField.getText().trim();
                        text = text + "\n\n" + MainController.getText(Strings.COMMENT_MESSAGE, comment);
                     }

                     Account.recordSentMessage(2, chat, text);
                     this.app.showMessage(MainController.getText(Strings.FILE_SENT), false, false);
                  } else {
                     String duration = ChatView.formatSeconds(this.recordedDuration);
                     Account.recordSentMessage(2, chat, MainController.getText(Strings.VOICE_SENT_MESSAGE, duration));
                     this.app.showMessage(MainController.getText(Strings.VOICE_MESSAGE_SENT), false, false);
                  }
               } else {
                  // For an avatar, the mode ends and the app asks for the new own avatar.
                  this.app.avatarMode = false;
                  this.app.requestOwnAvatar();
               }
            } else if(Account.hasDownloadUrl(iq)) {
               String url = Account.getDownloadUrl(iq);
               // The download URL is kept in the app's versionInfo field and shown through dialog
               // 53, with the app as its listener.
               this.app.versionInfo = url;
               this.app.showDialog(53, this.app);
            } else if(Account.isDeleteResult(iq)) {
               this.app.showMessage(MainController.getText(Strings.FILE_DELETED), false, false);
            } else if(Account.isDeclineResult(iq)) {
               // A decline result returns from a file details view. The message is shown in every
               // case.
               if(this.isOutgoingState()) {
                  this.returnFromSelection();
               }

               this.app.showMessage(MainController.getText(Strings.FILE_DECLINED), false, false);
            }
         } else if(cmd == 2) {
            // The id of every incoming stanza is kept so that a later cancel (onDialogCancel with 67)
            // flags the most recent one. Until one arrives, the tag set in the constructor is
            // used.
            this.transferTag = iq.getAttribute("id");
            if(!this.cancelled) {
               // An open request gives the size used by the memory check and starts the receiver.
               // Open and close requests are each acknowledged with their own id.
               if(Account.isOpenRequest(iq)) {
                  this.expectedSize = Account.parseExpectedSize(iq);
                  // Requires the ChunkReceiver created when the download was started in onFire.
                  this.chunkReceiver.start();
                  this.app.getSession().setPayload(this);
                  this.app.getSession().sendAck(iq.getAttribute("id"));
               } else if(Account.isCloseRequest(iq)) {
                  this.app.getSession().setPayload(this);
                  this.app.getSession().sendAck(iq.getAttribute("id"));
               } else if(Account.isDataChunk(iq)) {
                  char sequence = Account.getChunkSequence(iq);
                  Runtime.getRuntime().gc();
                  // keep receiving only while free memory exceeds twice the announced size
                  boolean enoughMemory;
                  // Both sides are multiplied by 100, so the test is free memory above twice
                  // expectedSize. For a 300000-byte file, more than 600000 free bytes are needed,
                  // and the gc call just before it frees what it can.
                  if(Runtime.getRuntime().freeMemory() * 100 > 2 * 100 * this.expectedSize) {
                     enoughMemory = true;
                  } else {
                     enoughMemory = false;
                  }

                  if(!enoughMemory) {
                     // cancelled is raised before endDownload, so the partial buffer is discarded
                     // rather than kept as fileData.
                     this.cancelled = true;
                     this.endDownload();
                     this.app.showDialog(69, this);
                     this.app.getSession().answerChunk(iq.getAttribute("id"), true);
                     return;
                  }

                  this.app.getSession().setPayload(this);
                  // Only the next number in sequence is accepted. After 0, 1 and 2, chunk 4 aborts
                  // the download through dialog 68. The numbers wrap at 65535 back to 0.
                  if(sequence == (char)(this.lastChunkSeq + 1)) {
                     this.lastChunkSeq = sequence;
                     if(this.dataBuffer == null) {
                        // Each payload is decoded to bytes and stored as text, and endDownload
                        // converts it back with textToBytes.
                        this.dataBuffer = new StringBuffer(Account.bytesToText(Account.decodeChunk(Account.getPayload(iq))));
                     } else {
                        this.dataBuffer.append(Account.bytesToText(Account.decodeChunk(Account.getPayload(iq))));
                     }
                  } else {
                     this.cancelled = true;
                     this.endDownload();
                     this.app.showDialog(68, this);
                     this.app.getSession().answerChunk(iq.getAttribute("id"), true);
                  }

                  // downloading and chunkReceiver are set together when a download starts in
                  // onFire, and endDownload clears them together, so this screen's
                  // receiver is non-null here. The flag is static, so it reflects whichever screen
                  // last changed it.
                  if(downloading) {
                     // Notifying requires holding the receiver's monitor. The chunk is answered
                     // while the lock is held, and this return means nothing else runs for the
                     // stanza.
                     synchronized(this.chunkReceiver) {
                        this.chunkReceiver.notify();
                        this.app.getSession().answerChunk(iq.getAttribute("id"), false);
                        return;
                     }
                  }
               } else if(Account.isDoneRequest(iq)) {
                  // endDownload must run first. With cancelled false, it turns the collected
                  // buffer into fileData and clears voicePlaying, and playDownloadedVoice checks
                  // both before playing.
                  this.endDownload();
                  this.playDownloadedVoice();
                  this.app.getSession().setPayload(this);
                  this.app.getSession().answerDone(iq.getAttribute("id"), false);
               }
            }
         }
      }
   }

   /**
    * buildItems reads fileData.length in state 40 and for the photo size, so the data must be set
    * before those views are built.
    */
   public void setAudioData(byte[] data) {
      this.fileData = data;
   }

   /**
    * Used for the voice upload, for the details text and for dialog 60's duration.
    */
   public void setDuration(long duration) {
      this.recordedDuration = duration;
   }

   /**
    * Each constructor resets the download and playback fields to the same starting values, so
    * sequence checking begins at 0 and no receiver exists yet.
    */
   public FileTransferScreen(int state, Vector entries, boolean sendingMode) {
      this.resumed = false;
      this.recordedDuration = 0L;
      this.lastChunkSeq = '\uffff';
      this.dataBuffer = null;
      this.expectedSize = 0L;
      this.chunkCount = 0;
      this.chunkReceiver = null;
      this.voicePlaying = false;
      this.cancelled = false;
      this.transferTag = "Chat_FT_GetIBBFile";
      this.voiceLength = 0;
      this.progressTimer = null;
      this.state = state;
      this.entries = entries;
      this.sendingMode = sendingMode;
      this.updateMenu();
      this.showHint = true;
   }

   public FileTransferScreen(int state, Vector entries, boolean sendingMode, RosterContact[] contacts) {
      this.resumed = false;
      this.recordedDuration = 0L;
      this.lastChunkSeq = '\uffff';
      this.dataBuffer = null;
      this.expectedSize = 0L;
      this.chunkCount = 0;
      this.chunkReceiver = null;
      this.voicePlaying = false;
      this.cancelled = false;
      this.transferTag = "Chat_FT_GetIBBFile";
      this.voiceLength = 0;
      this.progressTimer = null;
      this.state = state;
      this.entries = entries;
      this.sendingMode = sendingMode;
      this.recipients = contacts;
      // State 32 opens the camera and state 1 opens the path list, each marked resumed so that
      // Back closes the screen instead of going to the main screen.
      if(this.state == 32) {
         this.state = 30;
         this.resumed = true;
      }

      if(this.state == 1) {
         this.state = 0;
         this.resumed = true;
      }

      this.updateMenu();
      this.showHint = true;
   }

   /**
    * Opens on a single entry. It applies the same state 32 and state 1 mapping as the contacts
    * constructor.
    */
   public FileTransferScreen(int state, BoshSession target) {
      this.resumed = false;
      this.recordedDuration = 0L;
      this.lastChunkSeq = '\uffff';
      this.dataBuffer = null;
      this.expectedSize = 0L;
      this.chunkCount = 0;
      this.chunkReceiver = null;
      this.voicePlaying = false;
      this.cancelled = false;
      this.transferTag = "Chat_FT_GetIBBFile";
      this.voiceLength = 0;
      this.progressTimer = null;
      this.state = state;
      this.item = target;
      if(this.state == 32) {
         this.state = 30;
         this.resumed = true;
      }

      if(this.state == 1) {
         this.state = 0;
         this.resumed = true;
      }

      this.updateMenu();
      this.showHint = true;
   }
}
