/*
 * Draws and toggles one form row: a drawn check box (style 1), a drawn radio button (style 2), an
 * image icon (style 3), or bare text that can act as a link. A constructor wraps the label into
 * lines that fit beside the box or icon and derives the row height from them. paint then draws the
 * highlight, the marker and each wrapped line, while onKey flips the checked state. A disabled row
 * stops being focusable, reports zero height and paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckBox extends LoginTask {
	private String[] lines;
	/* 1: check box, 2: radio button, 3: icon, or without icons plain text (the links) */
	private int style;
	private Font font;
	private String label;
	private Image checkedIcon;
	private Image uncheckedIcon;
	private Image disabledIcon;
	private boolean enabled = true;
	private boolean checked;
	private boolean link;
	/**
	 * Height of one row: font height plus 4, or icon height plus 4 when the icon is taller.
	 */
	private int lineHeight;
	/**
	 * lineHeight times the number of wrapped lines; getHeight adds the margins to this.
	 */
	private int contentHeight;
	private int fontHeight;
	private int boxSize;
	/**
	 * Distance from a line's top to its baseline, used to place text drawn with BASELINE
	 * anchoring.
	 */
	private int textOffset;
	
	public CheckBox(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY, ChatView parent, Font font, Image uncheckedIcon, Image checkedIcon, Image disabledIcon, String label) {
		// The style-3 constructor wraps the label before any icon is set, so the label is wrapped
		// again below once the icon width is known.
		this(x, anchor, marginTop, marginBottom, marginX, marginY, parent, font, 3, label);		
		this.uncheckedIcon = uncheckedIcon;
		this.checkedIcon = checkedIcon;
		this.disabledIcon = disabledIcon;
		
		// A missing checked or disabled image falls back to the unchecked one, so paint has an
		// icon in every state whenever the unchecked one is given.
		if(this.uncheckedIcon!=null && this.checkedIcon==null) this.checkedIcon = this.uncheckedIcon;
		if(this.uncheckedIcon!=null && this.disabledIcon==null) this.disabledIcon = this.uncheckedIcon;
		
		this.wrapLabel(label);
		if(this.uncheckedIcon!=null){
			// The taller of icon and font decides the line height: a 20-pixel icon with a 14-pixel
			// font gives 24.
			this.lineHeight = this.uncheckedIcon.getHeight() + 4;
			if(this.lineHeight < this.font.getHeight() + 4) this.lineHeight = this.font.getHeight() + 4;
		}
		else this.lineHeight = this.fontHeight + 4;
		this.contentHeight = this.lineHeight * lines.length;
		this.label = label;
	}
	
	public CheckBox(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY, ChatView parent, Font font, int style, String label) {
		super(x, anchor, marginTop, marginBottom, marginX, marginY, parent);
		
		if(font==null) this.font = ChatView.getFontForSize(ChatView.getTextSize());
		else this.font = font;
		
		this.textOffset = ChatView.getBaselineFor(this.font);
		this.fontHeight = this.font.getHeight();
		this.lineHeight = this.fontHeight + 4;
		
		// The marker is three quarters of the font height, rounded down to an even number: a
		// 15-pixel font gives 11, then 10.
		this.boxSize = fontHeight*3/4;
		if(boxSize%2!=0) boxSize--;
		
		this.style = style;
		
		// The limit comes from the parent view width minus 6, whether the parent scrolls or not.
		this.limit = parent.getWidth() - 5 - 1;
		
		// Wrapping reads limit and boxSize, so it must come after both are set.
		this.wrapLabel(label);
		this.contentHeight = this.lineHeight*lines.length;
		this.label = label;
	}
	
	/**
	 * Only this setter requests a repaint; onKey changes the state without one.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		this.requestRepaint();
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setLink(boolean link)
	{
		this.link = link;
	}
	
	public String getLabel()
	{
		return this.label;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public boolean isFocusable() {
		if(this.enabled) return true;
		else return false;
	}
	
	public int getHeight(){
		if(!this.enabled) return 0;
		else return this.contentHeight + this.marginTop + this.marginBottom;
	}
	
	/**
	 * Returns true only when the checked state actually changed.
	 */
	public boolean onKey(int key, int action) {
		// Only the FIRE game action counts, and not when it comes from the 5 key.
		if(action==Canvas.FIRE && key!=Canvas.KEY_NUM5){
			boolean changeApplied = false;
			switch(this.style){
				// A radio button can only be selected here: an already checked one stays checked
				// and reports no change.
				case 2:
					if(!checked){	
						this.checked = true;
						changeApplied = true;
					}
					break;
					
				case 1:
				case 3:
					this.checked = !this.checked;
					changeApplied = true;
					break;

				default:
					break;
				}
			return changeApplied;
			}
		else return false;
	}
	
	/**
	 * Both width arguments are equal, so every line gets the same width: the limit less marginX,
	 * marginY, a 4-pixel gap and the marker width (the icon width for style 3 with an icon, else
	 * boxSize).
	 */
	private void wrapLabel(String text) {
		if(this.style==3 && uncheckedIcon!=null){
			this.lines = ChatView.wrapText(text, this.font, (this.limit - marginX - marginY - 4 - uncheckedIcon.getWidth()), 
																						(this.limit - marginX - marginY - 4 - uncheckedIcon.getWidth()), true);
		}
		else this.lines = ChatView.wrapText(text, this.font, (this.limit - marginX - marginY - 4 - this.boxSize), 
																  (this.limit - marginX - marginY - 4 - this.boxSize), true);
	}

	public void paint(Graphics g) {
		if(!this.enabled) return;
		int offsetY = this.y;
		
		/* highlight container area */
		if(focused) {
			g.setColor(0x6699CC);
			// A link skips the full-row fill. Each text line gets its own background
			// further down.
			if(!link) g.fillRect(this.x + marginX - 1, offsetY + this.marginTop, this.limit - this.x - marginX - marginY + 2, contentHeight-2);
		}
		
		switch(this.style){
			case 1:
				/* compute geometry */
				int posx = this.x + marginX;
				int posy = offsetY + this.marginTop + (this.fontHeight - boxSize)/2;
							
				/* paint container rectangle */
				g.setColor(0x000000);

				// drawRect covers boxSize+1 pixels; the white fill starts one pixel inside the
				// border.
				g.drawRect(posx, posy, boxSize, boxSize);

				g.setColor(0xFFFFFF);
				g.fillRect(posx + 1, posy + 1, boxSize - 1, boxSize - 1);
				
				/* paint symbol to indicate selection mode */
				if(checked){
					g.setColor(0xFF6600);
					/* \ */
					g.drawLine(posx + 3, posy + 3, posx + boxSize - 3, posy + boxSize - 3);
					// Each diagonal of the cross is three adjacent lines for thickness; with
					// boxSize 10 the main one runs from (3,3) to (7,7) relative to the box.
					g.drawLine(posx + 4, posy + 3, posx + boxSize - 3, posy + boxSize - 4);
					g.drawLine(posx + 3, posy + 4, posx + boxSize - 4, posy + boxSize - 3);
					
					/* / */
					g.drawLine(posx + 3, posy + boxSize - 3, posx + boxSize - 3, posy + 3);
					g.drawLine(posx + 3, posy + boxSize - 4, posx + boxSize - 4, posy + 3);
					g.drawLine(posx + 4, posy + boxSize - 3, posx + boxSize - 3, posy + 4);
				}
				break;
							
			case 2:
				/* compute geometry */
				posx = this.x + marginX;
				posy = offsetY + this.marginTop + (this.fontHeight - boxSize)/2;

				/* paint container oval */
				g.setColor(0xFFFFFF);
				g.fillRoundRect(posx, posy, boxSize, boxSize, boxSize, boxSize);
				
				g.setColor(0x000000);
				g.drawRoundRect(posx, posy, boxSize, boxSize, boxSize, boxSize);
				
				/* paint selection circle */
				if(checked){
					g.setColor(0xFF6600);
					// The inner dot is inset by boxSize/4 on each side; with boxSize 10 the inset
					// is 2 and the dot is 10-(4-1)=7 pixels across.
					g.fillRoundRect(
							posx + boxSize/4, 
							posy + boxSize/4, 
							boxSize - (2*(boxSize/4) - 1), 
							boxSize - (2*(boxSize/4) - 1), 

							boxSize - (2*(boxSize/4) - 1), 
							boxSize - (2*(boxSize/4) - 1));
				}
				break;
				
			case 3:
				Image icon = checked ? checkedIcon : uncheckedIcon;
				
				if(icon != null) {
					// With several lines the icon is centred on the first line's font height,
					// using the unchecked icon's height. With one line it is centred vertically on
					// the whole content height.
					if(lines.length > 1) {
						g.drawImage(icon, this.x + marginX, 
								offsetY + this.marginTop 
								+ (this.fontHeight - uncheckedIcon.getHeight()) / 2 + 1, 
								Graphics.LEFT|Graphics.TOP);
					}
					else {
						g.drawImage(icon, this.x + marginX, 
								offsetY + this.marginTop + (this.contentHeight / 2) - 1, 
								Graphics.LEFT|Graphics.VCENTER);
					}
				}
				break;
				
			default:
				break;
				}
		
		/* paint text label(s) */
		boolean centerWrap = false;
		int offX = 0;
		// Link lines are centred horizontally within the limit only when anchor is 65.
		if(link && this.anchor==65) centerWrap = true;
		if(lines!=null && lines.length>0){
			if(!focused){
				if(!link) g.setColor(0x000000);
				else g.setColor(0x336699);
			}
			else g.setColor(0xFFFFFF);
			
			int offset = 0;
			// Text starts past the marker plus a 4-pixel gap; style 3 without an icon has no
			// marker, so its text starts at the margin.
			if(this.style==3){
				if(uncheckedIcon!=null) offset = uncheckedIcon.getWidth() + 4;
			}
			else offset = boxSize + 4;
			g.setFont(this.font);
			for(int i=0; i<lines.length; i++){
				if(centerWrap) offX = (this.limit - font.stringWidth(lines[i]))/2;
				if(link) {
					if(focused){
						g.setColor(0x6699CC);
						// A focused link gets a background only behind each line's text, one pixel
						// wider and three taller than the glyphs.
						g.fillRect(this.x + marginX + offset - 1 + offX, offsetY + this.marginTop - 1, this.font.stringWidth(lines[i]) + 1, this.fontHeight + 3);
						g.setColor(0xFFFFFF);
					} 
					else g.setColor(0x336699);
				}
				// Each line is centred vertically within lineHeight. The line after the first
				// starts lineHeight below it, and each later line fontHeight below the one before.
				if(i==0){
					g.drawString(lines[i], this.x + marginX + offset + offX, offsetY + this.marginTop + this.textOffset + (this.lineHeight - this.font.getHeight())/2, Graphics.BASELINE|Graphics.LEFT);
					offsetY += lineHeight;
				}
				else{
					g.drawString(lines[i], this.x + marginX + offset + offX, offsetY + this.marginTop + this.textOffset + (this.lineHeight - this.font.getHeight())/2, Graphics.BASELINE|Graphics.LEFT);
					offsetY += this.fontHeight;
				}
			}
		}
	}
}
