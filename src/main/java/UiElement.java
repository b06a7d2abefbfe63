/*
 * Keeps one on-screen element for a MIDP lcdui canvas: the byte type picks what paint draws,
 * whether an image (0), a progress bar (1), wrapped and scrollable text (3), a number whose digits
 * roll to a new value (6), a language-code strip (9) or only a clip (10). The create methods build
 * new elements from fixed rectangles, images or font metrics. Each change to position or content
 * calls invalidate, which pushes the affected rectangle into the dirtyRects queue of every
 * overlapping element held in ElementRegistry. render then repaints the whole element when dirty
 * is set, or else each queued rectangle, through paint. update is polled to step the digit roll
 * and text scrolling, based on Toolkit slot flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiElement {
    /**
     * update returns at once unless this is set; setValue and setAnimating are the only shown
     * places that set it.
     */
    public boolean animating;
    /**
     * Handle from Toolkit.createTimer, or -1 when no timer is running; update stops the timer and
     * resets this to -1 when a roll ends.
     */
    public int animHandle;
    /**
     * 0 when no roll is running, then 1 to 7 while one runs; paint raises the old digits by
     * lineHeight*charStep/8 pixels, so 8 steps move them up exactly one line.
     */
    public int charStep;
    /**
     * Digits shown now; update replaces this with targetText once charStep reaches 8.
     */
    public StringBuffer displayText;
    /**
     * Pixel step for one scroll in update; applyText sets it to font height plus line spacing.
     */
    public int lineHeight;
    /**
     * Zero or negative pixel shift applied to every text line; update clamps it between 0 and the
     * amount by which the text is taller than the box.
     */
    public int scrollOffset;
    /**
     * Share of the scrollable distance already passed, 0 to 100, worked out in update.
     */
    public byte scrollPercent;
    public boolean scrollable;
    public StringBuffer targetText;
    public int textId;
    /**
     * Shared by all elements; only those with clipToGlobal set cut their drawing to it, in render
     * and paint.
     */
    public static Rect globalClip;
    public boolean selected;
    public boolean clipToGlobal;

    /**
     * Compared with the depth argument in invalidate: an element in a layer receives the region
     * when depth is greater than its zOrder.
     */
    public byte zOrder;
    /**
     * Layer index of this element; invalidate dirties elements in any layer with a higher index,
     * whatever their zOrder.
     */
    public byte drawDepth;
    public boolean dirty;
    /**
     * Flat queue of left, top, right, bottom shorts with room for 30 rectangles; dirtyCount counts
     * shorts, not rectangles, so it stays a multiple of 4.
     */
    public short[] dirtyRects;
    public short dirtyCount;
    public short imageIndex;
    public short progress;
    public byte style;
    public Rect bounds;
    public String text;

    public boolean visible;
    public byte alignment;
    public int fontId;
    /**
     * Wrapped lines from wrapText, one char array per line without the newline; null until
     * applyText runs.
     */
    public char lines[][];
    /**
     * Codes the shown code tests: 0, 1, 3, 6, 8, 9 and 10; invalidate treats 8 as if 0x38 were
     * passed.
     */
    public byte type; 
    public boolean trackOnAdd;
    public int priority;
    public boolean showScrollArrows;
    /**
     * applyText replaces the first occurrence of replaceFrom with replaceTo, and only when both
     * are non-null.
     */
    public String replaceFrom;
    public String replaceTo;
    public boolean showSelector;
    /**
     * Set by createText when the wrapped text is taller than the requested box height.
     */
    public boolean overflow;

    public UiElement(Rect r) {
        trackOnAdd = false;
        priority = 0;
        lines = null;
        showScrollArrows = true;
        scrollOffset = 0;
        scrollPercent = 0;
        progress = 0;
        scrollable = false;
        animHandle = -1;
        replaceFrom = null;
        replaceTo = null;
        text = null;
        clipToGlobal = false;
        overflow = false;
        
        // bounds is a new Rect built from r, so later offset and moveTo calls do not move the
        // caller's object.
        if (r != null) bounds = new Rect(r);
        else bounds = null;
        imageIndex = -1;
        animating = false;
        selected = false;
        visible = true;
        // A new element starts dirty, so its first render paints it whole instead of waiting for
        // queued rects.
        dirty = true;
        
        // 4 shorts per rectangle times 30 rectangles.
        dirtyRects = new short[4 * 30];
        dirtyCount = 0;
        showSelector = false;
    }
    
    public final void setClipped(boolean clip)
    {
        clipToGlobal = clip;
        // Bounds do not change here, so this one call queues the area the element covers under
        // both clip settings.
        invalidate((byte)0x38);
    }
    
    /**
     * The element is exactly the size of the image at that index and has its top-left at (x, y):
     * an image 20 by 10 placed at (5, 7) gives the Rect (5, 7, 25, 17). The image must already be
     * loaded in ResourceCache.images.
     */
    public final UiElement createImageItem(short x, short y, short image, byte depth)
    {
        UiElement item = new UiElement(new Rect(x, y, x + ResourceCache.images[image].getWidth(), y + ResourceCache.images[image].getHeight()));
        item.type = 0;
        item.zOrder = depth;
        item.imageIndex = image;
    	return item;
    }
    
    
    
    /**
     * style picks the drawing in paint: 0 outlines and fills from the left, 1 fills from the top,
     * 2 writes an on or off label.
     */
    public final UiElement createBar(int x, int y, int w, int h, byte depth, byte s)
    {
        UiElement bar = new UiElement(new Rect(x, y, x + w, y + h));
        bar.type = 1;
        bar.zOrder = depth;
        bar.progress = 0;
        bar.style = s;
    	return bar;
    }
    
    
    
    /**
     * A text box of w by h at (x, y). Example: 5 lines with font height 10 and spacing 2 take 60
     * px, plus the scroll offset; against h = 50 the box is marked as overflowing, and it also
     * scrolls if id is 23 or 24.
     */
    public final UiElement createText(int x, int y, int w, int h, byte depth, int id, int font) {
    	UiElement item = new UiElement(new Rect(x, y, x + w, y + h));
    	item.type = 3;
        item.zOrder = depth;
        item.textId = id;
        item.alignment = 0;
        item.fontId = font;
        
        // An id of -1 means the caller fills the text later; lines is then still null, so such a
        // box is not marked as overflowing.
        if(id != -1) item.applyText(id);
        
        if(id != -1 && item.lines.length * (Toolkit.getFontHeight(font) + Toolkit.fontLineSpacings[font]) + scrollOffset > h) 
        {
            if(id == 24 || id == 23) item.scrollable = true;
            item.overflow = true;
        }
        else item.overflow = false;
        
    	return item;
    }
    
    /**
     * The element takes the image's size and is placed by centerOn against a copy of its old
     * bounds, so the image stays over the same area.
     */
    public final void fitToImage()
    {
        Rect oldbounds = new Rect(bounds);
        
        bounds.setSize(ResourceCache.images[imageIndex].getWidth(), ResourceCache.images[imageIndex].getHeight());
        bounds.centerOn(oldbounds);
    }

    /**
     * The box is exactly one string width wide and one font height tall, placed by centerOn
     * against the other element's bounds; textId -1 makes applyText read the text field.
     */
    public final UiElement createLabel(UiElement relativeTo, byte depth, String s, int font) {
        Rect r = new Rect(0, 0, Toolkit.getStringWidth(s, font), Toolkit.getFontHeight(font));
        r.centerOn(relativeTo.bounds);

        UiElement item = new UiElement(r);
        item.type = 3;
        item.zOrder = depth;
        item.textId = -1;
        item.text = new String(s);
        item.alignment = 0;
        item.fontId = font;

        item.applyText(-1);
        return item;
    }

    public final UiElement createPanel(int y)
    {
        // Panel is 128 px wide and 6 px taller than font 0: a font height of 12 at y = 40 gives
        // top 40 and bottom 58.
        UiElement item = new UiElement(new Rect(0, y, 128, y + 4 + 2 + Toolkit.getFontHeight(0)));
        item.type = 9;
        
        return item;
    }
    
    
    
    /**
     * Both buffers start with the same text, so paint finds no digits to roll until setValue gives
     * a new target.
     */
    public final UiElement createAnimatedText(Rect r, String s, int font)
    {
        Rect r1 = new Rect(0, 0, Toolkit.getStringWidth(s, font), Toolkit.getFontHeight(font));
        // Font 8 gets the same extra width via inflate(5, 0) that setValue gives it, so both keep
        // the box the same.
        if(font == 8) r1.inflate(5, 0);
        r1.moveTo(r);
        
        UiElement item = new UiElement(r1);
        item.type = 6;
        item.targetText = new StringBuffer(s);
        item.displayText = new StringBuffer(s);
        item.charStep = 0;
        item.fontId = font;
        return item;
    }
    
    
    
    /**
     * Replaces the target with the decimal form of v and resizes bounds to fit it, centred
     * horizontally on the old box; for v = 1234 the target is "1234". A roll only starts when none
     * is running; during a roll only the target and box change, and the running roll ends on the
     * new target.
     */
    public final void setValue(int v)
    {
        if(charStep == 0){
            targetText = new StringBuffer("");
            targetText.append(v);
            
            Rect r = new Rect(0, 0, Toolkit.getStringWidth(targetText.toString(), fontId), Toolkit.getFontHeight(fontId));
            r.moveTo(bounds);
            r.centerHorizontally(bounds);
            if(fontId == 8) r.inflate(5, 0);
            
            // Queues the old area before bounds is swapped, and again afterwards, so elements
            // under both the old and the new box repaint.
            invalidate((byte) 0x38);
            bounds = r;
            
            charStep = 1;
            // Starts the timer that update waits on; the roll then ends after 7 flagged updates,
            // at charStep 8.
            animHandle = Toolkit.createTimer(1, 68, true);
            Toolkit.unpauseTimer(animHandle);
            animating = true;
            invalidate((byte) 0x38);
            return;
        }
        targetText = new StringBuffer("");
        targetText.append(v);
        Rect r = new Rect(0, 0, Toolkit.getStringWidth(targetText.toString(), fontId), Toolkit.getFontHeight(fontId));
        r.moveTo(bounds);
        r.centerHorizontally(bounds);
        if(fontId == 8) r.inflate(5, 0);
        invalidate((byte) 0x38);
        bounds = r;
        invalidate((byte) 0x38);
    }
    
    
    
    /**
     * Does nothing unless animating is set; only types 6 and 3 respond here.
     */
    public void update()
    {
        if(!animating) return;
        
        switch(type)
        {
            case 6:
                // Each update that finds slot 68 flagged moves the roll one eighth of a line.
                if(Toolkit.isSlotFlagged(68)) 
                {
                    invalidate((byte) 0x38);
                    charStep++;
                    if(charStep == 8)
                    {
                        charStep = 0;
                        // The two fields now point at the same buffer, so the next roll starts by
                        // assigning a new targetText, as setValue does.
                        displayText = targetText;
                        dirty = true;
                        if(animHandle != -1) {
                            Toolkit.stopTimer(animHandle);
                            animHandle = -1;
                            
                        }
                    }
                }
                break;
                
            case 3:
                // Slot 12 scrolls back toward the first line, stopping at offset 0.
                if(Toolkit.isSlotFlagged(12)) 
                {
                    scrollOffset += lineHeight;
                    if(scrollOffset > 0) scrollOffset = 0;
                    invalidate((byte) 0x38);
                    
                    // Example: 6 lines of 12 px give 72 px of text in a 48 px box, 24 px of
                    // travel; an offset of -12 gives 12 * 100 / 24 = 50 percent.
                    if(scrollOffset == 0) scrollPercent = 0;
                    else scrollPercent = (byte) ((-scrollOffset * 100) / ((lines.length * (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId])) - bounds.height()));
                                        
                }
                
                // Slot 13 scrolls toward the last line; the clamp stops once the bottom of the
                // last line meets the bottom of the box, which in the example above is offset -24.
                if(Toolkit.isSlotFlagged(13)) 
                {
                    scrollOffset -= lineHeight;
                    if((lines.length * (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId])) + scrollOffset < bounds.height()) scrollOffset =  bounds.height() - (lines.length * (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId]));
                    invalidate((byte) 0x38);
                    
                    if(scrollOffset == 0) scrollPercent = 0;
                    else scrollPercent = (byte) ((-scrollOffset * 100) / ((lines.length * (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId])) - bounds.height()));
                }
                break;
        }
    }
    
    
    
    /**
     * The old area is queued with 0x38, but the new one with this element's own zOrder, so at the
     * new position invalidate's depth test decides which layered elements repaint.
     */
    public final void moveBy(int dx, int dy) {
        invalidate((byte) 0x38);
        bounds.offset(dx, dy);
        dirty = true;
        invalidate(zOrder);
    }

    
    
    public final void moveTo(int dx, int dy) {
        invalidate((byte) 0x38);
        bounds.moveTo(dx, dy);
        dirty = true;
        invalidate(zOrder);
    } 
    
    
    /**
     * Only the old area is queued; the element itself repaints whole, but elements under its new
     * position get no region from this call.
     */
    public final void moveSilently(int dx, int dy) {
        
        invalidate((byte) 0x38);
        bounds.offset(dx, dy);
        dirty = true;
        
    }
    
    
    
    public void setAnimating(boolean animating) {
        this.animating = animating;
    }
    
    
    
    /**
     * Calls that leave the flag unchanged do nothing. Showing only marks this element for a full
     * paint; hiding queues its area first, while still visible, so elements beneath can redraw
     * what it covered.
     */
    public final void setVisible(boolean visible) {
        if (visible) {
            if (!this.visible) {
                dirty = true;
                this.visible = true;
            }
        } else if (this.visible) {
            invalidate((byte) 0x38);
            this.visible = false;
        }
    }
    
    
    
    /**
     * priority feeds the over-1000 test in invalidate. drawDepth selects which layers
     * receive its regions.
     */
    public final void setDepth(int newPriority, int layer) {
        priority = newPriority;
        drawDepth = (byte) layer;
        // Runs after the fields change, so the depth test in invalidate already uses the new
        // priority and layer.
        invalidate((byte) 0x38);
    }
    
    
    
    /**
     * The new bounds keep the old top-left and take the new image's size; invalidate runs before
     * the swap, so the old area is what gets queued.
     */
    public final void setImage(int i) {
        imageIndex = (short) i;
        Image image = ResourceCache.images[i];
        Rect r = new Rect(0, 0, image.getWidth(), image.getHeight());
        r.moveTo(bounds);
        
        dirty = true;
        invalidate((byte) 0x38);
        bounds = new Rect(r);
    }
    
    
    
    public final void setTextId(int id)
    {
        textId = id;
        // wrapText only fills lines when the array is non-null, so it must be cleared for
        // applyText's counting pass.
        lines = null;
        applyText(id);
        // Example: a 50 px box with 12 px lines fits 4 whole lines, so 5 lines make it scrollable;
        // nothing here clears the flag when fewer lines follow.
        if(bounds.height()/(Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId]) < lines.length) scrollable = true;
        invalidate((byte) 0x38);
        dirty = true;
    }
    
    
    
    /**
     * Same steps as setTextId, but wraps the given string through textId -1 instead of a table
     * entry.
     */
    public void setText(String ref)
    {
        textId = -1;
        lines = null;
        text = ref;
        applyText(textId);
        if(bounds.height()/(Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId]) < lines.length) scrollable = true;
        invalidate((byte) 0x38);
        dirty = true;
    }
    
    
    
    /**
     * A pending font from ResourceCache overrides fontId before anything is measured. Text with no
     * space, or only one space at its very end, is sized to one line of exactly its width; other
     * text takes ResourceCache.pendingBounds when it is set and otherwise keeps its box. The text
     * is then wrapped into lines.
     */
    public final void applyText(int id) {
        
        if(ResourceCache.pendingFont != -1) fontId = ResourceCache.pendingFont;
        if(id != -1? ResourceCache.hasNoSpaces(id) : (text.indexOf(" ") == -1 || text.indexOf(" ") == text.length() - 1))
            bounds = new Rect(bounds.left, bounds.top, bounds.left + Toolkit.getStringWidth(id != -1? new String(ResourceCache.textStrings[id]) : text, fontId), bounds.top + (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId]));
        else 
        {
            if(ResourceCache.pendingBounds != null)
                bounds = new Rect(ResourceCache.pendingBounds);
        }
        
        if(replaceFrom != null && replaceTo != null)
        {
            if(id != -1) text = ResourceCache.getText(id);
            // replaceFrom must occur in the text: when indexOf returns -1, substring throws
            // StringIndexOutOfBoundsException.
            text = text.substring(0, text.indexOf(replaceFrom)).concat(replaceTo).concat(text.substring(text.indexOf(replaceFrom) + replaceFrom.length()));
            // From here id is -1, so wrapText reads the substituted text field and not the table
            // entry.
            id = -1;
        }
        
        // first pass counts the lines, second pass fills them
        lines = new char[wrapText(id)][];
        wrapText(id);
        
        // With 2 or more lines, a box taller than the text shrinks to it and keeps its top-left: 3
        // lines of 12 px in a 50 px box leave a 36 px box.
        if(lines.length >= 2)
        {
            Rect r = new Rect(bounds);
            if((lines.length * (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId])) < bounds.height())
            {
                bounds.setSize(bounds.width(), (lines.length * (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId])));
                bounds.moveTo(r);
            }
        }
        // The same line height that update uses as one scroll step.
        lineHeight = Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId];
    }
    
    
    
    /**
     * The value is cast to short and then clamped to 0 to 100: 150 becomes 100 and -5 becomes 0.
     */
    public final void setProgress(int p) {
        progress = (short) p;
        if (progress > 100) {
            progress = 100;
        }
        if (progress < 0) {
            progress = 0;
        }
        invalidate((byte) 0x38);
    }
    
    
    
    /**
     * Greedy pixel-width wrap that returns the line count, and also stores the lines when lines is
     * already allocated. lineWidth adds each char's width plus Toolkit.charGap; lastSpace holds
     * the last space index and savepoint the start of the current piece. On overflow the line is
     * cut back to its last space and the loop resumes just after lastSpace, since the for step
     * adds one.
     */
    private final int wrapText(int id)
    {
        String s;
        int n;
        if(id != -1)
        {
            n = ResourceCache.textStrings[id].length;
            s = new String(ResourceCache.textStrings[id]);
        }
        else 
        {
            n = text.length();
            s = new String(text);
        }
        
        int maxwidth = bounds.width();
        int nlines = 0;
        int index = 0;
        int savepoint = -1;
        int lastSpace = -1;
        int lineWidth = 0;
        
        char c;
        char[] currentline = new char[maxwidth]; // sized by the line width in pixels
        
        for(int i = 0; i < n; i++)
        {
            c = s.charAt(i);
            currentline[index++] = c;
            
            // The newline is not kept: the stored line has index - 1 chars. A line that grew past
            // the width before its newline is split at its last space into two lines, and the
            // counting pass also counts 2 for it.
            if(c == '\n')
            {
                if(lines != null) {
                    if(lineWidth > maxwidth) {
                        
                        int j = index - 1;
                        while(j > 0 && currentline[j] != ' ') j--;
                        
                        lines[nlines] = new char[j];
                        for(int m = 0; m < j; m++)
                        {
                            lines[nlines][m] = currentline[m]; 
                        }
                        nlines++;
                        
                        lines[nlines] = new char[index - j - 2];
                        for(int m = j + 1; m < index - 1; m++)
                        {
                            lines[nlines][m - j - 1] = currentline[m]; 
                        }
                    }
                    else {
                        lines[nlines] = new char[index - 1];
                        for(int j = 0; j < index - 1; j++)
                        {
                            lines[nlines][j] = currentline[j]; 
                        }
                    }
                }
                else
                {
                    if(lineWidth > maxwidth) nlines++;
                }
                
                nlines++;
                index = 0;
                lineWidth = 0;
                savepoint = i;
                continue;
            }
            
            if(c == ' ')
            {
                // A space that lands exactly on the width ends the line, and the space is kept as
                // its last char.
                if(lineWidth == maxwidth)
                {
                    if(lines != null) {
                        lines[nlines] = new char[index];
                        for(int j = 0; j < index; j++)
                        {
                            lines[nlines][j] = currentline[j]; 
                        }
                    }
                    
                    nlines++;
                    index = 0;
                    lineWidth = 0;
                }
                else
                {
                    if(lineWidth > maxwidth)
                    {
                        if(lines != null){
                            // Backs up past the space just stored and the char before it, then
                            // scans back to the previous space, so the stored line ends before
                            // that space.
                            index -= 2;
                            while(index >= 0 && currentline[index] != ' ') index--;
                            lines[nlines] = new char[index];
                            for(int j = 0; j < index; j++)
                            {
                                lines[nlines][j] = currentline[j]; 
                            }
                        }
                        nlines++;
                        index = 0;
                        lineWidth = 0;
                        i = lastSpace;
                    } 
                    else 
                    {
                        lineWidth += Toolkit.getCharWidth(c, fontId);
                    }
                }
                // lastSpace always holds the index of the last space seen, and is the restart point
                // after a wrap.
                lastSpace = i;
                continue;
            }
            
            // A non-space char once the width is reached: the line is cut at the last space in the
            // buffer, or replaced by an "!ERROR:" marker line with the id when the buffer has no
            // space.
            if(lineWidth >= maxwidth)
            {
                if(lines != null){
                    index--;
                    while(index >= 0 && currentline[index] != ' ') index--;
                    if(index != -1)
                    {
                        lines[nlines] = new char[index];
                        for(int j = 0; j < index; j++)
                        {
                            lines[nlines][j] = currentline[j]; 
                        }
                    }
                    else
                    {
                        lines[nlines] = ("!ERROR:" + id + "!").toCharArray();
                    }
                }
                nlines++;
                
                i = lastSpace;
                lineWidth = 0;
                
                // a single word wider than the line: skip to the next break
                if(lastSpace < savepoint)
                {
                    i = s.indexOf(' ',savepoint);
                    
                    // The next place to resume is the next space after savepoint, or the next
                    // newline when no space follows or the newline comes first; when neither
                    // exists, the rest of the text is dropped and the count so far is returned.
                    if(i == -1 || (i > s.indexOf('\n',savepoint+1) && s.indexOf('\n',savepoint+1) != -1)) i = s.indexOf('\n',savepoint+1);
                    if(i == -1) return nlines;
                }
                
                savepoint = lastSpace + 1;
                index = 0;
                continue;
            }
            
            // No gap is added after the final char or after an underscore.
            lineWidth += Toolkit.getCharWidth(c, fontId) + ((i != n - 1 && c != '_')? Toolkit.charGap : 0);
        }
        
        // Chars left after the loop form the last line, which has no newline.
        if(index > 0) {
            nlines++;
            if(lines != null) {
                lines[nlines - 1] = new char[index];
                for(int i = 0; i < index; i++)
                {
                    lines[nlines - 1][i] = currentline[i];
                }
            }
        }
        
        return nlines;
    }
    
    
    
    /**
     * Marks this element dirty and queues its rectangle on every overlapping element. Text of type
     * 3 with alignment 1 is drawn from left minus half the width, so the rectangle is shifted the
     * same way; scrollable text is grown by resizeBy to take in the arrow column. A layered
     * element is hit when its layer is above drawDepth, depth beats its zOrder, or priority is
     * over 1000; elements in ElementRegistry.elements are hit by overlap alone.
     */
    public final void invalidate(byte depth) {
        dirty = true;
        Rect r = new Rect(bounds);
        Rect r1 = new Rect(0, 0, 0, 0);
        
        if(type == 3 && alignment == 1) {
            r.offset(-(bounds.width() >> 1), 0);
        }
        
        if(scrollable) {
            r.resizeBy(ResourceCache.images[99].getWidth() + 1, Toolkit.fontOffsets[fontId]);
        }
        
        if(type == 8) depth = 0x38;
        
        for (int i = 0; i < Toolkit.groupCount; i++) {
            for (int j = 0; j < ElementRegistry.layerCounts[i]; j++) {
                
                UiElement dr = ElementRegistry.layers[i][j];
                if (dr != null) {
                    
                    r1.set(dr.bounds);

                    if(dr.type == 3 && dr.alignment == 1) {
                        r1.offset(-(r1.width()/2), 0);
                    }
                    
                    // Only elements that overlap get the region, and each one drops it when it
                    // already holds a rect covering it.
                    if ((i > drawDepth || depth > dr.zOrder || priority > 1000) && r1.intersects(r))
                    {
                        dr.addDirtyRect(r);
                    }
                }
            }
        }

        for (int i = 0; i < ElementRegistry.elementCount; i++) {
            UiElement dr = ElementRegistry.elements[i];

            r1.set(dr.bounds);

            if(dr.type == 3 && dr.alignment == 1) {
                r1.offset(-(r1.width() / 2), 0);
            }

            if (r1.intersects(r)) {
                dr.addDirtyRect(r);
            }
        }
        // Tells the registry that at least one element now needs a render.
        ElementRegistry.dirty = true;
    }
    
    
    
    /**
     * With r null, the clip is the element's bounds, and an element wholly outside an active
     * globalClip clears dirty and draws nothing. With r given, the clip is r cut by the bounds
     * and, when clipToGlobal is set, by globalClip. Text (3) and progress bars (1) instead set
     * their own clip.
     */
    public final void paint(Graphics g, Rect r) {
        byte edges;

            switch (this.type) {
                // Type 10 only sets the clip and draws nothing.
                case 10:
                    if (r == null) {
                        Rect r1 = new Rect(bounds);

                        if (globalClip != null && clipToGlobal && !r1.intersects(globalClip)) {
                            dirty = false;
                            return;
                        } else {
                            g.setClip(r1.left, r1.top, r1.width(), r1.height());
                        }
                    } else {
                        g.setClip(r.left, r.top, r.width(), r.height());
                        g.clipRect(bounds.left, bounds.top, bounds.width(), bounds.height());

                        if (globalClip != null && clipToGlobal) {
                            g.clipRect(globalClip.left, globalClip.top, globalClip.width(), globalClip.height());
                        }
                    }
                    break;

                case 9:
                    if (r == null) {
                        Rect r1 = new Rect(bounds);

                        if (globalClip != null && clipToGlobal && !r1.intersects(globalClip)) {
                            dirty = false;
                            return;
                        } else {
                            g.setClip(r1.left, r1.top, r1.width(), r1.height());
                        }
                    } else {
                        g.setClip(r.left, r.top, r.width(), r.height());
                        g.clipRect(bounds.left, bounds.top, bounds.width(), bounds.height());

                        if (globalClip != null && clipToGlobal) {
                            g.clipRect(globalClip.left, globalClip.top, globalClip.width(), globalClip.height());
                        }
                    }
                    
                    // The selector box is 24 px wide and centred on the panel width, measured from
                    // x = 0, not from bounds.left.
                    if(showSelector)
                    {
                        g.setColor(0xffff);
                        g.fillRoundRect((bounds.width() - 24)/2, bounds.top + 2, 24, bounds.height() - 2, 3, 3);
                    }
                    
                    Toolkit.drawString(Toolkit.languageCodes[Toolkit.languageIndex], (bounds.width() - Toolkit.getStringWidth(Toolkit.languageCodes[Toolkit.languageIndex], 0))/2, bounds.top + (bounds.height() - Toolkit.getFontHeight(0))/2, g, 0);
                    
                    if(showSelector)
                    {
                        int offx = (bounds.width() + 24)/2 + 5;
                        // Half the codes are drawn on each side, cycling: with 5 codes and index
                        // 0, codes 1 and 2 go to the right and 4 and 3 to the left, each 5 px from
                        // the one before.
                        for(int i = 0; i < Toolkit.languageCodes.length / 2; i++)
                        {
                            int indx = (Toolkit.languageIndex + i + 1) % Toolkit.languageCodes.length;
                            Toolkit.drawString(Toolkit.languageCodes[indx], offx, bounds.top + (bounds.height() - Toolkit.getFontHeight(1))/2, g, 1);
                            offx += Toolkit.getStringWidth(Toolkit.languageCodes[indx], 1) + 5;
                        }
                        
                        offx = (bounds.width() - 24)/2 - 5;
                        
                        for(int i = 0; i < Toolkit.languageCodes.length / 2; i++)
                        {
                            int indx = (Toolkit.languageIndex - i - 1);
                            while(indx < 0) indx += Toolkit.languageCodes.length;
                            Toolkit.drawString(Toolkit.languageCodes[indx], offx-Toolkit.getStringWidth(Toolkit.languageCodes[indx], 1), bounds.top + (bounds.height() - Toolkit.getFontHeight(1))/2, g, 1);
                            offx -= Toolkit.getStringWidth(Toolkit.languageCodes[indx], 1) + 5;
                        }
                    }
                    break;

                case 6:
                    int lineHeight = Toolkit.getFontHeight(fontId);

                    // The clip is one line tall, so digits rising out of it or waiting below it
                    // stay hidden.
                    g.setClip(bounds.left, bounds.top, bounds.width(), lineHeight);
                    // Each digit cell is the width of '8' in font 8 plus 1 px, and digits are
                    // right-aligned to bounds.right.
                    int digitWidth = Toolkit.getCharWidth('8', 8);

                    int commonPrefixLength = 0;
                    int displayLength = displayText.length();
                    
                    // A leading run shared by old and new text stays still; when the lengths
                    // differ no run is shared and every digit rolls.
                    if (charStep != 0 && ((targetText.length() == displayLength))) {
                        
                        while (commonPrefixLength < displayLength && targetText.charAt(commonPrefixLength) == displayText.charAt(commonPrefixLength)) {
                            commonPrefixLength++;
                        }
                    }

                    int charCount = commonPrefixLength;
                    for (int i = 0; i < charCount; i++) {
                        Toolkit.drawChar(displayText.charAt(i), bounds.right - (displayLength - i) * (digitWidth + 1), bounds.top, g, this.fontId);
                    }

                    for (int i = charCount; i < displayLength; i++) {
                        // Old digits rise by lineHeight*charStep/8: a 16 px line at charStep 4
                        // lifts them 8 px, while the new digit, drawn one line lower, rises into
                        // view.
                        Toolkit.drawChar(displayText.charAt(i), bounds.right - (displayLength - i) * (digitWidth + 1), bounds.top - (lineHeight * charStep >> 3), g, this.fontId);
                        if (charStep > 0 && i < targetText.length()) {
                            Toolkit.drawChar(targetText.charAt(i), bounds.right - (displayLength - i) * (digitWidth + 1), lineHeight + bounds.top - (lineHeight * charStep >> 3), g, this.fontId);
                        }
                    }
                    break;

                case 3:
                    // Text element
                    int xPos = 0;

                    if (alignment == 1) {
                        xPos = -(bounds.width() >> 1);
                    }
                    
                    g.setClip(r.left, r.top, r.width(), r.height());
                    
                    // bit 0: top edge not shown, bit 1: bottom edge not shown
                    edges = 0x03;
                    for(int j = 0; j < lines.length; j++)
                    {
                        // Lines whose top falls above the box or below its bottom, after the
                        // scroll offset, are skipped.
                        if(j * (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId]) + scrollOffset > bounds.height()) continue;
                        if(j * (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId]) + scrollOffset < 0) continue;
                        
                        // Alignment 2 centres each line in the box; alignment 1 shifts every line
                        // left by half the box width.
                        if(alignment == 2) xPos = (bounds.right - bounds.left - Toolkit.getStringWidth(new String(lines[j]), fontId)) / 2;
                        Toolkit.drawString(new String(lines[j]), bounds.left + xPos, bounds.top + j * (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId]) + scrollOffset , g, fontId);
                        
                        if(j == 0) edges ^= 0x01;
                        // The down flag clears only when the last line's bottom fits in the box; a
                        // flag left set draws that arrow.
                        if(j == lines.length - 1) if((j+1) * (Toolkit.getFontHeight(fontId) + Toolkit.fontLineSpacings[fontId]) + scrollOffset <= bounds.height()) edges ^= 0x02;
                    }
                    
                    if(showScrollArrows && scrollable) {
                        Image upArrow = ResourceCache.images[99];
                        Image downArrow = ResourceCache.images[100];
                        // Arrows sit at the right edge, 4 px above and below the box's middle, in
                        // a clip as wide as the up arrow image.
                        g.setClip(bounds.right - 5 + 1, bounds.top, upArrow.getWidth(), bounds.height());
                        if((edges & 0x01) != 0) g.drawImage(upArrow, bounds.right - 5 + 1, bounds.top + (bounds.height() >> 1) - upArrow.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
                        if((edges & 0x02) != 0) g.drawImage(downArrow, bounds.right - 5 + 1, bounds.top + (bounds.height() >> 1) + 4, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    break;

                case 1:
                    // Progress bar
                    switch(style) {
                        case 0:
                            g.setClip(bounds.left, bounds.top, bounds.width() + 1, bounds.height() + 1);
                            g.setColor(0xffff);
                            g.drawRect(bounds.left, bounds.top, bounds.width(), bounds.height());// Outer border
                            g.setColor(0xffff);
                            // The fill leaves a 2 px border: a 103 px wide bar at progress 50
                            // fills 50 px.
                            g.fillRect(bounds.left + 2, bounds.top + 2, ((bounds.width() - 3) * progress) / 100, bounds.height() - 3);
                            break;
                            
                        case 1:
                            g.setClip(bounds.left, bounds.top, bounds.width() + 1, bounds.height() + 1);
                            g.setColor(0x262951);
                            g.fillRect(bounds.left, bounds.top + 2, bounds.width(), bounds.height() - 4);
                            g.setColor(0xffff);
                            // Fills down from 2 px below the top: a 44 px bar at progress 25 fills
                            // 10 px over the 0x262951 background.
                            g.fillRect(bounds.left, bounds.top + 2, bounds.width(), ((bounds.height() - 4)* progress)/100);
                           break;
                           
                        case 2:
                            // Style 2 draws a label instead of a bar, with a clip widened by 20 px
                            // on each side so the text may extend past the bounds. The label
                            // wording depends on Toolkit.languageIndex, and the off label is used
                            // only when progress is 0.
                            g.setClip(bounds.left - 20, bounds.top, bounds.width() + 40, bounds.height() + 1);
                            // Any progress other than 0 shows the on label.
                            if(progress == 0) {
                                String s;
                                if(Toolkit.languageIndex == 0) s = "OFF";
                                else s = "DESACT.";
                                Toolkit.drawString(s, bounds.left + (bounds.width() - Toolkit.getStringWidth(s, 0))/2, bounds.top + bounds.height() - Toolkit.getFontHeight(0), g, 0);
                            }
                            else{
                                String s;
                                if(Toolkit.languageIndex == 0) s = "ON";
                                else s = "ACT.";
                                Toolkit.drawString(s, bounds.left + (bounds.width() - Toolkit.getStringWidth(s, 0))/2, bounds.top + bounds.height() - Toolkit.getFontHeight(0), g, 0);
                            }
                            break;
                            
                    }
                    break;

                case 0:
                    // Image
                    if(r == null)
                    {
                        Rect r1 = new Rect(bounds);
                        
                        if (globalClip != null && clipToGlobal && !r1.intersects(globalClip)) {
                            dirty = false;
                            return;
                        } else {
                            g.setClip(r1.left, r1.top, r1.width(), r1.height());
                        }
                    }
                    else {
                        g.setClip(r.left, r.top, r.width(), r.height());
                        g.clipRect(bounds.left, bounds.top, bounds.width(), bounds.height());

                        if (globalClip != null && clipToGlobal) {
                            g.clipRect(globalClip.left, globalClip.top, globalClip.width(), globalClip.height());
                        }
                    }

                    if (ResourceCache.images[this.imageIndex] == null) {
                        System.out.println("Imagine nula: " + this.imageIndex);
                    }

                    // Drawn at the top-left of bounds; the check above only logs, and the draw
                    // still runs.
                    g.drawImage(ResourceCache.images[this.imageIndex],
                            this.bounds.left,
                            this.bounds.top,
                            Graphics.TOP | Graphics.LEFT);
                    break;
            }
    }
    
    
    
    /**
     * Queues the area only when the flag actually changes, so repeated calls cost nothing.
     */
    public final void setShowSelector(boolean showSelector) {
        if (this.showSelector != showSelector) {
            invalidate((byte) 0x38);
            this.showSelector = showSelector;
        }
    }
    
    
    public void render(Graphics g) { // redraws the whole element when dirty, otherwise only its queued dirty rects

        if (!visible) {
            return;
        }
        
        // Same half-width shift for centred text as in invalidate, so the clip matches where paint
        // draws.
        Rect r = new Rect(bounds);
       
        if(type == 3 && alignment == 1) {
            r.offset(-(bounds.width() >> 1), 0);
        }
        
        // A dirty element repaints whole, so any queued rects are dropped by the reset after it.
        if (dirty) {
            if (clipToGlobal && globalClip != null) {
                r.intersect(globalClip);
            }
            paint(g, r);
        }
        else
        {
            // Takes queued rects from the end of the queue, each cut to the bounds and globalClip,
            // and paints once per rect.
            while (dirtyCount > 0) {
                
                r.set(bounds);
                
                if(type == 3 && alignment == 1) {
                        r.offset(-(bounds.width() >> 1), 0);
                }
                
                // The four shorts are read in the left, top, right, bottom order that addDirtyRect
                // stores them.
                r.intersect(new Rect(dirtyRects[dirtyCount - 4], dirtyRects[dirtyCount - 3], dirtyRects[dirtyCount - 2], dirtyRects[dirtyCount - 1]));

                if (clipToGlobal && globalClip != null) {
                    r.intersect(globalClip);
                }
                
                paint(g, r);
                dirtyCount -= 4;
            }
        }
        // Leaves the queue empty and the element clean whichever branch ran.
        dirtyCount = 0;
        dirty = false;
    }
    
    
    
    /**
     * Stores a region to repaint on the next render. When a stored rect already covers the new
     * one, it returns early; when the new one covers a stored rect, it overwrites that slot and
     * stops. When no room is left for 4 more shorts, dirtyCount steps back one rect, so the newest
     * overwrites the last: with 116 shorts used, 116 + 4 = 120 reaches the length, so slot 112 is
     * reused and at most 29 rects are held.
     */
    public void addDirtyRect(Rect r) {
        short left = (short) r.left;
        short top = (short) r.top;
        short right = (short) r.right;
        short bottom = (short) r.bottom;

        // Check for overlaps with existing rects
        for (int i = 0; i < dirtyCount; i += 4) {
            if (Rect.contains(dirtyRects[i], dirtyRects[i + 1], dirtyRects[i + 2], dirtyRects[i + 3],
                    left, top, right, bottom)) {
                return; // Already covered
            }
            if (Rect.contains(left, top, right, bottom,
                    dirtyRects[i], dirtyRects[i + 1], dirtyRects[i + 2], dirtyRects[i + 3])) {
                // Replace the existing rect with the new one
                dirtyRects[i] = (short) r.left;
                dirtyRects[i + 1] = (short) r.top;
                dirtyRects[i + 2] = (short) r.right;
                dirtyRects[i + 3] = (short) r.bottom;
                return;
            }
        }
        if (dirtyCount + 4 >= dirtyRects.length) {
            dirtyCount -= 4;
        }
        this.dirtyRects[dirtyCount++] = (short) r.left;
        this.dirtyRects[dirtyCount++] = (short) r.top;
        this.dirtyRects[dirtyCount++] = (short) r.right;
        this.dirtyRects[dirtyCount++] = (short) r.bottom;
    }

}
