/*
 * Draws a one-line text box on a canvas, with an optional label above it, and does the editing in
 * a separate text form. FIRE, or a digit key when no handler is set, opens the form, and the
 * form's answer comes back through accept into setText. setText keeps the raw text and derives
 * displayText, masked for password fields and shortened with "..." when wider than the box, which
 * is what paint draws. The layout sizes are fixed in the constructor from the fonts.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class InputField extends LoginTask implements TextCallback {
	/**
	 * Optional; when set, it is told when editing starts, and its presence turns off the digit-key
	 * shortcut.
	 */
	private PopupCallback inputHandler;
	/**
	 * What paint draws, masked or shortened by setText; text holds the real value.
	 */
	private String displayText = "";
	private String text = "";
	private Font font;
	private Font labelFont;
	private String label;
	/**
	 * While true, keys no longer open the text form and only notify inputHandler.
	 */
	private boolean editing = false;
	private int maxLength;
	private int constraints;
	/**
	 * Label height plus field height plus 1 px, fixed at construction; getHeight adds the margins.
	 */
	private int totalHeight;
	private int fieldHeight;
	private int labelOffset;
	private int textOffset;
	/**
	 * Set when the text form opens and cleared by accept, so a second form is refused until the
	 * first answers.
	 */
	private boolean popupOpen = false;
	
	public InputField(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY, ChatView parent, Font font, 
			int constraints, int maxLength, String label, Font labelFont) {
		super(x, anchor, marginTop, marginBottom, marginX, marginY, parent);
		inputHandler = null;
		// A null font or label font falls back to ChatView.defaultFont, so neither font is null
		// afterwards.
		if(font==null) this.font = ChatView.defaultFont;
		else this.font = font;
		
		if(labelFont==null) this.labelFont = ChatView.defaultFont;
		else this.labelFont = labelFont;
		
		this.constraints = constraints;
		this.maxLength = maxLength;
		// A colon is appended only to a non-empty label. An empty label counts as no label.
		if(label!=null && label.length()>0)
			this.label = label + ":";
		
		// The box is 4 px taller than the text font.
		fieldHeight = this.font.getHeight() + 4;
		
		// With font height 12 the field is 16 px, and the total is 29 px with a label and 17 px
		// without.
		if(this.label!=null && this.label.length()>0) this.totalHeight = this.labelFont.getHeight() + fieldHeight + 1;
		else this.totalHeight = fieldHeight + 1;
		
		// Both baselines come from the text font; the text baseline sits 3 px below the label's
		// offset.
		this.labelOffset = ChatView.getBaselineFor(this.font);
		this.textOffset = labelOffset + 3;
		// Fields start enabled; setEnabled changes this later.
		super.editable = true;
	}
	
	public int getHeight(){
		// e.g. 29 px with margins 2 and 3 gives a row of 34 px.
		return this.totalHeight + this.marginTop + this.marginBottom;
	}

	public String getText() {
		return text;
	}
	
	public boolean isFocusable() {
		return super.editable;
	}
	
	public void setInputHandler(PopupCallback handler) {
		this.inputHandler = handler;
	}
	
	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	/**
	 * A disabled field cannot be selected and opens no text input (SocialAccountsForm enables
	 * either its text fields or its radio group).
	 */
	public void setEnabled(boolean enabled) {
		super.editable = enabled;
	}

	private boolean canOpenInput() {
		return super.editable;
	}
	
	/**
	 * Clears popupOpen on both outcomes. A null result keeps the current text.
	 */
	public void accept(String newString) {
		if(newString!=null){
			this.popupOpen = false;
			this.setText(newString);
		} else {
			this.popupOpen = false;
		}
	}
	
	public boolean onKey(int key, int action) {
		boolean isKeyAccepted = false;
		// Without an input handler, the digit keys '1' to '9' also open the input.
		if (this.inputHandler == null && (Canvas.KEY_NUM1 <= key && key <= Canvas.KEY_NUM9))
		{
			isKeyAccepted = true;
		}
		// && binds tighter than ||, so FIRE from any key but 5 qualifies, and so does an accepted
		// digit; with no handler, key 5 still opens the form through the digit rule.
		if (action == Canvas.FIRE && key != Canvas.KEY_NUM5
				|| isKeyAccepted) {
			// popupOpen blocks a second input dialog until accept is called back.
			if(canOpenInput() && !editing && !popupOpen){
				this.popupOpen = true;
				this.app.showTextForm(null, this, this.label, this.text, this.maxLength, this.constraints, false, null, null, false);
			}
			// With editing set no form opens, and the handler is told instead.
			if(editing && inputHandler!=null) inputHandler.onEditStarted();
		}
		// Always returns false, whatever the key did.
		return false;
	}
	
	/**
	 * Draws the label first, then the box: a blue fill when focused and white otherwise, a black
	 * frame, and the text in white on focus or black otherwise.
	 */
	public void paint(Graphics g) {
		/* paint label first except if is empty */
		int posY = this.y;
		g.setFont(this.font);
		
		if(this.label!=null && this.label.length()>0){
			g.setColor(0x000000);
			g.setFont(this.labelFont);
			g.drawString(label, this.x + marginX, posY + this.marginTop + this.labelOffset, Graphics.BASELINE|Graphics.LEFT);
			posY += this.labelFont.getHeight();
		}
		
		/* paint text box below label */
		if(!focused){
			g.setColor(0xFFFFFF);
			// Box width is limit minus x minus both margins minus 1: x 0, limit 176 and margins 4
			// and 4 give 167.
			g.fillRect(this.x + marginX, posY + this.marginTop, this.limit - this.x - marginX - marginY - 1, fieldHeight);
		}
		else {
			g.setColor(0x6699CC);
			g.fillRect(this.x + marginX, posY + this.marginTop, this.limit - this.x - marginX - marginY - 1, fieldHeight);
		}
		
		g.setColor(0x000000);
		g.drawRect(this.x + marginX, posY + this.marginTop, this.limit - this.x - marginX - marginY - 1, fieldHeight);
		
		if(focused) g.setColor(0xFFFFFF);
		else g.setColor(0x000000);
		
		g.setFont(this.font);
		// The text starts 4 px inside the box's left edge.
		g.drawString(displayText, this.x + marginX + 4, posY + this.marginTop + textOffset, Graphics.BASELINE|Graphics.LEFT);
	}

	public void setText(String newString) {
		// Null is stored as an empty string.
		if(newString!=null) text = newString;
		else text = "";
		
		String shownText;
		// Password fields show one '*' per character, so the length stays visible but the content
		// does not.
		if((this.constraints & TextField.PASSWORD) != 0){
			// e.g. "abc" is shown as "***".
			char[] textChars = text.toCharArray();
			for(int i=0; i<textChars.length; i++) textChars[i] = '*';
			shownText = String.valueOf(textChars);
		}
		else shownText = text;
		
		// Wraps to the box's inner width, passed as both widths, only to learn whether the text
		// fits one line.
		String[] lines = ChatView.wrapText(shownText, font, (this.limit - this.x - marginX - marginY - 1), 
																 (this.limit - this.x - marginX - marginY - 1), false);
		// Text wider than one line shows the first wrapped line with its last three characters
		// replaced by "..."; a first line shorter than three characters keeps them all.
		if(lines.length>=2){
			String firstLine = lines[0];
			// e.g. a first line "Hello wor" becomes "Hello ...".
			displayText = (firstLine.length() < 3 ? firstLine : firstLine.substring(0, firstLine.length() - 3)) + "...";
		}
		else displayText = shownText;
		
		// A repaint is requested on every call, even when the text is unchanged.
		this.requestRepaint();
	}
}
