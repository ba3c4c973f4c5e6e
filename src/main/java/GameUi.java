/*
 * A static UI toolkit for a MIDP game. It holds a bitmap font drawn from one sprite sheet, a
 * scrolling text viewer laid out from a marked-up resource, a carousel menu driven by a byte
 * table, a pop-up list panel that grows and shrinks, a progress bar, and a RecordStore-backed byte
 * buffer with packing helpers. All state lives in static fields, so only one view of each kind can
 * be active, and initialize must run first: resource loading goes through host, and every width or
 * draw call needs the glyph metrics it loads. Each run method is a blocking loop that polls
 * keyCode, which the onKey and post methods write, asks host to repaint, and paces itself with
 * recordFrameStart and throttleFrame. The paint methods both draw the current state and advance
 * the animations, so animation speed follows the repaint rate. Save data is pushed onto
 * recordBuffer with appendBytes and popped back from its end by the read methods.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUi
{
    /**
     * Set by initialize. loadResource finds resources through its class, and the loops call its
     * repaintNow, its playSound and its sound fields.
     */
    public static GameScreen host=null;
    /**
     * keyCode is the one key slot shared by all views. The onKey and post methods write it, the
     * run loops read it and set it back to 0, and 0 means no key. fontHeight is the height of the
     * '?' glyph, set when the metrics load.
     */
    public static int fontHeight,fontHalfHeight,keyCode;
    public static int screenWidth,screenHeight;
    /**
     * runTextView sets keyHandled after each pass over keyCode. The mark methods then clear
     * keyCode if that pass has happened; otherwise they set keyPending so the next pass clears it,
     * which lets a key marked between passes still act once.
     */
    public static boolean keyHandled,keyPending;
    /**
     * lastFrameStart is stamped at the top of each loop pass by recordFrameStart and measured
     * against by throttleFrame and by the text view's step delay.
     */
    public static long lastFrameStart,currentTime;
    public static Image background;
    public static boolean scrolling;
    /**
     * atEnd is set by paintTextView once the page's last line has been drawn, and it blocks
     * further downward steps. scrollbarHidden suppresses the arrows and the thumb.
     */
    public static boolean atEnd,scrollbarHidden;
    /**
     * True while an auto-scroll runs; onKey and markKeyPending then ignore input.
     */
    public static boolean busy;
    /**
     * Three flags, created afresh by each setupTextView and set by the key sequence in onKey.
     */
    public static boolean[] unlocked;
    /**
     * lastKeyTime times the onKey sequence; lastDrawTime is the time of the last paint made with
     * no slide in progress.
     */
    public static long lastKeyTime,lastDrawTime;
    /**
     * 0 is idle, 1 follows '#', and 10 to 12 wait for the final key, with cheatState-10 as the
     * index into unlocked.
     */
    public static byte cheatState;
    /**
     * The view rectangle includes the title bar and the footer; the text rectangle is the inner
     * body, inset by the paddings.
     */
    public static int viewX,viewY,viewWidth,viewHeight,textX,textY,textWidth,textHeight;
    public static int halfViewWidth,halfTextWidth,thumbSize,trackHeight;
    public static int accentColor,bgColor,barColor;
    public static int currentLine,topLine,pageIndex,pageSize,lastVisibleLine;
    /**
     * scrollOffset is the pixel shift still left in the current line slide, and scrollStep is
     * added to it on each paint until it reaches 0. scrollSpeed divides the step size.
     */
    public static int scrollOffset,scrollStep,scrollSpeed=1;
    /**
     * lineTable has maxLines records of lineRecordSize ints each, and pageTable has maxPages
     * slots, of which layoutText fills only the first.
     */
    public static int maxLines=100,lineRecordSize=7,maxPages=4;
    public static char[] textChars;
    public static int[][] lineTable,pageTable;
    /**
     * Set by setupTextView: the side paddings, the title and footer heights, and the offset that
     * centres a whole number of lines in the body.
     */
    public static int leftPadding,rightPadding,titleBarHeight,footerHeight,firstLineOffset;
    public static Image fontImage;
    /**
     * Six metric rows, indexed by glyph: [0] and [1] the cell's position in fontImage, [2] width,
     * [3] height, [4] and [5] the x and y draw offsets, as drawChar uses them.
     */
    private static byte[][] glyphMetrics;
    /**
     * charSpacing is added to every glyph's advance and lineSpacing separates lines, so one line
     * pitch is fontHeight+lineSpacing.
     */
    private static int charSpacing=1,lineSpacing=3;
    /**
     * Stays true until paintMenu has finished the logo screen and the drop image's fall.
     */
    public static boolean splashActive=true;
    /**
     * currentMenu is the table row of the shown menu, selectedItem is the item position within it,
     * and previousItem is the item sliding out.
     */
    public static byte currentMenu,selectedItem,previousItem;
    /**
     * splashY is the drop image's y during its fall and splashStep is its move per paint;
     * splashStep is 0 once the image has landed.
     */
    public static int menuX,menuY,menuWidth,menuHeight,halfMenuWidth,splashY=0,splashStep=15;
    /**
     * A label slide lasts slideFrames paints of slideStep pixels each and covers slideDistance;
     * slideDivisor sets the number of frames.
     */
    public static int slideFrames,slideStep,slideDivisor=3,slideDistance;
    public static int textColor,disabledTextColor,menuBgColor;
    public static Image logoImage,barImage,dropImage,leftArrow,rightArrow;
    /**
     * Cycles from 0 to 90 in steps of 10 per paint. The arrows sit one pixel inward while it is
     * below 50, so they shift every five paints.
     */
    public static byte animPhase;
    public static byte labelMarginY=5;
    /**
     * Menu rows hold [1] the title label or -1, [2] the item count, [3] the remembered selection,
     * and from [4] the entry rows. An entry row starts with its type: 1 is an action with [1]
     * label and [2] enabled; 2 is a toggle with [1] option count, [2] current option, [3] enabled
     * and, from [4], one label per option; 3 is a submenu with [1] label, [2] target menu row and
     * [3] enabled.
     */
    public static byte [][] menuTable=null;
    public static String [] menuLabels=null;
    /**
     * Growth of the panel per paint on each axis: positive while opening, negative while closing,
     * and 0 on both axes once settled.
     */
    public static int panelDx=4,panelDy=4;
    /**
     * The target rectangle is where a close ends, anim is the rectangle being drawn, and base is
     * the full panel from setupPanel.
     */
    public static int panelTargetX,panelTargetY,panelTargetWidth,panelTargetHeight;
    public static int animX,animY,animWidth,animHeight;
    public static int baseX,baseY,baseWidth,baseHeight,panelColor,selectionColor,panelBorderColor;
    /**
     * Only element 0 is ever written.
     */
    public static int[] itemTextColors=null;
    public static int pendingDraws=2,maxDraws=2;
    /**
     * rowHeight spaces the rows and selectedRow is the highlighted one. The highlight slides over
     * rowScrollFrames paints at rowScrollSpeed pixels, and the sign of the speed gives the
     * direction.
     */
    public static int rowLabelX,rowHeight,selectedRow,rowScrollSpeed,rowScrollFrames,rowScrollDelay=1;
    /**
     * panelClosing makes runPanelSelect return -1; panelRepaint keeps its loop repainting.
     */
    public static boolean panelClosing,panelRepaint;
    public static Image panelBackground=null;
    public static String[] panelItems =null;
    /**
     * A progressTotal of 0 turns the bar off, leaving only the label.
     */
    public static long progressTotal=0,progressElapsed=0;
    public static int progressFillColor,progressBgColor;
    public static int progressX,progressY,progressWidth,progressHeight;
    /**
     * progressFilled is the bar's current filled length in pixels, along its height or its width.
     */
    public static int progressFilled,progressHalfHeight,progressHalfWidth;
    public static Image progressBackground=null,progressFrame=null;
    public static Image progressCursor=null,progressFill=null;
    public static String progressLabel=null;
    /**
     * While set, the next paint redraws the full-screen background and the cursor.
     */
    public static boolean progressDirty=true;
    /**
     * Copied in setupProgress: [0] selects a vertical bar and [1] an image fill.
     */
    public static boolean[] progressFlags=null;
    public static byte progressLabelOffset=5;
    /**
     * Used as a stack: appendBytes writes at recordPos and moves it up, and the read methods move
     * it down and return the bytes they pass over.
     */
    public static byte [] recordBuffer;
    public static int recordPos=0;

    /**
     * Must run before any other member, because loadResource looks up resources through host's
     * class and the font metrics loaded here feed every width and draw call.
     */
    public static void initialize(GameScreen h, int width, int height)
    {
        host=h;
        screenWidth=width;
        screenHeight=height;
        ensureAssets();
    }

    private static int abs(int i)
    {
        return i<0?-i:i;
    }

    /**
     * Each asset loads only while its field is null, so repeated calls load nothing again; a
     * failed image load leaves fontImage null, and the next call tries again.
     */
    public static void ensureAssets()
    {
        if(glyphMetrics==null)
            loadGlyphMetrics();
        if(fontImage==null)
            loadFontImage();
    }

    /**
     * Reads 600 bytes, six per glyph for 100 glyphs, from the resource that loadResource builds
     * from the name. The array has two more columns than are filled.
     */
    private static void loadGlyphMetrics()
    {
        int i;
        byte[] bytes=loadResource("cf",600);

        glyphMetrics=new byte[6][102];

        i=0;

        // six metric bytes per glyph, stored glyph by glyph
        for(int j=0;j<100;j++)
            for(int k=0;k<6;k++)
                glyphMetrics[k][j]=bytes[i++];

        // '?' is code 63, which glyphIndex turns into glyph 31, and its height becomes the line
        // height for all text.
        fontHeight=glyphMetrics[3][glyphIndex(63)];
        fontHalfHeight=fontHeight>>1;
    }

    /**
     * Errors are swallowed, which leaves fontImage null.
     */
    private static void loadFontImage()
    {
        try{fontImage=Image.createImage("/fnt.png");}catch(Exception e){}
    }

    /**
     * Folds a character code into the glyph range 0..99. Codes above 848 are lowered by 848, which
     * undoes the raise that layoutText gives bytes 192..255. Then 'a'..'z' fold onto 'A'..'Z',
     * 192..223 drop by 96 and 224..255 by 128, so both of those ranges land on 96..127, and
     * finally 32 is taken off. For example, 'a' (97) gives 65 and then 33, the same as 'A'; 224
     * gives 96 and then 64, the same as 192. Anything outside 0..99 maps to glyph 0, which is code
     * 32.
     */
    private static int glyphIndex(int ch)
    {
        int glyph=ch;
        if(ch>848)glyph-=848;
        boolean isLatinLower=glyph>=97&glyph<=122;
        if(isLatinLower)glyph-=32;
        else if(glyph>=192&glyph<=223)glyph-=96;
        else if(glyph>=224&glyph<=255)glyph-=128;
        glyph-=32;
        if(glyph<0|glyph>=100)glyph=0;
        return glyph;
    }

    public static int getFontHeight()
    {
        return fontHeight;
    }

    /**
     * The advance of one glyph is its width plus charSpacing, so a 5-pixel glyph advances 6. '\n'
     * and '\r' advance 0.
     */
    private static int charWidth(char ch)
    {
        int width=charSpacing+glyphMetrics[2][glyphIndex(ch)];
        if(ch=='\n'|ch=='\r')width=0;
        return width;
    }

    /**
     * Sums charWidth over the string, so an empty string measures 0.
     */
    public static int stringWidth(String text)
    {
        int width=0;
        for(int i=0,len=text.length();i<len;i++)
            width+=charWidth(text.charAt(i));
        return width;
    }

    /**
     * Draws chars[start..end], both ends inclusive. mode uses the Graphics anchor bits: 32 puts
     * the glyph bottoms on y, 2 centres them on y, and otherwise y is the top, so the glyph
     * bottoms go to y+fontHeight. Bit 1 starts the run half its width left of x, and bit 8 makes x
     * its right edge.
     */
    private static void drawCharRange(Graphics g, char[] chars, int start, int end, int x, int y, int mode)
    {
        int baseY=y+fontHeight;
        int cx=x;
        if((mode&32)==32){baseY=y;}
        else if((mode&2)==2){baseY=y+fontHalfHeight;}
        if((mode&1)==1)
        {
            int totalWidth=0;
            for(int i=start;i<=end;i++)
                totalWidth+=charWidth(chars[i]);
            cx=x-(totalWidth>>1);
        }
        // Right alignment draws from the last char backward, each char's left edge being the
        // previous one's minus its own advance. With x 100 and advances of 6 and 4 for the last
        // two chars, they land at 94 and 90.
        if((mode&8)==8)
        {
            int right=x-charWidth(chars[end]);
            for(int i=end;i>start;i--)
            {
                drawChar(g,chars[i],right,baseY);
                right-=charWidth(chars[i-1]);
            }
            drawChar(g,chars[start],right,baseY);
            return;
        }
        for(int i=start;i<=end;i++)
            cx+=drawChar(g,chars[i],cx,baseY);
    }

    /**
     * Places a whole String the same way drawCharRange places a char run; for example, mode 33
     * centres the text on x with its bottom on y.
     */
    public static void drawString(Graphics g, String s, int x, int y, int mode)
    {
        int len=s.length();
        int baseY=y+fontHeight;
        int cx=x;
        if((mode&32)==32){baseY=y;}
        else if((mode&2)==2){baseY=y+fontHalfHeight;}
        if((mode&1)==1)cx=x-(stringWidth(s)>>1);
        if((mode&8)==8)
        {
            int right=x-charWidth(s.charAt(len-1));
            for(int i=len-1;i>0;i--)
            {
                drawChar(g,s.charAt(i),right,baseY);
                right-=charWidth(s.charAt(i-1));
            }
            drawChar(g,s.charAt(0),right,baseY);
            return;
        }
        for(int i=0;i<len;i++)
            cx+=drawChar(g,s.charAt(i),cx,baseY);
    }

    /**
     * y is the glyph bottom. The sheet is positioned so the glyph's cell, found at ([0],[1]) in
     * fontImage, lands at (x+[4], y-[5]-height), and the clip is narrowed to that cell so no
     * neighbouring glyph shows. The caller's clip is read first and put back afterwards, and the
     * advance is returned so callers can step x.
     */
    private static int drawChar(Graphics g, char ch, int x, int y)
    {
        int idx=glyphIndex(ch);
        byte h=glyphMetrics[3][idx];
        int prevX=g.getClipX(),prevY=g.getClipY();
        int prevW=g.getClipWidth(),prevH=g.getClipHeight();
        int imageX=x-glyphMetrics[0][idx]+glyphMetrics[4][idx];
        int imageY=y-glyphMetrics[1][idx]-glyphMetrics[5][idx]-h;
        g.setClip(prevX,prevY,prevW,prevH);
        // clip the font sheet down to the single glyph cell
        g.clipRect(x+glyphMetrics[4][idx],y-glyphMetrics[5][idx]-h,glyphMetrics[2][idx],glyphMetrics[3][idx]);
        // Anchor 20 is TOP|LEFT, so imageX and imageY are the top-left corner of the sheet.
        g.drawImage(fontImage,imageX,imageY,20);
        g.setClip(prevX,prevY,prevW,prevH);
        return charWidth(ch);
    }

    /**
     * Sets the geometry and colours, lays out the text resource and resets the scroll state.
     * trackHeight must be set before layoutText, because layoutText sizes the thumb from it. Views
     * narrower than 127 pixels get smaller paddings, and views shorter than that get a title bar
     * only seven pixels taller than the font.
     */
    public static void setupTextView(String name, int size, int x, int y, int w, int h, boolean fullTextWidth, boolean hideScrollbar, boolean compact, Image background, int c1, int c2, int c3)
    {
        GameUi.background=background;
        leftPadding=10;
        rightPadding=10;
        if(compact){titleBarHeight=10;footerHeight=10;}
        else{titleBarHeight=19;footerHeight=15;}
        if(w<127){leftPadding=5;rightPadding=8;}
        if(h<127){titleBarHeight=fontHeight+7;footerHeight=10;}
        viewX=x;
        viewY=y;
        viewWidth=w;
        viewHeight=h;
        halfViewWidth=w>>1;
        textX=x+leftPadding;
        textY=y+titleBarHeight;
        textWidth=w-leftPadding-rightPadding;
        textHeight=h-titleBarHeight-footerHeight;
        halfTextWidth=textWidth>>1;
        accentColor=c1;
        bgColor=c2;
        barColor=c3;
        scrollStep=0;
        scrollOffset=0;
        trackHeight=textHeight-4;
        scrolling=false;
        atEnd=false;
        scrollbarHidden=hideScrollbar;
        layoutText(name,size);
        unlocked=new boolean[3];
        // Centres the lines that fit. A 100-pixel body with fontHeight 10 and lineSpacing 3 fits
        // 100/13 = 7 lines, which use 7*10+6*3 = 88 pixels, so the first line sits 12/2 = 6 pixels
        // below the top.
        int lines=textHeight/(fontHeight+lineSpacing);
        firstLineOffset=(textHeight-lines*fontHeight-(lines-1)*lineSpacing)>>1;
    }

    /**
     * Drops the text view's arrays and image, so setupTextView must run again before the view is
     * painted.
     */
    public static void releaseText()
    {
        textChars=null;
        lineTable=null;
        pageTable=null;
        unlocked=null;
        background=null;
    }

    // Markup: '[' left, '|' centre, ']' right alignment, '{' new paragraph, '}' end of text
    private static void layoutText(String name, int size)
    {
        // size is the byte count read from the text resource. Only bytes before the first '}'
        // become text; without one, every byte read becomes text.
        int justify=0,startChar=-1,endChar=-1,lineWidth=0,lineHeight=0,line=0,totalHeight=0,wrapChar=0,wrapWidth=-1,totalChars;
        byte[] raw=loadResource(name,size);
        for(totalChars=0;totalChars<raw.length;totalChars++)
            if((char)toUnsignedByte(raw[totalChars])=='}')
                break;
        textChars=new char[totalChars];
        for(int i=0;i<textChars.length;i++)
        {
            int value=toUnsignedByte(raw[i]);
            // Bytes 192..255 are stored as char codes raised by 848; glyphIndex lowers them back
            // when drawing.
            if(value>=192&value<=255)value+=848;
            textChars[i]=(char)value;
        }
        // The tables are fresh for each layout, and only pageTable[0] is allocated.
        lineTable=new int[maxLines][];
        pageTable=new int[maxPages][];
        pageTable[0]=new int[2];
        setLineRecord(line,lineHeight,startChar,endChar,justify,lineWidth,-1,totalHeight);

        for(int i=0;i<textChars.length;i++)
        {
            switch(textChars[i])
            {
                // Alignment marks are not drawn; they set the justification stored with the
                // records written after them.
                case '[':justify=0;break;
                case '|':justify=1;break;
                case ']':justify=2;break;
                // '{' writes the current line only if it holds text and then opens a new line one
                // pitch lower. Two '{' in a row leave an empty record, which paints as a blank
                // line.
                case '{':
                    if(lineWidth>0)setLineRecord(line,lineHeight,startChar,endChar,justify,lineWidth,-1,totalHeight);
                    line++;
                    lineHeight=fontHeight;
                    startChar=-1;
                    endChar=-1;
                    lineWidth=0;
                    totalHeight+=lineHeight+lineSpacing;
                    wrapChar=-1;
                    setLineRecord(line,lineHeight,startChar,endChar,justify,lineWidth,-1,totalHeight);
                    break;
                case '}':
                    if(lineWidth>0)setLineRecord(line,lineHeight,startChar,endChar,justify,lineWidth,-1,totalHeight);
                    i=textChars.length;
                    break;
                // '\r' ends the line even when it is empty, and i++ skips the next char, so the LF
                // of a CR LF pair is not laid out.
                case '\r':
                    setLineRecord(line,lineHeight,startChar,endChar,justify,lineWidth,-1,totalHeight);
                    line++;
                    lineHeight=fontHeight;
                    startChar=-1;
                    endChar=-1;
                    lineWidth=0;
                    totalHeight+=lineHeight+lineSpacing;
                    wrapChar=-1;
                    setLineRecord(line,lineHeight,startChar,endChar,justify,lineWidth,-1,totalHeight);
                    i++;
                    break;
                // A comma, period or space marks a possible break after itself and remembers the
                // width before it, then falls through to be measured like any other char.
                case ',':
                case '.':
                case ' ':
                    wrapChar=i;
                    wrapWidth=lineWidth;
                default:
                    // A char that would push the line past textWidth starts a new line.
                    if(lineWidth+charWidth(textChars[i])>textWidth)
                    {
                        // break the line at the last word boundary when there is one
                        if(wrapChar>startChar)
                        {
                            // Layout resumes just after the boundary, so the chars already placed
                            // after it are measured again on the new line. The boundary char stays
                            // as the old line's last char, and its width is not counted.
                            i=wrapChar+1;
                            lineWidth=wrapWidth;
                            endChar=i-1;
                        }
                        setLineRecord(line,lineHeight,startChar,endChar,justify,lineWidth,-1,totalHeight);
                        line++;
                        lineHeight=fontHeight;
                        // The new line starts with char i, whose width is already counted here,
                        // and the loop's i++ moves past it.
                        startChar=i;
                        endChar=i;
                        lineWidth=charWidth(textChars[i]);
                        totalHeight+=lineHeight+lineSpacing;
                        setLineRecord(line,lineHeight,startChar,endChar,justify,lineWidth,-1,totalHeight);
                    }
                    else
                    {
                        lineWidth+=charWidth(textChars[i]);
                        // The first char of a line sets wrapChar to itself, so a line with no
                        // later comma, period or space breaks at the overflowing char instead.
                        if(startChar<0){startChar=i;endChar=i;wrapChar=i;wrapWidth=0;}
                        else endChar++;
                    }
            }
        }
        setLineRecord(line,lineHeight,startChar,endChar,justify,lineWidth,-1,totalHeight);
        pageTable[0][0]=0;
        pageTable[0][1]=line;
        lineTable[0][0]=totalHeight;
        pageIndex=0;
        topLine=0;
        // Display starts with the first body line at the top of the body.
        currentLine=1;
        pageSize=pageTable[pageIndex][1]-pageTable[pageIndex][0];
        // Thumb length scales with the visible share: a 100 px track and 400 px of text give
        // 100*100/400 = 25, kept between 2 and the track height. A title alone fills the track.
        thumbSize=lineTable[topLine][0]>0?trackHeight*trackHeight/lineTable[topLine][0]:trackHeight;
        if(thumbSize<2){thumbSize=2;return;}
        if(thumbSize>trackHeight){thumbSize=trackHeight;}
    }

    /**
     * Reuses a line's array when one exists, so a new layout overwrites the earlier records in
     * place.
     */
    private static void setLineRecord(int line, int height, int startChar, int endChar, int justify, int lineWidth, int wrapChar, int totalHeight)
    {
        if(lineTable[line]==null)
            lineTable[line]=new int[lineRecordSize];
        lineTable[line][0]=height;
        lineTable[line][1]=startChar;
        lineTable[line][2]=endChar;
        lineTable[line][3]=justify;
        lineTable[line][4]=lineWidth;
        lineTable[line][5]=wrapChar;
        lineTable[line][6]=totalHeight;
    }

    /**
     * Each paint advances the line slide, draws the frame and the title, draws the body lines
     * clipped to the text area, records how many fit, and then draws the scrollbar.
     */
    public static void paintTextView(Graphics g)
    {
        int tx=viewX,ty=viewY,tw=viewWidth,th=viewHeight;
        if(scrollOffset==0){scrolling=false;}
        else
        {
            // The slide moves scrollOffset toward 0 by scrollStep per paint and snaps it to 0 once
            // no more than one step is left. An offset of 13 with a step of -6 goes to 7, then to
            // 1, which snaps to 0.
            scrollOffset+=scrollStep;
            if(abs(scrollOffset)<=abs(scrollStep)){scrollOffset=0;scrolling=false;}
        }
        g.setClip(tx,ty,tw,th);
        g.setColor(bgColor);
        g.fillRect(tx,textY,tw,textHeight);
        // Anchor 3 centres the image in the view.
        if(background!=null)g.drawImage(background,tx+halfViewWidth,ty+(th>>1),3);
        int right=tx+tw,bottom=ty+th;
        int headerBottom=ty+titleBarHeight,footerTop=bottom-footerHeight;
        g.setColor(barColor);
        g.fillRect(tx,ty,tw,titleBarHeight);
        g.fillRect(tx,footerTop,tw,footerHeight);
        // Three grey lines bevel the inner edges of the title bar and the footer.
        g.setColor(0x303030);
        g.drawLine(tx,headerBottom-3,right,headerBottom-3);
        g.drawLine(tx,footerTop+2,right,footerTop+2);
        g.setColor(0x595959);
        g.drawLine(tx,headerBottom-2,right,headerBottom-2);
        g.drawLine(tx,footerTop+1,right,footerTop+1);
        g.setColor(0x737373);
        g.drawLine(tx,headerBottom-1,right,headerBottom-1);
        g.drawLine(tx,footerTop,right,footerTop);
        // The title, line topLine, is centred on the view with its bottom 5 pixels above the bar's
        // lower edge (mode 33).
        drawCharRange(g,textChars,lineTable[topLine][1],lineTable[topLine][2],tx+halfViewWidth,headerBottom-5,33);
        g.setClip(textX,textY,textWidth,textHeight);
        int i=0,drawY=textY+scrollOffset+firstLineOffset,startLine=currentLine,endLine=lastVisibleLine;
        int bottomLimit=textY+textHeight-firstLineOffset;
        // While sliding down (positive offset), the line above currentLine is drawn one pitch
        // higher as it leaves, one more line below enters when the page has it, and the bottom
        // limit moves with the offset. With a negative offset while busy, one extra line height is
        // allowed at the bottom instead.
        if(scrollOffset>0)
        {
            startLine--;
            if(lastVisibleLine<pageTable[pageIndex][1])
                endLine++;
            drawY-=lineTable[startLine][0]+lineSpacing;
            bottomLimit+=scrollOffset;
        }
        else if(scrollOffset<0&busy)
            bottomLimit+=lineTable[endLine][0];
        for(i=startLine;i<=endLine;i++)
        {
            // Stops at the first line whose bottom would pass the limit, so a line that only
            // partly fits is not drawn.
            if(drawY+lineTable[i][0]>bottomLimit)
                break;
            // An empty record only advances drawY.
            if(lineTable[i][1]>=0&lineTable[i][2]>=0)
            {
                // Justification 0 keeps anchor 4 (LEFT) at textX, 1 centres the line on the
                // middle, and 2 right-aligns it on the last column; bit 16 (TOP) puts y at the
                // line's top.
                int x=textX,justify=4;
                switch(lineTable[i][3])
                {
                    case 1:
                        x+=halfTextWidth;
                        justify=1;
                        break;
                    case 2:
                        x+=textWidth-1;
                        justify=8;
                        break;
                }
                drawCharRange(g,textChars,lineTable[i][1],lineTable[i][2],x,drawY,justify|16);
            }
            drawY+=lineTable[i][0]+lineSpacing;
        }
        // If the loop went past the page's last line, everything through that line was drawn, so
        // atEnd blocks further down steps and lastVisibleLine is the last line. Otherwise
        // lastVisibleLine is the first line that did not fit.
        if(i>pageTable[pageIndex][1])
        {
            atEnd=true;
            lastVisibleLine=i-1;
        }
        else
        {
            atEnd=false;
            lastVisibleLine=i;
        }
        if(!scrollbarHidden)
        {
            // sx is a 5-pixel column at the right edge. The small triangles above and below the
            // track are drawn first, and then the clip is narrowed to the track for the thumb.
            int sx=right-7,sb=headerBottom-11,st=sb+textHeight;
            g.setClip(tx,ty,tw,th);
            g.setColor(accentColor);
            g.drawLine(sx,sb+4,sx+4,sb+4);
            g.drawLine(sx+1,sb+3,sx+3,sb+3);
            g.drawLine(sx+2,sb+2,sx+2,sb+2);
            g.drawLine(sx,st+17,sx+4,st+17);
            g.drawLine(sx+1,st+18,sx+3,st+18);
            g.drawLine(sx+2,st+19,sx+2,st+19);
            g.setClip(sx,textY+2,5,trackHeight);
            // The thumb follows currentLine's running height over the scrollable height (total
            // minus the view plus one font line) and is then clamped inside the track. It stays
            // at the top when nothing scrolls.
            int scrollY=0,scrollRange=lineTable[topLine][0]-textHeight+fontHeight;
            // For example, a total height of 400, textHeight 100 and fontHeight 10 give a range of
            // 310. With trackHeight 96 the thumb is 96*96/400 = 23 pixels, and a currentLine whose
            // running height is 155 puts it at (96-23)*155/310 = 36.
            if(scrollRange>0)scrollY=(trackHeight-thumbSize)*lineTable[currentLine][6]/scrollRange;
            if(scrollY+thumbSize>trackHeight)scrollY=trackHeight-thumbSize;
            g.setColor(0x737373);
            g.drawRect(sx,textY+scrollY+2,4,thumbSize-1);
            g.setColor(0x303030);
            g.fillRect(sx+1,textY+scrollY+3,3,thumbSize-2);
        }
        // lastDrawTime is stamped only on paints without a slide, so runTextView waits 30 ms after
        // a slide ends before it takes the next step.
        if(!scrolling)
            lastDrawTime=System.currentTimeMillis();
    }

    /**
     * Blocks until the view closes. In manual mode each scroll key steps one line. In auto mode
     * lines slide in one after another from the bottom, the view ends by itself, and keys are
     * ignored because busy is set.
     */
    public static void runTextView(boolean autoScroll)
    {
        long time=30L;
        boolean viewOpen=true;
        busy=autoScroll;
        lastVisibleLine=pageTable[pageIndex][1];
        keyCode=0;
        scrollOffset=0;
        // A line slide takes about scrollSpeed paints. fontHeight 10 and lineSpacing 3 at speed 1
        // give a 13-pixel step, one paint per line; speed 2 gives a step of 6, and the offset of
        // 13 goes to 7 and then snaps to 0. A result of zero is raised to 1 so the slide still
        // ends.
        scrollStep=(fontHeight+lineSpacing)/scrollSpeed;
        if(scrollStep==0)scrollStep=1;
        if(autoScroll)
        {
            scrolling=true;
            currentLine=topLine+1;
            lastVisibleLine=topLine+1;
            scrollStep=-scrollStep;
            // With the step negative, the first paint's step leaves the offset at
            // textHeight-firstLineOffset, which puts the first body line at the body's bottom
            // edge. Each frame then lasts 700/scrollSpeed ms.
            scrollOffset=textHeight-firstLineOffset-scrollStep;
            time=700/scrollSpeed;
        }
        host.repaintNow();
        while(viewOpen)
        {
            recordFrameStart();
            if(!autoScroll)
            {
                boolean canStep=!scrolling&&lastFrameStart-lastDrawTime>30L;
                // Codes 53, 56 and 50 are the MIDP digit keys 5, 8 and 2. -7, -6 and -5 also close
                // the view, and -2 and -1 act like 8 and 2.
                switch(keyCode)
                {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        keyCode=0;
                        viewOpen=false;
                        break;
                    case -2:
                    case 56:
                        // A down step needs a body line left on the page, atEnd clear and canStep
                        // true. keyCode is not cleared here, so a key still held in keyCode steps
                        // again on a later frame once the slide has finished and 30 ms have
                        // passed.
                        if(currentLine-topLine<pageSize&!atEnd)
                        {
                            if(canStep)
                            {
                                currentLine++;
                                scrolling=true;
                                // The new line starts one pitch lower and slides up to rest; the
                                // up key mirrors this with a negative offset and a positive step.
                                scrollOffset=fontHeight+lineSpacing;
                                scrollStep=-abs(scrollStep);
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if(currentLine>topLine+1)
                        {
                            if(canStep)
                            {
                                currentLine--;
                                scrolling=true;
                                scrollOffset=-(fontHeight+lineSpacing);
                                scrollStep=abs(scrollStep);
                            }
                        }
                        break;
                }
                // Marks the key as seen; a key marked pending in the meantime is cleared after
                // this one pass.
                keyHandled=true;
                if(keyPending)
                {
                    keyCode=0;
                    keyPending=false;
                }
            }
            if(scrolling)
                host.repaintNow();
            // In auto mode each finished slide starts the next line's slide, and the view closes
            // when currentLine reaches the lastVisibleLine set by the latest paint.
            if(autoScroll&!scrolling)
            {
                currentLine++;
                scrolling=true;
                scrollOffset=fontHeight+lineSpacing;
                if(currentLine==lastVisibleLine)
                    viewOpen=false;
            }
            throttleFrame(time);
        }
    }

    public static void onKey(int key)
    {
        if(busy)
            return;
        keyCode=key;
        keyHandled=false;
        long time=System.currentTimeMillis();
        // A gap of more than one second between keys restarts the sequence.
        if(time-lastKeyTime>1000)cheatState=0;
        // key sequence '#', then 2/7/8, then 5 sets one of the unlock flags
        if(cheatState==0&key==35)
        {
            lastKeyTime=time;
            cheatState=1;
            // Keys consumed by the sequence are cleared from keyCode so the view does not act on
            // them.
            keyCode=0;
            return;
        }
        if(cheatState==1)
        {
            lastKeyTime=time;
            // Key 2 (code 50) selects flag 1, 7 (code 55) selects flag 2 and 8 (code 56) selects
            // flag 0. Any other key ends the sequence but is still passed on.
            switch(key)
            {
                case 50:
                    cheatState=11;
                    keyCode=0;
                    return;
                case 55:
                    cheatState=12;
                    keyCode=0;
                    return;
                case 56:
                    cheatState=10;
                    keyCode=0;
                    return;
                default:
                    cheatState=0;
                    return;
            }
        }
        // The final 5 (code 53) is left in keyCode, so the text view still closes on it. Any other
        // key leaves the state waiting until the one-second gap resets it.
        if(cheatState>=10&key==53)
        {
            unlocked[cheatState-10]=true;
            cheatState=0;
        }
    }

    /**
     * Ignored during auto-scroll; keyHandled chooses between clearing the key now and marking it
     * pending.
     */
    public static void markKeyPending()
    {
        if(!busy)
        {
            if(keyHandled)
                keyCode=0;
            else keyPending=true;
        }
    }

    /**
     * Stores the table, labels, geometry, colours and images, and restarts the logo screen and the
     * drop. The root menu's remembered selection is read into selectedItem before it is reset to
     * 0.
     */
    public static void setupMenu(byte[][] table, String[] labels, int x, int y, int width, int height, int color, int backColor, int disabledColor, Image left, Image right, Image logo, Image bar, Image drop)
    {
        menuTable=table;
        menuLabels=labels;
        splashActive=true;
        menuX=x;
        menuY=y;
        menuWidth=width;
        menuHeight=height;
        halfMenuWidth=menuWidth>>1;
        textColor=color;
        menuBgColor=backColor;
        disabledTextColor=disabledColor;
        rightArrow=right;
        leftArrow=left;
        logoImage=logo;
        barImage=bar;
        dropImage=drop;
        currentMenu=0;
        selectedItem=menuTable[currentMenu][3];
        previousItem=0;
        slideFrames=0;
        slideDistance=0;
        slideStep=0;
        splashY=0;
        // The drop image falls from the top to menuY in steps of a fifth of menuY. With no drop
        // image there is no drop.
        splashStep=dropImage!=null?menuY/5:0;
        menuTable[0][3]=0;
        animPhase=0;
    }

    /**
     * Drops the references, so setupMenu must run before the menu is painted or run again.
     */
    public static void clearMenu()
    {
        splashActive=true;
        menuWidth=0;
        menuHeight=0;
        logoImage=null;
        barImage=null;
        dropImage=null;
        leftArrow=null;
        rightArrow=null;
        menuTable=null;
        menuLabels=null;
    }

    /**
     * For a toggle entry this is its current option; for an action entry it is its enabled flag.
     */
    public static byte getMenuState(byte entry)
    {
        return menuTable[entry][2];
    }

    /**
     * Blocks until an enabled action entry is chosen and returns that entry's row. Other keys move
     * the selection, cycle toggles or change menus, and every pass repaints.
     */
    public static byte runMenu()
    {
        byte j;
        while(true)
        {
            recordFrameStart();
            switch(keyCode)
            {
                // -7 returns to the root menu and its remembered item.
                case -7:
                    currentMenu=0;
                    selectedItem=menuTable[currentMenu][3];
                    keyCode=0;
                    break;
                case -6:
                case -5:
                case 53:
                    keyCode=0;
                    // The entry row of the selected item.
                    j=menuTable[currentMenu][selectedItem+4];
                    // entry types: 1 action, 2 toggle, 3 submenu
                    switch(menuTable[j][0])
                    {
                        case 1:
                            if(menuTable[j][2]!=0) return j;
                            break;
                        case 2:
                            if(menuTable[j][3]!=0)
                            {
                                if(menuTable[j][2]<menuTable[j][1]-1) menuTable[j][2]++;
                                else menuTable[j][2]=0;
                                // Row 12 is the toggle that switches sound: option 0 turns it on
                                // and plays host.menuMusic, and any other option turns it off.
                                if(j==12)
                                {
                                    if(menuTable[j][2]==0)
                                    {
                                        host.soundEnabled=true;
                                        GameScreen.playClip(host.menuMusic);
                                    }
                                    else
                                    {
                                        host.soundEnabled=false;
                                        GameScreen.stopSound();
                                    }
                                }
                            }
                            break;
                        case 3:
                            if(menuTable[j][3]!=0)
                            {
                                // Leaving a submenu forgets the position in it; the root keeps its
                                // own.
                                if(currentMenu>0) menuTable[currentMenu][3]=0;
                                currentMenu=menuTable[j][2];
                                // Entering the root, or a menu whose remembered item is above 0,
                                // resumes there; otherwise the first item is chosen.
                                if(currentMenu==0||menuTable[currentMenu][3]>0)
                                    selectedItem=menuTable[currentMenu][3];
                                else
                                {
                                    menuTable[currentMenu][3]=0;
                                    selectedItem=0;
                                }
                            }
                            break;
                        }
                    break;
                // Codes 54, 56, -4 and -2 select the next item, wrapping from the last item to 0;
                // codes 52, 50, -3 and -1 select the previous one.
                case -4:
                case -2:
                case 54:
                case 56:
                    {
                        previousItem=selectedItem;
                        if(selectedItem<menuTable[currentMenu][2]-1) selectedItem++;
                        else selectedItem=0;
                        menuTable[currentMenu][3]=selectedItem;
                        j=getItemLabel(selectedItem);
                        // The new label slides in from the right over half the menu width plus
                        // half its own width. A 120-pixel menu and a 40-pixel label give 60+20 =
                        // 80, split over slideDivisor 3 frames of 26 pixels.
                        int distance=halfMenuWidth+(stringWidth(menuLabels[j])>>1);
                        slideDistance=distance;
                        slideFrames=slideDivisor;
                        slideStep=distance/slideDivisor;
                        keyCode=0;
                        break;
                    }
                case -3:
                case -1:
                case 50:
                case 52:
                    {
                        previousItem=selectedItem;
                        if(selectedItem==0) selectedItem=(byte)(menuTable[currentMenu][2]-1);
                        else selectedItem--;
                        menuTable[currentMenu][3]=selectedItem;
                        j=getItemLabel(selectedItem);
                        // The negative distance mirrors the slide, so the new label enters from
                        // the left.
                        int distance=-(halfMenuWidth+(stringWidth(menuLabels[j])>>1));
                        slideDistance=distance;
                        slideFrames=slideDivisor;
                        slideStep=distance/slideDivisor;
                        keyCode=0;
                        break;
                    }
            }
            // The loop has no exit other than returning an action entry.
            host.repaintNow();
            throttleFrame(30L);
        }
    }

    public static void postMenuKey(int key)
    {
        // Keys arriving during a slide or the image drop are discarded.
        if(slideFrames<=0&splashStep==0)
        {
            keyCode=key;
            keyHandled=false;
        }
    }

    /**
     * Same as markKeyPending, without the busy check.
     */
    public static void markKeyPendingIfIdle()
    {
        if(keyHandled)
            keyCode=0;
        else keyPending=true;
    }

    /**
     * Returns the index into menuLabels for an item: the entry's own label, or for a toggle the
     * label of its current option. An unknown type gives -1.
     */
    private static byte getItemLabel(byte index)
    {
        byte j=menuTable[currentMenu][index+4];
        byte label=-1;
        switch(menuTable[j][0])
        {
            case 1:
                label=menuTable[j][1];
                break;
            case 2:
                label=menuTable[j][menuTable[j][2]+4];
                break;
            case 3:
                label=menuTable[j][1];
                break;
        }
        return label;
    }

    /**
     * Disabled actions, toggles and submenus get disabledTextColor; everything else uses
     * textColor.
     */
    private static int getItemColor(byte index)
    {
        byte j=menuTable[currentMenu][index+4];
        int color=textColor;
        switch(menuTable[j][0])
        {
            case 1:
                if(menuTable[j][2]==0) color=disabledTextColor;
                break;
            case 2:
            case 3:
                if(menuTable[j][3]==0) color=disabledTextColor;
                break;
        }
        return color;
    }

    /**
     * Draws the logo screen and the drop until they finish, then the menu bar. With drawItems set
     * it also draws the arrows, the title and the selected label, advancing the slide by one
     * frame.
     */
    public static void paintMenu(Graphics g, boolean drawItems)
    {
        if(splashActive)
        {
            g.setColor(menuBgColor);
            g.fillRect(0,0,screenWidth,screenHeight);
            if(logoImage!=null) g.drawImage(logoImage,screenWidth>>1,screenHeight>>1,3);
            if(dropImage!=null)
            {
                // Anchor 33 is bottom-centre, so the image's bottom sits at splashY.
                if(splashY>0) g.drawImage(dropImage,menuX+halfMenuWidth,splashY,33);
                if(splashStep==0) splashActive=false;
                splashY+=splashStep;
                // With menuY 100 the step is 20, so the image is drawn at 20, 40, 60 and 80, then
                // clamps to 99 and stops; the next paint ends the splash.
                if(splashY>=menuY) { splashY=menuY-1; splashStep=0; }
            }
            else{splashActive=false;}
        }
        // The menu area is cleared on every paint, including during the splash.
        g.setColor(menuBgColor);
        g.fillRect(menuX,menuY,menuWidth,menuHeight);
        if(barImage!=null) g.drawImage(barImage,menuX,menuY,20);
        if(!drawItems) return;
        int i=-1,halfWidth=0;
        int clipX=menuX,clipWidth=menuWidth;
        boolean animating;
        int centerX=menuX+halfMenuWidth,bottomY=menuY+menuHeight,h;
        animating=animPhase<50;
        if(leftArrow!=null)
        {
            // Anchor 6 is VCENTER|LEFT and 10 is VCENTER|RIGHT, so both arrows are centred on the
            // middle of the label row.
            g.drawImage(leftArrow,menuX+5+(animating?1:0),bottomY-fontHalfHeight-labelMarginY,6);
            // The clip leaves out each arrow plus 5 pixels, so sliding labels are not drawn over
            // the arrows.
            clipX+=leftArrow.getWidth()+5;
            clipWidth-=leftArrow.getWidth()+5;
        }
        if(rightArrow!=null)
        {
            g.drawImage(rightArrow,menuX+menuWidth-6+(animating?-1:0),bottomY-fontHalfHeight-labelMarginY,10);
            clipWidth-=rightArrow.getWidth()+5;
        }
        animPhase+=10;
        if(animPhase>=100)
            animPhase=0;
        g.setClip(clipX,menuY,clipWidth,menuHeight);
        i=menuTable[currentMenu][1];
        if(i>=0)
            drawLabel(menuLabels[i],centerX,menuY+labelMarginY,17,g);
        i=getItemLabel(selectedItem);
        if(i>=0)
        {
            // The selected label sits slideFrames*slideStep right of centre and moves toward the
            // centre as slideFrames falls: 78, 52, 26 and then 0 for the example in runMenu.
            drawLabel(menuLabels[i],centerX+slideFrames*slideStep,bottomY-labelMarginY,33,g);
            // disabled entries are struck through
            if(getItemColor(selectedItem)==disabledTextColor)
            {
                // Two lines in the background colour, 3 pixels apart and as wide as the label, cut
                // through the glyphs rather than across them.
                h=bottomY-fontHeight-labelMarginY+1;
                halfWidth=stringWidth(menuLabels[i])>>1;
                g.setColor(menuBgColor);
                g.drawLine(centerX-halfWidth,h,centerX+halfWidth,h);
                h+=3;
                g.drawLine(centerX-halfWidth,h,centerX+halfWidth,h);
            }
        }
        if(slideFrames>0)
        {
            // The previous label is drawn slideDistance further along, so it leaves as the new one
            // enters: at -2, -28 and -54 for the runMenu example.
            i=getItemLabel(previousItem);
            if(i>=0)
                drawLabel(menuLabels[i],centerX+slideFrames*slideStep-slideDistance,bottomY-labelMarginY,33,g);
            if(getItemColor(previousItem)==disabledTextColor)
            {
                h=bottomY-fontHeight-labelMarginY+1;
                halfWidth=stringWidth(menuLabels[i])>>1;
                g.setColor(menuBgColor);
                g.drawLine(centerX-halfWidth,h,centerX+halfWidth,h);
                h+=3;
                g.drawLine(centerX-halfWidth,h,centerX+halfWidth,h);
            }
            // One slide frame is used up per paint.
            slideFrames--;
        }
        g.setClip(0,0,screenWidth,screenHeight);
    }

    /**
     * Defines the panel at full size and settled, with every target equal to it. The rows split
     * the height into items+1 parts: a height of 100 with 4 items gives rowHeight 20, and
     * rowScrollDelay 1 gives a highlight speed of 20/2 = 10.
     */
    public static void setupPanel(int x, int y, int width, int height, String[] items, Image backImage, int color, int selectColor, int itemTextColor, int borderColor)
    {
        panelTargetX=x;
        panelTargetY=y;
        panelTargetWidth=width;
        panelTargetHeight=height;
        baseX=x;
        baseY=y;
        baseWidth=width;
        baseHeight=height;
        animX=x;
        animY=y;
        animWidth=width;
        animHeight=height;
        panelDx=0;
        panelDy=0;
        panelItems=items;
        selectedRow=0;
        panelBackground=backImage;
        panelColor=color;
        selectionColor=selectColor;
        panelBorderColor=borderColor;
        // pendingDraws counts paints before runPanelSelect may stop repainting.
        pendingDraws=maxDraws;
        itemTextColors=new int[pendingDraws];
        itemTextColors[0]=itemTextColor;
        rowLabelX=baseX+(baseWidth>>1);
        rowHeight=baseHeight/(panelItems.length+1);
        rowScrollSpeed=rowHeight/(rowScrollDelay+1);
        rowScrollFrames=0;
        panelClosing=false;
        panelRepaint=true;
    }

    public static void setPanelItem(int index, String text)
    {
        if(index<panelItems.length)
        {
            panelItems[index]=text;
        }
    }

    /**
     * Starts an opening animation from a width-by-height rectangle toward the base rectangle from
     * setupPanel, so setupPanel must run first. stepX and stepY are the growth per paint on each
     * side.
     */
    public static void openPanel(int width, int height, int stepX, int stepY)
    {
        int centerX=baseX+(baseWidth>>1),centerY=baseY+(baseHeight>>1);
        int targetX=centerX-baseX*width/baseWidth,targetY=centerY-baseY*height/baseHeight;
        panelTargetX=targetX;
        panelTargetY=targetY;
        panelTargetWidth=width;
        panelTargetHeight=height;
        animX=targetX;
        animY=targetY;
        animWidth=width;
        animHeight=height;
        panelDx=stepX;
        panelDy=stepY;
        panelClosing=false;
        panelRepaint=true;
        pendingDraws=maxDraws;
        selectedRow=0;
    }

    /**
     * Starts a closing animation from the full base rectangle down to width by height. The steps
     * are negated so that paintPanel runs animateClose, and the end of the animation sets
     * panelClosing.
     */
    public static void closePanelAnimated(int width, int height, int stepX, int stepY)
    {
        int centerX=baseX+(baseWidth>>1),centerY=baseY+(baseHeight>>1);
        int targetX=centerX-baseX*width/baseWidth,targetY=centerY-baseY*height/baseHeight;
        panelTargetX=targetX;
        panelTargetY=targetY;
        panelTargetWidth=width;
        panelTargetHeight=height;
        animX=baseX;
        animY=baseY;
        animWidth=baseWidth;
        animHeight=baseHeight;
        panelDx=-stepX;
        panelDy=-stepY;
        panelRepaint=true;
    }

    /**
     * Makes runPanelSelect return -1 on its next pass and stops paintPanel from drawing rows.
     */
    public static void resetPanel()
    {
        panelItems=null;
        panelBackground=null;
        panelClosing=true;
        panelRepaint=true;
    }

    /**
     * Clips to the animated rectangle, fills it with the tiled image or panelColor, and draws a
     * double border. Rows and the highlight are drawn only once the panel has settled; otherwise
     * the paint advances the open or close animation by one step.
     */
    public static void paintPanel(Graphics g)
    {
        int y,i=0,j=0;
        // The first paint after setup or open drops pendingDraws below maxDraws, and settled
        // paints then lower it to 0.
        if(pendingDraws==maxDraws)pendingDraws--;
        g.setClip(animX,animY,animWidth,animHeight);
        if(panelBackground!=null)
        {
            int right=animX+animWidth,bottom=animY+animHeight;
            int x=animX,topY=animY;
            // Tiles are laid from the rectangle's top-left corner, and the clip cuts off those
            // that overrun.
            for(y=topY;y<bottom;y+=panelBackground.getHeight())
                for(x=animX;x<right;x+=panelBackground.getWidth())
                    g.drawImage(panelBackground,x,y,20);
        }
        else
        {
            g.setColor(panelColor);
            g.fillRect(animX,animY,animWidth,animHeight);
        }
        g.setColor(panelBorderColor);
        g.drawRect(animX,animY,animWidth-1,animHeight-1);
        g.drawRect(animX+1,animY+1,animWidth-3,animHeight-3);
        if(panelDx==0&panelDy==0&panelItems!=null)
        {
            // The highlight is drawn rowScrollSpeed*rowScrollFrames pixels above its row and steps
            // onto the row as the frames run down. With speed 10 and one frame it is drawn 10
            // pixels above, then on the row; a negative speed brings it in from below.
            y=animY+(rowHeight-fontHalfHeight)+rowHeight*selectedRow-rowScrollSpeed*rowScrollFrames;
            g.setColor(selectionColor);
            g.fillRect(animX+4,y,animWidth-8,fontHeight+4);
            if(rowScrollFrames>0) rowScrollFrames--;
            // Labels are centred (anchor 17, HCENTER|TOP) one row apart, starting 2 pixels below
            // the top of row 0's highlight.
            i=animY+(rowHeight-fontHalfHeight)+2;
            for(j=0;j<panelItems.length;j++)
            {
                drawLabel(panelItems[j],rowLabelX,i,17,g);
                i+=rowHeight;
            }
            if(pendingDraws>0)
                pendingDraws--;
        }
        else
        {
            // Positive steps grow the panel and negative steps shrink it; animateClose also runs
            // when one step is 0 and the other is negative.
            if(panelDx>0|panelDy>0)
                  animateOpen();
            if(panelDx<0|panelDy<0)
                  animateClose();
        }
    }

    public static void drawLabel(String label, int x, int y, int anchor, Graphics g)
    {
        drawString(g,label,x,y,anchor);
    }

    // grows the panel horizontally first, then vertically
    private static void animateOpen()
    {
        if(panelDx!=0)
        {
            // Each paint widens the panel by 2*panelDx around a fixed centre and snaps to the base
            // width once it is reached. The height then grows the same way, and the open ends with
            // host.playSound(3).
            animX-=panelDx;
            animWidth+=panelDx*2;
            if(animWidth>=baseWidth)
            {
                animX=baseX;
                animWidth=baseWidth;
                panelDx=0;
            }
        }
        else
        {
            animY-=panelDy;
            animHeight+=panelDy*2;
            if(animHeight>=baseHeight)
            {
                animY=baseY;
                animHeight=baseHeight;
                panelDy=0;
                host.playSound(3);
            }
        }
    }

    // shrinks the panel vertically first, then horizontally
    private static void animateClose()
    {
        if(panelDy!=0)
        {
            // With negative steps, subtracting moves the edge inward and adding shrinks the size:
            // a dy of -4 moves the top down 4 pixels and cuts 8 from the height until the target
            // height is reached. The width then shrinks the same way, and finishing sets
            // panelClosing.
            animY-=panelDy;
            animHeight+=panelDy*2;
            if(animHeight<=panelTargetHeight)
            {
                animY=panelTargetY;
                animHeight=panelTargetHeight;
                panelDy=0;
            }
        }
        else
        {
            animX-=panelDx;
            animWidth+=panelDx*2;
            if(animWidth<=panelTargetWidth)
            {
                animX=panelTargetX;
                animWidth=panelTargetWidth;
                panelDx=0;
                panelClosing=true;
            }
        }
    }

    public static boolean isPanelSettled()
    {
        // The panel has settled when neither axis is animating.
        return panelDx==0&panelDy==0;
    }

    public static void postPanelKey(int key)
    {
        // Keys that arrive while the panel animates are dropped.
        if(panelDx==0&panelDy==0)
        {
            keyCode=key;
            keyHandled=false;
        }
    }

    public static void markPanelKey()
    {
        if(panelDx==0&panelDy==0)
        {
            if(keyHandled)
                keyCode=0;
            else keyPending=true;
        }
    }

    /**
     * Blocks until a choice is made. It returns the selected row on 53, -6 or -5, and returns -1
     * on '#' (35) or -7, after a close has finished, or when the items have been cleared.
     */
    public static int runPanelSelect()
    {
        panelRepaint=true;
        while(true)
        {
            recordFrameStart();
            if(panelClosing|panelItems==null) return -1;
            switch(keyCode)
            {
                case 35:
                case -7:
                    keyCode=0;
                    return -1;
                case -3:
                case -1:
                case 50:
                case 52:
                    // Moving up from row 0 wraps to the last row at once; otherwise the highlight
                    // slides up over rowScrollDelay frames. Moving down mirrors this.
                    selectedRow--;
                    panelRepaint=true;
                    if(selectedRow<0)
                    {
                        selectedRow=panelItems.length-1;
                    }
                    else
                    {
                        rowScrollFrames=rowScrollDelay;
                        rowScrollSpeed=-abs(rowScrollSpeed);
                    }
                    break;
                case -2:
                case 56:
                case -4:
                case 54:
                    if(panelItems!=null)
                    {
                        selectedRow++;
                        panelRepaint=true;
                        if(selectedRow>=panelItems.length)
                            selectedRow=0;
                        else
                        {
                            rowScrollFrames=rowScrollDelay;
                            rowScrollSpeed=abs(rowScrollSpeed);
                        }
                    }
                    break;
                case 53:
                case -6:
                case -5:
                    keyCode=0;
                    return selectedRow;
            }
            // keyCode is cleared on every pass, so each key moves one row.
            keyCode=0;
            // Once the panel has settled, with no highlight slide and pendingDraws spent, one last
            // repaint is made and repainting stops until the next change.
            if(rowScrollFrames==0&pendingDraws==0&panelDx==0&panelDy==0&panelRepaint)
            {
                panelRepaint=false;
                host.repaintNow();
            }
            // While anything is still changing, the panel is repainted every frame.
            if(panelRepaint)
                host.repaintNow();
            throttleFrame(30L);
        }
    }

    public static void clearProgress()
    {
        // Drops the images and the label and sets the total to 0, which turns the bar off.
        progressLabel=null;
        progressBackground=null;
        progressFrame=null;
        progressCursor=null;
        progressTotal=0L;
        progressElapsed=0L;
        progressFlags=null;
        progressFill=null;
        progressDirty=true;
    }

    public static void setupProgress(long total, int fillColor, int backColor, int x, int y, int width, int height, Image backImage, Image frame, Image cursor, String label, boolean[] flags)
    {
        progressTotal=total;
        progressElapsed=0L;
        progressFilled=0;
        progressLabel=label;
        progressFillColor=fillColor;
        progressBgColor=backColor;
        progressX=x;
        progressY=y;
        progressWidth=width;
        progressHeight=height;
        progressHalfWidth=progressWidth>>1;
        progressHalfHeight=progressHeight>>1;
        progressBackground=backImage;
        progressFrame=frame;
        progressCursor=cursor;
        progressDirty=true;
        // flags is copied, so later changes to the caller's array do not reach the bar;
        // progressFill starts out null.
        progressFlags=new boolean[flags.length];
        for(int i=0;i<flags.length;i++)
            progressFlags[i]=flags[i];
        progressFill=null;
    }

    public static void advanceProgress(long elapsed)
    {
        // Adds elapsed, caps it at progressTotal and recomputes the fill. For example, a total of
        // 200 on a 100-pixel horizontal bar with elapsed reaching 60 gives 100*60/200 = 30 filled
        // pixels.
        if(progressTotal==0)return;
        progressElapsed+=elapsed;
        if(progressElapsed>=progressTotal)progressElapsed=progressTotal;
        // repaint only on every 20th unit
        if(progressElapsed<=1||progressElapsed/20*20==progressElapsed)
        {
            if(progressFlags[0]) progressFilled=(int)(progressHeight*progressElapsed/progressTotal);
            else progressFilled=(int)(progressWidth*progressElapsed/progressTotal);
            host.repaintNow();
        }
    }

    public static void paintProgress(Graphics g)
    {
        // Draws the label alone while the total is 0 and a label is set. Otherwise it draws the
        // full-screen background and cursor once, then the frame, the fill clipped to the bar, and
        // the label.
        if(progressTotal==0&progressLabel!=null)
        {
            drawString(g,progressLabel,screenWidth>>1,screenHeight-2,33);
            return;
        }
        int centerX=progressX+progressHalfWidth;
        int bottomY=progressY+progressHeight;
        if(progressDirty)
        {
            g.setColor(progressBgColor);
            g.fillRect(0,0,screenWidth,screenHeight);
            if(progressBackground!=null) g.drawImage(progressBackground,0,0,20);
            if(progressCursor!=null)
            {
                // The cursor sits to the right of a vertical bar (anchor 6) or above a horizontal
                // one (anchor 33).
                if(progressFlags[0]) g.drawImage(progressCursor,progressX+progressWidth,progressY+progressHalfHeight,6);
                else g.drawImage(progressCursor,centerX,progressY-1,33);
            }
            // The one-time images are dropped after use, so later paints redraw only the bar area.
            progressBackground=null;
            progressCursor=null;
            progressDirty=false;
        }
        // Anchor 3 centres the frame image on the bar's top-centre point; without a frame, the
        // bar's surround is filled instead.
        if(progressFrame!=null) g.drawImage(progressFrame,centerX,progressY,3);
        else
        {
            g.setColor(progressBgColor);
            g.fillRect(progressX-1,progressY-1,progressWidth+2,progressHeight+2);
        }
        g.setClip(progressX,progressY,progressWidth,progressHeight);
        // flag 0: vertical bar, flag 1: image fill
        if(progressFlags[1])
        {
            // The fill image slides in. On a vertical bar its top sits progressFilled pixels above
            // the bottom; on a horizontal bar its left edge starts one bar width to the left and
            // moves right by progressFilled.
            if(progressFlags[0])g.drawImage(progressFill,progressX,bottomY-progressFilled,20);
            else g.drawImage(progressFill,progressX-progressWidth+progressFilled,progressY,20);
        }
        else
        {
            g.setColor(progressBgColor);
            g.fillRect(progressX,progressY,progressWidth,progressHeight);
            g.setColor(progressFillColor);
            // A vertical bar fills up from the bottom, and a horizontal one fills from the left.
            if(progressFlags[0])g.fillRect(progressX,bottomY-progressFilled,progressWidth,progressFilled);
            else g.fillRect(progressX,progressY,progressFilled,progressHeight);
        }
        if(progressLabel!=null)
            drawString(g,progressLabel,centerX,bottomY-progressLabelOffset,33);
        g.setClip(0,0,screenWidth,screenHeight);
    }

    public static boolean allocRecordBuffer(int size)
    {
        try
        {
            // Replaces the buffer with a zeroed one of the given size and rewinds; returns false
            // if the allocation throws an Exception.
            recordBuffer=null;
            recordBuffer=new byte[size];
            recordPos=0;
        }
        catch(Exception e) { return false; }
        return true;
    }
    
    public static void resetRecordBuffer()
    {
        recordBuffer=null;
        recordPos=0;
    }
    
    public static boolean loadRecordStore(String name, int size)
    {
        boolean result;
        RecordStore s=null;
        result=false;
        recordBuffer=null;
        try
        {
            // Reads the store's single record into a new buffer of size bytes and sets recordPos
            // to its end, ready for the read methods. Returns true only when the store holds
            // exactly one record; with none or several, recordBuffer stays null.
            s=RecordStore.openRecordStore(name,true);
            if(s.getNumRecords()==1)
            {
                allocRecordBuffer(size);
                s.getRecord(1,recordBuffer,0);
                recordPos=recordBuffer==null?0:recordBuffer.length;
                result=true;
            }
            s.closeRecordStore();
        }
        catch(Exception e)
        {
            // On any failure, the store is closed and written with a zero-filled buffer of the
            // expected size, and then the buffer is dropped so the caller still sees no data.
            try{if(s!=null)s.closeRecordStore();}catch(Exception closeError){}
            allocRecordBuffer(size);
            saveRecordStore(name);
            resetRecordBuffer();
        }
        return result;
    }

    /**
     * Writes the whole buffer, whatever recordPos is, as the store's only record. Returns false
     * when there is no buffer or when a store call throws.
     */
    public static boolean saveRecordStore(String name)
    {
        RecordStore rs=null;
        boolean result=false;
        if(recordBuffer==null) return false;
        try
        {
            rs=RecordStore.openRecordStore(name,true);
            // the store holds a single record, so it is recreated before writing
            if(rs.getNumRecords()==1)
            {
                rs.closeRecordStore();
                rs=null;
                if(RecordStore.listRecordStores()!=null)
                    RecordStore.deleteRecordStore(name);
                rs=RecordStore.openRecordStore(name,true);
            }
            rs.addRecord(recordBuffer,0,recordBuffer.length);
            rs.closeRecordStore();
            result=true;
        }
        catch(Exception e)
        {
            // A store this call still holds open is closed.
            try{if(rs!=null)rs.closeRecordStore();}catch(Exception closeError){}
        }
        return result;
    }

    /**
     * Reads up to size bytes from the resource named by the path plus ".png" at the jar root.
     * Returns null only when the resource is missing; a shorter stream or a read error leaves the
     * rest of the buffer zero.
     */
    public static final byte[] loadResource(String path, int size)
    {
        byte[] buffer=new byte[size];
        try
        {
            InputStream stream=host.getClass().getResourceAsStream(new StringBuffer("/").append(path).append(".png").toString());
            if(stream==null)return null;
            DataInputStream input=new DataInputStream(stream);
            int read=0,high;
            do
            {
                // Keeps reading until the buffer is full or the stream ends.
                high=input.read(buffer,read,buffer.length-read);
                read+=high;
            }
            while(high!=-1&read<buffer.length);
            for(int i=read+1;i<size;i++)
                buffer[i]=0;
            input.close();
        }
        catch(Exception e){}
        return buffer;
    }

    public static void recordFrameStart()
    {
        lastFrameStart=System.currentTimeMillis();
    }
    
    /**
     * Sleeps out the rest of targetTime since lastFrameStart: with a target of 30 ms and 12 ms
     * already spent, it sleeps 18 ms.
     */
    public static void throttleFrame(long targetTime)
    {
        currentTime=System.currentTimeMillis();
        if(currentTime-lastFrameStart<targetTime)
        {
            try{Thread.sleep(targetTime-currentTime+lastFrameStart);}
            catch(Exception e) {}
        }
        lastFrameStart=currentTime;
    }

    private static int toUnsignedByte(byte b)
    {
        // Maps -128..-1 to 128..255, so -1 gives 255.
        return b>=0?b:256+b;
    }

    private static long toUnsignedLong(int b)
    {
        // Adds 65536 to a negative int.
        return b>=0?b:65536+b;
    }

    public static byte[] byteToBytes(byte b)
    {
        // Wraps one byte for appendBytes.
        return new byte[] {b};
    }
    
    public static byte[] boolToBytes(boolean b)
    {
        return new byte[] {b?(byte)1:0};
    }
    
    /**
     * Two bytes, low byte first: -2 becomes 65534, giving 254 then 255, and 300 gives 44 then 1.
     */
    public static byte[] shortToBytes(int x)
    {
        long v,high;
        v=x>=0?x:65536+x;
        high=(int)(v/0x100);
        return new byte[] {(byte)(v-high*0x100),(byte)high};
    }
    
    /**
     * Four bytes, lowest first, built by repeated division: 0x01020304 gives 4, 3, 2, 1.
     */
    public static byte[] intToBytes(long x)
    {
        long byte3,byte2,byte1,rest;
        byte3=(int)(x/0x1000000);
        rest=x-byte3*0x1000000;
        byte2=(int)(rest/0x10000);
        rest-=byte2*0x10000;
        byte1=(int)(rest/0x100);
        rest-=byte1*0x100;
        return new byte[] {(byte)rest,(byte)byte1,(byte)byte2,(byte)byte3};
    }
    
    /**
     * Packs each value with shortToBytes in order, two bytes per value; readShorts restores the
     * same order.
     */
    public static byte[] shortArrayToBytes(int[] x)
    {
        byte[] a,r;
        r=new byte[x.length*2];
        for(int i=0,j=0;i<x.length;i++,j+=2)
        {
            a=shortToBytes(x[i]);
            r[j]=a[0];
            r[j+1]=a[1];
        }
        return r;
    }
    
    /**
     * One byte per flag, 1 for true and 0 for false.
     */
    public static byte[] boolArrayToBytes(boolean[] x)
    {
        byte[] r;
        r=new byte[x.length];
        for(int i=0;i<x.length;i++)
            r[i]=x[i]?(byte)1:0;
        return r;
    }
    
    /**
     * Copies x at recordPos only if all of it fits; otherwise nothing is written and false is
     * returned.
     */
    public static boolean appendBytes(byte[] x)
    {
        boolean r=false;
        int i,j,k;
        if(recordBuffer.length-recordPos>=x.length)
        {
            k=recordPos+x.length;
            for(i=recordPos,j=0;i<k;i++,j++)
                recordBuffer[i]=x[j];
            recordPos=k;
            r=true;
        }
        return r;
    }

    // values are read back from the end of the buffer, in reverse order of writing
    public static boolean readBoolean()
    {
        // Any nonzero byte reads as true, and an exhausted buffer reads as false.
        return readByte((byte)0)!=0;
    }
    
    public static byte readByte(byte x)
    {
        // Returns x unchanged when nothing is left to read.
        return recordPos==0?x:recordBuffer[--recordPos];
    }
    
    public static int readShort(int x)
    {
        int value=x;
        if(recordPos>=2)
        {
            recordPos-=2;
            // Rebuilds the little-endian pair written by shortToBytes and sign-extends it: 254 and
            // 255 give 65534, which becomes -2. With fewer than two bytes left, x is returned.
            value=toUnsignedByte(recordBuffer[recordPos])+toUnsignedByte(recordBuffer[recordPos+1])*256;
            value=value>0x7fff?value-0x10000:value;
        }
        return value;
    }

    public static long readInt(long x)
    {
        long value=x;
        if(recordPos>=4)
        {
            recordPos-=4;
            // Rebuilds the four little-endian bytes written by intToBytes: 4, 3, 2, 1 gives
            // 0x01020304.
            value=toUnsignedByte(recordBuffer[recordPos])+toUnsignedLong(256*toUnsignedByte(recordBuffer[recordPos+1]))+65536*toUnsignedByte(recordBuffer[recordPos+2])+16777216*toUnsignedByte(recordBuffer[recordPos+3]);
        }
        return value;
    }

    public static byte[] readBytes(int count)
    {
        byte[] r;
        // Returns null when fewer than count bytes remain; otherwise the last count bytes come
        // back in the order they were written.
        if(count>recordPos) return null;
        r=new byte[count];
        int i,k;
        recordPos-=count;
        i=recordPos;
        k=0;
        while(k<count)
        {
            r[k]=recordBuffer[i];
            i++;
            k++;
        }
        return r;
    }

    public static boolean[] readBooleans(int count)
    {
        boolean[] r;
        if(count>recordPos) return null;
        r=new boolean[count];
        // Filled from the end backward, so the array matches the order boolArrayToBytes wrote.
        for(int i=count-1;i>=0;i--)
            r[i]=readBoolean();
        return r;
    }

    public static int[] readShorts(int count)
    {
        int[] r;
        if(count*2>recordPos) return null;
        r=new int[count];
        // Filled from the end backward, so the array matches the order shortArrayToBytes wrote.
        for(int i=count-1;i>=0;i--)
            r[i]=readShort(0);
        return r;
    }

    // layout: 2-byte big-endian length, 1 start key byte, then data XORed with an incrementing key
    public static byte[] xorStreamBytes(byte[] b)
    {
        int i,n;byte key,value;
        if(b==null) return null;
        // n comes from the first two bytes, high byte first, and b must hold n+3 bytes. A header
        // of 0, 3 gives three output bytes, XORed with the key byte, key+1 and key+2; the byte key
        // wraps around past 127.
        n=toUnsignedByte(b[1])+toUnsignedByte(b[0])*256;
        byte r[]=new byte[n];
        key=b[2];
        for(i=0;i<n;i++)
        {
            value=b[i+3];
            r[i]=(byte)(value^key);
            key++;
        }
        return r;
    }
}
