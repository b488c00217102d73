/*
 * Runs the title menu as a state machine, where state chooses both what render draws and how onKey
 * reads keys. State 0 is a six-entry main menu that shows three entries at a time. States 1 to 4
 * show high scores, the difficulty setting and two paged info texts. State 6 offers two start
 * options, state 7 plays a staged intro animation, and state 8 moves a square along a computed
 * parabola. The menu screens share cursor and the selector that bobs one pixel. init loads the
 * images, and releaseMenu and releaseAnimation drop them again.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen
{

    public BomberCanvas midlet;
    public byte state;
    public short width;
    public short height;
    /**
     * Menu index of the top visible row; scrollLimit is the bottom one. The window is always three
     * rows wide, 0..2 after init.
     */
    private byte scrollOffset;
    private byte scrollLimit;
    public byte animTick;
    /**
     * Toggles between 1 and 0 every third render call to make the selector bob one pixel sideways.
     */
    public int selectorOffset;
    public Image titleImages[];
    public Image columnImages[];
    public Image menuItemImage;
    public Image selectorImage;
    public byte cursor;
    public TextPager panel;
    public String infoTexts[];
    /**
     * Stage of the state-7 animation; frameIndex counts frames within the current stage.
     */
    public int clipState;
    public int frameIndex;
    public int flashPhase;
    public short pixels[];
    /**
     * startX/startY is where the state-8 square must land and baseX/baseY is where it starts.
     * offsetX/offsetY is its current ballistic displacement, and stepX/stepY is a per-frame
     * correction in thousandths of a pixel.
     */
    public int startX = 107;
    public int startY = 146;
    public int baseX = 77;
    public int baseY = 146;
    public int offsetX;
    public int offsetY;
    public int accel;
    public int velocityX;
    public int velocityY;
    public boolean flying = false;
    public int frame = 0;
    public int totalFrames;
    public int stepX;
    public int stepY;
    public Image soundImages[];
    public Image difficultyImages[];
    public Image stageImage1;
    public Image stageImage2;
    public Image stageImage3;
    /**
     * Indexed [stage][frame][i]: y positions used by each animation stage, where stage 0 reads two
     * values as the edges of its black bars.
     */
    public short clipOffsets[][][];
    /**
     * frameCounts[stage][0] is the number of frames that stage lasts; its length is the number of
     * timed stages.
     */
    public short frameCounts[][];

    static
    {
        int defaults[] = {
            0, 70, 0, 4, 0, 0, 0, 0
        };
    }

    public TitleScreen(short width, short height, BomberCanvas midlet)
    {
        this.midlet = midlet;
        this.width = width;
        this.height = height;
        init();
    }

    private void renderAnimation(Graphics graphics)
    {
        // flashPhase alternates 0, 1, 0, ... on each call.
        flashPhase++;
        if(flashPhase == 2)
            flashPhase = 0;
        graphics.setColor(0x0878e8);
        graphics.fillRect(0, 0, width, height);
        // Stage 0 covers everything above clipOffsets[0][f][0] and below clipOffsets[0][f][1] with
        // black, leaving a horizontal band open.
        if(clipState == 0)
        {
            graphics.setColor(0);
            System.out.println((new StringBuffer()).append("frameID = ").append(frameIndex).toString());
            graphics.fillRect(0, 0, width, clipOffsets[0][frameIndex][0]);
            graphics.fillRect(0, clipOffsets[0][frameIndex][1], width, height - clipOffsets[0][frameIndex][1]);
        } else
        if(clipState == 1)
            graphics.drawImage(stageImage1, width >> 1, clipOffsets[1][frameIndex][0], 33);
        else
        if(clipState == 2)
        {
            // Each later stage slides in its new image while redrawing the earlier ones at the
            // last position of their own stage, so they stay where they stopped.
            graphics.drawImage(stageImage2, width >> 1, clipOffsets[2][frameIndex][0], 17);
            graphics.drawImage(stageImage1, width >> 1, clipOffsets[1][clipOffsets[1].length - 1][0], 33);
        } else
        if(clipState == 3)
        {
            graphics.drawImage(stageImage3, width >> 1, clipOffsets[3][frameIndex][0], 17);
            graphics.drawImage(stageImage2, width >> 1, clipOffsets[2][clipOffsets[2].length - 1][0], 17);
            graphics.drawImage(stageImage1, width >> 1, clipOffsets[1][clipOffsets[1].length - 1][0], 33);
        } else
        if(clipState == 4)
        {
            graphics.drawImage(stageImage2, width >> 1, clipOffsets[2][clipOffsets[2].length - 1][0], 17);
            graphics.drawImage(stageImage1, width >> 1, clipOffsets[1][clipOffsets[1].length - 1][0], 33);
            graphics.setColor(0);
            graphics.setFont(GameUtils.font);
            graphics.drawString("\uFFFD?5\u952E\u7EE7\uFFFD?", width >> 1, height - GameUtils.font.getHeight() * 2, 17);
        } else
        if(clipState == 5)
        {
            // Stage 5 runs once. It draws bamboo.png into a 35x33 offscreen image, reads it back
            // as 4444-format shorts, then moves straight to stage 6.
            pixels = new short[width * height];
            Image image = DirectUtils.createImage(35, 33, 0xffffff);
            Graphics graphics1 = image.getGraphics();
            Image image1 = GameUtils.loadImage("/Image/Game/bamboo.png");
            pixels = new short[35 * 33];
            graphics1.drawImage(image1, 0, 0, 20);
            DirectGraphics directgraphics;
            directgraphics = DirectUtils.getDirectGraphics(graphics1);
            directgraphics.getPixels(pixels, 0, 35, 0, 0, 35, 33, 4444);
            clipState = 6;
        } else
        if(clipState == 6)
        {
            // pixels is darkened in place every frame, so the effect accumulates over successive
            // frames before the result is drawn at (10,10).
            darkenPixels(pixels, 45);
            DirectGraphics directgraphics;
            directgraphics = DirectUtils.getDirectGraphics(graphics);
            directgraphics.drawPixels(pixels, true, 0, 35, 10, 10, 35, 33, 0, 4444);
        }
        // Advancing stops once clipState reaches frameCounts.length. Stage 7 onKey uses that
        // condition to accept the final key press.
        if(clipState < frameCounts.length)
        {
            frameIndex++;
            if(frameIndex == frameCounts[clipState][0])
            {
                System.out.println((new StringBuffer()).append("clipID = ").append(clipState).toString());
                clipState++;
                frameIndex = 0;
            }
        }
    }

    /**
     * Treats each entry as four 8-bit fields at shifts 24, 16, 8 and 0. It lowers each field by
     * amount with a floor of 0, then writes the repacked value back as a short. With amount 45, a
     * field of 48 becomes 3 and a field of 32 becomes 0.
     */
    private static void darkenPixels(short pixels[], int amount)
    {
        for(int i = 0; i < pixels.length; i++)
        {
            int alpha = pixels[i] >> 24 & 0xff;
            int red = pixels[i] >> 16 & 0xff;
            int green = pixels[i] >> 8 & 0xff;
            int blue = pixels[i] & 0xff;
            alpha = alpha - amount <= 0 ? 0 : alpha - amount;
            red = red - amount <= 0 ? 0 : red - amount;
            green = green - amount <= 0 ? 0 : green - amount;
            blue = blue - amount <= 0 ? 0 : blue - amount;
            pixels[i] = (short)(alpha << 24 | red << 16 | green << 8 | blue);
        }

    }

    public final void render(Graphics graphics)
    {
        graphics.setFont(GameUtils.font);
        switch(state)
        {
        case 0: // '\0'
            graphics.setColor(0x0878e8);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(titleImages[1], width >> 1, 0, 17);
            // Post-increment: the test passes when animTick was 2, so the XOR flips selectorOffset
            // on every third call.
            if(animTick++ == 2)
            {
                animTick = 0;
                selectorOffset = ((selectorOffset / 1 ^ 1) * 1);
            }
            // Anchor 33 (HCENTER|BOTTOM) puts the top cap just above y 66. Three body rows of
            // columnImages[1] follow, and the same cap image is drawn again below them.
            graphics.drawImage(columnImages[0], width >> 1, 66, 33);
            graphics.drawImage(columnImages[0], width >> 1, 66 + 3 * columnImages[1].getHeight(), 17);
            for(int i = 0; i < 3; i++)
            {
                // Anchor 24 is TOP|RIGHT, so the selector's right edge lands just left of the row
                // and is centred in it vertically. With width 176 and a 100-pixel row,
                // (176-100-4)>>1 = 36, while the row starts at 38.
                if(cursor == i + scrollOffset)
                    graphics.drawImage(selectorImage, (width - columnImages[1].getWidth() - 4 >> 1) + selectorOffset, 66 + i * columnImages[1].getHeight() + (columnImages[1].getHeight() - selectorImage.getHeight() >> 1), 24);
                graphics.drawImage(columnImages[1], width >> 1, 66 + i * columnImages[1].getHeight(), 17);
                // The absolute menu index i + scrollOffset picks which of the 8 parts of
                // menuItemImage is shown.
                GameUtils.drawClippedImage(i + (int) scrollOffset, 8, 1, menuItemImage, width >> 1, 66 + i * columnImages[1].getHeight() + 2, 17, graphics);
            }

            break;

        case 1: // '\001'
            graphics.setColor(0x0878e8);
            graphics.fillRect(0, 0, width, height);
            GameUtils.fillTranslucentRect(graphics, 0, 0, width, height, 0x80000000);
            GameUtils.paintHiscore(-1, -1, graphics, 0xffffff);
            break;

        case 2: // '\002'
            graphics.setColor(0x0878e8);
            graphics.fillRect(0, 0, width, height);
            GameUtils.fillTranslucentRect(graphics, 0, 0, width, height, 0x80000000);
            // The selector is positioned from soundImages[0] width but aligned with the difficulty
            // row.
            graphics.drawImage(selectorImage, (width / 3) * 2 - soundImages[0].getWidth() - 7 + selectorOffset, (height >> 1) + 10 + (difficultyImages[0].getHeight() - selectorImage.getHeight() >> 1), 24);
            if(animTick++ == 2)
            {
                animTick = 0;
                selectorOffset = ((selectorOffset / 1 ^ 1) * 1);
            }
            graphics.drawImage(difficultyImages[0], (width / 3) * 2 - difficultyImages[0].getWidth() - 5, (height >> 1) + difficultyImages[0].getHeight() + 10, 36);
            // difficulty cycles 0, 1, 2, and the matching part of difficultyImages[1] is shown.
            // Anchor 40 = RIGHT|BOTTOM.
            GameUtils.drawClippedImage(midlet.difficulty, 3, 0, difficultyImages[1], ((width / 3) * 2 + 10) + difficultyImages[1].getWidth() / 3, (height >> 1) + difficultyImages[1].getHeight() + 10, 40, graphics);
            break;

        case 3: // '\003'
            graphics.setColor(0x0878e8);
            graphics.fillRect(0, 0, width, height);
            GameUtils.fillTranslucentRect(graphics, 0, 0, width, height, 0x80000000);
            panel.paintLines(graphics);
            break;

        case 4: // '\004'
            graphics.setColor(0x0878e8);
            graphics.fillRect(0, 0, width, height);
            GameUtils.fillTranslucentRect(graphics, 0, 0, width, height, 0x80000000);
            panel.paintLines(graphics);
            break;

        case 6: // '\006'
            if(animTick++ == 2)
            {
                animTick = 0;
                selectorOffset = ((selectorOffset / 1 ^ 1) * 1);
            }
            graphics.setColor(0x0878e8);
            graphics.fillRect(0, 0, width, height);
            GameUtils.fillTranslucentRect(graphics, 0, 0, width, height, 0x80000000);
            graphics.drawImage(columnImages[0], width >> 1, 66, 33);
            graphics.drawImage(columnImages[0], width >> 1, 66 + 2 * columnImages[1].getHeight(), 17);
            for(int i = 0; i < 2; i++)
            {
                if(cursor == i)
                    graphics.drawImage(selectorImage, (width - columnImages[1].getWidth() - 4 >> 1) + selectorOffset, 66 + i * columnImages[1].getHeight() + (columnImages[1].getHeight() - selectorImage.getHeight() >> 1), 24);
                graphics.drawImage(columnImages[1], width >> 1, 66 + i * columnImages[1].getHeight(), 17);
                // Uses parts 6 and 7 of menuItemImage for the two start options, without
                // scrolling.
                GameUtils.drawClippedImage(i + 6, 8, 1, menuItemImage, width >> 1, 66 + i * columnImages[1].getHeight() + 2, 17, graphics);
            }

            break;

        // running an animation
        case 7: // '\007'
            renderAnimation(graphics);
            break;

        case 8:
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(0xff0000);
            graphics.fillRect(startX, startY, 15, 15);
            graphics.setColor(0xffffff);
            graphics.fillRect((baseX + offsetX) + (stepX * frame) / 1000, (baseY + offsetY) + (stepY * frame) / 1000, 15, 15);
            if(flying)
            {
                offsetX = velocityX * frame;
                offsetY = velocityY * frame + (accel * frame * frame >> 1);
                frame++;
                if(frame == totalFrames)
                {
                    flying = false;
                    offsetX = startX - baseX;
                    offsetY = startY - baseY;
                    stepX = 0;
                    stepY = 0;
                }
            }
            break;

        case 5: // '\005'
        default:
            return;
        }
    }

    public final void onKey(byte key)
    {
        switch(state)
        {
            case 0: // '\0'
            {
                // Keys 1 or '2' move up, 2 or '8' move down, 5, 6 or '5' select, and 7 or 11 go
                // back; every state below follows this mapping.
                switch(key)
                {
                case 1: // '\001'
                case 50: // '2'
                    if(cursor > 0)
                        cursor--;
                    // Scrolls when the cursor leaves the window. From cursor 1 in window 1..3,
                    // pressing up gives cursor 0 and window 0..2; from cursor 2 in 0..2, pressing
                    // down gives cursor 3 and window 1..3.
                    if(cursor < scrollOffset)
                    {
                        scrollOffset--;
                        scrollLimit--;
                    }
                    return;

                case 2: // '\002'
                case 56: // '8'
                    // The cursor stays within 0..5, the six main entries.
                    if(cursor < 5)
                        cursor++;
                    if(cursor > scrollLimit)
                    {
                        scrollOffset++;
                        scrollLimit++;
                    }
                    return;
                    
                case 0x0006:
                case 0x0005:
                case 0x0035:                
                    switch(cursor)
                    {
                    case 0: // '\0'
                        state = 6;
                        cursor = 0;
                        midlet.loadScores();
                        return;

                    case 1: // '\001'
                        resetFrame(100, 100, 4, 30);
                        midlet.loadScores();
                        state = 1;
                        return;

                    case 2: // '\002'
                        state = 2;
                        cursor = 0;
                        return;

                    case 3: // '\003'
                        // Lays out the info text inside a 5-pixel margin, leaving extra room at
                        // the bottom before the pager is shown.
                        panel.layout(5, 10, width - 5, (height - 12) - 5, GameUtils.font, infoTexts[0], 0xffffff, null);
                        state = 3;
                        return;

                    case 4: // '\004'
                        panel.layout(5, 10, width - 5, (height - 12) - 5, GameUtils.font, infoTexts[1], 0xffffff, null);
                        state = 4;
                        return;

                    case 5: // '\005'
                        midlet.midlet.exit();
                        return;
                    }
                    return;
                }
                return;
            }

            case 1: // '\001'
                switch(key)
                {
                case 7:
                case 11:
                    state = 0;
                    return;
                }
                return;

            case 2: // '\002'
                switch(key)
                {
                case 5:
                case 6:
                case 0x35:
                    switch(cursor)
                    {
                    case 0: // '\0'
                        // Difficulty cycles 0, 1, 2, 0.
                        if(midlet.difficulty == 2)
                        {
                            midlet.difficulty = 0;
                            break;
                        }
                        midlet.difficulty++;
                        break;
                    }
                    break;

                case 7:
                case 11: 
                    state = 0;
                    // Returns to the main menu with the settings entry selected and persists the
                    // change through saveScores.
                    cursor = 2;
                    midlet.saveScores();
                    break;
                }
                // falls through to the panel key handling

            case 3: // '\003'
            // Because state 2 reaches this code, back keys set state 0 again here and any other
            // key also goes to panel.handleKey.
            case 4: // '\004'
                switch(key)
                {
                case 7: // '\007'
                case 11: // '\013'
                    state = 0;
                    break;
                default:
                    panel.handleKey(key);
                    break;
                }
                return;

            case 6: // '\006'
                switch(key)
                {
                case 1: // '\001'
                case 50: // '2'
                    if(cursor > 0)
                        cursor--;
                    return;

                case 2: // '\002'
                case 56: // '8'
                    if(cursor < 1)
                        cursor++;
                    return;
                case 0x35:
                case 5:
                case 6:
                    switch(cursor)
                    {
                    // A new game starts both stage counters at 0. The continue option sets only
                    // stageNo[0], from stats[0]. Both free the menu images first and clear
                    // totalScore after loadLevel.
                    case 0: // '\0'
                        releaseMenu();
                        midlet.stageNo[0] = 0;
                        midlet.stageNo[1] = 0;
                        midlet.loadLevel();
                        midlet.totalScore = 0;
                        break;
                    case 1: // '\001'
                        releaseMenu();
                        midlet.stageNo[0] = midlet.stats[0];
                        midlet.loadLevel();
                        midlet.totalScore = 0;
                        break;
                    }
                    state = 0;
                    cursor = 0;
                    return;

                case 7:
                case 11:
                    state = 0;
                    cursor = 0;
                    return;
                }
                return;

            case 7: // '\007'
                // Only '5' is accepted, and only after every timed stage has finished.
                if(clipState == frameCounts.length && key == 53)
                {
                    releaseAnimation();
                    state = 0;
                }
                return;

            case 8:
                switch(key)
                {
                case 49:
                    // Displacement from base to target. With the defaults, sx = 30 and sy = 0.
                    int sx = startX - baseX;
                    int sy = startY - baseY;
                    totalFrames = 8;
                    if(sy < 0)
                    {/*斜上抛*/
                        int initialStep = 0;
                        velocityX = sx / totalFrames;
                        // Upward case, for example sy = -46: accel = 276/64 = 4, velocityY =
                        // -256/12 = -21, and stepY = (-46 - (-168 + 128)) * 1000 / 8 = -750.
                        accel =(-6 * sy) / (totalFrames * totalFrames); 
                        velocityY = -(8) * accel * totalFrames / 12;
                        stepX = (sx - velocityX * totalFrames) * 1000 / totalFrames;
                        stepY = (sy - (velocityY * totalFrames + accel * totalFrames  * totalFrames / 2)) * 1000 / totalFrames;
                    }
                    else
                    {
                        System.out.println("ddddddddd");
                        velocityX = sx / totalFrames;
                        // With the defaults, accel = 96/21 = 4, velocityX = 3 and stepX = (30-24)
                        // * 1000/8 = 750. velocityY is not assigned here and keeps its previous
                        // value, 0 until the upward branch has run. stepY then becomes -16000. At
                        // frame 8 this gives x = 77 + 24 + 6 = 107 and y = 146 + 128 - 128 = 146,
                        // which is exactly the target.
                        accel = baseY / 3 * 2 / (totalFrames * totalFrames / 3);
                        stepX = (sx - velocityX * totalFrames) * 1000 / totalFrames;
                        stepY = (sy - (velocityY * totalFrames + accel * totalFrames  * totalFrames / 2)) * 1000 / totalFrames;
                    }
                    frame = 0;
                    offsetX = 0;
                    offsetY = 0;
                    System.out.println((new StringBuffer()).append("sx = ").append(sx).append(" sy = ").append(sy).toString());
                    System.out.println((new StringBuffer()).append("a = ").append(accel).append(" vx = ").append(velocityX).append(" vy = ").append(velocityY).append(" offX = ").append(stepX).append(" offY = ").append(stepY).toString());
                    flying = true;
                    break;
                }
                return;
        }
    }

    /**
     * Sets frame back to 0; no other field changes.
     */
    private void resetFrame(int x, int y, int step, int frames)
    {
        frame = 0;
    }

    private void releaseAnimation()
    {
        stageImage1 = null;
        stageImage2 = null;
        stageImage3 = null;
        clipOffsets = null;
        frameCounts = null;
        System.gc();
    }

    /**
     * Drops the menu images and info strings, so init must run again before render draws a menu
     * state.
     */
    private void releaseMenu()
    {
        for(int i = 0; i < titleImages.length; i++)
            titleImages[i] = null;

        titleImages = null;
        for(int i = 0; i < columnImages.length; i++)
            columnImages[i] = null;

        columnImages = null;
        menuItemImage = null;
        selectorImage = null;
        for(int i = 0; i < infoTexts.length; i++)
            infoTexts[i] = null;

        System.gc();
    }

    public final void init()
    {
        // The panel pages the info texts shown in states 3 and 4.
        infoTexts = GameUtils.loadStrings("info");
        panel = new TextPager(width, height, true);
        state = 0;
        titleImages = new Image[2];
        titleImages[1] = GameUtils.loadImage("/Image/title0.png");
        columnImages = new Image[2];
        columnImages[0] = GameUtils.loadImage("/Image/column0.png");
        columnImages[1] = GameUtils.loadImage("/Image/column1.png");
        menuItemImage = GameUtils.loadImage("/Image/menuItem.png");
        selectorImage = GameUtils.loadImage("/Image/selector.png");
        soundImages = new Image[2];
        difficultyImages = new Image[2];
        soundImages[0] = GameUtils.loadImage("/Image/setsound.png");
        soundImages[1] = GameUtils.loadImage("/Image/sound.png");
        difficultyImages[0] = GameUtils.loadImage("/Image/setdifficult.png");
        difficultyImages[1] = GameUtils.loadImage("/Image/difficult.png");
        cursor = 0;
        scrollOffset = 0;
        // Sets the initial three-row window to entries 0..2.
        scrollLimit = 2;
        animTick = 0;
        selectorOffset = 1;
    }

}
