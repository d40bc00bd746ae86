/*
 * A single ChatView subclass serves as many different dialogs, and an integer mode set at
 * construction picks which one it is. buildItems reads the mode, message, contact, subtitle and
 * record labels to add the visible items, set the two soft keys and, for a few modes, schedule a
 * RetryTask on a timer. The key handlers, onFire and onCommand branch on the same mode. Each
 * branch either drives the app directly or reports the mode to the Callback listener. The progress
 * modes keep a SegmentBar and a progress ScrollMenu, which setProgress, fireProgress and
 * hideProgress update. The check boxes are static and shared across instances.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The mode numbers act as dialog kinds. Grouped ranges such as 4-6 (incoming request), 8-10
 * (connection choice), 11-13 (service messages), 29-31 (error, general, restart), 51/52/67/77
 * (progress) and 58-66 (call states) share one build branch and then differ only in texts, titles
 * or timeouts.
 */
public class AlertScreen extends ChatView {
   /**
    * These check boxes are static, so they are shared by every AlertScreen. Building a new screen
    * in modes 8-10, 36, 37 or 76 replaces them, and onFire and syncOnlineStatus read
    * whichever instance was built last.
    */
   private static CheckBox optionOne;
   private static CheckBox optionTwo;
   private static CheckBox settingsOption;
   private static CheckBox rememberChoice;
   private static CheckBox infoOption;
   /**
    * The listener receives onDialogOk or onDialogCancel with the current mode. It may be null, and
    * every call site checks for that before calling it.
    */
   private Callback listener;
   /**
    * Must be non-null in modes 4-6, 17, 35, 58-60 and 66, where getDisplayName is called on it
    * unchecked. Modes 36 and 37 accept null and fall back to a stock name.
    */
   private RosterContact contact;
   private SegmentBar gauge;

   /**
    * The progress bar of the transfer and playback dialogs (51, 52, 58-60, 63, 64, 66, 67, 77);
    * null for the others. FileTransferScreen's ProgressTimer moves it during voice playback.
    */
   public SegmentBar getGauge() {
      return this.gauge;
   }
   /**
    * The main scrolling item for most modes. It stays null in modes 8-10, 36, 37 and 76, which add
    * labels and check boxes directly, so every use below checks it for null first.
    */
   private ScrollMenu body;
   /**
    * Only set by the record-label constructor. When it is non-null, modes 1, 16 and 38 show it as
    * a list instead of the message.
    */
   private String[] recordLabels;
   private WrappedTextItem questionLabel;
   private WrappedTextItem infoLabel;
   /**
    * The title text for modes 1, 16 and 38 and for the default branch of buildItems. Once
    * buildItems has run, it is never null, because buildItems substitutes the default title.
    */
   private String subtitle;
   /**
    * Fixed at construction, except in onRightSoftKey, where mode 32 switches itself to 39 before
    * the dialog is laid out again.
    */
   private int mode;
   /**
    * Created in buildItems only for modes 1, 2, 16, 18 and 64. It stays null otherwise, which is
    * why stopTimer and the key handlers check it.
    */
   public Timer timeoutTimer;
   /**
    * Never null: the constructor and setText both turn null into the empty string.
    */
   public String message;

   /**
    * controllerOf, getApp and appOf all return the same inherited app reference. These static
    * accessors expose private and inherited state to classes that only hold a dialog reference.
    */
   public static MainController controllerOf(AlertScreen dialog) {
      return dialog.app;
   }

   public static MainController getApp(AlertScreen dialog) {
      return dialog.app;
   }

   public static MainController appOf(AlertScreen dialog) {
      return dialog.app;
   }

   public static ScrollMenu getBody(AlertScreen dialog) {
      return dialog.body;
   }

   public static Callback getListener(AlertScreen dialog) {
      return dialog.listener;
   }

   public static int getMode(AlertScreen dialog) {
      return dialog.mode;
   }

   /**
    * Both return the dialog itself, for RetryTask: after a timeout it lays the dialog out again
    * (forRelayout, then onStart) or rebuilds it (forRebuild, then resetMenus).
    */
   public static AlertScreen forRelayout(AlertScreen dialog) {
      return dialog;
   }

   public static AlertScreen forRebuild(AlertScreen dialog) {
      return dialog;
   }

   /**
    * Fills the dialog for the current mode in three passes: the content items, then the soft key
    * labels, then an optional timeout. Each switch looks up its cases independently, so a mode can
    * fall to a specific case in one pass and to the default in another.
    */
   public void buildItems() {
      if(this.subtitle == null) {
         this.subtitle = MainController.getText(TextKeys.DEFAULT_TITLE);
      }

      // The content area is the inherited list height minus 4 pixels; a list height of 200, for
      // example, gives ScrollMenus 196 pixels.
      int height = super.listHeight - 4;
      switch(this.mode) {
      case 1:
      case 16:
      case 38:
         // The notice title only replaces the subtitle when it still holds the default title, so a
         // subtitle passed to the five-argument constructor is kept. Mode 16 then overrides it
         // again with the timed-notice title.
         if(this.subtitle == null || this.subtitle.equals(MainController.getText(TextKeys.DEFAULT_TITLE))) {
            this.subtitle = MainController.getText(TextKeys.TITLE_NOTICE);
            if(this.mode == 16) {
               this.subtitle = MainController.getText(TextKeys.TITLE_TIMED_NOTICE);
            }
         }

         // recordLabels is only set by the constructor that takes them. In that case a list is
         // shown instead of the message text.
         if(this.recordLabels != null) {
            // This constructor form takes the string array as items. The one below takes the
            // single message string.
            this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, this.recordLabels, null, null, true, this.subtitle);
         } else {
            this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, this.message, null, true, true, null, true, this.subtitle);
         }

         this.addItem(this.body);
         break;
      case 4:
      case 5:
      case 6:
         // The contact's display name is formatted into the buzz text, so these modes need a
         // contact.
         String buzzText = MainController.getText(TextKeys.BUZZ_TEXT, this.contact.getDisplayName());
         // The buzz text comes first, then a blank line, then the caller's message. The
         // constructor turns a null message into "", so the word "null" never appears here.
         buzzText = buzzText + "\n\n" + this.message;
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, buzzText, null, false, true, null, false, MainController.getText(TextKeys.TITLE_BUZZ));
         this.addItem(this.body);
         break;
      case 8:
      case 9:
      case 10:
         String firstLabel;
         String questionMsg;
         String secondLabel;
         // Picks the prompt and two option labels: 8 uses the connect prompt, 9 the disconnected
         // prompt with the "again" wording on the first option, and 10 the socket-closed prompt
         // with the "again" wording on the second option.
         if(this.mode != 9) {
            if(this.mode == 10) {
               questionMsg = MainController.getText(TextKeys.SOCKET_CLOSED_PROMPT);
               firstLabel = MainController.getText(TextKeys.BOSH_LABEL);
               secondLabel = MainController.getText(TextKeys.SOCKET_AGAIN_LABEL);
            } else {
               questionMsg = MainController.getText(TextKeys.CONNECT_PROMPT);
               firstLabel = MainController.getText(TextKeys.BOSH_LABEL);
               secondLabel = MainController.getText(TextKeys.SOCKET_LABEL);
            }
         } else {
            questionMsg = MainController.getText(TextKeys.DISCONNECTED_PROMPT);
            firstLabel = MainController.getText(TextKeys.BOSH_AGAIN_LABEL);
            secondLabel = MainController.getText(TextKeys.SOCKET_LABEL);
         }

         // Unlike the ScrollMenu modes, the question is a plain wrapped label here, sized at half
         // the screen width.
         this.questionLabel = new WrappedTextItem(super.width / 2, 17, 2, 0, 2, 2, this, questionMsg, super.itemFont);
         this.addItem(this.questionLabel);
         // Assigning the static fields replaces whatever an earlier dialog built. onFire
         // identifies the user's choice by comparing the selected item with these exact instances,
         // so they must come from this build.
         AlertScreen.optionOne = new CheckBox(0, 20, 4, 0, 2, 2, this, super.itemFont, super.app.getUi().loadImage("nimbuzzonline"), null, null, firstLabel);
         this.addItem(AlertScreen.optionOne);
         AlertScreen.optionTwo = new CheckBox(0, 20, 2, 0, 2, 2, this, super.itemFont, super.app.getUi().loadImage("nimbuzzonline"), null, null, secondLabel);
         this.addItem(AlertScreen.optionTwo);
         AlertScreen.settingsOption = new CheckBox(0, 20, 2, 0, 2, 2, this, super.itemFont, super.app.getUi().loadImage("nimbuzzonline"), null, null, MainController.getText(TextKeys.SETTINGS_OPTION_LABEL));
         this.addItem(AlertScreen.settingsOption);
         // The remember box reuses the CheckBox constructor that takes a number and a label
         // instead of an icon, the same form used for the info option in modes 36, 37 and 76.
         AlertScreen.rememberChoice = new CheckBox(0, 20, 8, 2, 2, 2, this, super.itemFont, 1, MainController.getText(TextKeys.REMEMBER_CHOICE_LABEL));
         this.addItem(AlertScreen.rememberChoice);
         // startupMode is 1-3 when a choice was remembered (see onFire), so the box starts
         // checked whenever an earlier choice was saved.
         if(super.app.getSettings().startupMode > 0) {
            AlertScreen.rememberChoice.setChecked(true);
         }
         break;
      case 11:
      case 12:
      case 13:
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, MainController.getText(TextKeys.CONNECTION_TYPES_MESSAGE), null, false, true, null, false, MainController.getText(TextKeys.TITLE_GENERAL));
         this.addItem(this.body);
         break;
      case 14:
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, this.message, null, false, true, null, false, MainController.getText(TextKeys.TITLE_GENERAL));
         this.addItem(this.body);
         break;
      case 17:
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, MainController.getText(TextKeys.CONTACT_MESSAGE, this.contact.getDisplayName()), null, false, true, null, false, MainController.getText(TextKeys.TITLE_QUESTION));
         this.addItem(this.body);
         break;
      case 18:
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, MainController.getText(TextKeys.TIMEOUT_MESSAGE), null, false, true, null, false, MainController.getText(TextKeys.TITLE_GENERAL));
         this.addItem(this.body);
         break;
      case 19:
         // A service icon and label sit above the message, so this is the only ScrollMenu branch
         // with an extra item before it.
         Image serviceIcon = super.app.getUi().loadImage("gtalkonline");
         ImageLabel serviceLabel = new ImageLabel(2, 20, 4, 0, 0, 0, this, serviceIcon, RosterContact.getNetworkLabel("gtalk"), super.titleFont);
         this.addItem(serviceLabel);
         // The body height is reduced by the label's height so both fit the list area; for
         // example, 196 minus a 20-pixel label leaves 176.
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height - serviceLabel.getHeight(), super.itemFont, MainController.getText(TextKeys.GTALK_MESSAGE), null, false, true, null, false, MainController.getText(TextKeys.TITLE_GENERAL));
         this.addItem(this.body);
         break;
      case 28:
         String savedText = MainController.getText(TextKeys.SETTINGS_SAVED_MESSAGE);
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, savedText, null, false, true, null, false, MainController.getText(TextKeys.TITLE_GENERAL));
         this.addItem(this.body);
         break;
      case 29:
      case 30:
      case 31:
         // Mode 30 keeps the general title. Mode 29 switches to the error title and is the only
         // one of the three that passes true for the flag before the title. Mode 31 uses the
         // warning title.
         String titleText = MainController.getText(TextKeys.TITLE_GENERAL);
         boolean emphasize = false;
         if(this.mode == 29) {
            emphasize = true;
            titleText = MainController.getText(TextKeys.TITLE_ERROR);
         } else if(this.mode == 31) {
            titleText = MainController.getText(TextKeys.TITLE_WARNING);
         }

         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, this.message, null, false, true, null, emphasize, titleText);
         this.addItem(this.body);
         break;
      case 32:
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, MainController.getText(TextKeys.RELOAD_PROMPT), null, false, true, null, false, MainController.getText(TextKeys.TITLE_QUESTION));
         this.addItem(this.body);
         break;
      case 35:
         String noticeText = MainController.getText(TextKeys.CONTACT_NOTICE, this.contact.getDisplayName());
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, noticeText, null, false, true, null, false, MainController.getText(TextKeys.TITLE_GENERAL));
         this.addItem(this.body);
         break;
      case 36:
      case 37:
         // The name falls back to the stock text when there is no contact or when the contact's
         // display name is null.
         String name = null;
         if(this.contact != null) {
            name = this.contact.getDisplayName();
         }

         if(name == null) {
            name = MainController.getText(TextKeys.FALLBACK_CONTACT_NAME);
         }

         // truncateToWidth shortens the header to the screen width in the title font, so long
         // contact names cannot overflow the header line.
         this.setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.CALL_CONTACT_HEADER, name)));
         // The info check box is static like the others. syncOnlineStatus reads it in modes 36 and
         // 37, and onLeftSoftKey reads it in mode 76.
         AlertScreen.infoOption = new CheckBox(0, 20, 6, 2, 2, 2, this, super.itemFont, 1, MainController.getText(TextKeys.INFO_OPTION_LABEL));
         this.addItem(AlertScreen.infoOption);
         String infoText = MainController.getText(TextKeys.DIAL_INFO);
         // Mode 36 shows the generic dial info. Mode 37 shows the variant with the contact's name
         // in it.
         if(this.mode == 37) {
            infoText = MainController.getText(TextKeys.DIAL_INFO_FOR_CONTACT, name);
         }

         // Two text items are added: the info text, then the caller's message. infoLabel ends up
         // referring only to the second one.
         this.infoLabel = new WrappedTextItem(0, 20, 4, 4, 2, 2, this, infoText, super.itemFont);
         this.addItem(this.infoLabel);
         this.infoLabel = new WrappedTextItem(0, 20, 4, 4, 2, 2, this, this.message, super.itemFont);
         this.addItem(this.infoLabel);
         break;
      case 39:
         String restartText = MainController.getText(TextKeys.RESTART_PROMPT);
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, restartText, null, false, true, null, false, MainController.getText(TextKeys.TITLE_QUESTION));
         this.addItem(this.body);
         break;
      case 43:
      case 44:
      case 46:
         String questionTitle = MainController.getText(TextKeys.TITLE_QUESTION);
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, this.message, null, false, true, null, false, questionTitle);
         this.addItem(this.body);
         break;
      case 45:
         this.setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.HEADER_NOTICE)));
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, this.message, null, false, true, null, false, MainController.getText(TextKeys.TITLE_GENERAL));
         this.addItem(this.body);
         break;
      case 47:
      case 48:
         String confirmTitle = MainController.getText(TextKeys.TITLE_QUESTION);
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, this.message, null, false, true, null, false, confirmTitle);
         this.addItem(this.body);
         break;
      case 51:
      case 52:
      case 67:
      case 77:
         // Progress modes build the bar first and pass it into the progress form of the ScrollMenu
         // constructor. getGauge, getIndicatorWidth and hideProgress reach the same instance
         // through the field.
         this.gauge = new SegmentBar(0, 17, 2, 0, 6, 6, this, super.itemFont, null, super.itemFont.getHeight());
         this.gauge.setDisabled(true);
         this.gauge.setRepaintOnChange(false);
         // Mode 51 keeps these connecting texts. 52, 77 and 67 replace them with loading, sending
         // and checking texts.
         String progressTitle = MainController.getText(TextKeys.CONNECTING_TITLE);
         String progressText = MainController.getText(TextKeys.CONNECTING_TEXT);
         if(this.mode == 52) {
            progressTitle = MainController.getText(TextKeys.LOADING_TITLE);
            progressText = MainController.getText(TextKeys.LOADING_CONTACTS_TEXT);
         } else if(this.mode == 77) {
            progressTitle = MainController.getText(TextKeys.SENDING_TITLE);
            progressText = MainController.getText(TextKeys.SENDING_TEXT);
         } else if(this.mode == 67) {
            progressTitle = MainController.getText(TextKeys.CHECKING_TITLE);
            progressText = MainController.getText(TextKeys.CHECKING_ACCOUNT_TEXT);
         }

         this.body = new ScrollMenu(this, this.getWidth() - 5, height, super.itemFont, this.gauge, true, progressTitle, progressText);
         this.addItem(this.body);
         break;
      case 53:
         String continuePrompt = MainController.getText(TextKeys.CONTINUE_PROMPT);
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, continuePrompt, null, false, true, null, false, MainController.getText(TextKeys.TITLE_QUESTION));
         this.addItem(this.body);
         break;
      case 54:
         String stopPrompt = MainController.getText(TextKeys.STOP_PROMPT);
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, stopPrompt, null, false, true, null, false, MainController.getText(TextKeys.TITLE_QUESTION));
         this.addItem(this.body);
         break;
      case 58:
         this.setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.CALL_WITH_HEADER, this.contact.getDisplayName())));
         // The invite text takes three arguments in order: the call key's label, the contact name,
         // and 30000 ms formatted by formatSeconds. That 30000 ms matches the total time that mode
         // 59 sets on its waiting menu.
         String[] inviteArgs = new String[]{MainController.getText(TextKeys.KEY_CALL), this.contact.getDisplayName(), ChatView.formatSeconds(30000L)};
         String msg = MainController.getText(TextKeys.INVITE_TEXT, inviteArgs);
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, msg, null, false, true, null, false, MainController.getText(TextKeys.TITLE_INVITE));
         this.addItem(this.body);
         break;
      case 59:
      case 63:
         String waitingHeader;
         // 59 names the contact in the header, while 63 uses the plain call title. Either way the
         // truncated header doubles as the menu's title.
         if(this.mode == 59) {
            waitingHeader = ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.CALL_WITH_HEADER, this.contact.getDisplayName()));
         } else {
            waitingHeader = ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.CALL_TITLE));
         }

         this.setHeaderText(waitingHeader);
         this.gauge = new SegmentBar(0, 17, 2, 0, 6, 6, this, super.itemFont, null, super.itemFont.getHeight());
         this.gauge.setDisabled(true);
         this.gauge.setRepaintOnChange(false);
         this.body = new ScrollMenu(this, this.getWidth() - 5, height, super.itemFont, this.gauge, false, waitingHeader, MainController.getText(TextKeys.WAITING_TEXT));
         this.body.onModeChanged(0xFF0000);
         this.body.setBlinking(true);
         this.body.setLocked(true);
         // The waiting menu runs for 30000 ms (30 s) in mode 59 and 5000 ms (5 s) in mode 63.
         // setTimed enables the timing after that total is set.
         if(this.mode == 59) {
            this.body.setTotalTime(30000L);
         } else {
            this.body.setTotalTime(5000L);
         }

         this.body.setTimed(true);
         this.addItem(this.body);
         break;
      case 60:
      case 64:
         String runningHeader;
         if(this.mode == 60) {
            runningHeader = ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.CALL_WITH_HEADER, this.contact.getDisplayName()));
         } else {
            runningHeader = ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.CALL_TITLE));
         }

         this.setHeaderText(runningHeader);
         this.gauge = new SegmentBar(0, 17, 2, 0, 6, 6, this, super.itemFont, null, super.itemFont.getHeight());
         this.gauge.setDisabled(true);
         this.gauge.setRepaintOnChange(false);
         this.body = new ScrollMenu(this, this.getWidth() - 5, height, super.itemFont, this.gauge, false, runningHeader, MainController.getText(TextKeys.RUNNING_TEXT));
         // Unlike 59 and 63, the running call length comes from the app's getDialogDuration rather
         // than a constant.
         this.body.setTimed(true);
         long totalTime = super.app.getDialogDuration();
         if(this.body != null) {
            this.body.setTotalTime(totalTime);
         }

         this.addItem(this.body);
         break;
      case 61:
         this.setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.CALL_WITH_HEADER, this.contact.getDisplayName())));
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, MainController.getText(TextKeys.CALL_ENDED_TEXT), null, false, true, null, true, MainController.getText(TextKeys.TITLE_GENERAL));
         this.addItem(this.body);
         break;
      case 62:
         this.setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.CALL_TITLE)));
         String callKey = MainController.getText(TextKeys.KEY_CALL);
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, MainController.getText(TextKeys.READY_TEXT, callKey), null, false, true, null, false, MainController.getText(TextKeys.TITLE_GENERAL));
         this.addItem(this.body);
         break;
      case 66:
         // Mode 66 is the only progress branch that turns repainting on change on for its bar.
         this.gauge = new SegmentBar(0, 17, 2, 0, 6, 6, this, super.itemFont, null, super.itemFont.getHeight());
         this.gauge.setDisabled(true);
         this.gauge.setRepaintOnChange(true);
         this.body = new ScrollMenu(this, this.getWidth() - 5, height, super.itemFont, this.gauge, false, MainController.getText(TextKeys.TITLE_INCOMING), MainController.getText(TextKeys.INCOMING_TEXT, this.contact.getDisplayName()));
         this.addItem(this.body);
         break;
      case 68:
      case 69:
         // Both modes share the warning header and general title and differ only in the notice
         // text: 68 shows the data-traffic notice and 69 the battery notice.
         this.setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.TITLE_WARNING)));
         String warningText = MainController.getText(TextKeys.DATA_TRAFFIC_NOTICE);
         if(this.mode == 69) {
            warningText = MainController.getText(TextKeys.BATTERY_NOTICE);
         }

         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, warningText, null, false, true, null, false, MainController.getText(TextKeys.TITLE_GENERAL));
         this.addItem(this.body);
         break;
      case 74:
         String generalTitle = MainController.getText(TextKeys.TITLE_GENERAL);
         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, this.message, null, false, true, null, false, generalTitle);
         this.addItem(this.body);
         break;
      case 76:
         this.setHeaderText(ChatView.truncateToWidth(super.titleFont, super.width, MainController.getText(TextKeys.TITLE_GENERAL)));
         // In mode 76 the explanation comes before the check box, which is the reverse of modes 36
         // and 37.
         this.infoLabel = new WrappedTextItem(0, 20, 4, 4, 2, 2, this, MainController.getText(TextKeys.INFO_SETTING_TEXT), super.itemFont);
         this.addItem(this.infoLabel);
         AlertScreen.infoOption = new CheckBox(0, 20, 6, 2, 2, 2, this, super.itemFont, 1, MainController.getText(TextKeys.INFO_OPTION_LABEL));
         this.addItem(AlertScreen.infoOption);
         break;
      default:
         // Any mode without its own case shows the message with the subtitle as title, cut to
         // screen width. The inner switch then overrides the title for a few modes: 2, 3 and 49
         // get the general title, 7 the question title, and 40 and 70 the warning title.
         String text = ChatView.truncateToWidth(super.itemFont, super.width, this.subtitle);
         switch(this.mode) {
         case 2:
         case 3:
         case 38:
         case 49:
            text = MainController.getText(TextKeys.TITLE_GENERAL);
            break;
         case 7:
            text = MainController.getText(TextKeys.TITLE_QUESTION);
            break;
         case 40:
         case 70:
            text = MainController.getText(TextKeys.TITLE_WARNING);
         }

         this.body = new ScrollMenu(true, 2, 2, this, this.getWidth() - 5, height, super.itemFont, this.message, null, false, true, null, false, text);
         this.addItem(this.body);
         break;
      }

      // Soft keys: setRightText sets the negative or back key and setLeftText the positive key.
      // Passing null removes that key, so modes 2, 3, 40, 45, 49, 68-70 and 76 offer only OK.
      switch(this.mode) {
      case 2:
      case 3:
      case 40:
      case 45:
      case 49:
      case 68:
      case 69:
      case 70:
      case 76:
         this.setRightText(null);
         this.setLeftText(MainController.getText(TextKeys.KEY_OK));
         break;
      case 4:
      case 5:
      case 6:
         this.setRightText(MainController.getText(TextKeys.KEY_LATER));
         this.setLeftText(MainController.getText(TextKeys.KEY_OPEN));
         break;
      case 7:
      case 14:
      case 17:
      case 32:
      case 39:
      case 43:
      case 44:
      case 46:
      case 47:
      case 48:
      case 53:
      case 54:
         this.setRightText(MainController.getText(TextKeys.KEY_NO));
         this.setLeftText(MainController.getText(TextKeys.KEY_YES));
         break;
      case 8:
      case 9:
      case 10:
         this.setRightText(MainController.getText(TextKeys.KEY_EXIT));
         this.setLeftText(MainController.getText(TextKeys.KEY_HELP));
         break;
      // Only the right key is labelled Close. The left key is not touched, so it keeps whatever
      // the inherited screen already set.
      case 11:
      case 12:
      case 13:
      case 74:
         this.setRightText(MainController.getText(TextKeys.KEY_CLOSE));
         break;
      // Mode 16 labels neither key. It is the timed notice, and the timeout below closes it after
      // 10 s.
      case 16:
         break;
      case 18:
         this.setRightText(MainController.getText(TextKeys.KEY_EXIT));
         this.setLeftText(MainController.getText(TextKeys.KEY_RETRY));
         break;
      case 28:
         this.setRightText(MainController.getText(TextKeys.KEY_EXIT));
         this.setLeftText(MainController.getText(TextKeys.KEY_SAVE));
         break;
      case 30:
         this.setRightText(MainController.getText(TextKeys.KEY_EXIT));
         this.setLeftText(MainController.getText(TextKeys.KEY_RESTORE));
         break;
      // The Reconnect and Settings entries go into the menu, while the right key stays Exit.
      case 31:
         // The command codes 1 and 2 created here are the values onCommand matches on for mode
         // 31.
         this.setMenuEntries(new MenuCommand[]{new MenuCommand(1, MainController.getText(TextKeys.KEY_RECONNECT)), new MenuCommand(2, MainController.getText(TextKeys.KEY_SETTINGS))});
         this.setRightText(MainController.getText(TextKeys.KEY_EXIT));
         break;
      case 33:
         this.setRightText(MainController.getText(TextKeys.KEY_EXIT));
         this.setLeftText(null);
         break;
      case 36:
      case 37:
         this.setRightText(MainController.getText(TextKeys.KEY_BACK));
         this.setLeftText(MainController.getText(TextKeys.KEY_DONE));
         break;
      case 58:
      case 61:
         this.setRightText(MainController.getText(TextKeys.KEY_BACK));
         this.setLeftText(MainController.getText(TextKeys.KEY_CALL));
         break;
      case 59:
         this.setRightText(MainController.getText(TextKeys.KEY_CANCEL));
         this.setLeftText(null);
         break;
      case 60:
      case 64:
      case 66:
         this.setRightText(MainController.getText(TextKeys.KEY_CANCEL));
         this.setLeftText(null);
         break;
      case 62:
         this.setRightText(MainController.getText(TextKeys.KEY_BACK));
         this.setLeftText(MainController.getText(TextKeys.KEY_CALL));
         break;
      // Every mode not listed, including the progress modes 51, 52, 67 and 77, gets only a Back
      // key on the right.
      default:
         this.setLeftText(null);
         this.setRightText(MainController.getText(TextKeys.KEY_BACK));
      }

      // Timeouts in milliseconds: mode 1 waits 60 s, mode 2 waits 2 s, modes 16 and 18 wait 10 s,
      // and mode 64 waits 6.5 s. Every other mode keeps 0 and gets no timer.
      int timeout = 0;
      switch(this.mode) {
      case 1:
         timeout = 60000;
         break;
      case 2:
         timeout = 2000;
         break;
      case 16:
         timeout = 10000;
         break;
      case 18:
         timeout = 10000;
         break;
      case 64:
         timeout = 6500;
      }

      if(timeout != 0) {
         // A new Timer is made on every build. setText stops the old one before rebuilding, so two
         // RetryTasks are not left pending for one dialog.
         this.timeoutTimer = new Timer();
         this.timeoutTimer.schedule(new RetryTask(this, null), timeout);
      }

   }

   /**
    * Starts the ScrollMenu's progress display in the progress and waiting modes. This list
    * includes 59 and 63, which setProgress does not accept.
    */
   public void fireProgress() {
      switch(this.mode) {
      case 51:
      case 52:
      case 59:
      case 63:
      case 66:
      case 67:
      case 77:
         if(this.body != null) {
            this.body.startLogin();
         }
      default:
      }
   }

   public void onRightSoftKey() {
      // Modes 3, 40, 45, 70 and 76 ignore the right key. In 40, 45, 70 and 76 no right key is
      // shown anyway.
      switch(this.mode) {
      case 3:
      case 40:
      case 45:
      case 70:
      case 76:
         break;
      case 4:
      case 5:
      case 6:
         super.app.getSession().answerRequest(false); // Later declines the request
         super.app.showMainScreen();
         break;
      case 11:
         // Each service-message mode returns to the prompt that led to it: 11 goes to 9, 12 to 10
         // and 13 to 8. This mirrors onLeftSoftKey, where 9 opens 11, 10 opens 12 and 8 opens 13.
         super.app.showDialog(9, null, null, null);
         break;
      case 12:
         super.app.showDialog(10, null, null, null);
         break;
      case 13:
         super.app.showDialog(8, null, null, null);
         break;
      case 28:
      case 29:
      case 30:
      case 31:
         Quabedor.exitApp();
         break;
      case 32:
         // The reload flag is saved before the mode changes, so the request persists even though
         // the dialog then turns into the restart question.
         MainController settingBean = super.app.getSettings();
         settingBean.reloadRequested = true;
         super.app.getSession().saveSettings(settingBean);
         this.mode = 39;
         // The hint flags are recomputed for mode 39 before the reset and repaint, so the rebuilt
         // dialog shows the hint state that matches its new mode.
         this.applyFocusFlags();
         this.resetAndRepaint();
         break;
      case 35:
      case 43:
      case 44:
      case 46:
      case 47:
      case 48:
         if(this.listener != null) {
            this.listener.onDialogCancel(this.mode);
         }
         break;
      case 36:
      case 37:
         this.syncOnlineStatus();
         if(this.listener != null) {
            this.listener.onDialogCancel(this.mode);
         }
         break;
      case 39:
         MainController settings = super.app.getSettings();
         settings.restartRequested = true;
         // The app setting is read through Quabedor and stored with the restart flag in the same
         // saveSettings call.
         settings.appSettingValue = Quabedor.readAppSetting();
         super.app.getSession().saveSettings(settings);
         super.app.goBack();
         break;
      case 74:
         super.app.goBack();
         break;
      // The default path stops the timeout first, so a RetryTask cannot fire after the user has
      // cancelled. It then finishes the header animation and only after that tells the listener.
      default:
         if(this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
         }

         if(this.body != null && this.body.getHeader() != null) {
            this.body.getHeader().finish();
         }

         if(this.listener != null) {
            this.listener.onDialogCancel(this.mode);
         }
         break;
      }

      // This check runs after the switch. Modes 8-10 and 18 have no case of their own, so the
      // default branch has already stopped the timer and notified the listener before the app
      // exits.
      if(this.mode == 18 || this.mode == 9 || this.mode == 10 || this.mode == 8) {
         Quabedor.exitApp();
      }

   }

   /**
    * The default label sits in the middle of the switch. Java matches cases by value, not
    * position, so the cases after it still take their own modes.
    */
   public void onLeftSoftKey() {
      switch(this.mode) {
      case 4:
         // The request is accepted before the follow-up action: mode 4 calls the contact back, 5
         // opens the chat and 6 opens messaging. All three use the contact, so it must be set.
         super.app.getSession().answerRequest(true);
         super.app.getContactList().callBack(this.contact, false);
         break;
      case 5:
         super.app.getSession().answerRequest(true);
         super.app.showChat(this.contact);
         break;
      case 6:
         super.app.getSession().answerRequest(true);
         super.app.messageContact(this.contact);
         break;
      case 9:
         super.app.showDialog(11, null, null, null);
         break;
      case 10:
         super.app.showDialog(12, null, null, null);
         break;
      default:
         if(this.listener != null) {
            this.listener.onDialogOk(this.mode);
         }
         break;
      case 8:
         super.app.showDialog(13, null, null, null);
         break;
      case 18:
         // Retry clears the timeout and header animation of this dialog before it opens the
         // connection-choice dialog (mode 8).
         if(this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
         }

         if(this.body != null && this.body.getHeader() != null) {
            this.body.getHeader().finish();
         }

         super.app.showDialog(8, null, null, null);
         break;
      case 28:
         super.app.saveSettingsAndShowMain();
         break;
      case 30:
         super.app.showMainScreen();
         break;
      case 32:
         // Yes saves the reload request and then opens info page 20. No does the same save but
         // turns this dialog into the restart question.
         MainController settingBean = super.app.getSettings();
         settingBean.reloadRequested = true;
         super.app.getSession().saveSettings(settingBean);
         super.app.showInfoPage(20);
         break;
      case 36:
      case 37:
         this.syncOnlineStatus();
         if(this.listener != null) {
            this.listener.onDialogOk(this.mode);
         }
         break;
      case 39:
         MainController settings = super.app.getSettings();
         settings.restartRequested = true;
         settings.appSettingValue = Quabedor.readAppSetting();
         super.app.getSession().saveSettings(settings);
         super.app.showInfo(7, null);
         break;
      case 43:
         super.app.showInfoPage(24);
         break;
      // Modes 67 and 74 ignore the left key rather than reporting to the listener.
      case 67:
      case 74:
         break;
      case 76:
         // The setting is written and applied only when it differs from the box. This relies on
         // the static info option having been built by this mode-76 dialog.
         if(super.app.getSettings().invisibleNoticeShown != AlertScreen.infoOption.isChecked()) {
            super.app.getSettings().invisibleNoticeShown = AlertScreen.infoOption.isChecked();
            super.app.applySettings();
         }

         if(this.listener != null) {
            this.listener.onDialogOk(this.mode);
         }
         break;
      }

   }

   /**
    * Only the connection-choice modes 8-10 react to the fire key. The selected item decides both
    * what is remembered and what happens next.
    */
   public void onFire() {
      if(this.mode == 9 || this.mode == 10 || this.mode == 8) {
         MainController settings = super.app.getSettings();
         // If the remember box is unchecked, startupMode is saved as 0. If it is checked,
         // optionOne saves 1, optionTwo saves 2, and any other selected item saves 3. For example,
         // a checked box with optionTwo selected saves 2, then selects connection mode 2 and
         // starts login.
         int startupMode = 0;
         if(AlertScreen.rememberChoice.isChecked()) {
            if(this.getSelectedItem() == AlertScreen.optionOne) {
               startupMode = 1;
            } else if(this.getSelectedItem() == AlertScreen.optionTwo) {
               startupMode = 2;
            } else {
               startupMode = 3;
            }
         }

         // The choice is saved before any connection starts. Selecting the label or the remember
         // box itself saves a value but triggers no action below.
         settings.startupMode = startupMode;
         super.app.getSession().saveSettings(settings);
         if(this.getSelectedItem() == AlertScreen.optionOne) {
            super.app.getSession().selectConnectionMode(1);
            super.app.showSplash(1, true);
            super.app.login(super.app, true);
         } else if(this.getSelectedItem() == AlertScreen.optionTwo) {
            super.app.getSession().selectConnectionMode(2);
            super.app.showSplash(1, true);
            super.app.login(super.app, true);
         } else if(this.getSelectedItem() == AlertScreen.settingsOption) {
            super.app.openSettings();
         }
      }

   }

   /**
    * Hands a progress value to the ScrollMenu's bar, only in the progress modes.
    */
   public void setProgress(int progress) {
      switch(this.mode) {
      case 51:
      case 52:
      case 66:
      case 67:
      case 77:
         if(this.body != null) {
            this.body.setBarValue(progress);
         }
      }

   }

   /**
    * Precedence makes this (not a bar mode) || gauge == null ? 0 : bar width. So only modes 51,
    * 52, 66, 67 and 77 with a built bar report its total width, and all others report 0.
    */
   public int getIndicatorWidth() {
      return this.mode != 52 && this.mode != 66 && this.mode != 67 && this.mode != 77 && this.mode != 51 || this.gauge == null?0:this.gauge.getTotalWidth();
   }

   /**
    * While the ScrollMenu does not scroll by itself, the scroll thumb position is derived from the menu's
    * own scroll state. Otherwise the inherited position is used.
    */
   public int getThumbY() {
      if(this.body != null && this.body.getHeader() != null && !this.body.isAutoScroll()) {
         // Scroll thumb runs in the area below the menu header
         int trackHeight = super.listHeight - this.body.getHeader().getHeight() - 2;
         // The content height must be non-zero here, since it is a divisor. The product is formed
         // before the division, which truncates in integer arithmetic: offset 50, track 178 and
         // content 400 give 8900 / 400 = 22. With topY 10 and a header of 20, cursorY is 10 + 20 +
         // 3 - 22 = 11.
         int cursorY = super.topY + this.body.getHeader().getHeight() + 3 - this.getScrollOffset() * trackHeight / this.getContentHeight();
         // The result is moved up one pixel when cursorY plus scrollThumbHeight would pass the last row
         // above the bottom bar.
         if(cursorY + super.scrollThumbHeight > super.height - super.bottomBarHeight - 1) {
            return cursorY - 1;
         }
         return cursorY;
      }
      return super.getThumbY();
   }

   /**
    * The line is vertical at x and runs from 3 pixels under the menu header down to the bottom
    * bar.
    */
   public void drawDivider(Graphics graphics, int x) {
      if(this.body != null && this.body.getHeader() != null && !this.body.isAutoScroll()) {
         graphics.drawLine(x, super.topY + this.body.getHeader().getHeight() + 3, x, super.height - super.bottomBarHeight);
      } else {
         super.drawDivider(graphics, x);
      }

   }

   /**
    * Scroll offset and content height come from the ScrollMenu under the same no-auto-scroll
    * condition as getThumbY, so the thumb math stays consistent.
    */
   public int getScrollOffset() {
      return this.body != null && !this.body.isAutoScroll()?this.body.getScrollY():super.getScrollOffset();
   }

   /**
    * Content height follows the same rule as the scroll offset, so the thumb's ratio always uses
    * one source.
    */
   public int getContentHeight() {
      return this.body != null && !this.body.isAutoScroll()?this.body.getTotalContentHeight():super.getContentHeight();
   }

   /**
    * Only the ScrollMenu is asked to repaint. Dialogs without one (8-10, 36, 37, 76) do nothing
    * here.
    */
   public void refresh() {
      if(this.body != null) {
         this.body.requestRepaint();
      }

   }

   /**
    * The field is kept after cancelling, so repeated calls just cancel the same timer again.
    */
   public void stopTimer() {
      if(this.timeoutTimer != null) {
         this.timeoutTimer.cancel();
      }

   }

   /**
    * Copies the info box state into the online setting and applies settings only on a change. It
    * must run only after a mode 36 or 37 build has created the static box.
    */
   private void syncOnlineStatus() {
      if(super.app.getSettings().onlineEnabled != AlertScreen.infoOption.isChecked()) {
         super.app.getSettings().onlineEnabled = AlertScreen.infoOption.isChecked();
         super.app.applySettings();
      }

   }

   /**
    * Stops the timeout and cancels the ScrollMenu with true. complete() runs this before going
    * back.
    */
   public void dispose() {
      this.stopTimer();
      if(this.body != null) {
         this.body.cancel(true);
      }

   }

   /**
    * The subtitle is stored even before the body exists, so buildItems picks it up, and an
    * existing body gets the new header text at once.
    */
   public void setSubtitle(String text) {
      this.subtitle = text;
      if(this.body != null) {
         this.body.setHeaderText(text);
      }

   }

   /**
    * The parameter is passed straight to the ScrollMenu's setHidden; it does nothing when there is
    * no body.
    */
   public void setBusy(boolean hidden) {
      if(this.body != null) {
         this.body.setHidden(hidden);
      }

   }

   /**
    * This dialog never claims a key for itself through this hook.
    */
   public boolean isKeyHandled(int keyCode, int type) {
      return false;
   }

   /**
    * Mode 8 is the only mode that reports true.
    */
   public boolean isInputEnabled() {
      return this.mode == 8;
   }

   /**
    * The hint is shown only for the check-box modes 8-10, 36 and 37. This is called from the
    * constructor and again when onRightSoftKey changes the mode.
    */
   private void applyFocusFlags() {
      switch(this.mode) {
      case 8:
      case 9:
      case 10:
      case 36:
      case 37:
         super.showHint = true;
         break;
      default:
         super.showHint = false;
      }

   }

   /**
    * Returns true only for modes not named here. For example, 2, 3, 9-13, 16-19, 28-31, 35, 40,
    * 49, 70 and 74 return true, and every listed mode returns false.
    */
   public boolean canCaptureVideo() {
      return this.mode != 1 && this.mode != 8 && this.mode != 7 && this.mode != 4 && this.mode != 5 && this.mode != 6 && this.mode != 14 && this.mode != 32 && this.mode != 33 && this.mode != 36 && this.mode != 37 && this.mode != 38 && this.mode != 39 && this.mode != 43 && this.mode != 46 && this.mode != 44 && this.mode != 45 && this.mode != 47 && this.mode != 48 && this.mode != 51 && this.mode != 77 && this.mode != 52 && this.mode != 67 && this.mode != 66 && this.mode != 68 && this.mode != 69 && this.mode != 76 && this.mode != 53 && this.mode != 54 && this.mode != 58 && this.mode != 59 && this.mode != 60 && this.mode != 61 && this.mode != 62 && this.mode != 63 && this.mode != 64;
   }

   /**
    * The command code picks the action. Code 1 asks the session to reconnect and code 2 opens
    * settings. Each call is guarded against a null app or session.
    */
   public void onCommand(MenuCommand itemCommand) {
      int command = itemCommand.code;
      // Only mode 31 registers commands (see buildItems), so codes from any other mode are ignored.
      if(this.mode == 31) {
         switch(command) {
         case 1:
            if(super.app != null) {
               BoshSession session = super.app.getSession();
               if(session != null) {
                  session.reconnect();
               }
            }
            break;
         case 2:
            if(super.app != null) {
               super.app.openSettings();
            }
         }
      }

   }

   /**
    * Intentionally empty: nothing is drawn over the inherited paint.
    */
   public void paintOverlay(Graphics graphics) {
   }

   /**
    * Lays the message out again after its text was replaced (the timeout text of mode 1).
    */
   public void onStart() {
      if(this.body != null) {
         // The ScrollMenu recomputes its height before the items are updated, so the layout uses
         // the new text's size; only then is the app repainted.
         this.body.updateHeight();
      }

      this.updateItems();
      super.app.repaint();
   }

   /**
    * Builds the dialog again for its mode: items, soft keys and a new timeout.
    */
   public void resetMenus() {
      this.rebuild();
      super.app.repaint();
   }

   /**
    * Ends the progress display: the timeout stops, the indicator is shown full and the header
    * animation stops.
    */
   public void hideProgress() {
      this.stopTimer();
      if(this.gauge != null) {
         this.gauge.startLogin();
      }

      if(this.body != null && this.body.getHeader() != null) {
         this.body.getHeader().finish();
      }

   }

   /**
    * Lets the dialog take keys again (or stops it from taking them).
    */
   public void setActive(boolean active) {
      super.inputEnabled = active;
   }

   /**
    * The dialog is done: it is disposed and the screen behind it comes back.
    */
   public void complete() {
      this.dispose();
      super.app.goBack();
   }

   /**
    * Only plain notices (OK alone) may be replaced by a newer message; questions, choices and
    * progress dialogs keep the screen until the user or the task ends them.
    */
   public boolean canReplace() {
      switch(this.mode) {
      case 1:
      case 2:
      case 3:
      case 16:
      case 38:
      case 40:
      case 49:
      case 68:
      case 69:
         return true;
      default:
         return false;
      }
   }

   /**
    * Replaces the message. Progress dialogs show it as their title; the others are rebuilt so the
    * new text is laid out like the old one.
    */
   public void setText(String text) {
      // A null text becomes "", keeping the message field non-null.
      this.message = text != null ? text : "";
      // A gauge exists only in the progress and call-timer modes, so there the new text replaces
      // the title in place without rebuilding the bar.
      if(this.gauge != null) {
         this.setSubtitle(this.message);
      } else {
         // The timer is stopped before rebuilding, so the timeout from the earlier build cannot
         // fire against the rebuilt dialog.
         this.stopTimer();
         this.rebuild();
      }

   }

   /**
    * The chained constructor sets the listener already. The subtitle is assigned afterwards, so a
    * null here leaves buildItems to supply the default title.
    */
   public AlertScreen(int mode, RosterContact contact, String subtitle, String text, Callback listener) {
      // The four-argument constructor already sets mode, contact, message, listener and focus
      // flags. Here the listener is assigned again and the subtitle is added.
      this(mode, contact, text, listener);
      this.listener = listener;
      this.subtitle = subtitle;
   }

   /**
    * The labels are only stored here; the ScrollMenu that reads them is built in buildItems. The
    * message stays "" because null is passed as text.
    */
   public AlertScreen(int mode, String subtitle, String[] recordLabels, Callback listener) {
      // The text argument is null, so the message becomes "". The labels are attached after the
      // chained constructor returns.
      this(mode, null, subtitle, null, listener);
      this.recordLabels = recordLabels;
   }

   /**
    * The base constructor stores the state and computes the hint flags; it builds no items itself.
    */
   public AlertScreen(int mode, RosterContact contact, String text, Callback listener) {
      this.mode = mode;
      this.contact = contact;
      if(text != null) {
         this.message = text;
      } else {
         this.message = "";
      }

      this.listener = listener;
      // This must run after the mode is stored, because the hint depends on it.
      this.applyFocusFlags();
   }

}
