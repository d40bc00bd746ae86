/*
 * A panel drawn under an AnimatedLabel header and an orange separator line, in one of two modes.
 * Mode 0 shows the selected item's icon and wrapped text lines, clipped between the separator and
 * the parent's bottom bar. Mode 1, made by the progress constructor, shows centred subtitle lines
 * above a SegmentBar. Painting lazily starts the header animation and, when timed or blinking, a
 * 500 ms PollTask timer. In mode 0 with autoScroll it also launches DelayedAction threads: action
 * 1 after 2000 ms when text reaches the bottom, and action 2 after 15000 ms once the last line
 * fits. setItems and updateSelection compute the topOffset and totalContentHeight that paint and
 * onKey rely on.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollMenu extends LoginTask

{

	/**
	 * When set, paint starts the 500 ms refresh timer even if the panel is not timed.
	 */
	private boolean blinking;	
	
   /**
    * Subtitle wrapped to the panel width less 4 px, shown above the bar in mode 1; null when no
    * subtitle was given.
    */
   private String[] subtitleLines;
    private Font font;
    
    /**
     * Vertical centring offset, set by the mode 1 constructor or by updateSelection in mode 0.
     */
    private int topOffset = 0;
    public AnimatedLabel header;
    /**
     * 0 shows the selected item, 1 shows subtitle and progress bar; -1 lasts only until the
     * private constructor sets 0.
     */
    private int mode = -1;
    private Image[] itemIcons;
    private Image headerImage;
    private boolean animated;
    /**
     * XmppConnection entries built by setItems, one per non-null string; null when there were no
     * strings and no icons.
     */
    private Vector items;
    private int selectedIndex;
    /**
     * lineHeight is the font baseline, used to place the first text line; lineSpacing is the font
     * height between lines.
     */
    private int lineHeight;
    private int lineSpacing;
    /**
     * Parent list height, returned by getHeight and used by onKey as the visible height.
     */
    private int viewHeight = 0;
    private ImageLabel imageLabel;
    private SegmentBar progressBar;
    private int iconHeight;
    private int iconPadding;
    /** Height of the selected item's wrapped text lines (mode 0). */
    private int contentHeight;
    private int itemTop;
    private int bottomY;
    /**
     * Extra vertical shift of the mode 0 text, also added to the first clip height; changed only
     * through the static setters.
     */
    private int autoScrollOffset = 0;
    private boolean barShifted = false;
    private int selectedY = -1;
    /**
     * Set when the 15 s action 2 thread starts, cleared only by cancel(true).
     */
    private boolean advancePending;
    /**
     * Keeps action 2 to one start until setAdvanceScheduled resets it.
     */
    private boolean advanceScheduled;
    /**
     * Together with workerThread, keeps startWorker to one action 1 thread until cancel clears it.
     */
    private boolean requested;
    private boolean autoScroll;
    private boolean autoScrolling = false;
    private Timer refreshTimer;
    /**
     * The last DelayedAction thread started; cancel only drops this reference and does not
     * interrupt the thread.
     */
    private Thread workerThread;
    private int textColor = 0;
    private boolean animationStarted = false;
    private boolean locked;
    private long totalTime;
    private long elapsedTime;
    private boolean timed;
    private boolean timerStarted = false;
    private boolean useScaledProgress = false;
    /**
     * Fixed-point factors times 10 set by setTotalTime; only the one matching useScaledProgress is
     * set.
     */
    private int progressScale = -1;
    private int progressRatio = -1;
    private boolean textShown = true;
    /**
     * Set by every cancel call and never cleared.
     */
    private boolean cancelled = false;

	private boolean hidden;
    
    public static void refreshPanel(ScrollMenu panel) {
    	panel.requestRepaint();
    }

    public static void repaintPanel(ScrollMenu panel) {
    	panel.requestRepaint();
    }

    /**
     * Paints header, separator and the current mode's content, then resets the clip to the full
     * screen.
     */
    public void paint(Graphics g) {
    	g.setFont(this.font);
    	// Recomputed on each paint so it follows changes to the parent height and bottom bar.
    	bottomY = (this.parent.getHeight() - this.parent.getBottomBarHeight()) - 1;
		this.header.setY(this.parent.getTopY()+1);
		this.header.paint(g);
	
		// The header animation starts at most once per panel, though paint is called many times.
		if (animated && !animationStarted) {
			animationStarted = true;
			this.header.startLogin();
		}
	
		// timerStarted stays true after stopTimer, so a cancelled timer is not recreated by later
		// paints.
		if (timed || blinking) {
			if (!timerStarted) {
				refreshTimer = new Timer();
				refreshTimer.scheduleAtFixedRate(new PollTask(this), 500, 500);
				timerStarted = true;
			}
		}
	
		// First row below the header plus a 2 px gap; the separator is drawn there.
		int selStart = this.parent.getTopY() + header.getHeight() + 2;
		
		g.setColor(0xCD3400);
		g.drawLine(0, selStart, (this.parent.getWidth()), (selStart));
	
		if (mode == 0) {
			
			// Without an icon the text clip starts right under the separator; with one it starts
			// below the icon and two 2 px gaps.
			if ( iconHeight == 0 )
				itemTop = selStart;
			
			else
				itemTop = selStart + 2 + topOffset + iconHeight + 2;
			int tPadding = 0;
			// tY follows scrollY, so scrolling moves both the text and the icon.
			int tY = this.y + this.marginTop + header.getHeight()
					+ this.scrollY + 2;
			
			// The scroll-bar padding applies only when the panel is centred on the screen middle,
			// as the private constructor sets it.
			if (app != null && x == (app.getScreenWidth() / 2))
			{
				
				int t=0;
				// Rounds the scroll bar space up to an even number and halves it. For example, 5
				// becomes 6, giving 3 px of padding.
				if ( (t=ChatView.getScrollBarSpace())%2!=0)
					t++;
				tPadding=t/2;
			}
			// state holds the width given to the constructor, so tX is the left edge of a
			// state-wide area around x. For example x 120, state 200 and tPadding 3 give tX 17.
			int tX = this.x - tPadding - state/2;
			if (selectedY == -1) // first load
				selectedY = tY;

			int clipY = itemTop + 1;
			int clipHeight = (tY) - clipY + 1 + this.autoScrollOffset;
			
			// This clip lasts for the icon only when the text block is skipped; otherwise it is
			// replaced by the text clip and reset to full screen before the icon is drawn.
			g.setClip(0, clipY, this.parent.getWidth(), clipHeight); 
			
			g.setFont(this.font);
			g.setColor(this.textColor);

		        if (items != null && textShown && !hidden) {
				int textX = tX + 2;
				
				// First baseline lies below the icon area. For example tY 40, topOffset 10,
				// lineHeight 12, autoScrollOffset 0 and no icon give 64.
				int lineY = (tY) + 2 + topOffset + lineHeight + autoScrollOffset
						+iconPadding+iconHeight;
				
				// Anchor 65 is Graphics.BASELINE | HCENTER, set when showOnCenter; lines are then
				// centred on x, so textX is x less the padding instead of a left edge.
				if(this.anchor==65)
				{
					textX=this.x-tPadding;
				}
				
				clipY = itemTop + 1;
				
				// Text is clipped from just below itemTop to one row above bottomY, and to a width
				// of state less 1.
				int textClipHeight=bottomY-1 -clipY;
				
				g.setClip(tX, clipY, this.state-1, textClipHeight);

				String selItemLines[] = ((XmppConnection) items.elementAt(selectedIndex)).names;
				for (int line = 0; line < selItemLines.length; line++) {
					// Only lines within 3 px of the visible band are drawn, but every line still
					// advances lineY so later lines stay in place.
					if (((lineY) + 3 > itemTop) && (lineY) - 3 < bottomY) {
						g.drawString(selItemLines[line], textX, lineY,
								this.anchor);

						// A line reaching the bottom edge while autoScroll is on starts a single delayed
						// worker (action 1, 2000 ms).
						if (lineY >= bottomY && this.autoScroll) {
							startWorker();
						}

						else if (line == (selItemLines.length - 1)
								&& (lineY + 3) < bottomY && this.autoScroll) {
							// Read before cancel(false), which clears autoScrolling.
							boolean wasAutoScrolling = autoScrolling;
							cancel(false);
							// The 15 s follow-up (action 2) starts only once per scroll, and only
							// if there is another item or auto-scrolling was in progress.
							if (!advanceScheduled && items != null
									&& (items.size() > 1 || wasAutoScrolling)) {
								advanceScheduled = true; 
								advancePending = true;
								workerThread = new Thread(
										new DelayedAction(this, 2, 15000)); 
								workerThread.start();
							}

						}
						lineY += lineSpacing;
					} else {

						// Off-screen lines still advance lineY; once below the bottom with
						// autoScroll on, the worker starts and the loop stops because every later
						// line lies further down.
						lineY += lineSpacing;
						if (lineY >= bottomY && this.autoScroll) {
							startWorker();
							break;
						}
					}
				}
				// Resets the clip so the icon and later drawing are not cut by the text clip.
				g.setClip(0, 0, app.getScreenWidth(), app.getScreenHeight());
			}

			

			// Anchor 17 is Graphics.TOP | HCENTER, so the icon top sits at iconY, centred on the
			// same x as the text.
			int iconY = tY + 2 + topOffset;
			if (items != null && ((XmppConnection) items.elementAt(selectedIndex)).icon != null)
				g.drawImage(((XmppConnection) items.elementAt(selectedIndex)).icon, (x-tPadding),
						iconY, 17);
		} else if (mode == 1) {
			// Mode 1 computes the clip the same way as mode 0, with the branches in the opposite
			// order.
			if ( iconHeight != 0 )
				itemTop = selStart + 2 + topOffset + iconHeight + 2;
			
			else
				itemTop = selStart;
			int clipY = itemTop + 1;
			int clipHeight = (bottomY -1) - clipY;
			g.setClip(0, clipY, state-1, clipHeight);
			
			if(progressBar!=null)
			{
				int drawTextY = 0;
				// With no subtitle drawTextY stays 0, and the bar is placed at that value below.
				if (subtitleLines != null) {
					drawTextY = topOffset + parent.getTopY()
							+ this.scrollY;
					g.setColor(this.textColor);
					for (int i = 0; i < subtitleLines.length; i++) {
						if(textShown && !hidden)
						{
						int drawTextX = this.parent.getWidth() / 2;
						
						g.drawString(subtitleLines[i], drawTextX, drawTextY, 17);
						}
						// Every line advances drawTextY even when text is hidden, so the bar keeps
						// its place under the subtitle.
						drawTextY += font.getHeight();
					}
				}
				g.setColor(0);
	
				// The bar shifts 3 px left once, the first time the parent has a side margin.
				// barShifted stops it from shifting again on later paints.
				if (parent.getSideMargin() > 0 && !barShifted) {
					barShifted = true;
					if(progressBar!=null)
					progressBar.onModeChanged(progressBar.getX() - 3);
				}
				
				
				if(progressBar!=null)
				{
					// The bar's y is set again on every paint, replacing the position the
					// constructor gave it.
					int progressBarY = (drawTextY);
					
	
					progressBar.setY(progressBarY);
					progressBar.paint(g);
				}
			}
		}
		g.setClip(0, 0, app.getScreenWidth(), app.getScreenHeight());
    }

    /**
     * Progress panel: builds through the private constructor with one empty item, then switches to
     * mode 1 and lays out the subtitle and bar.
     */
    public ScrollMenu(ChatView parent, int width, int height, Font font,
            SegmentBar progressBar, boolean animated, String header, String subTitle) 
    {
    	this(false,0,0,parent, width, height, font, "", null,false, true, null, animated, header);
    	mode = 1;
    	this.progressBar = progressBar;

        int textY = 0;
        if (subTitle != null) {
            subtitleLines = ChatView.wrapText(subTitle, this.font,
                    (state - 4), (state - 4), true);
                // Subtitle height plus a 4 px gap between the text and the bar.
                textY=subtitleLines.length * this.font.getHeight()+4;
        }
       
        int totalTextY= progressBar.getHeight()+textY;
        // Centres subtitle plus bar in the list area below the header. For example header 20, list
        // height 201 and totalTextY 60 give 20 + 90 - 30 = 80.
        topOffset = this.header.getHeight()
        +(((this.parent.getListHeight() - this.header.getHeight() - 1) / 2))
        -((totalTextY) / 2);
        // Content never starts above the row just under the header.
        if (topOffset < (this.header.getHeight() +1))
            topOffset = this.header.getHeight() + 1;
        
        // Horizontal shift that centres the bar with its paddings. For example parent 240, bar 200
        // and paddings 5 and 5 give 15.
        int centerOffset = (this.parent.getWidth() - this.progressBar.getTotalWidth()
                - this.progressBar.getPaddingLeft() - this.progressBar
                .getPaddingRight())
               / 2;
        this.progressBar.setY(this.progressBar.getY() + topOffset + textY);
        this.progressBar.onModeChanged(this.progressBar.getX() + centerOffset);
        // Must follow the subtitle and topOffset setup, since updateHeight reads both.
        updateHeight();
    }
    
    /**
     * Recomputes the icon and text height for the item at selectedIndex and vertically centres it.
     * When hasItems is false, only the centring and the view height are refreshed.
     */
    private void updateSelection(boolean hasItems, int selectedIndex) {
	
	// An icon adds its height plus 4 px padding; without one both are 0.
	if (hasItems) {
	    XmppConnection item = (XmppConnection) items
	            .elementAt(selectedIndex);
	    if (item.icon != null) {
	        iconHeight = item.icon.getHeight();
	        iconPadding = 4;
	    } else {
	        iconHeight = 0;
	        iconPadding = 0;
	    }
	}
	if (hasItems) {
	    String lines[] = null;
	    // When the item has no names, contentHeight keeps its previous value.
	    if ((lines = ((XmppConnection) items
	            .elementAt(selectedIndex)).names) != null) {
	        contentHeight = (lines.length * lineSpacing);
	    }
	}
	if (items != null) {
	    int availHeight = parent.getListHeight() - header.getHeight() - 1;
	    
	    int itemHeight = iconHeight + iconPadding + contentHeight
	            + this.marginTop + this.marginBottom + 4;
	    // Centres only when the item fits; otherwise topOffset keeps its previous value. For
	    // example availHeight 180 and itemHeight 100 give 39.
	    if (itemHeight < availHeight)
	        topOffset = ((availHeight - itemHeight) / 2) - 1;
	}
	viewHeight = this.parent.getListHeight();
	// Runs last because it reads the topOffset, icon and content heights set above.
	updateHeight();
}

    
    
    /**
     * Resets the selection to the first item and rebuilds the item vector from the strings.
     */
    public void setItems(String[] items) {
       
        this.selectedIndex = 0;
        // Trimming writes back into the caller's array.
        if(items!=null && items.length>0)
        {
        int i;
        for (i = 0; i < items.length; i++)
            if (items[i] != null)
                items[i] = items[i].trim();
        
        // Null entries are skipped, so stored indices can differ from the input indices.
        this.items = new Vector();
        for (i = 0; i < items.length; i++) {
            if (items[i] != null) {
                // Wraps each item to the panel width less a 4 px margin, the same width used for
                // the subtitle.
                String itemName[] = ChatView.wrapText(items[i],
                        font, state - 4, (state - 4),
                        true);
               
                this.items.addElement(new XmppConnection(this,items[i],itemName,null));
            }
        }
        }
        else
        {
        	this.items = null;
        }

        // Icons alone create an empty vector, which leaves hasItems false below.
        if (itemIcons != null && itemIcons.length > 0) {
	    if (this.items == null)
	        this.items = new Vector();
	    // Icons are matched to the stored items in order; items or icons beyond the other's count
	    // get no match.
	    for (int i = 0; i < this.items.size() && i < itemIcons.length; i++)
	        ((XmppConnection) this.items.elementAt(i)).icon = itemIcons[i];
	}
        
	boolean hasItems = false;
	if (this.items != null && this.items.size() > 0)
	    hasItems = true;
	updateSelection(hasItems, 0);
    }

	/**
	 * Only moves the index, wrapping from the last item to 0; the layout for the new item is
	 * refreshed only through updateSelectionAt.
	 */
	public static void selectNext(ScrollMenu panel) {
		if (panel.items != null && panel.items.size()>0) {
			if (panel.selectedIndex == panel.items.size() - 1)
				panel.selectedIndex = 0;
			else
				panel.selectedIndex++;
		}
	}
    
    private ScrollMenu(boolean showOnCenter,int marginTop,int marginBottom,ChatView parent, int width,
            int height, Font font, String[] items, Image icons[],
            boolean autoScroll, boolean showIcon, ImageLabel imageLabel,boolean animated,
            String header){
        super(0, 68, marginTop, marginBottom, 0, 0, parent);
        mode=0;
        
        if(showOnCenter)
     	   this.anchor=65;
        
        // The screen centre x is what paint tests before adding scroll-bar padding.
        this.x=this.app.getScreenWidth()/2;
        this.state=width;
        this.progress=width;
        this.clampLimit();
        if (font == null)
            this.font = ChatView.defaultFont;
        else
            this.font = font;
        lineHeight = ChatView.getBaselineFor(this.font);
        lineSpacing = this.font.getHeight();
        itemIcons = icons;
        this.autoScroll = autoScroll;
        this.imageLabel = imageLabel;
        this.animated = animated;
        int frameCount=1;
        // Without animated only the first of the header image's 6 frames is used. With animated
        // the whole strip is cut into its 6 frames.
        if(!animated)
        {
            headerImage = ChatView.cropFirstFrame(app.getUiHelper().getHeaderImage(), 6);
        }
        else
        {
            headerImage = app.getUiHelper().getHeaderImage();
            frameCount=6;
        }
        
        if (header == null)
            header = MainController.getText(Strings.DEFAULT_HEADER);
        this.header = new AnimatedLabel(5, 20,3, 3, 0, 0, this.parent,
                headerImage, frameCount, false, 250, header , this.font);
        // Runs last because it needs the font, lineSpacing, icons and header set above.
        setItems(items);
    }
    



    /**
     * Marks the panel timed so the next paint starts the timer. For example total 500 and bar
     * width 100 give progressScale 50; total 50 gives progressRatio 20. useScaledProgress is never
     * reset, so later calls keep the scaled path once it was chosen.
     */
    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
        timed = true;
        if (this.totalTime > progressBar.getTotalWidth())
            useScaledProgress = true;
        if (useScaledProgress)
            progressScale = (int) this.totalTime * 10 / progressBar
                    .getTotalWidth();
        else

            progressRatio = (int) ((progressBar.getTotalWidth() * 10) / this.totalTime);
    }

    /**
     * Always sets cancelled and stops the timer; worker flags are reset only when a worker exists,
     * and finish also clears advancePending and finishes the header.
     */
    public synchronized void cancel(boolean finish) {
    	cancelled = true;
        if (workerThread != null) {
            requested = false;
            autoScrolling = false;
            workerThread = null;
        }
        if (finish)
            advancePending = false;
        if (header != null && finish)

            header.finish();
        stopTimer();
    }

    /**
     * Starts at most one action 1 thread until cancel clears requested.
     */
    private void startWorker() {
        if (workerThread == null && !requested) {
            requested = true;
            autoScrolling = true;
            workerThread = new Thread(new DelayedAction(this, 1, 2000));
            workerThread.start();
        }

    }

    public synchronized void stopTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

    }

	@Override
	public void startLogin() {
		if (progressBar != null) {
			progressBar.startLogin();
		}
	}

	public void setBarValue(int progress) {
		if (progressBar != null) {
			progressBar.updateValue(progress);
		}
	}

	public void setHeaderText(String text) {
		if (header != null) {
			header.setText(text);
		}
	}

	 /**
	  * UP and DOWN scroll only when autoScroll is off and the key is not numeric 2 or 8; returns
	  * true only when the view moved.
	  */
	 public boolean onKey(int keyCode, int gameAction) 
	 {

		 if (gameAction== Canvas.UP && keyCode!=Canvas.KEY_NUM2)
		 {
			 if(!autoScroll)
			 {
		     // scrollY is zero or negative while scrolled. For example, -30 with a 14 px font
		     // becomes -16.
		     int diff=-scrollY;
		     if(diff>0)
		     {
		     		// Each press moves at most one font height and stops at scrollY 0.
		     		int fontH=font.getHeight();
		     		if(fontH>diff)
		     			fontH=diff;
		     		scrollY+=fontH;
		     	    return true;
		     }
			 }
		 }
	   	 else if(gameAction== Canvas.DOWN && keyCode!=Canvas.KEY_NUM8)
	   	 {
	   		 // This is the content height left below the visible area. Scrolling is disabled while
	   		 // autoScroll is on.
	   		 int diff=(totalContentHeight+scrollY) -(viewHeight-header.getHeight()-1);
	   		if(!autoScroll && diff>0)
			 {
	     		// For example content 300, scrollY -50, view 220 and header 19 give diff 50; a 14
	     		// px font moves scrollY to -64.
	     		int fontH=font.getHeight();
	     		if(fontH>diff)
	     			fontH=diff;
	     		scrollY-=fontH;
	     	    return true;
			 }
	   	 }

		 return false;
		 
	    
	}
	 

	/**
	 * totalContentHeight holds the total content height that onKey scrolls against.
	 */
	public void updateHeight() 
	{
		// Mode 1 adds subtitle height, a 4 px gap, bar height and topOffset; mode 0 adds margins,
		// 4 px of gaps, icon, padding, text and topOffset, each less 1.
		if(mode!=0)
			totalContentHeight=((subtitleLines == null ? 0 : subtitleLines.length)* font.getHeight())+4+progressBar.getBarHeight()+topOffset-1;
		else
	        totalContentHeight=
	            this.marginTop + 2 + 2 + iconHeight + iconPadding + contentHeight
	                    + this.marginBottom+topOffset-1;
	}
	

	/**
	 * Exactly equal times call startLogin on the bar instead of setting a value. With scale 50,
	 * elapsed 250 gives 50; with ratio 20, elapsed 25 gives 50.
	 */
	public static void updateProgress(ScrollMenu panel) {
		if (panel.elapsedTime == panel.totalTime) {
			panel.progressBar.startLogin();
		} else if (panel.useScaledProgress) {
			int barValue = (int) ((panel.elapsedTime * 10) / panel.progressScale);
			panel.progressBar.updateValue(barValue);
		} else {
			int barValue = (int) ((panel.elapsedTime * panel.progressRatio) / 10);
			panel.progressBar.updateValue(barValue);
		}

	}

	public boolean isFocusable() {
		// Never takes the focus.
		return false;
	}

	public static boolean setTextShown(ScrollMenu panel, boolean shown) {
		return panel.textShown=shown;
	}

	public static boolean setAdvanceScheduled(ScrollMenu panel, boolean advanceScheduled) {
		return panel.advanceScheduled=advanceScheduled;		
	}

	public static int setScrollY(ScrollMenu panel, int i) {
		// This writes scrollY, the vertical scroll used by onKey, not autoScrollOffset.
		panel.scrollY=i;
		return i;
	}

	public static int setSelectedY(ScrollMenu panel, int i) {
		// selectedY is the first painted line's y; -1 has it taken again on the next paint.
		return panel.selectedY=i;
	}

	/**
	 * The offset is added to both the text position and the first clip height in mode 0.
	 */
	public static int setAutoScrollOffset(ScrollMenu panel, int i) {
		return panel.autoScrollOffset=i;
	}

	public static boolean isTextShown(ScrollMenu panel) {
		return panel.textShown;
	}

	public static boolean isLocked(ScrollMenu panel) {
		return panel.locked;
	}

	public static boolean isAdvancePending(ScrollMenu panel) {
		return panel.advancePending;
	}

	public static boolean isBlinking(ScrollMenu panel) {
		return panel.blinking;
	}

	public static int getSelectedIndex(ScrollMenu panel) {
		return panel.selectedIndex;
	}

	/**
	 * Returns the list height, not totalContentHeight.
	 */
	public int getHeight() {
		return viewHeight;
	}

	public boolean isAutoScroll() {
		return autoScroll;
	}

	 /**
	  * Affects the timer only if paint has not started it yet.
	  */
	 public void setTimed(boolean timed) 
 	 {
 		this.timed = timed;
 	 }
 	 
 	 public void setLocked(boolean locked) 
 	 {
 		this.locked = locked;
 	 }

 	 public void setBlinking(boolean blinking) 
 	 {
 		this.blinking = blinking;
 	 }

 	/**
 	 * Sets the colour used for item text and subtitles.
 	 */
 	public void onModeChanged(int color) 
	 {
		textColor=color;
	 }

 	public static boolean isAutoScrolling(ScrollMenu panel) {
 		return panel.autoScrolling;
 	}

 	public static boolean isCancelled(ScrollMenu panel) {
 		return panel.cancelled;
 	}

 	public static boolean isTimed(ScrollMenu panel) {
 		return panel.timed;
 	}

 	public AnimatedLabel getHeader() {
 		return this.header;
 	}

 	/**
 	 * Hides item and subtitle text only; the icon and bar are still drawn.
 	 */
 	public void setHidden(boolean hidden) 
	 {
		 this.hidden=hidden;
	 }

 	public static long getElapsedTime(ScrollMenu panel) {
 		return panel.elapsedTime;
 	}

 	/**
 	 * Returns the new elapsed total.
 	 */
 	public static long addElapsedTime(ScrollMenu panel, long l) {
 		return panel.elapsedTime+=l;
 	}

 	public static int subtractAutoScrollOffset(ScrollMenu panel, int i) {
 		return panel.autoScrollOffset-=i;
 	}

	/**
	 * Wraps the single item and icon in one-element arrays; a null item leaves an empty item
	 * vector.
	 */
	public ScrollMenu(boolean showOnCenter, int marginTop, int marginBottom, ChatView parent, int width, int height, Font font, String item, Image icon,
			boolean autoScroll, boolean showIcon, ImageLabel imageLabel, boolean animated, String header) {
		this(showOnCenter, marginTop,marginBottom,parent,width,height,font,new String[]{item},new Image[]{icon},autoScroll,showIcon,imageLabel,animated,header);
	}

	/**
	 * Always enables autoScroll and showIcon.
	 */
	public ScrollMenu(boolean showOnCenter, int marginTop, int marginBottom, ChatView parent, int width, int height, Font font, String[] items, Image[] icons, ImageLabel imageLabel,
			boolean animated, String header) {
		this(showOnCenter, marginTop, marginBottom, parent, width, height, font, items, icons, true, true, imageLabel, animated, header);
	}

	/**
	 * Static route to updateSelection, needed after selectNext to lay out the new item.
	 */
	public static void updateSelectionAt(ScrollMenu panel, boolean hasItems, int selectedIndex) 
	{
		panel.updateSelection(hasItems, selectedIndex);
	}
}
