/*
 * Keeps several conversations side by side and draws the selected one. Each conversation object in
 * items is paired with a Vector of line objects at the same index in itemLists, and selectedIndex
 * and currentItem name the one shown. addMessage appends a sender/time header plus wrapped body
 * lines, addPrefixedMessage appends tab-tagged notice lines, and removeLinesByTag strips them
 * again; each list is capped at 50 lines. After each change updateScroll recomputes the content
 * height and scroll offset that onKey adjusts and paint reads. The two vectors must stay in step:
 * ensureConversation appends to both, and startLogin removes from both at selectedIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatPanel extends LoginTask
{
    
    /**
     * Static, so every panel shares it. It is true while the user has scrolled up or down by key,
     * and while it holds updateScroll leaves scrollY alone instead of pinning the newest line to
     * the bottom. It is cleared by a conversation switch, by DOWN with nothing left to show, and
     * by closing a conversation.
     */
    private static boolean keyScrolling;
    /**
     * Conversation objects, in the order they were opened; index i here matches index i in
     * itemLists. Lookups, additions and removals lock on this vector.
     */
    private Vector items;
    /**
     * One Vector of line objects per conversation, created with capacity 50 by ensureConversation.
     */
    private Vector itemLists;
    private Object currentItem;
    /**
     * Index of the shown conversation, or -1 once startLogin has closed the last one.
     */
    private int selectedIndex;
    /**
     * Account instance used only as a colour source: getColorFor gives the gradient colours per
     * index and name, and it is told about removals and cleared when no conversation is left.
     */
    private Account colorScheme;
    /**
     * Starts true; getItemHeight sets it false when the header font is taller than the line
     * spacing, and no shown code sets it back. While true, plain lines are centred vertically in
     * their row.
     */
    private boolean centerText;
    private Font headerFont;
    private Font bodyFont;
    private int headerBaseline;
    private int headerLineHeight;
    private int bodyBaseline;
    private ChoiceBar chatBar;
    /**
     * Width body text is wrapped to: the parent's width less 8, set once in the constructor.
     */
    private int wrapWidth;
    /**
     * Full height of the panel; the lines are drawn below a header strip of headerLineHeight + 3,
     * so viewHeight - headerLineHeight - 3 is the visible band used in onKey, paint and
     * updateScroll.
     */
    private int viewHeight;
    /**
     * Row height for header and tagged lines: header font height + 2, set in initLayout.
     */
    private int specialLineHeight;
    
    public Vector getItems()
    {
        return items;
    }
    
    public ChoiceBar getChatBar()
    {
        return chatBar;
    }
    
    public int getHeight()
    {
        return viewHeight;
    }
    
    public Object getCurrentItem()
    {
        return currentItem;
    }
    
    // Left/right switch conversations, up/down scroll; the matching number keys are ignored.
    public boolean onKey(int keyCode, int action)
    {
        // A switch returns true only when a neighbouring conversation exists; it then drops the
        // OTHER notices from the conversation now shown and re-pins the view, since keyScrolling
        // is cleared first.
        if(action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
        {
            if(items.size() > 1 && selectedIndex > 0)
            {
                keyScrolling = false;
                --selectedIndex;
                currentItem = items.elementAt(selectedIndex);
                removeLinesByTag(currentItem, "OTHER");
                updateScroll();
                return true;
            }
        }
        else if(action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)
        {
            if(items.size() > 1 && selectedIndex < items.size() - 1)
            {
                keyScrolling = false;
                ++selectedIndex;
                currentItem = items.elementAt(selectedIndex);
                removeLinesByTag(currentItem, "OTHER");
                updateScroll();
                return true;
            }
        }
        else if(action == Canvas.UP && keyCode != Canvas.KEY_NUM2)
        {
            keyScrolling = true;
            // scrollY is the scroll offset and stays at or below 0. Its negation is how far the
            // view sits above the top of the content, so scrolling up stops at 0.
            int remaining = -scrollY;
            if(remaining > 0)
            {
                // One step is the configured line spacing, or the header font height when that is
                // 0, capped by what is left. Example: step 14 with 9 left moves 9, so scrollY
                // lands exactly on 0.
                int step = Account.getLineSpacing();
                if(step == 0)
                {
                    step = headerFont.getHeight();
                }
                
                if(step > remaining)
                {
                    step = remaining;
                }
                
                scrollY += step;
                return true;
            }
        }
        else if(action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
        {
            // totalContentHeight is the total content height, and viewHeight - headerLineHeight - 3 is the
            // visible band. Example: content 300, band 200 and offset -150 leave 50 to go down; at
            // offset -100 nothing is left.
            int remaining = totalContentHeight + scrollY - (viewHeight - headerLineHeight - 3);
            if(remaining > 0)
            {
                int step = Account.getLineSpacing();
                if(step == 0)
                {
                    step = headerFont.getHeight();
                }
                
                if(step > remaining)
                {
                    step = remaining;
                }
                
                scrollY -= step;
                return true;
            }
            
            // At the bottom the manual-scroll flag is dropped, so the next message pins the view
            // to the newest line again; false lets the caller handle the key.
            keyScrolling = false;
        }
        
        return false;
    }
    
    /**
     * Adds a message to obj's conversation, opening it if needed; a null obj targets the selected
     * conversation and uses the own-name text as sender. The header line is
     * "\tFROM:<name>\t\tTIME:<hh:mm>\t", followed by the wrapped body. An empty body adds nothing,
     * and with no conversation open (selectedIndex -1) a null obj adds nothing either.
     */
    public void addMessage(Object obj, String from, String body, String handler)
    {
        String header = null;
        
        if(obj != null)
        {
            ensureConversation(obj);
            header = from;
        }
        
        if(body.length() > 0)
        {
            if(header == null)
            {
                header = MainController.getText(TextIds.OWN_NAME);
                header = "\tFROM:" + header + "\t";
            }
            else
            {
                header = "\tFROM:" + header + "\t";
            }
            
            String time = ChatView.formatTimeOfDay(System.currentTimeMillis());
            header += "\tTIME:" + time + "\t";
            
            int index;
            if(obj == null)
            {
                index = selectedIndex;
            }
            else
            {
                // ensureConversation has already run, so obj is found here, by equals or by JID.
                index = indexOfObject(obj);
            }
            
            if(index != -1)
            {
                Vector lines = (Vector)itemLists.elementAt(index);
                // Makes room for the header line first.
                if(lines.size() + 1 > 50)
                {
                    lines.removeElementAt(0);
                }
                
                lines.addElement(new Account(header));
                Account parsed = Account.parseLine(body);
                
                Account[] wrapped;
                // Lines of kind 2 are wrapped by the parsed object itself, which keeps its parts
                // (text and images); any other kind is wrapped as plain strings with the body
                // font.
                if(parsed.kind != 2)
                {
                    String[] wrappedArray = ChatView.wrapText(parsed.text, bodyFont, wrapWidth, wrapWidth, true);
                    wrapped = new Account[wrappedArray.length];

                    for(int i = 0; i < wrappedArray.length; ++i)
                    {
                        wrapped[i] = new Account(wrappedArray[i]);
                    }
                }
                else
                {
                    wrapped = parsed.wrapLines(bodyFont, wrapWidth);
                }
                
                // Evicts the oldest lines until the body fits within 50, but never the header just
                // added. Example: 48 lines (header included) and 5 wrapped lines remove 3, leaving
                // 45 + 5 = 50.
                while(lines.size() + wrapped.length > 50)
                {
                    if(lines.size() <= 1)
                    {
                        break;
                    }
                    
                    lines.removeElementAt(0);
                }
                
                int start = 0;
                // A body longer than 49 lines keeps only its last 49, so header plus body still
                // fit in 50. Example: 60 wrapped lines give start 11.
                if(wrapped.length > 49)
                {
                    start = wrapped.length - 49;
                }
                
                for(int i = start; i < wrapped.length; ++i)
                {
                    lines.addElement(wrapped[i]);
                }
                
                // A message for a conversation other than the shown one, unless obj is a Contact,
                // leaves an OTHER notice in the shown conversation; switching conversations by key
                // removes such notices.
                if(obj != null && indexOfObject(obj) != selectedIndex && !(obj instanceof Contact))
                {
                    addPrefixedMessage(currentItem, "OTHER", MainController.getText(TextIds.MESSAGE_FROM, from));
                }
                
                updateScroll();
                requestRepaint();
            }
        }
    }
    
    /**
     * Adds tagged lines "\t<prefix>\t<text>", wrapped with the header font to the panel width less
     * 4, evicting the oldest lines beyond 50 (a notice longer than that is kept whole). An unknown
     * obj is ignored.
     */
    public void addPrefixedMessage(Object obj, String prefix, String message)
    {
        int index = indexOfObject(obj);
        if(index > -1)
        {
            Vector itemList = (Vector)itemLists.elementAt(index);
            String[] wrappedLines = ChatView.wrapText(message, headerFont, state - 4, state - 4, true);
            
            while(itemList.size() > 0 && itemList.size() + wrappedLines.length > 50)
            {
                itemList.removeElementAt(0);
            }
            
            for(int i = 0; i < wrappedLines.length; ++i)
            {
                itemList.addElement(new Account("\t" + prefix + "\t" + wrappedLines[i]));
            }
            
            updateScroll();
            requestRepaint();
        }
    }
    
    /**
     * Removes every line of obj's conversation that starts with "\t<tag>\t", such as the OTHER
     * notices. Only if something was removed does it recompute the scroll, reset the scroll thumb
     * height to -1 and repaint. An unknown obj does nothing.
     */
    public void removeLinesByTag(Object obj, String tag)
    {
        String prefix = "\t" + tag + "\t";
        boolean removed = false;
        int index = indexOfObject(obj);
        if(index != -1)
        {
            Vector itemLines = (Vector)itemLists.elementAt(index);

            // Walks backwards so that removing element i does not shift the lines still to be
            // checked.
            for(int i = itemLines.size() - 1; i >= 0; --i)
            {
                Account line = (Account)itemLines.elementAt(i);
                String text = line.text;
                
                if(text != null && text.startsWith(prefix))
                {
                    itemLines.removeElementAt(i);
                    removed = true;
                }
            }
            
            if(removed)
            {
                updateScroll();
                getParent().setScrollThumbHeight(-1);
                requestRepaint();
            }
        }
    }
    
    public void paint(Graphics g)
    {
        // Default gradient colours for the header bars, used when the current item is not a
        // RosterContact and replaced per sender below.
        int topColor = 6724044;
        int bottomColor = 3368601;
        boolean normalText = true;
        
        if(items.size() > 0)
        {
            // The first line starts just below the header strip, shifted up by the (non-positive)
            // scroll offset.
            int y = this.y + (headerLineHeight + 3) + scrollY;
            Vector itemLines = (Vector)itemLists.elementAt(selectedIndex);
            int chatBarColor;
            if(currentItem instanceof RosterContact)
            {
                // Only a RosterContact in display state 5 with an unknown protocol has its text drawn
                // grey.
                if(((RosterContact)currentItem).getDisplayState() != 5 || ((RosterContact)currentItem).isKnownProtocol())
                {
                    normalText = true;
                }
                else
                {
                    normalText = false;
                }
                
                topColor = colorScheme.getColorFor(selectedIndex, ((RosterContact)currentItem).getDisplayName(), true);
                bottomColor = colorScheme.getColorFor(selectedIndex, ((RosterContact)currentItem).getDisplayName(), false);
                chatBarColor = bottomColor;
            }
            else
            {
                // For any other conversation type the chat bar is given colour 0.
                chatBarColor = 0;
            }
            
            int barInset = 0;
            // With a bottom bar present, everything is drawn one pixel narrower.
            if(parent.getBottomBarHeight() > 0)
            {
                barInset = 1;
            }
            
            int lineHeight = getItemHeight();
            int itemIndex = 0;

            while(itemIndex < itemLines.size())
            {
                Account item = (Account)itemLines.elementAt(itemIndex);
                String itemText = item.text;
                int itemHeight;
                
                // Header and tagged lines use specialLineHeight, and plain lines use
                // getItemHeight. This must match the sum in updateScroll.
                if(!isSpecialLine(itemText))
                {
                    itemHeight = lineHeight;
                }
                else
                {
                    itemHeight = specialLineHeight;
                }
                
                // Only lines overlapping the band between the header strip and y +
                // viewHeight are drawn; the rest just advance y.
                if(y + itemHeight > this.y + headerLineHeight + 3 && y < this.y + viewHeight)
                {
                    String label;
                    // Header line: "\tFROM:<name>\t\tTIME:<time>\t"
                    if(itemText != null && itemText.startsWith("\tFROM:"))
                    {
                        // Splits the header: the name runs from index 6 (after "\tFROM:") to the
                        // next tab, and the time starts 7 characters past that tab (after
                        // "\t\tTIME:") and is taken as exactly 5 characters. Example:
                        // "\tFROM:Ann\t\tTIME:12:30\t" gives tabIndex 9, label "Ann" and time
                        // substring(16, 21), "12:30".
                        int tabIndex = itemText.indexOf("\t", 1);
                        label = itemText.substring(6, tabIndex);
                        itemText = itemText.substring(tabIndex + 7, tabIndex + 7 + 5);
                        // Only lines from someone other than the own-name text use the
                        // conversation or per-sender colours; own lines get a fixed pair of
                        // colours.
                        if(!label.equals(MainController.getText(TextIds.OWN_NAME)))
                        {
                            g.setColor(6724044);
                            // When the current item isn't a RosterContact, each sender gets its own
                            // colours, looked up by name.
                            if(!(currentItem instanceof RosterContact))
                            {
                                topColor = colorScheme.getColorFor(selectedIndex, label, true);
                                bottomColor = colorScheme.getColorFor(selectedIndex, label, false);
                            }
                            
                            ChatView.drawGradientBar(g, 0, y, state - barInset, headerFont.getHeight(), topColor, bottomColor, true);
                        }
                        else
                        {
                            ChatView.drawGradientBar(g, 0, y, state - barInset, headerFont.getHeight(), 16672000, 13448192, true);
                        }
                        
                        if(normalText)
                        {
                            g.setColor(16777215);
                        }
                        else
                        {
                            g.setColor(7829367);
                        }
                        
                        g.setFont(headerFont);
                        // Leaves room for the time drawn at the right edge, so a long name is
                        // truncated to fit beside it.
                        int nameWidth = state - 3 - barInset - headerFont.stringWidth(itemText) - 3;
                        label = ChatView.truncateToWidth(headerFont, nameWidth, label);
                        // Anchor 68 is Graphics.BASELINE | LEFT and anchor 72 is BASELINE | RIGHT,
                        // so the name sits at the left and the time is right-aligned at state - 3
                        // - barInset.
                        g.drawString(label, 2, y + headerBaseline, 68);
                        g.setFont(bodyFont);
                        g.drawString(itemText, state - 3 - barInset, y + bodyBaseline, 72);
                    }
                    else if(itemText != null
                            && (itemText.startsWith("\tSTATUS\t")
                            || itemText.startsWith("\tCHATSTATE\t")
                            || itemText.startsWith("\tOTHER\t")
                            || itemText.startsWith("\tGROUP\t")
                            || itemText.startsWith("\tROOMINFO\t")))
                    {
                        g.setColor(16765552);
                        // Notice lines get a filled strip the height of the body font behind the
                        // text.
                        g.fillRect(0, y, state - barInset, bodyFont.getHeight());
                        int tabIndex = itemText.indexOf("\t", 1);
                        // The text after the second tab, i.e. the notice without its tag.
                        label = itemText.substring(tabIndex + 1);
                        if(normalText)
                        {
                            g.setColor(0);
                        }
                        else
                        {
                            g.setColor(7829367);
                        }
                        
                        g.setFont(bodyFont);
                        g.drawString(label, 2, y + headerBaseline, 68);
                    }
                    else
                    {
                        if(normalText)
                        {
                            g.setColor(0);
                        }
                        else
                        {
                            g.setColor(7829367);
                        }
                        
                        g.setFont(bodyFont);
                        Vector parts = item.parts;
                        // A line with parts is laid out left to right: text parts advance x by
                        // their string width, images by their width, and a missing image by the
                        // placeholder width, so later parts keep their place.
                        if(parts != null)
                        {
                            int x = 2;
                            for(int j = 0; j < parts.size(); ++j)
                            {
                                if(!item.isImagePart(j))
                                {
                                    label = item.getPartText(j);
                                    int textOffset;
                                    if(centerText)
                                    {
                                        textOffset = (itemHeight - bodyFont.getHeight()) / 2;
                                    }
                                    else
                                    {
                                        textOffset = 0;
                                    }
                                    
                                    // Anchor 20 is Graphics.TOP | LEFT, so textOffset is measured
                                    // from the row's top.
                                    g.drawString(label, x, y + textOffset, 20);
                                    x += bodyFont.stringWidth(label);
                                }
                                else
                                {
                                    Image image = item.getPartImage(j);
                                    if(image != null)
                                    {
                                        // Images are centred vertically in the row and raised by
                                        // one pixel.
                                        g.drawImage(image, x, y + (itemHeight - image.getHeight()) / 2 - 1, 20);
                                        x += image.getWidth();
                                    }
                                    else
                                    {
                                        x += Account.getPlaceholderWidth();
                                    }
                                }
                            }
                        }
                        else
                        {
                            int textOffset;
                            if(centerText)
                            {
                                textOffset = (itemHeight - bodyFont.getHeight()) / 2;
                            }
                            else
                            {
                                textOffset = 0;
                            }
                            
                            g.drawString(itemText, 2, y + textOffset, 20);
                        }
                    }
                }
                
                ++itemIndex;
                // y advances for lines that were not drawn too, so the rows stay aligned with the
                // heights summed in updateScroll.
                y += itemHeight;
            }
            
            // The chat bar is drawn last, over the lines, at the panel's origin.
            chatBar.showItems(g, items, currentItem, this.x, this.y, chatBarColor);
        }
    }
    
    /**
     * Sums the content height of the selected conversation into totalContentHeight. If the content
     * overflows the band and the user hasn't scrolled, the newest line is pinned to the bottom:
     * band 200 and content 260 give scrollY -60. Content that fits resets the offset to 0.
     */
    public void updateScroll()
    {
        Vector itemLines = (Vector)itemLists.elementAt(selectedIndex);
        int lineHeight = getItemHeight();
        totalContentHeight = 0;
        if(itemLines != null)
        {
            for(int i = 0; i < itemLines.size(); ++i)
            {
                Account item = (Account)itemLines.elementAt(i);
                if(item != null)
                {
                    if(isSpecialLine(item.text))
                    {
                        totalContentHeight += specialLineHeight;
                    }
                    else
                    {
                        totalContentHeight += lineHeight;
                    }
                }
            }
        }
        
        if(totalContentHeight > viewHeight - headerLineHeight - 3)
        {
            // Content that overflows while the user is scrolling keeps the current offset.
            if(!keyScrolling)
            {
                scrollY = viewHeight - headerLineHeight - 3 - totalContentHeight;
            }
        }
        else
        {
            scrollY = 0;
        }
    }
    
    /**
     * Closes the selected conversation: clears its lines and removes it from both vectors at the
     * same index. If any remain, the colour source is told which index went and the first
     * conversation is selected; otherwise selection becomes -1 and all colours are cleared.
     */
    public void startLogin()
    {
        Vector itemLines = (Vector)itemLists.elementAt(selectedIndex);
        itemLines.removeAllElements();
        itemLists.removeElementAt(selectedIndex);
        synchronized(items)
        {
            items.removeElementAt(selectedIndex);
        }
        
        keyScrolling = false;
        if(items.size() > 0)
        {
            // Runs while selectedIndex still holds the removed position.
            colorScheme.onItemRemoved(selectedIndex);
            selectedIndex = 0;
            currentItem = items.elementAt(selectedIndex);
            updateScroll();
        }
        else
        {
            selectedIndex = -1;
            currentItem = null;
            colorScheme.clearColors();
        }
        
        getParent().setScrollThumbHeight(-1);
        requestRepaint();
    }
    
    public boolean isFocusable()
    {
        return false;
    }
    
    /**
     * Returns the conversation index, or -1. A RosterContact not found by equals still matches a stored
     * RosterContact with the same JID, so a second instance for the same contact reuses its
     * conversation.
     */
    private int indexOfObject(Object obj)
    {
        // Locks items so a concurrent add or remove cannot change indices during the search.
        synchronized(items)
        {
            int index = -1;

            if(items != null && items.size() > 0)
            {
                index = items.indexOf(obj);
                if(index == -1 && obj instanceof RosterContact)
                {
                    int size = items.size();

                    for(int i = 0; i < size; ++i)
                    {
                        Object item = items.elementAt(i);
                        if(item instanceof RosterContact && ((RosterContact)item).sameJidAs((RosterContact)obj))
                        {
                            return i;
                        }
                    }
                }
            }
            
            return index;
        }
    }
    
    /**
     * Opens a conversation for conversation unless one is found by equals or matching JID, adding
     * an empty line list of capacity 50 at the same index. It changes the selection only when none
     * is selected.
     */
    public void ensureConversation(Object conversation)
    {
        int index = indexOfObject(conversation);
        if(index == -1)
        {
            synchronized(items)
            {
                items.addElement(conversation);
            }
            
            Vector lines = new Vector(50);
            itemLists.addElement(lines);
            // With every conversation closed (index -1), the new one becomes the selected one.
            if(selectedIndex == -1)
            {
                selectedIndex = 0;
                currentItem = conversation;
            }
        }
    }
    
    /**
     * The chat bar is created once; later calls only pass it the new header height.
     */
    public void initLayout(ChatView parent)
    {
        // Fonts and baselines come from the current ChatView text settings, so calling this again
        // after those settings change resizes the rows; updateScroll must follow for the offset to
        // match.
        bodyFont = ChatView.getFontForSize(ChatView.getTextSize());
        bodyBaseline = ChatView.getBaselineFor(bodyFont);
        headerFont = ChatView.getHeaderFont(Account.getHeaderLine().text);
        headerBaseline = ChatView.getBaselineFor(headerFont);
        headerLineHeight = headerFont.getHeight();
        if(chatBar == null)
        {
            chatBar = new ChoiceBar(parent, progress, headerLineHeight);
        }
        else
        {
            chatBar.setHeight(headerLineHeight);
        }
        
        // Used by paint and updateScroll for header and tagged rows, so it has to be set before
        // any line is added; the constructor calls this method first.
        specialLineHeight = headerFont.getHeight() + 2;
    }
    
    /**
     * Row height for plain lines: line spacing + 4, or header font height + 2 when that is 0 or
     * smaller than the header font. Example: spacing 10 gives 14; with a 16-pixel header font it
     * becomes 18 and centring is switched off for good.
     */
    private int getItemHeight()
    {
        int height = Account.getLineSpacing() + 4;
        if(height == 0 || headerFont.getHeight() > height)
        {
            centerText = false;
            height = headerFont.getHeight() + 2;
        }
        
        return height;
    }
    
    /**
     * True for header lines and for lines with one of the five notice tags; the notice tags are
     * the same list paint draws with the strip background, and the result picks the row height in
     * paint and updateScroll.
     */
    private boolean isSpecialLine(String line)
    {
        if(line != null
                && (line.startsWith("\tFROM:")
                || line.startsWith("\tSTATUS\t")
                || line.startsWith("\tCHATSTATE\t")
                || line.startsWith("\tOTHER\t")
                || line.startsWith("\tGROUP\t")
                || line.startsWith("\tROOMINFO\t")))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * group must be a ContactGroup. contact reaches addEntry only if the group does not hold it yet.
     */
    public void addContactTo(Object group, RosterContact contact)
    {
        ContactGroup contactGroup = (ContactGroup)group;
        if(contactGroup.getAllEntries().indexOf(contact) == -1)
        {
            contactGroup.addEntry(contact);
        }
    }
    
    /**
     * group must be a ContactGroup.
     */
    public void removeContactFrom(Object group, RosterContact contact)
    {
        ContactGroup contactGroup = (ContactGroup)group;
        contactGroup.removeEntry(contact);
    }
    
    /**
     * Opens obj's conversation if needed and shows it, then re-pins the view unless keyScrolling
     * is still set.
     */
    public void setCurrentObject(Object obj)
    {
        ensureConversation(obj);
        // Another conversation drops any manual scroll, as a switch by keys does.
        if(indexOfObject(obj) != selectedIndex)
        {
            keyScrolling = false;
        }
        currentItem = obj;
        selectedIndex = indexOfObject(obj);
        updateScroll();
    }
    
    /**
     * width is the panel width. It is also stored as progress before initLayout hands that value to
     * the chatBar.
     */
    public ChatPanel(int width, int viewHeight, ChatView parent)
    {
        super(0, 20, 0, 0, 0, 0, parent);
        colorScheme = null;
        centerText = true;
        state = width;
        super.progress = state;
        clampLimit();
        this.viewHeight = viewHeight;
        items = new Vector();
        itemLists = new Vector();
        colorScheme = new Account();
        // Must run before any message is added, because it sets the fonts and row heights that
        // addMessage, paint and updateScroll use.
        initLayout(parent);
        // this.parent is set by the superclass constructor from the parent argument.
        wrapWidth = this.parent.getWidth() - 5 - 1 - 2;
    }

    /**
     * Goes to the selected conversation with the own-name text as sender; with no conversation
     * open nothing is added.
     */
    public void addSystemMessage(String message)
    {
        addMessage(null, null, message, null);
    }

    /**
     * Only stores the height; the scroll offset is not recomputed until updateScroll runs again.
     */
    public void setViewHeight(int height)
    {
        viewHeight = height;
    }
    
}
