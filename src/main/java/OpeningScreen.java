/*
 * Runs the game's front end: an intro animation read from a binary clip table, then a scrolling
 * main menu and its sub-screens (new/continue, high scores, settings, help, about), plus a
 * ball-trajectory test view. The owning canvas calls paint every frame and handleKey on input, and
 * both switch on the shared state byte, so a key handled now changes what the next paint draws.
 * The constructor reads the intro data, calls init() for the menu assets and then sets state 7.
 * Pressing 5 after the last clip frees the intro data and shows the menu. Choosing new game or
 * continue frees the menu images and calls the owner's loadLevel.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class OpeningScreen {
    /**
     * Canvas whose musicOn, difficulty, scores, stage numbers and level loading this screen reads
     * and changes.
     */
    public BomberCanvas owner;

    // 状态
    public byte state;

    // 屏幕宽，高
    public short screenWidth;
    public short screenHeight;

    // 以下为菜单使用的变量
    private byte scrollTop;
    /**
     * scrollTop and scrollEnd bound the visible main-menu rows. They always move together, so the
     * window spans scrollTop..scrollTop+2 inside items 0..5.
     */
    private byte scrollEnd;
    /**
     * Takes the values 0, 1, 2. On the paint where it reads 2 it resets and shift flips, so the
     * selector moves by one pixel every third frame.
     */
    public byte blinkCounter;
    public int shift;

    /**
     * Index 0 is the background drawn bottom-anchored on the intro and every menu screen; index 1
     * is the main-menu title.
     */
    public Image[] coverImage;
    public Image[] menuColumnImage;
    public Image menuItemImage;
    public Image menuArrowImage;

    public Image selectorImage;
    /**
     * Highlighted row: 0..5 on the main menu, 0..1 on the new/continue menu, and 0 (sound) or 1
     * (difficulty) on settings.
     */
    public byte selectorId;

    /**
     * Shared by help and about; handleKey lays it out with info[0] or info[1] before switching
     * state.
     */
    public TextPager textPanel;
    public String[] info;

    // 开场变量
    public int opCount; // 当前播放的动画片段ID
    public int spriteId; // 该片段播放的帧ID
    /**
     * Alternates between 0 and 1, one step per intro paint.
     */
    public int animTimer;
    /**
     * bamboo.png as 35×33 pixels in 4444 ARGB, one short per pixel, row by row; filled when the
     * intro reaches step 5.
     */
    public short[] tile;

    /**
     * Target square of the shot test. The ball starts at (soccerAniX0, soccerAniY0), so with these
     * values the target is 30 pixels to the right and level.
     */
    public int soccerX = 80 + 27;
    public int soccerY = 73 + 73;
    public int soccerAniX0 = 77;
    public int soccerAniY0 = 73 + 73;

    /**
     * Ball offset from its start, computed by paint from the current frame f: vx*f horizontally
     * and vy*f + a*f²/2 vertically.
     */
    public int soccerAniOffX;
    public int soccerAniOffY;
    /**
     * Acceleration and start velocity in whole pixels per frame, set by key 49 in the shot test.
     */
    public int a, vx, vy;
    public boolean shooting = false;
    public int soccerAniFrameID = 0;
    /**
     * Flight length in frames; key 49 sets it to 8.
     */
    public int maxSoccerAniFrameID;
    /**
     * Linear correction in thousandths of a pixel per frame, so the integer-rounded path still
     * ends on the target; reset to 0 when the flight ends.
     */
    public int sx;
    public int sy;

    // 动画精灵
    public Image cloudImg;
    public Image heroImg;
    public Image frameImg;

    // 开场动画帧数据
    public short[][][] anim;
    // 各片段的帧数与每帧数据长度
    public short[][] framenums;

    // 标题
    public Image topImage;
    // 数字
    public Image numsImage;
    // 字母
    public Image charsImage;
    // 声音设置图片
    public Image[] soundImage;
    // 难度设置图片
    public Image[] diffImage;

    // -----------------------------------------------------
    public OpeningScreen(short scrW, short scrH, BomberCanvas m) {
        owner = m;
        // 获取屏幕宽,高
        screenWidth = scrW;
        screenHeight = scrH;

        // 载入开场精灵
        cloudImg = GameUtils.loadImage("/Image/cloud.png");
        heroImg = GameUtils.loadImage("/Image/hero.png");
        frameImg = GameUtils.loadImage("/Image/frame.png");
        try {
            DataInputStream in = new DataInputStream(getClass()
                .getResourceAsStream("/Image/opening.bin"));

            // Layout of opening.bin: the clip count, one byte that is read and dropped, then for
            // each clip its frame count and its values per frame, followed by frames*values bytes.
            int dataLength1 = in.readUnsignedByte();
            anim = new short[dataLength1][][];
            in.readUnsignedByte();
            framenums = new short[dataLength1][2];

            System.out.println("clipNum = " + dataLength1);
            for (int i = 0; i < anim.length; i++) {
                int dataLength3 = in.readUnsignedByte();
                int dataLength4 = in.readUnsignedByte();
                System.out.println("clipLen = " + dataLength3 );
                System.out.println("frameDataLen = " + dataLength4);
                // framenums keeps both sizes so drawOpening can tell when a clip's frames are used
                // up.
                framenums[i][0] = (short)dataLength3;
                framenums[i][1] = (short)dataLength4;

                anim[i] = new short[dataLength3][];
                for (int j = 0; j < dataLength3; j++) {
                    anim[i][j] = new short[dataLength4];
                    for (int k = 0; k < dataLength4; k++) {
                        // Read unsigned, so every stored value lies in 0..255.
                        anim[i][j][k] = (short)in.readUnsignedByte();
                        System.out.print(" " + anim[i][j][k]);
                    }
                    System.out.println("");

                }
            }
            in.close();


            // Start at the first frame of clip 0.
            opCount = 0;
            spriteId = 0;
            animTimer = 0;
        }
        catch (Exception e) {
            // A read failure is only printed; construction still goes on to init() and state 7.
            e.printStackTrace();
        }

        // init() sets state to 0, so the state assignment after it is what makes the intro play
        // first.
        init();
        // 设置状态：开场动画
        state = 7;

    }

    // 播放开场动画，opCount 为当前片段，全部片段播放完后等待按5键
    private void drawOpening(Graphics g) {
        animTimer++;

        if (animTimer == 2) {
            animTimer = 0;
        }

        // 清屏

        g.setColor(0x0878e8);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // 画草地
        g.drawImage(coverImage[0], 0, screenHeight, Graphics.LEFT
                | Graphics.BOTTOM);

        // Clip 0 draws two black bars. The top bar ends at value 0 of the current frame and the
        // bottom bar starts at value 1, so each frame of this clip needs at least two values. For
        // example, values 40 and 120 leave the band 40..119 open.
        if (opCount == 0) {

            g.setColor(0x000000);
            System.out.println("frameID = " + spriteId);
            g.fillRect(0, 0, screenWidth, anim[0][spriteId][0]);
            g.fillRect(0, anim[0][spriteId][1], screenWidth, screenHeight
                    - anim[0][spriteId][1]);

        }
        else if (opCount == 1) {

            // The cloud's bottom edge follows the clip value, so larger values lower it.
            g.drawImage(cloudImg, (screenWidth >> 1),
                    anim[1][spriteId][0], Graphics.HCENTER | Graphics.BOTTOM );

        }
        else if (opCount ==2) {
            // The hero's top edge follows clip 2's values.
            g.drawImage(heroImg, (screenWidth >> 1),
                    anim[2][spriteId][0], Graphics.HCENTER | Graphics.TOP);
            // Finished clips are redrawn at their last frame's value and anchor so they stay in
            // place while the next clip plays. The cloud is drawn last and covers the hero where
            // they overlap.
            g.drawImage(cloudImg, (screenWidth >> 1), anim[1][anim[1].length-1][0], Graphics.HCENTER | Graphics.BOTTOM);


        }
        else if (opCount == 3) {
            // The frame image moves by clip 3's values; the hero and cloud are then drawn over it
            // at their final positions.
            g.drawImage(frameImg, (screenWidth >> 1),
                    anim[3][spriteId][0], Graphics.HCENTER | Graphics.TOP);
            g.drawImage(heroImg, (screenWidth >> 1), anim[2][anim[2].length-1][0], Graphics.HCENTER | Graphics.TOP);
            g.drawImage(cloudImg, (screenWidth >> 1), anim[1][anim[1].length-1][0], Graphics.HCENTER | Graphics.BOTTOM);

        }
        else if (opCount == 4) {
            // 绘制英雄
            g.drawImage(heroImg, (screenWidth >> 1),
                    anim[2][anim[2].length-1][0], Graphics.HCENTER | Graphics.TOP);

            // 绘制云
            g.drawImage(cloudImg, (screenWidth >> 1), anim[1][anim[1].length-1][0], Graphics.HCENTER | Graphics.BOTTOM);
            // 绘提示文字

            g.setColor(0x000000);
            g.setFont(GameUtils.font);
            // This prompt is drawn while opCount is 4. handleKey accepts the 5 key only when
            // opCount equals framenums.length, which happens once the advance block below has
            // passed the last clip.
            g.drawString("按5键继续", ( screenWidth >> 1), screenHeight
                                  - 2*GameUtils.font.getHeight(),
                                  Graphics.HCENTER | Graphics.TOP);

        }
        else if (opCount == 5) {

            // Step 5 lasts one paint. It draws bamboo.png into a 35×33 mutable image, copies its
            // pixels into tile as 16-bit 4444 ARGB values, and moves straight on to step 6.
            Image tmpImage = DirectUtils.createImage(35, 33, 0xffffff);

            Graphics tmpGraphics = tmpImage.getGraphics();
            Image s = GameUtils.loadImage("/Image/Game/bamboo.png");
            tile = new short[35*33];
            tmpGraphics.drawImage(s, 0, 0, Graphics.TOP | Graphics.LEFT);
            DirectGraphics dg = DirectUtils.getDirectGraphics(tmpGraphics);
            // The scan length of 35 equals the width, so pixel (x, y) lands at tile[y*35 + x].
            dg.getPixels(tile, 0, 35, 0, 0, 35, 33,   DirectGraphics.TYPE_USHORT_4444_ARGB);

            opCount = 6;
        }
        else if (opCount == 6) {

            // brighten changes tile in place, so the reduction of 45 builds up on every paint
            // rather than being applied once.
            brighten(tile, 45);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Passing true makes drawPixels use the alpha bits; the pixels are drawn at (10, 10)
            // with manipulation 0, meaning no flip or rotation.
            dg.drawPixels(tile, true, 0, 35, 10, 10, 35, 33, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        }

        // The advance happens after drawing, so each frame value is shown for one paint. For a
        // 3-frame clip, spriteId 0, 1 and 2 are drawn; spriteId then reaches 3, the clip index
        // rises and spriteId returns to 0. Once opCount reaches framenums.length it stops
        // changing, which is the condition handleKey waits for.
        if (opCount < framenums.length )
        {
            spriteId++;
            if (spriteId == framenums[opCount][0] )
            {
                System.out.println("clipID = " + opCount);
                opCount++;
                spriteId = 0;
            }
        }

    }

    /**
     * Splits each element into four 8-bit fields (shifts of 24, 16, 8 and 0), lowers every field
     * by n with a floor of 0, and packs them back; the cast to short keeps only the low 16 bits.
     * For 0x1234 and n = 45, the fields 0, 0, 0x12, 0x34 become 0, 0, 0, 7, so the element becomes
     * 7.
     */
    private static void brighten(short[] a, int n) {
        for (int i = 0; i < a.length; i++) {
            int r1 = (a[i]>>24)&0xff;
            int g1 = (a[i]>>16)&0xff;
            int b1 = (a[i]>>8)&0xff;
            int r0 = a[i]&0xff;

            r1 = r1-n<=0?0:r1-n;
            g1 = g1-n<=0?0:g1-n;
            b1 = b1-n<=0?0:b1-n;
            r0 = r0-n<=0?0:r0-n;

            a[i] = (short)((r1<<24)|(g1<<16)|(b1<<8)|r0);

        }
    }

    // 绘制方法
    public final void paint(Graphics g) {
        // 设置字体
        g.setFont(GameUtils.font);
        // state selects the screen: 7 intro, 0 main menu, 6 new/continue, 1 high scores, 2
        // settings, 3 help, 4 about, 8 shot test.
        switch (state) {
            case 7: // 开场动画
                drawOpening(g);
                break;

            case 0: // 主菜单
                // 清屏
                g.setColor(0x0878e8);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // 画草地
                g.drawImage(coverImage[0], 0, screenHeight, Graphics.LEFT
                        | Graphics.BOTTOM);
                // 画标题
                g.drawImage(coverImage[1], (screenWidth >> 1), 80, Graphics.HCENTER
                        | Graphics.BOTTOM);

                // 选择框左右抖动
                if (blinkCounter++ == 2) {
                    blinkCounter = 0;
                    shift ^= 1;
                }

                // 画上箭头
                if (scrollTop > 0) {

                    // The arrow x is the column's right edge minus 2, right-anchored. With
                    // screenWidth 176 and a 100-pixel column, (176+100>>1)-2 = 136, two pixels
                    // inside the edge at 138. The up arrow shows once row 0 has scrolled out of
                    // view.
                    GameUtils.drawClippedImage(0,2, 0, menuArrowImage,
                            (screenWidth+menuColumnImage[1].getWidth() >> 1) - 2, 53 * 2,
                            Graphics.RIGHT | Graphics.TOP, g);
                }
                // 画下箭头
                if (scrollEnd < 5) {

                    // The down arrow shows while row 5 is still below the window, placed at the
                    // bottom of the three visible rows.
                    GameUtils.drawClippedImage(1,2, 0, menuArrowImage,
                            (screenWidth+menuColumnImage[1].getWidth() >> 1) - 2,
                            53 * 2 + 3 * menuColumnImage[1].getHeight(), Graphics.RIGHT
                                    | Graphics.TOP, g);
                }
                // 画菜单栏
                g.drawImage(menuColumnImage[0], (screenWidth >> 1), 53 * 2,
                        Graphics.BOTTOM | Graphics.HCENTER);
                // The top cap is bottom-anchored at y 106. The same image, mirrored and rotated
                // 180° (a vertical flip), closes the column below the third row.
                g.drawRegion(menuColumnImage[0], 0, 0, menuColumnImage[0]
                        .getWidth(), menuColumnImage[0].getHeight(),
                        Sprite.TRANS_MIRROR_ROT180, (screenWidth >> 1),
                        53 * 2 + 3 * menuColumnImage[1].getHeight(),
                        Graphics.HCENTER | Graphics.TOP);

                // ---开始/绘制文本- 开始
                for (int i = 0; i < 3; i++) {
                    // 高亮话当前 selectorId 指向的选项
                    if (selectorId == i + scrollTop) {
                        // The selector sits left of the column. >> binds after the subtractions,
                        // so its right edge is (screenWidth - columnWidth - 4)/2, two pixels left
                        // of the column edge; for example, (176-100-4)>>1 = 36 against an edge at
                        // 38. The y value centres it vertically in row i.
                        g.drawImage(selectorImage, (screenWidth -
                                        menuColumnImage[1].getWidth() - 4 >> 1) + shift,
                                53 * 2 + i * menuColumnImage[1].getHeight()
                                        + ((menuColumnImage[1].getHeight()
                                        - selectorImage.getHeight()) >> 1),
                                Graphics.RIGHT | Graphics.TOP);
                    }

                    // 绘制文本背景
                    g.drawImage(menuColumnImage[1], (screenWidth >> 1), 53 * 2
                                    + i * menuColumnImage[1].getHeight(),
                            Graphics.HCENTER | Graphics.TOP);

                    // 绘制文本

                    GameUtils.drawClippedImage(i+scrollTop,8, 1, menuItemImage,
                            (screenWidth >> 1), 
                            53 * 2 + i * menuColumnImage[1].getHeight() + 2,
                            Graphics.HCENTER | Graphics.TOP, g);

                }
                // ---开始/绘制文本- 结束
                break;

            // About and help share one drawing path; only the text laid out in textPanel differs.
            // The 0x80000000 fill darkens the background under the title and text.
            case 4: // 关于
            case 3: // 帮助
                g.setColor(0x0878e8);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // 画草地
                g.drawImage(coverImage[0], 0, screenHeight, Graphics.LEFT
                        | Graphics.BOTTOM);
                GameUtils.fillTranslucentRect(g, 0, 0, screenWidth, screenHeight,
                        0x80000000);
                // 画标题
                g.drawImage(topImage, (screenWidth >> 1), 5,
                        Graphics.HCENTER | Graphics.TOP);
                // 绘制文本

                textPanel.paintLines(g);
                break;

            case 2: // 设置
                g.setColor(0x0878e8);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // 画草地
                g.drawImage(coverImage[0], 0, screenHeight, Graphics.LEFT
                        | Graphics.BOTTOM);
                GameUtils.fillTranslucentRect(g, 0, 0, screenWidth, screenHeight,
                        0x80000000);

                g.drawImage(topImage, (screenWidth >> 1), 5,
                        Graphics.HCENTER | Graphics.TOP);

                // The selector is right-anchored 10 pixels left of the labels. For row 0 its
                // bottom is raised by half the height difference, centring it on the sound label.
                // For row 1 its top is lowered the same way against the difficulty label.
                if (selectorId == 0) {
                    g
                            .drawImage(
                                    selectorImage,
                                    2 * (screenWidth / 3)
                                            - soundImage[0].getWidth() - 10 - 10
                                            + shift, (screenHeight >> 1) - 10
                                            - ((soundImage[0].getHeight() - selectorImage
                                            .getHeight()) >> 1),
                                    Graphics.RIGHT | Graphics.BOTTOM);
                }
                else {
                    g.drawImage(selectorImage, 2 * (screenWidth / 3)
                                    - soundImage[0].getWidth() - 10 - 10
                                    + shift, (screenHeight >> 1) + 10
                                    + ((diffImage[0].getHeight() - selectorImage
                                    .getHeight())>>1),
                            Graphics.RIGHT | Graphics.TOP);
                }

                // Here the shift toggles after the selector is drawn, so the new offset appears on
                // the next paint.
                if (blinkCounter++ == 2) {
                    blinkCounter = 0;
                    shift ^= 1;
                }

                // 绘制声音设置

                g.drawImage(soundImage[0], 2 * (screenWidth / 3)
                        - soundImage[0].getWidth() - 10, (screenHeight >> 1)
                        - soundImage[0].getHeight() - 10, Graphics.LEFT
                        | Graphics.TOP);
                        // Labels end 10 pixels left of x = 2*(screenWidth/3) and values start 10
                        // pixels right of it. The sound row sits above the vertical centre and the
                        // difficulty row below it. musicOn selects the entry of soundImage[1] to
                        // show.
                        GameUtils.drawClippedImage(owner.musicOn, 2, 0, soundImage[1], 2
                                        * (screenWidth / 3) + 10,(screenHeight>>1)-soundImage[1].getHeight() - 10, Graphics.LEFT | Graphics.TOP,
                                g);


                // 绘制难度设置
                g.drawImage(diffImage[0], 2 * (screenWidth / 3)
                        - diffImage[0].getWidth() - 10, (screenHeight >> 1)
                        + diffImage[0].getHeight() + 10, Graphics.LEFT
                        | Graphics.BOTTOM);

                // difficulty, kept in 0..2 by handleKey, selects the entry. The x adds a third of
                // the image width and is right-anchored.
                GameUtils.drawClippedImage(owner.difficulty, 3, 0, diffImage[1],
                                2 * (screenWidth / 3) + 10 + diffImage[1].getWidth() /3,
                                (screenHeight>>1)+diffImage[1].getHeight()+10, Graphics.RIGHT | Graphics.BOTTOM, g);

                break;

            case 1: // 高分榜
                // 清屏
                g.setColor(0x0878e8);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // 画草地
                g.drawImage(coverImage[0], 0, screenHeight, Graphics.LEFT
                        | Graphics.BOTTOM);
                GameUtils.fillTranslucentRect(g, 0, 0, screenWidth, screenHeight,
                        0x80000000);
                // 画标题
                g.drawImage(topImage, (screenWidth >> 1), 5,
                        Graphics.HCENTER | Graphics.TOP);
                GameUtils.paintHiscore(-1, -1, g, 0xffffff);
                break;

            // Same column as the main menu but with two rows: the bottom cap moves up to 106 plus
            // two rows, and no scroll arrows are drawn.
            case 6: // 新游戏/继续 菜单
                if (blinkCounter++ == 2) {
                    blinkCounter = 0;
                    shift ^= 1;
                }
                g.setColor(0x0878e8);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // 画草地
                g.drawImage(coverImage[0], 0, screenHeight, Graphics.LEFT
                        | Graphics.BOTTOM);
                GameUtils.fillTranslucentRect(g, 0, 0, screenWidth, screenHeight,
                        0x80000000);
                // 画菜单栏
                g.drawImage(menuColumnImage[0], (screenWidth >> 1), 53 * 2,
                        Graphics.BOTTOM | Graphics.HCENTER);
                g.drawRegion(menuColumnImage[0], 0, 0, menuColumnImage[0]
                        .getWidth(), menuColumnImage[0].getHeight(),
                        Sprite.TRANS_MIRROR_ROT180, (screenWidth >> 1),
                        53 * 2 + 2 * menuColumnImage[1].getHeight(),
                        Graphics.HCENTER | Graphics.TOP);

                // Row text uses indices 6 and 7 of menuItemImage, after the six main-menu entries
                // 0..5 drawn from the same image.
                for (int i = 0; i < 2; i++) {
                    // 高亮话当前 selectorId 指向的选项
                    if (selectorId == i) {
                        g.drawImage(selectorImage, (screenWidth -
                                        menuColumnImage[1].getWidth() - 4 >> 1) + shift,
                                53 * 2 + i * menuColumnImage[1].getHeight()
                                + ((menuColumnImage[1].getHeight()
                                        - selectorImage.getHeight()>>1)),
                                Graphics.RIGHT | Graphics.TOP);
                    }

                    // 绘制文本背景
                    g.drawImage(menuColumnImage[1], (screenWidth >> 1), 53 * 2
                                    + i * menuColumnImage[1].getHeight(),
                            Graphics.HCENTER | Graphics.TOP);

                    // 绘制文本

                    GameUtils.drawClippedImage(i+6,8, 1, menuItemImage,
                            (screenWidth >> 1), 
                            53 * 2 + i * menuColumnImage[1].getHeight() + 2,
                            Graphics.HCENTER | Graphics.TOP, g);
                }
                break;

            // Draws the red target and the white ball. The ball's position combines the parabola
            // offsets with the linear corrections sx*f/1000 and sy*f/1000.
            case 8: // 射门测试
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(0xff0000);
                g.fillRect(soccerX, soccerY, 15, 15);

                g.setColor(0xffffff);
                g.fillRect(soccerAniX0 + soccerAniOffX + sx * soccerAniFrameID/1000,
                           soccerAniY0 + soccerAniOffY + sy * soccerAniFrameID/1000, 15, 15);
                if (!shooting)
                    return;

                // The position is advanced after drawing, so each paint shows the offsets computed
                // on the previous paint.
                soccerAniOffX = vx * soccerAniFrameID;
                soccerAniOffY = vy * soccerAniFrameID + (a* soccerAniFrameID * soccerAniFrameID >> 1);
                soccerAniFrameID++;
                // On the last frame the offsets snap to the exact target difference and the
                // corrections are zeroed, so the ball rests on the target until the next shot.
                if (soccerAniFrameID == maxSoccerAniFrameID) {
                    shooting = false;
                    soccerAniOffX = soccerX - soccerAniX0;
                    soccerAniOffY = soccerY - soccerAniY0;
                    sx = sy = 0;
                }
                break;

            default:

                break;
        }

    }

    // 起始菜单事件响应
    public final void handleKey(byte keyCode) {
        // Key values 50, 56, 53 and 49 equal the MIDP Canvas KEY_NUM2, KEY_NUM8, KEY_NUM5 and
        // KEY_NUM1 codes. Codes 1, 2, 5, 6, 7 and 11 are also accepted as up, down, confirm and
        // back.
        switch (state) {
            case 2: // 设置

                switch (keyCode) {
                    case 1:
                    case 50:
                        if (selectorId > 0) {
                            selectorId--;
                        }
                        break;

                    case 2:
                    case 56:
                        if (selectorId < 1) {
                            selectorId++;
                        }
                        break;

                    // Back returns to the main menu with row 2 selected, the entry that opened
                    // settings, and calls owner.saveScores().
                    case 7:
                    case 11:
                        topImage = null; // 释放标题图片
                        state = 0;
                        selectorId = 2;
                        owner.saveScores();
                        break;

                    case 5:
                    case 6:
                    case 53:
                        switch (selectorId) {
                            case 0:
                                // XOR flips bit 0 of musicOn, so 0 and 1 alternate.
                                owner.musicOn ^= 1;
                                break;

                            case 1:
                                // Cycles 0, 1, 2, 0.
                                if (owner.difficulty == 2)
                                    owner.difficulty = 0;
                                else
                                    owner.difficulty++;
                                break;
                        }
                        break;

                    default:
                        break;
                }
                // 按键继续交给帮助界面的处理

            case 3: // 帮助
                // Reached both from help and, with no break, from settings. So in settings every
                // key other than back is also passed to textPanel, and back sets state 0 a second
                // time.
                if (keyCode != 7 && keyCode != 11) {
                    textPanel.handleKey(keyCode);
                    break;
                }
                state = 0;
                break;

            case 4: // 关于
                switch (keyCode) {
                    case 7:
                    case 11:
                        state = 0;
                        // Leaving about drops its title image.
                        topImage = null;
                        break;

                    default:
                        textPanel.handleKey(keyCode);
                        break;
                }
                break;

            case 1: // 高分榜

                switch (keyCode) {
                    case 7:
                    case 11:
                        // Leaving the high-score screen drops the three images loaded for it.
                        topImage = null;
                        charsImage = null;
                        numsImage = null;
                        state = 0;
                        break;

                    default:
                        break;
                }

                break;

            case 0: // 主菜单

                switch (keyCode) {
                    case 1:
                    case 50:
                        if (selectorId > 0) {
                            selectorId--;
                        }
                        // Scrolls the window up when the selection moves above it; both bounds
                        // move so scrollEnd stays scrollTop + 2.
                        if (selectorId < scrollTop) {
                            scrollTop--;
                            scrollEnd--;
                        }
                        break;

                    case 2:
                    case 56:
                        if (selectorId < 5) {
                            selectorId++;
                        }
                        // For example, selectorId 3 with window 1..3: pressing down makes it 4,
                        // which is past scrollEnd, so the window becomes 2..4. At row 5 the
                        // selection stops and the window no longer moves.
                        if (selectorId > scrollEnd) {
                            scrollTop++;
                            scrollEnd++;
                        }
                        break;

                    case 5:
                    case 6:
                    case 53:
                        switch (selectorId) {
                            case 0: // 开始新游戏
                                // Opens the new/continue menu. Scores are loaded here, before the
                                // continue entry reads owner.stats[0].
                                state = 6;
                                selectorId = 0;
                                owner.loadScores();

                                break;

                            case 1: // 高分榜
                                resetFrame(100, 100, 4, 30);
                                // These title, digit and letter images are loaded only for this
                                // screen and dropped again when it is left with back.
                                topImage = GameUtils.loadImage("/Image/hiscore.png");
                                numsImage = GameUtils
                                        .loadImage("/Image/hiscoreNum.png");
                                charsImage = GameUtils
                                        .loadImage("/Image/hiscoreChars.png");
                                owner.loadScores();
                                state = 1;
                                break;

                            case 2: // 声音/难度设置
                                topImage = GameUtils
                                        .loadImage("/Image/option.png");
                                state = 2;
                                selectorId = 0;
                                break;

                            case 3: // 帮助
                                topImage = GameUtils
                                        .loadImage("/Image/help.png");
                                // The text area starts 5 pixels below the title drawn at y 5 and
                                // leaves 12 pixels at the bottom. For example, a 20-pixel title
                                // gives y 30 and height screenHeight - 37.
                                textPanel.layout(5, 5 + topImage.getHeight() + 5,
                                        screenWidth - 5,
                                        screenHeight - 12 - (5 + topImage.getHeight()),
                                        GameUtils.font, info[0], 0xffffff, null);
                                state = 3;
                                break;

                            case 4: // 关于
                                topImage = GameUtils
                                        .loadImage("/Image/about.png");
                                textPanel.layout(5, 5 + topImage.getHeight() + 5,
                                        screenWidth - 5,
                                        screenHeight - 12 - (5 + topImage.getHeight()),
                                        GameUtils.font, info[1], 0xffffff, null);
                                state = 4;
                                break;

                            case 5: // 退出游戏
                                owner.midlet.exit();
                                break;
                        }
                        break;
                }

                break;

            case 6: // 新游戏/继续 菜单

                switch (keyCode) {
                    case 1:
                    case 50:
                        if (selectorId > 0) {
                            selectorId--;
                        }
                        break;

                    case 2:
                    case 56:
                        if (selectorId < 1) {
                            selectorId++;
                        }
                        break;

                    case 7:
                    case 11:
                        // Back returns to the main menu with row 0 selected, the entry that opened
                        // this menu.
                        state = 0;
                        selectorId = 0;
                        break;

                    case 5:
                    case 6:
                    case 53:
                        switch (selectorId) {
                            case 0: // 新游戏
                                // Menu images are freed before the level loads. paint in every
                                // menu state dereferences coverImage, so init() has to run again
                                // before this screen is drawn again.
                                releaseMenuImages();
                                // New game clears both stage entries; continue restores only
                                // stageNo[0] from stats and leaves stageNo[1] as it is.
                                owner.stageNo[0] = 0;
                                owner.stageNo[1] = 0;
                                owner.loadLevel();
                                owner.totalScore = 0;
                                break;

                            case 1: // 继续
                                releaseMenuImages();
                                // Continue restores only the first stage entry from the loaded
                                // stats.
                                owner.stageNo[0] = owner.stats[0];
                                owner.loadLevel();
                                owner.totalScore = 0;
                                break;

                            default:
                                break;
                        }
                        // Whatever was chosen, the screen returns to state 0 with row 0 selected.
                        state = 0;
                        selectorId = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 8: // 射门测试
                switch (keyCode) {
                    case 49:{
                        // These locals shadow the fields and hold the target's offset from the
                        // ball's start; this.sx and this.sy receive the per-frame corrections.
                        int sx = soccerX - soccerAniX0;
                        int sy = soccerY - soccerAniY0;

                        maxSoccerAniFrameID = 8;
                        // Target above the start: a = -6*dy/N² and vy = -2aN/3, which make vy*N +
                        // a*N²/2 = -a*N²/6 = dy. For example, dy = -64 and N = 8 give a = 6 and vy
                        // = -32, and -256 + 192 = -64, so this.sy comes out 0.
                        if (sy <0) {
                            vx = sx / maxSoccerAniFrameID;
                            a = -sy * 6 / (maxSoccerAniFrameID * maxSoccerAniFrameID);
                            vy = -a * 8 * maxSoccerAniFrameID / 12;
                            // The correction covers what integer division drops. With dx = 30, vx
                            // = 30/8 = 3 covers 24 pixels, and (30 - 24)*1000/8 = 750 adds the
                            // other 6 by frame 8.
                            this.sx = (sx - vx * maxSoccerAniFrameID) * 1000/maxSoccerAniFrameID;
                            this.sy = (sy - (vy*maxSoccerAniFrameID
                                                   + a * maxSoccerAniFrameID *maxSoccerAniFrameID /2))*1000/maxSoccerAniFrameID;
                        } else {
                            System.out.println("ddddddddd");
                            // Target level with or below the start. vx is found as above; a
                            // depends only on soccerAniY0 (146 gives 2*48/(64/3) = 96/21 = 4); vy
                            // keeps its current value. this.sy absorbs the rest: with vy 0 and dy
                            // 0 it is (0 - 128)*1000/8 = -16000, lifting the ball 16 pixels per
                            // frame against the 2f² drop, so it ends at dy.
                            vx = sx / maxSoccerAniFrameID;
                            a = 2 * (soccerAniY0 / 3)  / ((maxSoccerAniFrameID*maxSoccerAniFrameID)/3);
                            this.sx = (sx - vx * maxSoccerAniFrameID)*1000/maxSoccerAniFrameID;
                            this.sy = (sy - (vy*maxSoccerAniFrameID
                                                   + a * maxSoccerAniFrameID *maxSoccerAniFrameID /2))*1000/maxSoccerAniFrameID;
                        }
                        // Restarts the flight from the start point.
                        soccerAniFrameID = 0;
                        soccerAniOffX = 0;
                        soccerAniOffY = 0;
                        System.out.println("sx = " + sx + " sy = " + sy );
                        System.out.println("a = " + a +
                                           " vx = " + vx + " vy = " + vy +
                                           " offX = " + this.sx + " offY = " + this.sy);
                        shooting = true;

                        break;

                    }

                    default:
                        break;
                }

                break;
                
            case 7: // 开场动画
                // The 5 key is accepted only after drawOpening's advance has passed the last clip.
                if ((opCount == framenums.length) && (keyCode == 53)) {
                    releaseOpeningAssets();
                    state = 0;
                }
                break;

            default:
                break;
        }

    }

    // 重置射门动画帧
    private void resetFrame(int iRefX, int iRefY, int iRefLen, int iInterval) {

        // Only the shot frame counter is reset.
        soccerAniFrameID = 0;

    }

    // 释放开场动画资源
    private void releaseOpeningAssets() {
        // Frees the intro images and clip tables. drawOpening and the state 7 key check both read
        // framenums, so state leaves 7 in the same step, as handleKey does.
        cloudImg = null;
        heroImg = null;
        frameImg = null;
        anim = null;
        framenums = null;
        System.gc();

    }

    /**
     * Clears the menu images and the strings held in info; soundImage, diffImage and textPanel are
     * kept.
     */
    private void releaseMenuImages() {
        // 释放前的菜单图片资源
        for (int i = 0; i < coverImage.length; i++) {
            coverImage[i] = null;
        }
        coverImage = null;

        for (int i = 0; i < menuColumnImage.length; i++) {
            menuColumnImage[i] = null;
        }
        menuColumnImage = null;

        menuItemImage = null;
        menuArrowImage = null;

        selectorImage = null;
        for (int i = 0; i < info.length; i++) {
            info[i] = null;
        }
        System.gc();

    }

    // 载入菜单资源
    public final void init() {
        // info[0] is the help text and info[1] the about text, as handleKey passes them to
        // textPanel.
        info = GameUtils.loadStrings("info");
        textPanel = new TextPager(screenWidth, screenHeight, true);
        // Sets state 0; the constructor overrides this with 7 afterwards.
        state = 0;

        coverImage = new Image[2];
        coverImage[0] = GameUtils.loadImage("/Image/cover.png");
        coverImage[1] = GameUtils.loadImage("/Image/title0.png");
        menuColumnImage = new Image[2];
        menuColumnImage[0] = GameUtils.loadImage("/Image/column0.png");
        menuColumnImage[1] = GameUtils.loadImage("/Image/column1.png");
        menuItemImage = GameUtils.loadImage("/Image/menuItem.png");
        menuArrowImage = GameUtils.loadImage("/Image/arrow.png");

        selectorImage = GameUtils.loadImage("/Image/selector.png");

        // 载入设置图片
        soundImage = new Image[2];
        diffImage = new Image[2];
        soundImage[0] = GameUtils.loadImage("/Image/setsound.png");
        soundImage[1] = GameUtils.loadImage("/Image/sound.png");
        diffImage[0] = GameUtils.loadImage("/Image/setdifficult.png");
        diffImage[1] = GameUtils.loadImage("/Image/difficult.png");

        selectorId = 0; // 当前选任务为0
        scrollTop = 0;
        // Three visible rows, 0..2; the up/down handling keeps this width.
        scrollEnd = 2;
        blinkCounter = 0;

        // shift starts at 1 and toggles between 1 and 0.
        shift = 1;
    }

}
