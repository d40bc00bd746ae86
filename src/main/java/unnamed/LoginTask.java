/*
 * Runs a login for an Account and also carries the layout fields of a list item, whose paint and
 * key hooks here do nothing. While connecting, it swaps the account's contact listener for itself
 * and keeps the previous one in listener. It puts that listener back on a connection change, a
 * dialog timeout, or when the roster is shown. state is 0 after run and 2 after startLogin.
 * onShowRoster, onHideRoster and onDialogTimeout branch on state and on marginY, which
 * onDialogTimeout sets to 2 so that its handling happens only once.
 */
package unnamed;

import com.quabedor.Quabedor;

import javax.microedition.lcdui.Graphics;

public class LoginTask implements ContactListener, Runnable, Callback {
	
	public int x;
	public boolean focused;
	public ChatView parent;
	/**
	 * The account's contact listener as it was before this task installed itself. Restoring it
	 * lets that listener receive events again.
	 */
	public ContactListener listener;
	private Account owner;
	public int scrollY;
	public int totalContentHeight;
	public int y;
	private int index;
	public int limit;
	/**
	 * progress and limit feed clampLimit, which writes the clamped value into state.
	 */
	public int progress;
	public int state;
	public int anchor;
	public int marginX;
	public int marginY;
	public int marginTop;
	public int marginBottom;
	/**
	 * Set only by the layout constructor; the account constructors leave it null.
	 */
	public MainController app;
	public boolean editable;
	
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setY(int y) {
		this.y = y;
	}
	
	/**
	 * Every change of the focused flag triggers an app refresh.
	 */
	public void setFocused(boolean focused) {
		this.focused = focused;
		this.requestRepaint();
	}
	
	public void setParent(ChatView parent) {
		this.parent = parent;
	}
	
	public int getHeight() {
		return 0;
	}
	
	public boolean isFocused() {
		return this.focused;
	}
	
	public boolean isFocusable() {
		return false;
	}
	
	public int getScrollY() {
		return this.scrollY;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public ChatView getParent() {
		return this.parent;
	}
	
	public int getY() {
		return this.y;
	}
	
	public int getTotalContentHeight() {
		return this.totalContentHeight;
	}
	
	/**
	 * Any connection change, up or down, hands the account back to the saved listener.
	 */
	public void onConnectionChanged(boolean connected) {
		Account.setContactListener(this.owner, this.listener);
	}
	
	/**
	 * Cancelling the dialog ends the application.
	 */
	public void onDialogCancel(int mode) {
		Quabedor.exitApp();
	}
	
	public void onContactsRemoved(RosterContact[] removed) {}
	public void onContactsChanged(RosterContact[] changed) {}
	public void onPresence(Presence note) {}
	public void onModeChanged(int code) {}
	public void onStatusChanged(int code) {}
	public void onDialogOk(int mode) {}
		
	/**
	 * Leaves parent unset, so computeLimit must not run on objects built this way.
	 */
	private LoginTask(Account account) {
		this.owner = account;
	}

	public LoginTask(Account account, RosterContact contact) {
		this(account);
	}

	/**
	 * parent must be set before computeLimit runs, because it reads the parent's width and scroll state.
	 */
	public LoginTask(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY, ChatView parent) {
		this.x = x;
		this.anchor = anchor;
		this.marginX = marginX;
		this.marginY = marginY;
		this.marginTop = marginTop;
		this.marginBottom = marginBottom;
		this.parent = parent;
		this.app = MainController.getInstance();
		this.computeLimit();
	}
	
	public void onHideRoster() {
		// With state nonzero and the timeout path not yet taken, the current state is reported
		// with 1. With state 0, as run leaves it, the report is 1 and 0.
		this.owner.stopConnection();		
		if(this.state != 0) {
			if(this.marginY == 0) {
				Account.getController().setLoginState(this.state, 1);
			}
		} else {
			Account.getController().setLoginState(1, 0);
		}
	}
	
	public void onShowRoster() {
		// Before any login has started (state 0, as run leaves it), showing the roster starts one.
		if(this.state == 0) {	
			this.startLogin();	
			return;
		}
		if(this.marginY == 0) {
			Account.setContactListener(this.owner, this.listener);
			Account.getController().setLoginState(this.state, 2);
		} 
	}
	
	public void onDialogTimeout(int type) {
		// Acts only while the controller is active. The first timeout of a running login restores
		// the listener, reports the state with 2 and stops the connection. Setting marginY to 2
		// keeps a later timeout from repeating this.
		if(Account.getController().isActive()) {
			if(this.state != 0) {
				if(this.marginY == 0) {
					this.marginY = 2;
					Account.setContactListener(this.owner, this.listener);
					Account.getController().setLoginState(this.state, this.marginY);
					this.owner.stopConnection();
				}	 
			} else {
				this.startLogin();
			}
		}
	}
		
	public void startLogin() {
		// Order matters here. The old connection stops and the saved listener is restored before
		// it is read back into listener. That way the task keeps the account's own listener, not
		// itself, when it installs itself below. The connecting dialog has this task as its
		// callback, so cancelling it exits and a timeout returns here.
		this.owner.stopConnection();
		this.state = 2;
		Account.setReconnecting(false);
		Account.setConnected(this.owner, false);
		Account.setContactListener(this.owner, this.listener);
		Account.getController().setLoginState(2, 0);
		try {
			this.listener = Account.getContactListener(this.owner);
			if(this.state == 1) {
				return;
			}
			Account.setLoginTaskState(this.owner, 2);
			Account.setContactListener(this.owner, this);
			Account.getController().showDialog(1, null, null, MainController.getText(ChatScreen.CONNECTING), this, null);
			this.owner.startConnection();
		} catch(OutOfMemoryError o) {
			MainController.onOutOfMemory();
		}
	}
	
	public void requestRepaint() {
		MainController.getInstance().repaint();
	}
	
	public boolean onKey(int keyCode, int gameAction) {
		return false;
	}
	
	public void paint(Graphics g) {
	}
	
	public void run() {		
		// Unlike startLogin, this shows no connecting dialog. A SecurityException from starting
		// the connection shows error dialog 33, with the controller as its callback.
		this.state = 0;
		try {
			this.listener = Account.getContactListener(this.owner);
			Account.setContactListener(this.owner, this);
			this.owner.startConnection();
		} catch(SecurityException sec) {
			Account.getController().showDialog(33, null, MainController.getText(ChatScreen.ERROR_TITLE), MainController.getText(ChatScreen.SECURITY_ERROR), Account.getController(), null);
		} catch(OutOfMemoryError o) {
			MainController.onOutOfMemory();
		}
	}
	
	public void clampLimit() {
		// Writes the smaller of progress and limit into state: progress 250 with limit 194 gives
		// 194.
		if(this.progress > this.limit) {
			this.state = this.limit;
			return;
		}
		this.state = this.progress;
	}
	
	/**
	 * When the parent list scrolls, 6 is reserved for the scroll bar: a width of 200 gives a limit of
	 * 194.
	 */
	public void computeLimit() {
		if(this.parent.getThumbLength() > 0) {
			this.limit = this.parent.getWidth()-5-1;
			return;
		}
		this.limit = this.parent.getWidth();
	}
}
