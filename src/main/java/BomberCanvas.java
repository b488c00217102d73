/*
 * Runs a scrolling, grid-based bomb game on a full-screen MIDP canvas. The thread started by
 * startGame loops updateObjects for game logic and then a synchronous repaint, and the static
 * gameState selects what each update, paint and key press does. loadLevel reads a stage file into
 * one objects array laid out as hero, then NPCs, then blocks and items. It also builds a tileGrid
 * of cell codes that movement, flames and path searches all read, and a renderList that
 * drawObjects sorts by posY. Bombs live in the separate dynamicObjects vector: paint runs their
 * fuses and flame arms, while updateObjects applies flame hits, chain reactions, pickups, the
 * hero's collision and sliding, camera scrolling and NPC goals found by a depth-first search over
 * tileGrid. Stage titles, stage clears, the intro screen, menus, name entry and a score table kept
 * through RecordStorage move the game between states.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game data lives in this one canvas instance and its static fields. gameState, graphics,
 * screenWidth, screenHeight and the high-score tables are static, so the inner IntroScreen reads
 * and switches them directly. Key callbacks, paint and the run loop all read and write these
 * fields without any locking.
 */
public final class BomberCanvas extends FullCanvas implements Runnable {

    /**
     * Builds the path-search scratch data and records five MIDP system properties. It then creates
     * the loading screen shown while gameState is 0 and fills the score tables from the record
     * store named "bomber" through loadScores. midlet is kept for the exit calls made from the
     * menu and from state 16.
     */
    public BomberCanvas(GameMIDlet mid, String s) {
        // hudPos holds the HUD's current y, its per-frame step, its raised y, its lowered y and
        // the step size. screenHeight is read when the canvas is built; with 128 this gives {128,
        // 0, 103, 128, 5}, so drawHud moves the HUD 5 pixels per frame between y 103 and y 128.
        hudPos = new int[]{screenHeight, 0, screenHeight - 25, screenHeight, 5};
        // neighborDirs receives the four direction pairs in the order computeDirections picks for
        // each search step. Each row is {row delta, column delta}, added by findPathStep to the
        // current cell.
        neighborDirs = new int[4][2];
        // Base direction list as {row delta, column delta}: left, up, right, down.
        // computeDirections rotates it so that a direction toward the target comes first.
        directions = new int[][]{{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
        // pathStack holds the cells of the current depth-first route, first step at the bottom and
        // target on top. findPath drains it into the actor's history after each search, so it
        // starts every search empty.
        pathStack = new Stack();
        pathLength = 0;
        // pathStart keeps the search's starting cell, so the backtrack in moveAlongPath can resume
        // from it once every pushed cell has been popped.
        pathStart = new byte[2];
        systemProps[0] = System.getProperty("microedition.configuration");
        systemProps[1] = System.getProperty("microedition.profiles");
        systemProps[2] = System.getProperty("microedition.platform");
        systemProps[3] = System.getProperty("microedition.locale");
        systemProps[4] = System.getProperty("microedition.encoding");
        // screenMode 2 or 3 makes paint draw black 6-pixel bars and shift all drawing down by 6; 0
        // draws without them.
        screenMode = 0;
        loadingScreen = new LoadingScreen(screenWidth, screenHeight, this);
        midlet = mid;
        // gameState 0 shows the loading screen. paint, keyPressed and updateObjects select all
        // their behaviour by this static value.
        gameState = 0;
        System.out.println("hhhhhhhh");
        System.out.println("hhhhhhhh");
        // The store is static and shared. loadScores fills stats, highNames and highScores from
        // it, and saveScores writes the same three arrays back.
        scoreStore = new RecordStorage("bomber");
        loadScores();
    }

    /**
     * Runs one frame of game logic; run calls it before each repaint, and it acts only in
     * gameState 1. The order is: time countdown, then hero movement with pickups, collision,
     * corner sliding and scrolling, then the ends of the hero's animations. Outside transitions it
     * goes on to NPC decisions, walking and pickups, removal of blocks whose smoke has finished,
     * and flame hits from every bomb. Bomb fuses and flame lengths are advanced in paint, not
     * here.
     */
    private void updateObjects() {
        switch (gameState) {
            case 1:
                Actor hero;
                // animCounter runs from 0 to 3. The post-increment test is true every fourth
                // frame, so the countdown drops by one every four updates, and it stops once the
                // hero's state is -1.
                boolean secondElapsed = (hero = objects[heroIndex]).state != -1 ? animCounter++ == 3 : false;
                // secondsLeft is clamped at 0 before setGameOver sets the hero's state to -1. The
                // HUD therefore never shows a negative time, and the countdown does not run again.
                if (secondElapsed) {
                    animCounter = 0;
                    secondsLeft--;
                    if (secondsLeft < 0) {
                        secondsLeft = 0;
                        setGameOver();
                    }
                }
                // The label lets the right-moving branch at the end of this switch leave it at
                // once with break check once scrolling is settled.
                check:
                switch (hero.state) {
                    default:
                        break;

                    // States 1 and 5 move the hero. The step is first tested against every intact
                    // block, item and bomb in the camera window. The first solid one that overlaps
                    // trims dx or dy and may slide the hero around its corner. The step is then
                    // applied along the facing axis, with the camera scrolling to follow.
                    case 1:
                    case 5:
                        // dx and dy start as the hero's requested step (moveX, moveY) and are
                        // cut down below when a block is in the way.
                        int dx = hero.moveX;
                        int dy = hero.moveY;
                        // j first walks the block and item segment of objects, from
                        // firstSpawnIndex for spawnCount entries, then runs past it into
                        // dynamicObjects, so one loop covers the bombs too. The bound is
                        // recomputed on each pass, which keeps it right after removeObject lowers
                        // spawnCount. Example: firstSpawnIndex 4, spawnCount 10 and two bombs give
                        // j from 4 to 15, with 14 and 15 mapping to bombs 0 and 1.
                        for (int j = firstSpawnIndex; j < firstSpawnIndex + spawnCount + dynamicObjects.size(); j++) {
                            Actor actor;
                            SpriteSheet sprite;
                            if (j >= firstSpawnIndex + spawnCount) {
                                actor = (Actor) dynamicObjects.elementAt(j - (firstSpawnIndex + spawnCount));
                                sprite = bombSprite;
                            } else if ((actor = objects[j]).kind < 14) {
                                sprite = tileSprites[actor.extra];
                            } else {
                                sprite = itemSprites[actor.extra];
                            }
                            // Only intact objects (state 0) inside the camera's tile window can
                            // block the hero or be picked up.
                            if (actor.state != 0 || actor.row < cameraRow || actor.row > cameraRow + viewCols || actor.col < cameraCol || actor.col > cameraCol + viewRows) {
                                continue;
                            }
                            // The hero's box is taken at the position it would reach this frame,
                            // posX plus moveX and posY plus moveY. It uses the hitBox of the
                            // current frame, directions[0], whose four entries are the left, top,
                            // right and bottom offsets.
                            int heroLeft = heroSprite.hitBoxes[hero.directions[0]][0] + hero.posX + hero.moveX;
                            int heroTop = heroSprite.hitBoxes[hero.directions[0]][1] + hero.posY + hero.moveY;
                            int heroRight = heroSprite.hitBoxes[hero.directions[0]][2] + hero.posX + hero.moveX;
                            int heroBottom = heroSprite.hitBoxes[hero.directions[0]][3] + hero.posY + hero.moveY;
                            int blockLeft;
                            int blockTop;
                            int blockRight;
                            int blockBottom;
                            // A bomb blocks its whole cell rather than a sprite hitbox: a bomb in
                            // column 3, row 2 covers x 72 to 96 and y 48 to 72.
                            if (actor.kind == 35) {
                                blockLeft = actor.col * 24;
                                blockTop = actor.row * 24;
                                blockRight = blockLeft + 24;
                                blockBottom = blockTop + 24;
                            } else {
                                blockLeft = sprite.hitBoxes[actor.directions[0]][0] + actor.col * 24;
                                blockTop = sprite.hitBoxes[actor.directions[0]][1] + actor.row * 24;
                                blockRight = sprite.hitBoxes[actor.directions[0]][2] + actor.col * 24;
                                blockBottom = sprite.hitBoxes[actor.directions[0]][3] + actor.row * 24;
                            }
                            // overlaps needs at least two pixels of overlap on each axis, so an
                            // object whose edge only touches the hero's box neither blocks it nor
                            // is picked up.
                            if (!overlaps(blockLeft, blockTop, blockRight, blockBottom, heroLeft, heroTop, heroRight, heroBottom)) {
                                continue;
                            }
                            // Any overlapped item is collected at once, whichever way the hero
                            // faces, and collecting it does not stop the step.
                            if (actor.kind >= 14 && actor.kind != 35) {
                                switch (actor.kind) {
                                    // Item effects: 14 lengthens the flame, up to 3; 15 raises the
                                    // bomb limit; 16 sets speed 2 only while fullSpeed is below
                                    // Actor.maxSpeed, and under variant 4 only fullSpeed takes it; 17
                                    // to 19 count coins; 20 gives variant 4 at speed 1.
                                    case 14:
                                        if (hero.flameLength < 3) {
                                            hero.flameLength++;
                                        }
                                        break;
                                    case 15:
                                        hero.bombLimit++;
                                        break;
                                    case 16:
                                        if (hero.fullSpeed < Actor.maxSpeed) {
                                            hero.fullSpeed = 2;
                                            if (hero.variant == 0) {
                                                hero.speed = 2;
                                            }
                                        }
                                        break;
                                    case 17:
                                        hero.coinCounts[0]++;
                                        System.out.println("gold_coin++ = " + hero.coinCounts[0]);
                                        break;
                                    case 18:
                                        hero.coinCounts[1]++;
                                        System.out.println("silver_coin++ = " + hero.coinCounts[1]);
                                        break;
                                    case 19:
                                        hero.coinCounts[2]++;
                                        System.out.println("copper_coin++ = " + hero.coinCounts[2]);
                                        break;
                                    case 20:
                                        if (hero.variant == 0) {
                                            hero.variant = 4;
                                            hero.speed = 1;
                                            hero.setFrame(hero.state, hero.param);
                                            heroSprite.setAnim(hero.frameIndex, true, hero.directions, false);
                                        }
                                        break;
                                }
                                // removeObject shifts every later object down one slot and lowers
                                // spawnCount. j is stepped back so the object that moved into this
                                // index is examined next, and the loop's bound shrinks by the same
                                // one.
                                removeObject(j--);
                                continue;
                            }
                            // a bomb the hero already overlaps before moving does not block it
                            if (actor.kind == 35 && overlaps(blockLeft, blockTop, blockRight, blockBottom, heroLeft - hero.moveX, heroTop - hero.moveY, heroRight - hero.moveX, heroBottom - hero.moveY)) {
                                continue;
                            }
                            // blocked: stop at the edge and slide around the corner if there is room
                            switch (hero.param) {
                                default:
                                    break;

                                case 1:
                                    // Example: moving up with moveY -4, a projected top of 70 and
                                    // a block bottom of 72 give dy = -4 + 72 + 1 - 70 = -1. The
                                    // hero's top was at 74 and ends at 73, one pixel below the
                                    // block.
                                    dy = hero.moveY + blockBottom + 1 - heroTop;
                                    // Tile 35, and tile codes from Actor.firstNoSlideKind to
                                    // Actor.lastNoSlideKind, leave no room to slide into.
                                    if (actor.col > 0 && tileGrid[actor.row][actor.col - 1] != 35 && (tileGrid[actor.row][actor.col - 1] < Actor.firstNoSlideKind || tileGrid[actor.row][actor.col - 1] > Actor.lastNoSlideKind) && heroRight - blockLeft >= 0 && heroRight - blockLeft <= maxGap) {
                                        // If the remaining overlap fits in one step, the hero is
                                        // moved just clear of the block and dy goes back to the
                                        // full moveY, so it also moves up this frame. Otherwise it
                                        // moves one step sideways and stays stopped vertically.
                                        // Example with a step of 4: an overlap of 3 moves the hero
                                        // 4 pixels left and lets it move up, while an overlap of 7
                                        // moves it 4 pixels left only.
                                        if (heroRight - blockLeft <= Actor.stepY * hero.speed) {
                                            hero.posX -= (heroRight - blockLeft) + 1;
                                            dy = hero.moveY;
                                        } else {
                                            hero.posX -= Actor.stepY * hero.speed;
                                        }
                                    } else if (actor.col < mapCols - 1 && tileGrid[actor.row][actor.col + 1] != 35 && (tileGrid[actor.row][actor.col + 1] < Actor.firstNoSlideKind || tileGrid[actor.row][actor.col + 1] > Actor.lastNoSlideKind) && blockRight - heroLeft >= 0 && blockRight - heroLeft <= maxGap) {
                                        if (blockRight - heroLeft <= Actor.stepY * hero.speed) {
                                            hero.posX += (blockRight - heroLeft) + 1;
                                            dy = hero.moveY;
                                        } else {
                                            hero.posX += Actor.stepY * hero.speed;
                                        }
                                    }
                                    break;

                                case 0:
                                    // Moving down, the same slide applies, with the hero's bottom
                                    // stopped one pixel above the block. This case measures the
                                    // slide step in stepX units.
                                    dy = hero.moveY + blockTop - 1 - heroBottom;
                                    if (actor.col > 0 && tileGrid[actor.row][actor.col - 1] != 35 && (tileGrid[actor.row][actor.col - 1] < Actor.firstNoSlideKind || tileGrid[actor.row][actor.col - 1] > Actor.lastNoSlideKind) && heroRight - blockLeft >= 0 && heroRight - blockLeft <= maxGap) {
                                        if (heroRight - blockLeft <= Actor.stepX * hero.speed) {
                                            hero.posX -= (heroRight - blockLeft) + 1;
                                            dy = hero.moveY;
                                        } else {
                                            hero.posX -= Actor.stepX * hero.speed;
                                        }
                                    } else if (actor.col < mapCols - 1 && tileGrid[actor.row][actor.col + 1] != 35 && (tileGrid[actor.row][actor.col + 1] < Actor.firstNoSlideKind || tileGrid[actor.row][actor.col + 1] > Actor.lastNoSlideKind) && blockRight - heroLeft >= 0 && blockRight - heroLeft <= maxGap) {
                                        if (blockRight - heroLeft <= Actor.stepX * hero.speed) {
                                            hero.posX += (blockRight - heroLeft) + 1;
                                            dy = hero.moveY;
                                        } else {
                                            hero.posX += Actor.stepX * hero.speed;
                                        }
                                    }
                                    break;

                                case 3:
                                    // Moving right, the right edge stops one pixel left of the
                                    // block: moveX 4, heroRight 100 and blockLeft 98 give dx = 4 +
                                    // 98 - 1 - 100 = 1. The slide then checks the cells above and
                                    // below the block and changes posY directly.
                                    dx = hero.moveX + blockLeft - 1 - heroRight;
                                    if (actor.row > 0 && tileGrid[actor.row - 1][actor.col] != 35 && (tileGrid[actor.row - 1][actor.col] < Actor.firstNoSlideKind || tileGrid[actor.row - 1][actor.col] > Actor.lastNoSlideKind) && heroBottom - blockTop >= 0 && heroBottom - blockTop <= maxGap) {
                                        if (heroBottom - blockTop <= Actor.stepY * hero.speed) {
                                            hero.posY -= (heroBottom - blockTop) + 1;
                                            dx = hero.moveX;
                                        } else {
                                            hero.posY -= Actor.stepY * hero.speed;
                                        }
                                    } else if (actor.row < mapRows - 1 && tileGrid[actor.row + 1][actor.col] != 35 && (tileGrid[actor.row + 1][actor.col] < Actor.firstNoSlideKind || tileGrid[actor.row + 1][actor.col] > Actor.lastNoSlideKind) && blockBottom - heroTop >= 0 && blockBottom - heroTop <= maxGap) {
                                        if (blockBottom - heroTop <= Actor.stepY * hero.speed) {
                                            hero.posY += blockBottom - heroTop + 1;
                                            dx = hero.moveX;
                                        } else {
                                            hero.posY += Actor.stepY * hero.speed;
                                        }
                                    }
                                    break;

                                case 2:
                                    // Moving left, the upward slide goes through dy and
                                    // slideDirection 1, so the up branch further down applies it
                                    // with its own scrolling and clamping. The downward slide
                                    // changes posY directly.
                                    dx = hero.moveX + blockRight + 1 - heroLeft;
                                    if (actor.row > 0 && tileGrid[actor.row - 1][actor.col] != 35 && (tileGrid[actor.row - 1][actor.col] < Actor.firstNoSlideKind || tileGrid[actor.row - 1][actor.col] > Actor.lastNoSlideKind) && heroBottom - blockTop >= 0 && heroBottom - blockTop <= maxGap) {
                                        if (heroBottom - blockTop <= Actor.stepY * hero.speed) {
                                            dy = -(heroBottom - blockTop + 1);
                                            dx = hero.moveX;
                                        } else {
                                            dy = -Actor.stepY * hero.speed;
                                        }
                                        // slideDirection 1 makes the up branch below apply dy even
                                        // though the hero faces left. The left branch still
                                        // applies dx in the same frame.
                                        hero.slideDirection = 1;
                                    } else if (actor.row < mapRows - 1 && tileGrid[actor.row + 1][actor.col] != 35 && (tileGrid[actor.row + 1][actor.col] < Actor.firstNoSlideKind || tileGrid[actor.row + 1][actor.col] > Actor.lastNoSlideKind) && blockBottom - heroTop >= 0 && blockBottom - heroTop <= maxGap) {
                                        if (blockBottom - heroTop <= Actor.stepY * hero.speed) {
                                            hero.posY += blockBottom - heroTop + 1;
                                            dx = hero.moveX;
                                        } else {
                                            hero.posY += Actor.stepY * hero.speed;
                                        }
                                    }
                                    break;
                            }
                            // Only the first blocking object shapes the step. This break leaves
                            // the object loop, so later blocks and bombs are not tested this
                            // frame.
                            break;
                        }

                        // Applied when moving down or when slideDirection is 0. posY is kept
                        // inside the view, and while the map still extends below, the view scrolls
                        // by the excess once the hero passes four fifths of the view height.
                        // Example with viewH 128: the limit is scrollY + 102, so posY 110 at
                        // scrollY 0 moves scrollY to 8 and posY to 102. The | is a plain boolean
                        // or, so both sides are evaluated.
                        if (hero.param == 0 | hero.slideDirection == 0) {
                            hero.posY += dy;
                            if (hero.posY > scrollY + viewH) {
                                hero.posY = scrollY + viewH;
                            }
                            if (scrollY + viewH < mapRows * 24) {
                                if (hero.posY > scrollY + (viewH * 4) / 5) {
                                    scrollY += hero.posY - (scrollY + (viewH * 4) / 5);
                                    hero.posY = scrollY + (viewH * 4) / 5;
                                    // cameraRow is the first tile row of the window used for
                                    // collision and drawing. It moves on when the view's bottom
                                    // passes the window's last row, viewCols rows after cameraRow.
                                    // If that would pass the map's end, it is put back and scrollY
                                    // is pinned to the bottom.
                                    if (scrollY + viewH > (cameraRow + viewCols) * 24) {
                                        cameraRow++;
                                        if (cameraRow + viewCols > mapRows) {
                                            cameraRow--;
                                            scrollY = mapRows * 24 - viewH;
                                        }
                                    }
                                }
                            } else {
                                // With the view already at the map's bottom edge, scrollY is held
                                // at mapRows * 24 - viewH.
                                scrollY = mapRows * 24 - viewH;
                            }
                        }
                        // Applied when moving up or when slideDirection is 1. The box top, posY
                        // plus the hitbox's top offset, is kept in view. While scrollY is above 0,
                        // scrolling starts once the box top rises above one fifth of the view
                        // height, 25 pixels for viewH 128.
                        if (hero.param == 1 | hero.slideDirection == 1) {
                            hero.posY += dy;
                            if (hero.posY + heroSprite.hitBoxes[hero.directions[0]][1] < scrollY) {
                                hero.posY = scrollY - heroSprite.hitBoxes[hero.directions[0]][1];
                            }
                            if (scrollY > 0) {
                                if (hero.posY + heroSprite.hitBoxes[hero.directions[0]][1] < scrollY + viewH / 5) {
                                    scrollY += (hero.posY + heroSprite.hitBoxes[hero.directions[0]][1]) - (scrollY + viewH / 5);
                                    hero.posY = (scrollY + viewH / 5) - heroSprite.hitBoxes[hero.directions[0]][1];
                                    // When scrollY moves above the window's first row, cameraRow
                                    // follows it up. If that would go below row 0, it is restored
                                    // and scrollY is pinned to 0.
                                    if (scrollY < cameraRow * 24) {
                                        cameraRow--;
                                        if (cameraRow < 0) {
                                            cameraRow++;
                                            scrollY = 0;
                                        }
                                    }
                                }
                            } else {
                                scrollY = 0;
                            }
                        }
                        // Moving left uses the box's left edge and one fifth of viewW in the same
                        // way, and lowers cameraCol when scrollX passes its column.
                        if (hero.param == 2 | hero.slideDirection == 2) {
                            hero.posX += dx;
                            if (hero.posX + heroSprite.hitBoxes[hero.directions[0]][0] < scrollX) {
                                hero.posX = scrollX - heroSprite.hitBoxes[hero.directions[0]][0];
                            }
                            if (scrollX > 0) {
                                if (hero.posX + heroSprite.hitBoxes[hero.directions[0]][0] < scrollX + viewW / 5) {
                                    scrollX += (hero.posX + heroSprite.hitBoxes[hero.directions[0]][0]) - (scrollX + viewW / 5);
                                    hero.posX = (scrollX + viewW / 5) - heroSprite.hitBoxes[hero.directions[0]][0];
                                    if (scrollX < cameraCol * 24) {
                                        cameraCol--;
                                        if (cameraCol < 0) {
                                            cameraCol++;
                                            scrollX = 0;
                                        }
                                    }
                                }
                            } else {
                                scrollX = 0;
                            }
                        }
                        // Every facing other than right ends the hero's update here, unless
                        // slideDirection is 3. The & evaluates both sides, which have no side
                        // effects.
                        if (hero.param != 3 & hero.slideDirection != 3) {
                            break;
                        }
                        // Moving right: the box's right edge is kept inside the view, and the view
                        // scrolls once it passes four fifths of viewW, which is 102 for a width of
                        // 128.
                        hero.posX += dx;
                        if (hero.posX + heroSprite.hitBoxes[hero.directions[0]][2] > scrollX + viewW) {
                            hero.posX = (scrollX + viewW) - heroSprite.hitBoxes[hero.directions[0]][2];
                        }
                        // When the view already reaches the map's right edge, scrollX is pinned
                        // there and no scrolling or camera change follows.
                        if (scrollX + viewW >= mapCols * 24) {
                            scrollX = (mapCols * 24) - viewW;
                            break check;
                        }
                        if (hero.posX + heroSprite.hitBoxes[hero.directions[0]][2] > scrollX + (viewW * 4) / 5) {
                            scrollX += (hero.posX + heroSprite.hitBoxes[hero.directions[0]][2]) - (scrollX + (viewW * 4) / 5);
                            hero.posX = (scrollX + (viewW * 4) / 5) - heroSprite.hitBoxes[hero.directions[0]][2];
                            // cameraCol moves on only when the view's right edge passes the
                            // window's last column, viewRows columns after cameraCol. If that
                            // would pass the map's width, it is put back and scrollX is pinned.
                            if (scrollX + viewW <= (cameraCol + viewRows) * 24) {
                                break check;
                            }
                            cameraCol++;
                            if (cameraCol + viewRows <= mapCols) {
                                break check;
                            }
                            cameraCol--;
                            scrollX = (mapCols * 24) - viewW;
                        }
                        break;

                    // State 2 is the hero's hit animation, and a life is taken only when it ends.
                    // A count of 0 still plays on; only -1 ends the game, and the method then
                    // returns before the NPCs are updated. Otherwise the hero goes to state 4
                    // facing 0.
                    case 2:
                        if (hero.animEnded) {
                            hero.lives--;
                            if (hero.lives < 0) {
                                setGameOver();
                                return;
                            }
                            hero.setFrame(4, 0);
                            heroSprite.setAnim(hero.frameIndex, true, hero.directions, false);
                        }
                        break;

                    // When this animation ends, speed returns to the stored fullSpeed.
                    case 3:
                        if (hero.animEnded) {
                            hero.speed = hero.fullSpeed;
                            hero.setFrame(0, hero.param);
                            heroSprite.setAnim(hero.frameIndex, true, hero.directions, false);
                        }
                        break;

                    // When the state 4 animation ends, flame length, bomb limit and both speeds
                    // are reset to 1, and the hero returns to state 0 facing 0, so the pickups
                    // gathered before are lost.
                    case 4:
                        if (hero.animEnded) {
                            hero.flameLength = 1;
                            hero.bombLimit = 1;
                            hero.fullSpeed = 1;
                            hero.speed = 1;
                            hero.setFrame(0, 0);
                            heroSprite.setAnim(hero.frameIndex, true, hero.directions, false);
                        }
                        break;
                }
                // drawObjects draws the actor at screenX, screenY.
                hero.screenX = hero.posX - scrollX;
                hero.screenY = hero.posY - scrollY;
                // The HUD moves away from the hero. Once the hero's screen y reaches the HUD's
                // raised position, hudPos[1] becomes +5 and drawHud lowers the HUD to the bottom
                // edge; otherwise -5 raises it back. Example with screenHeight 128: a hero at
                // screen y 110 pushes the HUD down to 128.
                if (hero.screenY >= hudPos[2]) {
                    hudPos[1] = hudPos[4];
                } else {
                    hudPos[1] = -hudPos[4];
                }
                // While a stage title or stage-clear message is showing, the NPCs, finished blocks
                // and bomb hits are not updated.
                if (transitionState != -1) {
                    return;
                }
                // Each NPC runs its own small state machine: 0 chooses a goal, 1 walks cell by
                // cell along its path, 2 plays the hit animation, and 3 and 4 wait for an
                // animation to end.
                for (int n = firstNpcIndex; n < firstNpcIndex + npcCount; n++) {
                    Actor npc = objects[n];
                    // The hero's cell is taken from its feet, posY plus Actor.feetOffset, while an
                    // NPC's cell uses posY itself. Both are refreshed before every NPC, so each
                    // search starts from the current cells.
                    objects[heroIndex].row = (byte) ((objects[heroIndex].posY + Actor.feetOffset) / 24);
                    objects[heroIndex].col = (byte) (objects[heroIndex].posX / 24);
                    npc.row = (byte) (npc.posY / 24);
                    npc.col = (byte) (npc.posX / 24);
                    switch (npc.state) {
                        default:
                            break;

                        // Goals in order of preference: the item at the end of objects, a free
                        // cell next to a breakable block near the NPC, then the hero's cell. The
                        // first goal with a path is followed through advanceActor, which takes the
                        // first step at once.
                        case 0:
                            boolean found = false;
                            // waitFrames counts frames until the next decision. It is set to 20
                            // after a failed chase of the hero.
                            if (--npc.waitFrames > 0) {
                                break;
                            }
                            // The first choice is the last object when it is an item. seeksItem
                            // then makes the next tryPlaceBomb call skip the bomb.
                            if (objects[totalObjects - 1].kind >= 14 && findPath(npc, objects[totalObjects - 1].row, objects[totalObjects - 1].col)) {
                                // findPath leaves the route in npc.history; advanceActor pops its
                                // first cell and sets the NPC walking toward it.
                                advanceActor(npc);
                                found = true;
                                npc.seeksItem = true;
                            }
                            if (!found) {
                                // The search square runs two cells either side of the NPC, 5 by 5,
                                // and only cells off the NPC's own row and column are considered.
                                // For each breakable block, only the first open neighbour in the
                                // order up, down, left, right is tried. If the path to that
                                // neighbour fails, the block's other neighbours are not tried.
                                search:
                                for (int row = npc.row - 2; row < npc.row + 3; row++) {
                                    int col = npc.col - 2;
                                    do {
                                        // When the column passes the square, continue search moves
                                        // to the next row, where the column starts again.
                                        if (col >= npc.col + 3) {
                                            continue search;
                                        }
                                        // A block counts when its code is at least
                                        // Actor.firstBlockKind, is not a bomb (35), and its entry
                                        // in Actor.breakable, indexed by code minus
                                        // firstBlockKind, is true.
                                        if (row >= 0 && row < mapRows && col >= 0 && col < mapCols && row != npc.row && col != npc.col && tileGrid[row][col] >= Actor.firstBlockKind && tileGrid[row][col] != 35 && Actor.breakable[tileGrid[row][col] - Actor.firstBlockKind]) {
                                            if (row - 1 >= 0 && tileGrid[row - 1][col] == 0) {
                                                if (findPath(npc, (byte) (row - 1), (byte) col)) {
                                                    advanceActor(npc);
                                                    found = true;
                                                    break search;
                                                }
                                            } else if (row + 1 <= mapRows - 1 && tileGrid[row + 1][col] == 0) {
                                                if (findPath(npc, (byte) (row + 1), (byte) col)) {
                                                    advanceActor(npc);
                                                    found = true;
                                                    break search;
                                                }
                                            } else if (col - 1 >= 0 && tileGrid[row][col - 1] == 0) {
                                                if (findPath(npc, (byte) row, (byte) (col - 1))) {
                                                    advanceActor(npc);
                                                    found = true;
                                                    break search;
                                                }
                                            } else if (col + 1 <= mapCols - 1 && tileGrid[row][col + 1] == 0 && findPath(npc, (byte) row, (byte) (col + 1))) {
                                                advanceActor(npc);
                                                found = true;
                                                break search;
                                            }
                                        }
                                        col++;
                                    } while (true);
                                }

                            }
                            // With nothing else found and the hero alive, the NPC chases the hero.
                            // If no route exists, it waits 20 frames before deciding again.
                            if (!found && hero.state != -1) {
                                if (findPath(npc, objects[heroIndex].row, objects[heroIndex].col)) {
                                    advanceActor(npc);
                                } else {
                                    npc.waitFrames = 20;
                                }
                            }
                            break;

                        // State 1 walks toward the current pivot cell by moveX or moveY times
                        // speed. The target point is the cell's bottom pixel row for vertical
                        // steps and its centre for horizontal ones. On reaching or passing it, the
                        // NPC snaps there and advanceActor takes the next cell. Example: pivot row
                        // 2 gives y = 3 * 24 - 1 = 71, and pivot column 3 gives x = 3 * 24 + 12 =
                        // 84.
                        case 1:
                            switch (npc.param) {
                                default:
                                    break;

                                case 0:
                                    if (npc.posY + (npc.moveY * npc.speed) >= (npc.pivot[0] + 1) * 24 - 1) {
                                        npc.posY = (npc.pivot[0] + 1) * 24 - 1;
                                        advanceActor(npc);
                                    } else {
                                        npc.posY += npc.moveY * npc.speed;
                                    }
                                    break;

                                case 1:
                                    if (npc.posY + (npc.moveY * npc.speed) <= (npc.pivot[0] + 1) * 24 - 1) {
                                        npc.posY = (npc.pivot[0] + 1) * 24 - 1;
                                        advanceActor(npc);
                                    } else {
                                        npc.posY += npc.moveY * npc.speed;
                                    }
                                    break;

                                case 2:
                                    if (npc.posX + (npc.moveX * npc.speed) <= npc.pivot[1] * 24 + 12) {
                                        npc.posX = npc.pivot[1] * 24 + 12;
                                        advanceActor(npc);
                                    } else {
                                        npc.posX += npc.moveX * npc.speed;
                                    }
                                    break;

                                case 3:
                                    if (npc.posX + (npc.moveX * npc.speed) >= npc.pivot[1] * 24 + 12) {
                                        npc.posX = npc.pivot[1] * 24 + 12;
                                        advanceActor(npc);
                                    } else {
                                        npc.posX += npc.moveX * npc.speed;
                                    }
                                    break;
                            }
                            // After moving, the NPC collects items. The scan runs backward from
                            // the last object while kinds are 14 or above, so only the items at
                            // the tail of objects are checked. Going backward keeps the indices
                            // still to be visited valid when removeObject shifts later entries
                            // down.
                            int itemIdx = totalObjects - 1;
                            while (itemIdx >= 0 && objects[itemIdx].kind >= 14) {
                                Actor item = objects[itemIdx];
                                int itemX = item.col * 24;
                                int itemY = item.row * 24;
                                int itemRight = itemX + itemSprites[item.extra].hitBoxes[item.directions[0]][2];
                                int itemBottom = itemY + itemSprites[item.extra].hitBoxes[item.directions[0]][3];
                                if (overlaps(itemX + itemSprites[item.extra].hitBoxes[item.directions[0]][0], itemY + itemSprites[item.extra].hitBoxes[item.directions[0]][1], itemRight, itemBottom, npcSprite.hitBoxes[npc.directions[0]][0] + npc.posX, npcSprite.hitBoxes[npc.directions[0]][1] + npc.posY, npcSprite.hitBoxes[npc.directions[0]][2] + npc.posX, npcSprite.hitBoxes[npc.directions[0]][3] + npc.posY)) {
                                    // The effects match the hero's pickups, without the console
                                    // output for coins.
                                    switch (item.kind) {
                                        case 14:
                                            if (npc.flameLength < 3) {
                                                npc.flameLength++;
                                            }
                                            break;
                                        case 15:
                                            npc.bombLimit++;
                                            break;
                                        case 16:
                                            if (npc.fullSpeed < Actor.maxSpeed) {
                                                npc.fullSpeed = 2;
                                                if (npc.variant == 0) {
                                                    npc.speed = 2;
                                                }
                                            }
                                            break;
                                        case 17:
                                            npc.coinCounts[0]++;
                                            break;
                                        case 18:
                                            npc.coinCounts[1]++;
                                            break;
                                        case 19:
                                            npc.coinCounts[2]++;
                                            break;
                                        case 20:
                                            if (npc.variant == 0) {
                                                npc.variant = 4;
                                                npc.speed = 1;
                                                npc.setFrame(npc.state, npc.param);
                                                npcSprite.setAnim(npc.frameIndex, true, npc.directions, false);
                                            }
                                            break;
                                    }
                                    removeObject(itemIdx);
                                }
                                itemIdx--;
                            }
                            break;

                        // State 2 is an NPC's hit animation, and a life is taken when it ends. At
                        // 0 lives the NPC is removed and n is stepped back, since removeObject
                        // shifts the following NPCs down and lowers npcCount.
                        case 2:
                            if (npc.animEnded) {
                                npc.lives--;
                                // If the last NPC is gone while the hero is alive, play moves to the
                                // next stage.
                                if (npc.lives == 0) {
                                    removeObject(n--);
                                    if (npcCount == 0 && objects[heroIndex].state != -1) {
                                        // stageNo[1] rolls over into stageNo[0] when it reaches 1,
                                        // so every clear advances stageNo[0]: {0, 0} becomes {1,
                                        // 0}. transitionState 1 then holds the NPC updates, and
                                        // drawTransition loads the next stage when the message
                                        // ends.
                                        stageNo[1]++;
                                        if (stageNo[1] == 1) {
                                            stageNo[0]++;
                                            stageNo[1] = 0;
                                        }
                                        transitionState = 1;
                                        showStageTitle();
                                    }
                                } else {
                                    // respawn on a random empty cell
                                    byte data[] = new byte[6];
                                    // Cells are drawn again until one holds 0 in tileGrid; the
                                    // loop ends only on such a cell.
                                    int newRow = GameUtils.getRandomInRange(0, mapRows - 1);
                                    int newCol = GameUtils.getRandomInRange(0, mapCols - 1);
                                    for (; tileGrid[newRow][newCol] != 0; newRow = GameUtils.getRandomInRange(0, mapRows - 1), newCol = GameUtils.getRandomInRange(0, mapCols - 1)) {
                                    }

                                    // The record has the same 6-byte form that load reads for NPCs
                                    // in a stage file: kind, two zero bytes, row, column and the
                                    // remaining lives.
                                    data[0] = npc.kind;
                                    data[1] = 0;
                                    data[2] = 0;
                                    data[3] = (byte) newRow;
                                    data[4] = (byte) newCol;
                                    data[5] = npc.lives;
                                    (npc = new Actor()).load(data);
                                    // slot must be set to n before replaceObject runs,
                                    // because replaceObject finds the render-list entry by slot.
                                    npc.slot = n;
                                    // replaceObject puts the new Actor into both objects and its
                                    // renderList entry, found through the slot set just above.
                                    replaceObject(n, npc);
                                    npc.setFrame(4, 0);
                                    npcSprite.setAnim(npc.frameIndex, true, npc.directions, false);
                                }
                            }
                            break;

                        // As for the hero, speed is restored from fullSpeed when the state 3
                        // animation ends, and the idle animation restarts through setFrame(0,
                        // param).
                        case 3:
                            if (npc.animEnded) {
                                npc.speed = npc.fullSpeed;
                                npc.setFrame(0, npc.param);
                                npcSprite.setAnim(npc.frameIndex, true, npc.directions, false);
                            }
                            break;

                        // State 4 for an NPC only waits for its animation, then restarts the idle
                        // animation with the same facing. Unlike the hero, the NPC keeps its
                        // pickups.
                        case 4:
                            if (npc.animEnded) {
                                npc.setFrame(0, npc.param);
                                npcSprite.setAnim(npc.frameIndex, true, npc.directions, false);
                            }
                            break;
                    }
                    npc.screenX = npc.posX - scrollX;
                    npc.screenY = npc.posY - scrollY;
                }

                // Blocks set to state 1 by a flame play smoke in drawObjects, which sets animEnded
                // when the smoke finishes. Objects with animEnded set are removed here, clearing
                // their tileGrid cell. idx is stepped back because removeObject shifts the rest
                // down.
                for (int idx = firstSpawnIndex; idx < firstSpawnIndex + spawnCount; idx++) {
                    if (objects[idx].animEnded) {
                        GameUtils.getRandomInRange(0, 1);
                        removeObject(idx--);
                    }
                }

                // The bomb count is read once per frame. Finished bombs are removed from
                // dynamicObjects in paint, not here.
                int count = dynamicObjects.size();
                for (int b = 0; b < count; b++) {
                    Actor bomb = (Actor) dynamicObjects.elementAt(b);
                    int bottom = 0;
                    int right = 0;
                    int top = 0;
                    int left = 0;
                    // Each bomb has four flame arms, one per grid row, and each arm has its own
                    // animation state. An arm's reach is the hurtBox of its current frame,
                    // grid[dir][0], placed on the bomb's cell.
                    for (byte dir = 0; dir < 4; dir++) {
                        // If the lookup throws, the box left from the previous arm, or zeros for
                        // the first arm, is tested instead.
                        try {
                            left = bombSprite.hurtBoxes[bomb.grid[dir][0]][0] + bomb.col * 24;
                            top = bombSprite.hurtBoxes[bomb.grid[dir][0]][1] + bomb.row * 24;
                            right = bombSprite.hurtBoxes[bomb.grid[dir][0]][2] + bomb.col * 24;
                            bottom = bombSprite.hurtBoxes[bomb.grid[dir][0]][3] + bomb.row * 24;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        // idx covers the hero, every NPC and every block and item, from heroIndex
                        // to the end of the block segment.
                        for (int idx = heroIndex; idx < firstSpawnIndex + spawnCount; idx++) {
                            // Anything that is not a live hero or NPC is treated as a block. Only
                            // intact breakable tiles are hit; they switch to state 1 and the smoke
                            // animation.
                            if (objects[idx].kind != 0 && objects[idx].kind != 1 && objects[idx].kind != 2 || objects[idx].state == 2 || objects[idx].state == 4 || objects[idx].state == 3) {
                                // flames break breakable blocks
                                if (objects[idx].state == 0 && Actor.breakable[objects[idx].kind - Actor.firstBlockKind] && overlaps(left, top, right, bottom,
                                        tileSprites[objects[idx].extra].hitBoxes[objects[idx].directions[0]][0] + objects[idx].col * 24,
                                        tileSprites[objects[idx].extra].hitBoxes[objects[idx].directions[0]][1] + objects[idx].row * 24,
                                        tileSprites[objects[idx].extra].hitBoxes[objects[idx].directions[0]][2] + objects[idx].col * 24,
                                        tileSprites[objects[idx].extra].hitBoxes[objects[idx].directions[0]][3] + objects[idx].row * 24)) {
                                    // State 1 makes drawObjects draw smoke instead of the tile,
                                    // and stops further flame hits on this block, since only state
                                    // 0 qualifies.
                                    objects[idx].state = 1;
                                    smokeSprite.setAnim(0, true, objects[idx].directions, false);
                                }
                            } else {
                                int actorLeft;
                                int actorTop;
                                int actorRight;
                                int actorBottom;
                                // Actors are tested at their projected position, as in the hero's
                                // collision, using the hitbox from the hero or NPC sprite sheet.
                                if (objects[idx].kind == 0) {
                                    actorLeft = heroSprite.hitBoxes[objects[idx].directions[0]][0] + objects[idx].posX + objects[idx].moveX;
                                    actorTop = heroSprite.hitBoxes[objects[idx].directions[0]][1] + objects[idx].posY + objects[idx].moveY;
                                    actorRight = heroSprite.hitBoxes[objects[idx].directions[0]][2] + objects[idx].posX + objects[idx].moveX;
                                    actorBottom = heroSprite.hitBoxes[objects[idx].directions[0]][3] + objects[idx].posY + objects[idx].moveY;
                                } else {
                                    actorLeft = npcSprite.hitBoxes[objects[idx].directions[0]][0] + objects[idx].posX + objects[idx].moveX;
                                    actorTop = npcSprite.hitBoxes[objects[idx].directions[0]][1] + objects[idx].posY + objects[idx].moveY;
                                    actorRight = npcSprite.hitBoxes[objects[idx].directions[0]][2] + objects[idx].posX + objects[idx].moveX;
                                    actorBottom = npcSprite.hitBoxes[objects[idx].directions[0]][3] + objects[idx].posY + objects[idx].moveY;
                                }
                                // Actors in state 2, 3 or 4 took the block branch above, so a
                                // flame hits only an actor in another state, and a dead hero
                                // (state -1) is never hit.
                                if (overlaps(left, top, right, bottom, actorLeft, actorTop, actorRight, actorBottom) && objects[idx].state != -1) {
                                    // A variant 4 actor drops back to variant 0 and plays state 3
                                    // instead of state 2, so it loses no life; the end of state 3
                                    // restores speed from fullSpeed. Example: the hero picks up
                                    // kind 20, which sets variant 4 and speed 1. When a flame then
                                    // catches it, it walks on at fullSpeed without losing a life.
                                    if (objects[idx].variant == 4) {
                                        objects[idx].variant = 0;
                                        objects[idx].setFrame(3, objects[idx].param);
                                    } else {
                                        objects[idx].setFrame(2, objects[idx].param);
                                    }
                                    (objects[idx].kind == 0 ? heroSprite : npcSprite).setAnim(objects[idx].frameIndex, true, objects[idx].directions, false);
                                }
                            }
                        }

                        // flames set off other bombs at once
                        for (int other = 0; other < count; other++) {
                            // A bomb does not test its own flame.
                            if (other == b) {
                                continue;
                            }
                            Actor otherBomb;
                            int otherLeft = (otherBomb = (Actor) dynamicObjects.elementAt(other)).col * 24;
                            int otherTop = otherBomb.row * 24;
                            int otherRight = otherLeft + 24;
                            int otherBottom = otherTop + 24;
                            // Only bombs still on their fuse (state 0, fuse above 0) are
                            // set off. fuse 0 makes paint explode them on its next pass.
                            if (otherBomb.state == 0 && otherBomb.fuse != 0 && overlaps(left, top, right, bottom, otherLeft, otherTop, otherRight, otherBottom)) {
                                otherBomb.fuse = 0;
                            }
                        }

                    }

                }

                return;
        }
    }

    /**
     * Draws the screen for the current gameState. In gameStates 1 and 2 it also advances bomb
     * fuses, explosions and every sprite animation, so animation speed follows the paint rate. g
     * is stored in the static graphics field for IntroScreen.draw.
     */
    public final void paint(Graphics g) {
        graphics = g;
        // screenMode 2 or 3 paints black bars over the top and bottom 6 pixels of a 176 by 220
        // area and shifts drawing down by 6. The shift is undone at the end of paint, even after
        // an exception.
        if (screenMode == 2 || screenMode == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 6);
            graphics.fillRect(0, 214, 176, 6);
            graphics.translate(0, 6);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        try {
            switch (gameState) {
                case 0:
                    loadingScreen.render(graphics);
                    break;
                case 1:
                case 2:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // offsetX and offsetY shift the playfield only. The HUD and overlays are drawn
                    // after the shift is removed and the clip is reset.
                    graphics.translate(offsetX, offsetY);
                    drawGrid(graphics);
                    // Bombs are drawn first, so the actors and blocks that drawObjects draws later
                    // appear over them. State 0 is a bomb on its fuse, and state 1 is the
                    // explosion.
                    for (int i = 0; i < dynamicObjects.size(); i++) {
                        Actor actor;
                        switch ((actor = (Actor) dynamicObjects.elementAt(i)).state) {
                            default:
                                break;

                            case 0:
                                bombSprite.drawFrame(graphics, actor.col * 24 - scrollX, actor.row * 24 - scrollY, actor.directions[0]);
                                bombSprite.advanceAnim(actor.directions);
                                // fuse is lowered once per paint pass while it is above 0.
                                if (actor.fuse == 0) {
                                    // fuse ran out: flames reach up to the first block in each direction
                                    actor.state = 1;
                                    for (byte k = 0; k < actor.grid.length; k++) {
                                        // Animation ids run four per flame length: id = length*4 +
                                        // arm + 1, with arms 0 to 3 being up, down, left and
                                        // right. Each arm first gets the full length given by the
                                        // owner's flameLength.
                                        bombSprite.setAnim((actor.owner.flameLength * 4 + k) + 1, true, actor.grid[k], false);
                                    }

                                    // Each arm is then cut at the first block, skipping empty
                                    // tiles and bombs. A breakable tile is reached by the flame;
                                    // any other block stops it one cell short. With flameLength 2
                                    // and a breakable tile two cells up, the up arm uses id 9. An
                                    // unbreakable block right above gives id 1.
                                    for (byte len = 1; len < actor.owner.flameLength + 1; len++) {
                                        // Cells outside the map, codes below Actor.firstBlockKind
                                        // and bombs (35) do not stop the arm, so the loop goes on
                                        // to the next length.
                                        if (actor.row - len < 0 || tileGrid[actor.row - len][actor.col] < Actor.firstBlockKind || tileGrid[actor.row - len][actor.col] == 35) {
                                            continue;
                                        }
                                        if (Actor.breakable[tileGrid[actor.row - len][actor.col] - Actor.firstBlockKind]) {
                                            bombSprite.setAnim(len * 4 + 1, true, actor.grid[0], false);
                                        } else {
                                            bombSprite.setAnim((len - 1) * 4 + 1, true, actor.grid[0], false);
                                        }
                                        break;
                                    }

                                    for (byte len = 1; len < actor.owner.flameLength + 1; len++) {
                                        if (actor.row + len > mapRows - 1 || tileGrid[actor.row + len][actor.col] < Actor.firstBlockKind || tileGrid[actor.row + len][actor.col] == 35) {
                                            continue;
                                        }
                                        if (Actor.breakable[tileGrid[actor.row + len][actor.col] - Actor.firstBlockKind]) {
                                            bombSprite.setAnim(len * 4 + 2, true, actor.grid[1], false);
                                        } else {
                                            bombSprite.setAnim((len - 1) * 4 + 2, true, actor.grid[1], false);
                                        }
                                        break;
                                    }

                                    for (byte len = 1; len < actor.owner.flameLength + 1; len++) {
                                        if (actor.col - len < 0 || tileGrid[actor.row][actor.col - len] < Actor.firstBlockKind || tileGrid[actor.row][actor.col - len] == 35) {
                                            continue;
                                        }
                                        if (Actor.breakable[tileGrid[actor.row][actor.col - len] - Actor.firstBlockKind]) {
                                            bombSprite.setAnim(len * 4 + 3, true, actor.grid[2], false);
                                        } else {
                                            bombSprite.setAnim((len - 1) * 4 + 3, true, actor.grid[2], false);
                                        }
                                        break;
                                    }

                                    for (byte len = 1; len < actor.owner.flameLength + 1; len++) {
                                        // The right arm tests the same conditions written the
                                        // other way round: it stops only on an in-map block that
                                        // is not a bomb.
                                        if (actor.col + len <= mapCols - 1 && tileGrid[actor.row][actor.col + len] >= Actor.firstBlockKind && tileGrid[actor.row][actor.col + len] != 35) {
                                            if (Actor.breakable[tileGrid[actor.row][actor.col + len] - Actor.firstBlockKind]) {
                                                bombSprite.setAnim(len * 4 + 4, true, actor.grid[3], false);
                                            } else {
                                                bombSprite.setAnim((len - 1) * 4 + 4, true, actor.grid[3], false);
                                            }
                                            break;
                                        }
                                    }

                                } else {
                                    actor.fuse--;
                                }
                                break;

                            // State 1 draws every arm over the bomb's cell. When an arm's
                            // animation ends, the owner may place another bomb, the cell is freed
                            // for paths and movement, and the bomb leaves dynamicObjects.
                            case 1:
                                for (byte k = 0; k < actor.grid.length; k++) {
                                    bombSprite.drawFrame(graphics, actor.col * 24 - scrollX, actor.row * 24 - scrollY, actor.grid[k][0]);
                                    actor.animEnded = bombSprite.advanceAnim(actor.grid[k]);
                                    if (actor.animEnded) {
                                        actor.owner.bombsPlaced--;
                                        tileGrid[actor.row][actor.col] = 0;
                                        dynamicObjects.removeElementAt(i);
                                        break;
                                    }
                                }

                                break;
                        }
                    }

                    // drawObjects draws hero, NPCs, blocks and items, sorted by posY, over the
                    // bombs.
                    drawObjects(graphics);
                    graphics.translate(-offsetX, -offsetY);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawHud(graphics);
                    if (transitionState != -1) {
                        drawTransition(graphics);
                    }
                    // The game-over overlay is drawn only in gameState 1, so it disappears once
                    // handleKey sets gameState 2 to continue.
                    if (gameState == 1 && objects[heroIndex].state == -1) {
                        drawGameOver(graphics);
                    }
                    break;

                // State 3 is name entry: GameUtils.paintHiscore is given rank and cursorPos to
                // draw the table being edited.
                case 3:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    GameUtils.paintHiscore(rank, cursorPos, graphics, 0xff0000);
                    break;

                case 4:
                    listScreen.paint(graphics);
                    break;

                // State 5 is the pause screen; keyPressed returns to previousState on key 7.
                case 5:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u6682\u505C", screenWidth >> 1, screenHeight >> 1, 17);
                    break;

                // State 8 is entered when run catches an exception; it shows lastEvent and
                // gameState.
                case 8:
                    graphics.setColor(0);
                    graphics.drawString("" + lastEvent, 50, 50, 20);
                    graphics.drawString("" + gameState, 50, 70, 20);
                    break;

                case 9:
                    drawHighScores(graphics);
                    break;

                // State 11 is the stage intro. IntroScreen's own thread repaints it and sets
                // gameState 1 when its duration has passed.
                case 11:
                    introScreen.draw();
                    break;

                case 12:
                    drawMenu(graphics);
                    break;

                // State 13 only sets isHighScore and draws nothing.
                case 13:
                    isHighScore = true;
                    break;

                case 14:
                    drawHelp(graphics);
                    break;

                // State 15 draws a prompt with a label in each bottom corner; keys 6 and 7 both
                // lead to the opening screen in state 4.
                case 15:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xff0000);
                    graphics.drawString("\u5F00\u542F\u58F0\u97F3\uFF1F", screenWidth >> 1, screenHeight >> 2, 17);
                    graphics.drawChar('\u5F00', 0, screenHeight, 36);
                    graphics.drawChar('\u5173', screenWidth, screenHeight, 40);
                    break;

                // State 16 shows a two-line message; any key then exits the midlet.
                case 16:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u7487\u66e0\u5e3a\u7f01\u64b4\u6f6b", screenWidth >> 1, (screenHeight >> 1) - 30, 17);
                    graphics.drawString("\u93b8\u5909\u6362\u93b0\u5fdb\u656d\u95ab?\u9351?", screenWidth >> 1, (screenHeight >> 1) + 30, 17);
                    break;

                default:
                    break;
            }

        } catch (Exception exception) {
            // A failure while drawing is printed with lastEvent, and the rest of this frame's
            // drawing is skipped.
            exception.printStackTrace();
            System.out.println(lastEvent);
        }
        // The font and colour are left set for whatever draws next.
        graphics.setFont(Font.getFont(0, 1, 16));
        graphics.setColor(0xff0000);
        if (screenMode == 2 || screenMode == 3) {
            graphics.translate(0, -6);
        }
    }

    /**
     * Frees what the current gameState holds: level data for states 1 and 2, or the results
     * screen's sprites and images for state 9. After level data is freed, objects, tileGrid and
     * tileSprites are null, so gameState must leave 1 before updateObjects or paint run again. The
     * callers switch to state 4 or call loadLevel, which first moves to state 11. heroSprite
     * belongs to introScreen and is not released, and bombSprite is kept.
     */
    private void releaseLevel() {
        try {
            switch (gameState) {
                default:
                    break;

                case 1:
                case 2:
                    hudImage = null;
                    timeDigits = null;
                    lifeDigits = null;
                    lifeIcon = null;
                    smokeSprite.release();
                    smokeSprite = null;
                    // Every slot is cleared before the array itself is dropped below.
                    for (int i = 0; i < objects.length; i++) {
                        objects[i] = null;
                    }

                    for (int j = 0; j < itemSprites.length; j++) {
                        itemSprites[j].release();
                        itemSprites[j] = null;
                    }

                    npcSprite.release();
                    npcSprite = null;
                    for (int k = 0; k < spareImages.length; k++) {
                        spareImages[k] = null;
                    }

                    baseMap = null;
                    for (int l = 0; l < tileSprites.length; l++) {
                        tileSprites[l].release();
                        tileSprites[l] = null;
                    }

                    tileSprites = null;
                    tileGrid = null;
                    objects = null;
                    break;

                case 9:
                    for (int i = 0; i < menuHeroes.length; i++) {
                        menuHeroSprites[i].release();
                        menuHeroSprites[i] = null;
                        menuHeroes[i] = null;
                    }

                    menuHeroes = null;
                    menuHeroSprites = null;
                    for (int j = 0; j < hudImages.length; j++) {
                        hudImages[j] = null;
                    }

                    hudImages = null;
                    numberImage = null;
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        } finally {
            // System.gc runs whether or not freeing failed.
            System.gc();
        }
    }

    /**
     * Frame loop. Each pass runs updateObjects, then repaint and serviceRepaints so the frame is
     * painted before it goes on, then sleeps for what is left of frameDelay. Example: with
     * frameDelay 45 and a pass taking 30 ms it sleeps 15 ms, and a pass longer than 45 ms starts
     * the next one at once.
     */
    public final void run() {
        try {
            long elapsed = 0L;
            long start = 0L;
            do {
                // stopGame sets stopped; the loop sees it at the start of the next pass.
                if (stopped) {
                    break;
                }
                start = System.currentTimeMillis();
                updateObjects();
                repaint();
                serviceRepaints();
                if ((elapsed = System.currentTimeMillis() - start) < frameDelay) {
                    Thread.sleep(((long) frameDelay) - elapsed);
                }
            } while (true);
        } catch (Exception exception) {
            // Any exception ends the loop for good and switches to gameState 8, where paint shows
            // lastEvent.
            exception.printStackTrace();
            System.out.println(lastEvent);
            gameState = 8;
        }
    }

    /**
     * Turns pendingKey into hero actions in gameState 1; keyPressed calls it after its own
     * per-state handling, and 100 means no key is pending. Direction keys accept a small code from
     * 1 to 4 or the digit-key codes 50, 56, 52 and 54, which are MIDP's KEY_NUM2, KEY_NUM8,
     * KEY_NUM4 and KEY_NUM6. Key 5, or 53 (KEY_NUM5), drops a bomb.
     */
    private void handleKey() {
        lastEvent = "keyProcess";
        if (pendingKey != 100) {
            switch (gameState) {
                default:
                    break;

                case 1:
                    // Keys are ignored while a stage title or stage-clear message is showing.
                    if (transitionState != -1) {
                        return;
                    }
                    // With the hero dead, only key 53 does anything, and only once playerStats[7]
                    // is 1. gameState 2 is set before checkHighScore so the game-over overlay
                    // stops, and isHighScore makes the check compare against the table.
                    if (objects[heroIndex].state == -1) {
                        if (playerStats[7] == 1 && pendingKey == 53) {
                            try {
                                gameState = 2;
                                isHighScore = true;
                                checkHighScore();
                                return;
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                return;
                            }
                        }
                        break;
                    }
                    Actor hero;
                    // Direction and bomb keys act only while the hero's state is 0 or 6.
                    if ((hero = objects[heroIndex]).state != 0 && hero.state != 6) {
                        return;
                    }
                    switch (pendingKey) {
                        default:
                            return;

                        case 1:
                        case 50:
                            // A direction key restarts the walk only if the hero is not already
                            // walking that way. setFrame gets the walking state and the facing,
                            // and moveX or moveY becomes stepX or stepY times speed.
                            // slideDirection -1 clears any slide left from before.
                            if (hero.param != 1 || hero.state != 1) {
                                hero.setFrame(1, 1);
                                heroSprite.setAnim(hero.frameIndex, false, hero.directions, false);
                                // moveX and moveY hold the per-frame horizontal and vertical
                                // step that updateObjects reads.
                                hero.moveX = 0;
                                // Example: with stepY 4 and speed 2 the hero moves 8 pixels up per
                                // frame until a block trims the step.
                                hero.moveY = -Actor.stepY * hero.speed;
                                hero.slideDirection = -1;
                            }
                            return;

                        case 2:
                        case 56:
                            if (hero.param != 0 || hero.state != 1) {
                                hero.setFrame(1, 0);
                                heroSprite.setAnim(hero.frameIndex, false, hero.directions, false);
                                hero.moveX = 0;
                                hero.moveY = Actor.stepY * hero.speed;
                                hero.slideDirection = -1;
                            }
                            return;

                        case 3:
                        case 52:
                            if (hero.param != 2 || hero.state != 1) {
                                hero.setFrame(1, 2);
                                heroSprite.setAnim(hero.frameIndex, false, hero.directions, false);
                                hero.moveX = -Actor.stepX * hero.speed;
                                hero.moveY = 0;
                                hero.slideDirection = -1;
                            }
                            return;

                        case 4:
                        case 54:
                            if (hero.param != 3 || hero.state != 1) {
                                hero.setFrame(1, 3);
                                heroSprite.setAnim(hero.frameIndex, false, hero.directions, false);
                                hero.moveX = Actor.stepX * hero.speed;
                                hero.moveY = 0;
                                hero.slideDirection = -1;
                            }
                            return;

                        case 5:
                        case 53:
                            // tryPlaceBomb places a bomb on the hero's feet cell if its limit
                            // allows and the cell has no bomb.
                            tryPlaceBomb(hero);
                            // pendingKey goes back to 100, so keyReleased does nothing for the
                            // release of this key.
                            pendingKey = 100;
                            break;
                    }
                    return;
            }
        }
    }

    /**
     * Handles a press for the current gameState, then always passes it to handleKey, which acts
     * only in gameState 1. After a menu choice switches to state 1, the same key is therefore also
     * handled as a game key. Key codes are stored as their absolute value in a byte, so negative
     * codes such as -6 and -7 arrive as 6 and 7.
     */
    public final void keyPressed(int keyCode) {
        pendingKey = (byte) Math.abs(keyCode);
        lastEvent = "keyPressed";
        switch (gameState) {
            case 1:
                // Key 6 opens the in-game menu, state 12; key 7 pauses into state 5 and remembers
                // state 1 to return to.
                if (pendingKey == 6) {
                    gameState = 12;
                    break;
                } else {
                    if (pendingKey == 7) {
                        previousState = gameState;
                        gameState = 5;
                        break;
                    }
                }
                break;
            // Name entry: up and down cycle the letter under cursorPos through A to Z with
            // wrap-around, and left and right move the cursor within the three letters. 5 or 53
            // stores the name, saves the table and opens the list screen.
            case 3:
                switch (pendingKey) {
                    case 1:
                    case 50:
                        // Pressing up on 'A' wraps to 'Z' (90); otherwise the letter steps back by
                        // one. Down does the reverse, wrapping 'Z' to 'A' (65).
                        if (nameChars[cursorPos] == 'A') {
                            nameChars[cursorPos] = 90;
                        } else {
                            nameChars[cursorPos]--;
                        }
                        break;

                    case 2:
                    case 56:
                        if (nameChars[cursorPos] == 'Z') {
                            nameChars[cursorPos] = 65;
                        } else {
                            nameChars[cursorPos]++;
                        }
                        break;

                    case 3:
                    case 52:
                        if (cursorPos > 0) {
                            cursorPos--;
                        }
                        break;

                    case 4:
                    case 54:
                        if (cursorPos < nameChars.length - 1) {
                            cursorPos++;
                        }
                        break;

                    case 5:
                    case 53:
                        // The name is written into highNames at rank, the row that checkHighScore
                        // found for the new total.
                        StringBuffer buffer = new StringBuffer();
                        for (int j = 0; j < nameChars.length; j++) {
                            buffer.append(nameChars[j]);
                        }
                        highNames[rank] = new String(buffer);
                        saveScores();
                        listScreen.init();
                        menuIndex = 0;
                        gameState = 4;
                        break;
                }
                break;

            case 4:
                listScreen.handleKey(pendingKey);
                break;

            // In-game menu: up and down move menuIndex within menuCount entries, and 6, 5 or 53
            // choose. Entry 0 resumes play, entry 1 frees the level and opens the list screen, and
            // entry 2 exits.
            case 12:
                switch (pendingKey) {
                    case 2:
                    case 56:
                        if (menuIndex < menuCount - 1) {
                            menuIndex++;
                        }
                        break;

                    case 1:
                    case 50:
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                        break;

                    case 6:
                    case 53:
                    case 5:
                        switch (menuIndex) {
                            default:
                                break;

                            case 0:
                                gameState = 1;
                                menuIndex = 0;
                                break;

                            case 1:
                                // gameState is set to 2 first so releaseLevel frees the level's
                                // data; the list screen then takes over in state 4.
                                gameState = 2;
                                releaseLevel();
                                listScreen.init();
                                gameState = 4;
                                menuIndex = 0;
                                break;

                            case 2:
                                midlet.exit();
                                break;
                        }
                        break;

                    // Keys 11 and 7 also resume play.
                    case 11:
                    case 7:
                        gameState = 1;
                        menuIndex = 0;
                        break;
                }
                break;

            case 5:
                switch (pendingKey) {
                    case 7:
                        gameState = previousState;
                        break;
                }
                break;

            // On the results screen, key 7 frees its sprites and images and loads the stage named
            // by the current stageNo.
            case 9:
                if (pendingKey == 7) {
                    releaseLevel();
                    loadLevel();
                }
                break;

            case 14:
                helpScreen.handleKey(pendingKey);
                break;

            // Keys 6 and 7 give the same result: isHighScore is turned off and a new OpeningScreen
            // is shown in state 4.
            case 15:
                if (pendingKey == 6) {
                    isHighScore = false;
                    listScreen = new OpeningScreen(screenWidth, screenHeight, this);
                    gameState = 4;
                } else {
                    if (pendingKey == 7) {
                        isHighScore = false;
                        listScreen = new OpeningScreen(screenWidth, screenHeight, this);
                        gameState = 4;
                    }
                }
                break;

            // Any key in state 16 exits the midlet.
            case 16:
                midlet.exit();
                break;

            default:
                break;
        }
        // Runs for every state; handleKey itself ignores all states but 1.
        handleKey();
    }

    /**
     * Adds the stage score to totalScore and, when isHighScore is set, finds a place for the total
     * in the table. Each coin count j is multiplied by 300 and divided by j + 1 with integer
     * division, and one point is added per second left. Example: counts {2, 3, 1} give 600 + 450 +
     * 100 = 1150, and 40 seconds left make 1190.
     */
    private void checkHighScore() {
        int sum = 0;
        // The counts are read from the intro hero, where drawTransition copies the level hero's
        // counts at each stage clear.
        for (int j = 0; j < introScreen.hero.coinCounts.length; j++) {
            sum += ((300 * introScreen.hero.coinCounts[j]) / (j + 1));
        }

        int stageScore = sum + secondsLeft;
        totalScore += stageScore;
        if (!isHighScore) {
            return;
        }
        rank = -1;
        // rank is the first row whose score is below totalScore; an equal score does not beat an
        // entry. Example: against {500, 400, 300, 200, 100}, a total of 350 gets rank 2.
        for (byte idx = 0; idx < highScores.length; idx++) {
            if (totalScore > highScores[idx]) {
                rank = idx;
                break;
            }
        }

        if (rank > -1) {
            // The lowest row is overwritten with the new total and the placeholder name "AAA",
            // then both arrays are passed to RecordStorage.sortByValue. Name entry, state 3,
            // starts at the first letter.
            highScores[highScores.length - 1] = totalScore;
            highNames[highNames.length - 1] = "AAA";
            RecordStorage.sortByValue(highScores, highNames);
            gameState = 3;
            cursorPos = 0;
        } else {
            // When the total beats no entry, the list screen opens directly in state 4.
            listScreen.init();
            gameState = 4;
            menuIndex = 0;
        }
    }

    /**
     * Acts only in gameState 1 and only when a key is pending. A walking hero, state 1, is put
     * back to its idle frames with the same facing and both steps cleared, so it stops where it
     * is. pendingKey returns to 100 either way.
     */
    public final void keyReleased(int keyCode) {
        lastEvent = "keyReleased";
        if (pendingKey != 100) {
            Actor actor;
            switch (gameState) {
                default:
                    return;

                case 1:
                    switch ((actor = objects[heroIndex]).state) {
                        default:
                            break;

                        case 1:
                            actor.setFrame(0, actor.param);
                            heroSprite.setAnim(actor.frameIndex, false, actor.directions, false);
                            actor.moveX = 0;
                            actor.moveY = 0;
                            break;
                    }
                    pendingKey = 100;
                    break;
            }
        }
    }

    /**
     * Draws the three menuLabels centred, two line heights apart, with a bar behind the entry at
     * menuIndex; lineHeight is the width of one wide glyph in smallFont. Example: lineHeight 12
     * and screenHeight 128 give top = (128 - 108) >> 1 = 10, labels at y 22, 46 and 70, and the
     * bar for entry 1 at y 46.
     */
    private void drawMenu(Graphics g) {
        g.setFont(GameUtils.smallFont);
        int lineHeight = GameUtils.smallFont.charWidth('\u5A9B');
        int top = (screenHeight - lineHeight * 9) >> 1;
        g.setColor(1336320);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(9240355);
        g.fillRect(0, top + lineHeight + menuIndex * lineHeight * 2, screenWidth, lineHeight + 2);
        g.setColor(0xffffff);
        g.drawString(menuLabels[0], screenWidth >> 1, top + lineHeight, 17);
        g.drawString(menuLabels[1], screenWidth >> 1, top + lineHeight * 3, 17);
        g.drawString(menuLabels[2], screenWidth >> 1, top + lineHeight * 5, 17);
    }

    /**
     * Prepares a freshly loaded stage. transitionState 0 starts the sliding stage title, during
     * which NPC updates and game keys are held back.
     */
    private void resetLevel() {
        isHighScore = false;
        blinkCounter = 0;
        System.gc();
        transitionState = 0;
        showStageTitle();
        // Records the stage reached in stats[0] and stats[1] and writes the table out.
        stats[0] = stageNo[0];
        stats[1] = stageNo[1];
        saveScores();
    }

    /**
     * Draws the HUD at its current y, hudPos[0]: the life count beside its icon, and the time as
     * secondsLeft / 60 and secondsLeft % 60 with a separator cut from timeDigits between them.
     * Example: 125 seconds left gives 2 and 5.
     */
    private void drawHud(Graphics g) {
        g.drawImage(hudImage, screenWidth >> 1, hudPos[0], 17);
        g.drawImage(lifeIcon, 1, hudPos[0] + 23, 36);
        GameUtils.drawNumber(objects[heroIndex].lives, 1, 10, lifeDigits, 1 + lifeIcon.getWidth() + 2, hudPos[0] + 22, 36, g);
        GameUtils.drawNumber(secondsLeft / 60, 2, 11, timeDigits, 94, hudPos[0] + 21, 36, g);
        GameUtils.drawClippedImage(10, 11, 0, timeDigits, 107, hudPos[0] + 21, 36, g);
        GameUtils.drawNumber(secondsLeft % 60, 2, 11, timeDigits, 113, hudPos[0] + 21, 36, g);
        // The step is applied after drawing, so the new position shows on the next frame; the
        // clamp keeps it between hudPos[2] and hudPos[3].
        hudPos[0] += hudPos[1];
        if (hudPos[1] > 0 && hudPos[0] >= hudPos[3]) {
            hudPos[0] = hudPos[3];
            return;
        }
        if (hudPos[1] < 0 && hudPos[0] <= hudPos[2]) {
            hudPos[0] = hudPos[2];
        }
    }

    /**
     * Ends the game for the hero; it runs when the time runs out or the hero's lives go below
     * zero.
     */
    private void setGameOver() {
        // state -1 marks game over, and playerStats is reset from savedStats for the game-over
        // text.
        objects[heroIndex].state = -1;
        System.arraycopy(savedStats, 0, playerStats, 0, playerStats.length);
        blinkCounter = 0;
    }

    /**
     * While playerStats[7] is 0, GameUtils.updateJump moves the game-over text, which is drawn at
     * y playerStats[4]. Once it is nonzero the text stays put, a prompt is drawn near the bottom,
     * and handleKey accepts key 53 to continue.
     */
    private void drawGameOver(Graphics g) {
        g.setColor(0xff0000);
        if (playerStats[7] == 0) {
            GameUtils.updateJump(playerStats);
            g.drawString("\u6E38\u620F\u5931\u8D25", screenWidth >> 1, playerStats[4], 17);
            return;
        }
        if (blinkCounter < 5) {
            blinkCounter++;
        } else {
            blinkCounter = 0;
        }
        g.drawString("\u6E38\u620F\u5931\u8D25", screenWidth >> 1, playerStats[4], 17);
        g.setColor(0);
        g.setFont(GameUtils.font);
        g.drawString("\u63095\u952E\u7EE7\u7EED", screenWidth >> 1, screenHeight - GameUtils.font.getHeight() - 5, 17);
    }

    /**
     * Sets up the sliding message for transitionState. The text starts at the right edge and moves
     * 20 pixels left per frame; once it reaches the centre, the last message is held for 14
     * frames. Example at width 128: textX goes 128, 108, 88, 68, 48, and the hold begins at 48.
     * State 0 uses three messages, two halves and the whole, and state 1 uses two.
     */
    private void showStageTitle() {
        textX = screenWidth;
        textY = screenHeight >> 1;
        textSpeed = -20;
        textStep = 0;
        textDuration = 14;
        switch (transitionState) {
            case 0:
                messages = new String[3];
                messages[0] = "开";
                messages[1] = "始";
                messages[2] = "开始";
                break;

            case 1:
                messages = new String[2];
                messages[0] = "恭喜过关";
                messages[1] = "恭喜过关";
                break;
        }
    }

    /**
     * Ends the message, so NPC updates and game keys resume.
     */
    private void endTransition() {
        transitionState = -1;
        System.gc();
    }

    /**
     * Called on each paint while transitionState is not -1. Before the centre is reached, state 0
     * draws messages[0] right-aligned at screenWidth - textX and messages[1] left-aligned at
     * textX, so the two meet in the middle, while state 1 slides messages[0] alone. After the
     * hold, a stage start ends the transition and a stage clear loads the next stage.
     */
    private void drawTransition(Graphics g) {
        if (textX <= screenWidth >> 1) {
            if (textStep < textDuration) {
                textStep++;
                g.setColor(0xff0000);
                g.drawString(messages[messages.length - 1], screenWidth >> 1, textY, 17);
            } else {
                if (transitionState == 1) {
                    // The level hero's three coin counts are copied to the intro hero, which
                    // outlives releaseLevel, so they carry over into scoring.
                    System.arraycopy(objects[heroIndex].coinCounts, 0, introScreen.hero.coinCounts, 0, 3);
                    releaseLevel();
                    // loadLevel starts the next stage's own title, which is not ended here.
                    loadLevel();
                } else {
                    endTransition();
                }
            }
            return;
        }
        g.setColor(0xff0000);
        switch (transitionState) {
            case 0:
                g.drawString(messages[0], screenWidth - textX, textY, 24);
                g.drawString(messages[1], textX, textY, 20);
                break;

            case 1:
                g.drawString(messages[0], textX, textY, 20);
                break;
        }
        // textX moves only before the hold; textSpeed -20 brings it toward the centre.
        textX += textSpeed;
    }

    /**
     * Sorts the live part of renderList by posY and draws each actor, advancing its animation. A
     * dead hero is skipped, and NPCs are hidden during transitions. Intact blocks are drawn only
     * inside the camera window, while broken ones show smoke and items always draw. Block and item
     * screen positions are derived here from their cells; hero and NPC positions come from
     * updateObjects.
     */
    private void drawObjects(Graphics g) {
        // Only the first totalObjects entries are live; the rest of renderList is not sorted or
        // drawn.
        sortByY(renderList, totalObjects);
        for (int i = 0; i < totalObjects; i++) {
            Actor actor;
            switch ((actor = renderList[i]).kind) {
                default:
                    break;

                case 0:
                    if (actor.state == -1) {
                        break;
                    }
                    heroSprite.drawFrame(g, actor.screenX, actor.screenY, actor.directions[0]);
                    actor.animEnded = heroSprite.advanceAnim(actor.directions);
                    break;

                case 1:
                    if (transitionState != -1) {
                        break;
                    }
                    npcSprite.drawFrame(g, actor.screenX, actor.screenY, actor.directions[0]);
                    actor.animEnded = npcSprite.advanceAnim(actor.directions);
                    break;

                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    actor.screenX = actor.col * 24 - scrollX;
                    actor.screenY = actor.row * 24 - scrollY;
                    if (actor.state == 0) {
                        if (actor.row >= cameraRow && actor.row <= cameraRow + viewCols && actor.col >= cameraCol && actor.col <= cameraCol + viewRows) {
                            tileSprites[actor.extra].drawFrame(g, actor.screenX, actor.screenY, actor.directions[0]);
                            tileSprites[actor.extra].advanceAnim(actor.directions);
                        }
                        break;
                    }
                    smokeSprite.drawFrame(g, actor.screenX, actor.screenY, actor.directions[0]);
                    actor.animEnded = smokeSprite.advanceAnim(actor.directions);
                    break;

                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    actor.screenX = actor.col * 24 - scrollX;
                    actor.screenY = actor.row * 24 - scrollY;
                    itemSprites[actor.extra].drawFrame(g, actor.screenX, actor.screenY, actor.directions[0]);
                    itemSprites[actor.extra].advanceAnim(actor.directions);
                    break;
            }
        }

    }

    /**
     * Fills the play area and draws two lines along each visible tile edge, scrollMargin pixels
     * inside the tile on each side. Example: row 1 with scrollY 0 and margin 2 gives lines at y 26
     * and y 46.
     */
    private void drawGrid(Graphics g) {
        g.setColor(14725688);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        for (int i = cameraRow; i < cameraRow + viewCols; i++) {
            g.drawLine(0, i * 24 - scrollY + scrollMargin, viewW, i * 24 - scrollY + scrollMargin);
            g.drawLine(0, (i + 1) * 24 - scrollY - scrollMargin, viewW, (i + 1) * 24 - scrollY - scrollMargin);
        }

        for (int j = cameraCol; j < cameraCol + viewRows; j++) {
            g.drawLine(j * 24 - scrollX + scrollMargin, 0, j * 24 - scrollX + scrollMargin, viewH);
            g.drawLine((j + 1) * 24 - scrollX - scrollMargin, 0, (j + 1) * 24 - scrollX - scrollMargin, viewH);
        }

    }

    /**
     * Draws the results screen for state 9. It shows six colour bands 32 pixels high from y 30,
     * the time left as minutes and seconds, and one row per menu hero with the intro hero's count
     * at that index. It also shows totalScore, hudImages[6] drawn with bombCount, and the walking
     * intro hero.
     */
    private void drawHighScores(Graphics g) {
        g.setColor(10681);
        g.drawRect(0, 0, screenWidth, screenHeight);
        g.setColor(550125);
        g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
        for (int i = 0; i < gradientColors.length; i++) {
            g.setColor(gradientColors[i]);
            g.fillRect(0, 30 + i * 32, screenWidth, 32);
        }

        g.drawImage(hudImages[0], 0, 0, 20);

        int j = 0;
        g.drawImage(hudImages[1], 70, 40, 17);
        g.drawImage(hudImages[2], 160, 40, 24);
        GameUtils.drawNumber(secondsLeft / 60, 2, 11, numberImage, 133, 43, 24, g);
        GameUtils.drawClippedImage(10, 11, 0, numberImage, 142, 43, 24, g);
        GameUtils.drawNumber(secondsLeft % 60, 2, 11, numberImage, 157, 43, 24, g);
        // Rows are 22 pixels apart, the first at y 61.
        for (j = 0; j < menuHeroes.length; j++) {
            menuHeroSprites[j].drawFrame(g, 57, 39 + (j + 1) * 22, menuHeroes[j].directions[0]);
            menuHeroSprites[j].advanceAnim(menuHeroes[j].directions);
            g.drawImage(hudImages[2], 160, 38 + (j + 1) * 22, 24);
            GameUtils.drawNumber(introScreen.hero.coinCounts[j], -1, 11, numberImage, 157, 40 + (j + 1) * 22 + 3, 24, g);
        }

        // The score row sits one row below the last hero row.
        int scoreY = 40 + (menuHeroes.length + 1) * 22;
        g.drawImage(hudImages[3], 160, scoreY, 24);
        GameUtils.drawNumber(totalScore, -1, 11, numberImage, 157, scoreY + 3, 24, g);
        g.drawImage(hudImages[4], 120, 160, 24);
        GameUtils.drawClippedImage(bombCount, 5, 0, hudImages[6], 117, 158, 24, g);
        g.drawImage(hudImages[5], screenWidth, screenHeight, 40);
        introScreen.heroSprite.drawFrame(g, 25, 105, introScreen.hero.directions[0]);
        introScreen.heroSprite.advanceAnim(introScreen.hero.directions);
    }

    /**
     * Loads the stage named by stageNo. It first starts the intro screen, then reads the stage
     * file into objects, tileGrid and the sprite sheets, and ends with resetLevel. Index 0 is the
     * hero, then npcCount NPCs from firstNpcIndex 1, then spawnCount blocks and items from
     * firstSpawnIndex. Example: 3 NPCs and 40 blocks put the NPCs at 1 to 3, the blocks at 4 to
     * 43, and totalObjects at 44.
     */
    public final void loadLevel() {
        showIntro();
        // The column images are loaded once and kept across stages; releaseLevel does not free
        // them.
        if (columnImages == null) {
            columnImages = new Image[3];
            columnImages[0] = GameUtils.loadImage("/Image/column0.png");
            columnImages[1] = GameUtils.loadImage("/Image/column1.png");
        }
        hudImage = GameUtils.loadImage("/Image/Game/UI/ui.png");
        timeDigits = GameUtils.loadImage("/Image/Game/UI/timeNum.png");
        lifeDigits = GameUtils.loadImage("/Image/Game/UI/lifeNum.png");
        lifeIcon = GameUtils.loadImage("/Image/Game/UI/life.png");
        // objects has room for 120 actors; a stage with more throws while loading, and the catch
        // below prints it.
        maxObjects = 120;
        objects = new Actor[maxObjects];
        smokeSprite = new SpriteSheet(screenWidth, screenHeight);
        smokeSprite.loadSprite("smoke", 0);
        itemSprites = new SpriteSheet[0];
        for (int i = 0; i < itemSprites.length; i++) {
            itemSprites[i] = new SpriteSheet(screenWidth, screenHeight);
            itemSprites[i].loadSprite(Actor.itemNames[i], 2);
        }

        try {
            // Stage file layout: hero (5 bytes); NPC count and 6 bytes per NPC; rows and columns;
            // rows*cols base-map bytes; Actor.firstNoSlideKind and Actor.lastNoSlideKind; a short
            // count of tile types with one byte each; a short block count with 6 bytes per block;
            // then the short time limit. stageNo[0] is taken modulo 10, so stage 12 reads
            // stage2_0.bin.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/Image/Game/stage" + stageNo[0] % 10 + "_" + stageNo[1] + ".bin"));
            // The hero uses the intro screen's sprite sheet, which is why releaseLevel does not
            // release it.
            heroSprite = introScreen.heroSprite;
            byte heroData[] = new byte[5];
            readBytes(stream, heroData);
            Actor hero;
            (hero = new Actor()).load(heroData);
            heroSprite.setAnim(hero.frameIndex, true, hero.directions, false);
            int count = 0;
            heroIndex = 0;
            firstMapIndex = 1;
            objects[count++] = hero;
            bombSprite = new SpriteSheet(screenWidth, screenHeight);
            bombSprite.loadSprite("bomber", 1);
            dynamicObjects = new Vector();
            npcSprite = new SpriteSheet(screenWidth, screenHeight);
            npcSprite.loadSprite("npc", 2);
            firstNpcIndex = 1;
            // npcCount and the grid size are read as single signed bytes, so each can be at most
            // 127.
            npcCount = stream.readByte();
            for (int i = 0; i < npcCount; i++) {
                byte npcData[] = new byte[6];
                readBytes(stream, npcData);
                Actor npc;
                (npc = new Actor()).load(npcData);
                npcSprite.setAnim(npc.frameIndex, true, npc.directions, false);
                objects[count++] = npc;
            }

            stageIndex = 0;
            spareImages = new Image[1];
            mapRows = stream.readByte();
            mapCols = stream.readByte();
            // tileGrid is built from the block records below, not from baseMap.
            baseMap = new byte[mapRows][mapCols];
            for (byte r = 0; r < baseMap.length; r++) {
                for (byte c = 0; c < baseMap[r].length; c++) {
                    baseMap[r][c] = stream.readByte();
                }

            }
            cameraRow = 0;
            cameraCol = 0;
            scrollX = 0;
            scrollY = 0;
            // The view covers the whole screen, and scrolling starts at the top-left corner of the
            // map.
            viewW = screenWidth;
            viewH = screenHeight;
            // These two codes bound the tile codes that the hero's corner slide treats as closed.
            Actor.firstNoSlideKind = stream.readByte();
            Actor.lastNoSlideKind = stream.readByte();
            short tileTypeCount;
            byte tileTypes[] = new byte[tileTypeCount = stream.readShort()];
            readBytes(stream, tileTypes);
            tileSprites = new SpriteSheet[tileTypeCount];
            for (int i = 0; i < tileSprites.length; i++) {
                tileSprites[i] = new SpriteSheet(screenWidth, screenHeight);
                // Each listed tile type gets its own sheet, loaded from stageIndex + "/" + its
                // name in Actor.boxNames. Blocks select their sheet through extra.
                tileSprites[i].loadSprite(stageIndex + "/" + Actor.boxNames[tileTypes[i]], 2);
            }

            short blockCount = stream.readShort();
            firstSpawnIndex = firstNpcIndex + npcCount;
            spawnCount = blockCount;
            // tileGrid starts empty (0), and each block then writes its kind into its cell, taken
            // from bytes 3 and 4 of its record. Paths, flames and sliding all read these codes.
            tileGrid = new byte[baseMap.length][baseMap[0].length];
            for (int r = 0; r < tileGrid.length; r++) {
                for (int c = 0; c < tileGrid[r].length; c++) {
                    tileGrid[r][c] = 0;
                }

            }

            for (int i = 0; i < blockCount; i++) {
                byte blockData[] = new byte[6];
                readBytes(stream, blockData);
                Actor block;
                (block = new Actor()).load(blockData);
                tileSprites[block.extra].setAnim(block.frameIndex, false, block.directions, false);
                objects[count++] = block;
                tileGrid[blockData[3]][blockData[4]] = blockData[0];
            }

            totalObjects = firstMapIndex + npcCount + spawnCount;
            // renderList starts as a full copy of objects, nulls included; removeObject and
            // replaceObject keep the two in step afterwards.
            renderList = new Actor[objects.length];
            // renderList holds the same actors in draw order. slot is each actor's objects index
            // and is used to find it again.
            System.arraycopy(objects, 0, renderList, 0, renderList.length);
            for (int i = 0; i < totalObjects; i++) {
                objects[i].slot = i;
            }

            // The time limit comes last in the file.
            secondsLeft = stream.readShort();
            stream.close();
        } catch (Exception exception) {
            // A read error is printed and resetLevel still runs.
            exception.printStackTrace();
        }
        resetLevel();
    }

    /**
     * Fills the whole buffer from the stream one byte at a time; DataInputStream.readByte throws
     * EOFException if the stream ends first.
     */
    private static void readBytes(DataInputStream stream, byte buffer[]) throws Exception {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = stream.readByte();
        }

    }

    /** Merge sort by posY, so lower actors are drawn later. */
    private void sortByY(Actor actors[], int count) {
        if (count > 1) {
            // Splits the first count entries into halves, count >> 1 on the left, so 5 entries
            // split 2 and 3. Each half is sorted in a new array and merged back into actors.
            Actor left[] = new Actor[count >> 1];
            Actor right[] = new Actor[count - (count >> 1)];
            for (int j = 0; j < count >> 1; j++) {
                left[j] = actors[j];
            }

            for (int k = count >> 1; k < count; k++) {
                right[k - (count >> 1)] = actors[k];
            }

            sortByY(left, count >> 1);
            sortByY(right, count - (count >> 1));
            mergeByY(actors, left, right, count >> 1, count - (count >> 1));
        }
    }

    /**
     * Merges two runs sorted by posY into target. On equal posY the left run's actor is taken
     * first, so actors at the same height keep their earlier order.
     */
    private static void mergeByY(Actor target[], Actor left[], Actor right[], int leftCount, int rightCount) {
        int li = 0;
        int ri = 0;
        for (int k = 0; k < leftCount + rightCount; k++) {
            if (li < leftCount && ri < rightCount && left[li].posY <= right[ri].posY) {
                target[k] = left[li];
                li++;
                continue;
            }
            if (li < leftCount && ri < rightCount && left[li].posY > right[ri].posY) {
                target[k] = right[ri];
                ri++;
                continue;
            }
            // Once one run is used up, the rest of the other is copied in order.
            if (li >= leftCount) {
                target[k] = right[ri];
                ri++;
                continue;
            }
            if (ri >= rightCount) {
                target[k] = left[li];
                li++;
            }
        }

    }

    /**
     * Removes objects[index] and its render-list entry, then renumbers the slots. A caller looping
     * forward must step its index back afterwards. Kind 0 moves every segment start down. Kinds 1
     * and 2 shrink the NPC range. Kinds 3 to 20 clear their tileGrid cell and shrink the block
     * range.
     */
    private void removeObject(int index) {
        switch (objects[index].kind) {
            case 0:
                firstMapIndex--;
                firstNpcIndex--;
                firstSpawnIndex--;
                break;

            case 1:
            case 2:
                npcCount--;
                firstSpawnIndex--;
                break;

            default:
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                tileGrid[objects[index].row][objects[index].col] = 0;
                spawnCount--;
                break;
        }
        // Finds the render-list position whose slot equals index, scanning from the start.
        int pos = -1;
        try {
            // The render-list entry is found by slot, which must equal index.
            while (renderList[++pos].slot != index) {
                ;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Entries after pos move one place left, closing the gap. The last live entry then also
        // stays one place past the new end, where it is ignored, since only totalObjects entries
        // are used.
        Actor tail[] = new Actor[(totalObjects - pos) - 1];
        System.arraycopy(renderList, pos + 1, tail, 0, tail.length);
        System.arraycopy(tail, 0, renderList, pos, tail.length);
        // objects is shifted the same way. Example: with totalObjects 10, removing index 4 moves
        // entries 5 to 9 into 4 to 8, and totalObjects becomes 9.
        Actor rest[] = new Actor[(totalObjects - index) - 1];
        System.arraycopy(objects, index + 1, rest, 0, rest.length);
        System.arraycopy(rest, 0, objects, index, rest.length);
        totalObjects--;
        // Slots are renumbered to match the new indices, so later lookups by slot find the moved
        // actors.
        for (int k = 0; k < totalObjects; k++) {
            objects[k].slot = k;
        }

    }

    /**
     * The old actor's slot must equal index, or its render-list entry is not found.
     */
    private void replaceObject(int index, Actor actor) {
        objects[index] = actor;
        int pos = -1;
        try {
            while (renderList[++pos].slot != index) {
                ;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The new actor takes the old one's draw-order position; the next sortByY places it by its
        // posY.
        renderList[pos] = actor;
    }

    /** Depth-first path search; the route is left on pathStack. */
    private void moveAlongPath(byte fromRow, byte fromCol, byte toRow, byte toCol) {
        // Reaching the target ends the search with the route on pathStack.
        if (fromRow == toRow && fromCol == toCol) {
            return;
        }
        // The directions are reordered toward the target at every step, so the search leans toward
        // it but does not look for the shortest route.
        computeDirections(fromRow, fromCol, toRow, toCol);
        byte next[];
        // findPathStep also marks the current cell visited, so no cell is entered twice in one
        // search.
        if ((next = findPathStep(fromRow, fromCol)) != null) {
            pathStack.push(next);
        } else if (pathStack.size() > 0) {
            // With no open neighbour, the current cell is dropped and the search resumes from the
            // cell before it, or from pathStart once the stack is empty.
            pathStack.pop();
            next = pathStack.empty() ? pathStart : (byte[]) pathStack.peek();
        } else {
            // Stuck at the start with nothing pushed: no route exists, and pathStack is left
            // empty.
            return;
        }
        // Each step or backtrack adds one level of recursion.
        moveAlongPath(next[0], next[1], toRow, toCol);
    }

    /**
     * Returns the first neighbour, in neighborDirs order, that is inside the map and open, or
     * null. Open means code 0 or an item code of 14 and up, but not a bomb (35); visited cells
     * hold -1 and are therefore closed.
     */
    private byte[] findPathStep(byte row, byte col) {
        byte step[] = null;
        for (int i = 0; i < neighborDirs.length; i++) {
            byte nr = (byte) (row + neighborDirs[i][0]);
            byte nc = (byte) (col + neighborDirs[i][1]);
            if (nr < 0 || nr > mapRows - 1 || nc < 0 || nc > mapCols - 1 || tileGrid[nr][nc] != 0 && (tileGrid[nr][nc] < 14 || tileGrid[nr][nc] == 35)) {
                continue;
            }
            step = new byte[2];
            step[0] = nr;
            step[1] = nc;
            break;
        }

        // mark the cell visited and remember its old content
        if (tileGrid[row][col] != -1) {
            // Each cell is recorded at most once, so pathNodes, sized rows times columns, has room
            // for every mark; findPath writes the saved codes back afterwards.
            pathNodes[pathLength][2] = tileGrid[row][col];
            tileGrid[row][col] = -1;
            pathNodes[pathLength][0] = row;
            pathNodes[pathLength][1] = col;
            pathLength++;
        }
        return step;
    }

    /** Orders the neighbour directions tried by the next path step, depending on where the target lies. */
    private void computeDirections(int fromRow, int fromCol, int toRow, int toCol) {
        // doubled repeats the base list twice, so any three consecutive directions can be copied
        // without wrapping.
        int doubled[][] = new int[directions.length * 2][2];
        for (int d = 0; d < directions.length; d++) {
            doubled[d][0] = directions[d][0];
            doubled[d][1] = directions[d][1];
            doubled[d + 4][0] = directions[d][0];
            doubled[d + 4][1] = directions[d][1];
        }

        // Base list is left, up, right, down. A target to the left and below gives down, left, up,
        // right; a target to the left otherwise gives left, up, right, down. A target below gives
        // right, down, left, up, and any other target gives up, right, down, left. Example: from
        // (5, 5) to (2, 8) the order is up, right, down, left.
        if (toCol < fromCol) {
            if (toRow > fromRow) {
                neighborDirs[0][0] = 1;
                neighborDirs[0][1] = 0;
                System.arraycopy(doubled, 4, neighborDirs, 1, 3);
            } else {
                neighborDirs[0][0] = 0;
                neighborDirs[0][1] = -1;
                System.arraycopy(doubled, 1, neighborDirs, 1, 3);
            }
            return;
        }
        if (toRow > fromRow) {
            neighborDirs[0][0] = 0;
            neighborDirs[0][1] = 1;
            System.arraycopy(doubled, 3, neighborDirs, 1, 3);
            return;
        } else {
            neighborDirs[0][0] = -1;
            neighborDirs[0][1] = 0;
            for (int d = 0; d < 3; d++) {
                neighborDirs[d + 1][0] = doubled[2 + d][0];
                neighborDirs[d + 1][1] = doubled[2 + d][1];
            }
            return;
        }
    }

    /**
     * A pending seeksItem only clears itself and sets state 0, placing nothing. A bomb needs the
     * owner below its bombLimit and no bomb already in the cell. The cell is set to 35 so that
     * paths and the hero's sliding treat it as closed.
     */
    private boolean tryPlaceBomb(Actor actor) {
        if (actor.seeksItem) {
            actor.seeksItem = false;
            actor.state = 0;
            return false;
        }
        // The bomb record is kind 35 with the owner's feet cell as row and column. Example: posX
        // 60 gives column 60 / 24 = 2.
        byte bombData[] = {35, 0, 0, (byte) ((actor.posY + Actor.feetOffset) / 24), (byte) (actor.posX / 24)};
        // bombsPlaced is lowered in paint when one of the owner's bombs finishes, which frees room
        // under bombLimit.
        if (actor.bombsPlaced < actor.bombLimit && tileGrid[bombData[3]][bombData[4]] != 35) {
            Actor bomb;
            (bomb = new Actor()).load(bombData);
            // The owner itself, not its objects slot, is read back when the bomb explodes and when
            // it ends: removeObject and a respawn move or replace what a slot holds.
            bomb.owner = actor;
            bombSprite.setAnim(bomb.frameIndex, false, bomb.directions, false);
            dynamicObjects.addElement(bomb);
            actor.bombsPlaced++;
            tileGrid[bombData[3]][bombData[4]] = 35;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves an NPC on along its history. With the history empty the route is finished: the NPC
     * tries to drop a bomb and, if it did, searches for an escape cell and starts along a path to
     * it; with no bomb it returns to its idle frames. Otherwise the next cell is popped as the new
     * pivot, and the NPC is turned toward it.
     */
    private void advanceActor(Actor actor) {
        if (actor.history.size() == 0) {
            if (tryPlaceBomb(actor)) {
                // after dropping a bomb, run to a free cell outside its blast
                actor.row = (byte) (actor.posY / 24);
                actor.col = (byte) (actor.posX / 24);
                boolean onEdge = false;
                // The search square reaches one cell past flameLength. Its border
                // cells, and inner cells off the bomb's row and column, count as out of reach;
                // with flameLength 1 the square is 5 by 5. Setting r past the end stops both loops
                // after the first cell that has a path.
                int r = actor.row - actor.flameLength - 1;
                do {
                    if (r > actor.row + actor.flameLength + 1) {
                        break;
                    }
                    int c = actor.col - actor.flameLength - 1;
                    do {
                        if (c <= actor.col + actor.flameLength + 1) {
                            if (r >= 0 && r < mapRows && c >= 0 && c < mapCols) {
                                onEdge = false;
                                // Example with flameLength 1 around (5, 5): rows 3 and 7 and
                                // columns 3 and 7 form the border. Inside it, a cell such as (4,
                                // 4) counts, but (5, 4) and (4, 5), on the bomb's lines, do not.
                                if (r != actor.row - actor.flameLength - 1 && r != actor.row + actor.flameLength + 1 && c != actor.col - actor.flameLength - 1 && c != actor.col + actor.flameLength + 1) {
                                    if (r != actor.row && c != actor.col) {
                                        onEdge = true;
                                    }
                                } else {
                                    onEdge = true;
                                }
                                // Only an empty cell (0) is a target. When its path is found,
                                // advanceActor recurses once to take the first step; that call
                                // pops the history, so the bomb branch is not entered again.
                                if (onEdge && tileGrid[r][c] == 0 && findPath(actor, (byte) r, (byte) c)) {
                                    advanceActor(actor);
                                    r = (actor.row + actor.flameLength) + 2;
                                    break;
                                }
                            }
                            c++;
                            continue;
                        }
                        r++;
                        break;
                    } while (true);
                } while (true);
            } else {
                actor.setFrame(0, actor.param);
                npcSprite.setAnim(actor.frameIndex, false, actor.directions, false);
            }
            return;
        }
        // lastCell keeps the cell just left, so the direction of the next step can be derived from
        // the two cells.
        actor.lastCell[0] = actor.pivot[0];
        actor.lastCell[1] = actor.pivot[1];
        actor.pivot = (byte[]) actor.history.pop();
        // A bomb on the next cell stops the NPC in its idle frames; the cells still in history
        // stay there until the next findPath clears them.
        if (tileGrid[actor.pivot[0]][actor.pivot[1]] == 35) {
            actor.setFrame(0, actor.param);
            npcSprite.setAnim(actor.frameIndex, true, actor.directions, false);
            return;
        }
        // A change of row means a vertical step: up, param 1 with moveY -stepY, when the new row
        // is smaller, otherwise down. Without a row change the step is horizontal: left, param 2,
        // or right, param 3. Example: from row 4 to row 3 gives param 1 and moveY = -Actor.stepY.
        if (actor.pivot[0] != actor.lastCell[0]) {
            actor.param = actor.pivot[0] <= actor.lastCell[0] ? ((byte) (1)) : ((byte) (0));
            actor.moveY = actor.pivot[0] <= actor.lastCell[0] ? -Actor.stepY : Actor.stepY;
        } else {
            actor.param = actor.pivot[1] <= actor.lastCell[1] ? ((byte) (2)) : ((byte) (3));
            actor.moveX = actor.pivot[1] <= actor.lastCell[1] ? -Actor.stepX : Actor.stepX;
        }
        actor.setFrame(1, actor.param);
        npcSprite.setAnim(actor.frameIndex, false, actor.directions, false);
    }

    /**
     * Searches a route from the actor's cell to the target and loads it into the actor's history,
     * first step on top. It returns false when no step was found, including when the actor already
     * stands on the target. The tileGrid cells marked during the search are restored before it
     * returns, and pivot is reset to the actor's own cell.
     */
    private boolean findPath(Actor actor, byte targetRow, byte targetCol) {
        actor.history.removeAllElements();
        pathNodes = new byte[mapRows * mapCols][3];
        pathLength = 0;
        actor.lastCell[0] = actor.row;
        actor.lastCell[1] = actor.col;
        pathStart[0] = actor.lastCell[0];
        pathStart[1] = actor.lastCell[1];
        moveAlongPath(actor.row, actor.col, targetRow, targetCol);
        for (int i = 0; i < pathLength; i++) {
            tileGrid[pathNodes[i][0]][pathNodes[i][1]] = pathNodes[i][2];
        }

        pathLength = 0;
        pathNodes = null;
        // pathStack's top is the target, so popping it into history reverses the order and
        // advanceActor pops the first step first.
        while (!pathStack.empty()) {
            actor.history.push(pathStack.pop());
        }
        actor.pivot[0] = actor.row;
        actor.pivot[1] = actor.col;
        if (actor.history.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /** True if the two rectangles overlap by more than their one-pixel borders. */
    private static boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Each edge is pulled in by one pixel before testing, so the rectangles must share at
        // least two pixels on each axis. A box whose left equals its right and whose top equals
        // its bottom never counts. Example: right1 100 with left2 98 overlaps; left2 99 does not.
        return left2 + 1 <= right1 - 1 && left1 + 1 <= right2 - 1 && top2 + 1 <= bottom1 - 1 && top1 + 1 <= bottom2 - 1 && (left1 != right1 || top1 != bottom1) && (left2 != right2 || top2 != bottom2);
    }

    /**
     * Help screen for state 14: menuBackground, then the pager's highlighted text.
     */
    private void drawHelp(Graphics g) {
        g.drawImage(menuBackground, 0, 0, 20);
        helpScreen.paintHighlight(g);
    }

    /**
     * Drops the help pager and its background. helpScreen is null afterwards, so state 14 must not
     * be painted or keyed again until a new pager is set.
     */
    public final void disposeHelp() {
        helpScreen.clearLines();
        helpScreen = null;
        menuBackground = null;
        System.gc();
    }

    /**
     * Builds a new IntroScreen, which loads the hero sprite sheet that every stage's hero also
     * uses.
     */
    public final void createIntro() {
        introScreen = null;
        introScreen = new IntroScreen();
    }

    /**
     * Starts the intro screen, which switches gameState to 11, and paints it once right away; a
     * failure in that paint is ignored.
     */
    private void showIntro() {
        introScreen.start();
        try {
            repaint();
            serviceRepaints();
        } catch (Exception exception) {
        }
    }

    /**
     * Fills stats, highNames and highScores from the shared store.
     */
    public final void loadScores() {
        scoreStore.load(stats, highNames, highScores);
    }

    /**
     * Writes stats, highNames and highScores to the shared store.
     */
    public final void saveScores() {
        scoreStore.save(stats, highNames, highScores);
    }

    /**
     * When the canvas is hidden, play pauses into state 5 with the previous state kept, unless it
     * is already paused or showing the intro. showNotify does not resume, so key 7 is needed.
     */
    public final void hideNotify() {
        if (gameState != 5 && gameState != 11) {
            previousState = gameState;
            gameState = 5;
        }
    }

    public final void showNotify() {
    }

    /**
     * Starts the frame loop of run on a new thread.
     */
    public final void startGame() {
        lastEvent = "gameStart()";
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Sets stopped so that run ends after its current pass, and drops the thread reference.
     */
    public final void stopGame() {
        lastEvent = "gameStop()";
        stopped = true;
        gameThread = null;
    }

    /** Stage intro: the hero walks across the screen for a while, then play starts. */
    final class IntroScreen implements Runnable {
        /**
         * Pixels the walking hero moves on each draw call.
         */
        public int speed;
        public Actor hero;
        public SpriteSheet heroSprite;
        public Thread thread;
        public long startTime;
        public long now;
        /**
         * Milliseconds the intro runs before play starts.
         */
        public long duration;
        public byte[] heroData;

        /**
         * Loads the hero from a fixed 5-byte record, places it 20 pixels above the bottom edge,
         * and loads the hero sprite sheet used in every stage.
         */
        IntroScreen() {
            duration = 3000L;
            heroData = new byte[]{0, 1, 3, 1, 0};
            hero = new Actor();
            hero.load(heroData);
            hero.posY = BomberCanvas.screenHeight - 20;
            speed = 2;
            heroSprite = new SpriteSheet(BomberCanvas.screenWidth, BomberCanvas.screenHeight);
            heroSprite.loadSprite("hero", 2);
        }

        /**
         * Resets the hero to x 10, walking right, records the start time and switches to state 11
         * before the repaint thread starts.
         */
        public final void start() {
            hero.posX = 10;
            hero.setFrame(1, 3);
            heroSprite.setAnim(hero.frameIndex, true, hero.directions, false);
            startTime = System.currentTimeMillis();
            BomberCanvas.gameState = 11;
            startThread();
        }

        /**
         * Repaints about every 60 ms until duration has passed since start, then hands control
         * back to play by setting gameState 1. The main loop keeps running meanwhile, and
         * updateObjects does nothing in state 11.
         */
        public final void run() {
            try {
                do {
                    BomberCanvas.this.repaint();
                    BomberCanvas.this.serviceRepaints();
                    Thread.sleep(60L);
                    now = System.currentTimeMillis();
                } while (now - startTime <= duration);
                BomberCanvas.gameState = 1;
                stopThread();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Draws the stage number, stageNo[0] + 1, and the hero, moving it speed pixels per call.
         * It draws through the static graphics set by paint, so it is only called from paint.
         */
        public final void draw() {
            BomberCanvas.graphics.setColor(0);
            BomberCanvas.graphics.fillRect(0, 0, BomberCanvas.screenWidth, BomberCanvas.screenHeight);
            BomberCanvas.graphics.setColor(16711680);
            BomberCanvas.graphics.drawString(Integer.toString(stageNo[0] + 1), BomberCanvas.screenWidth >> 1, BomberCanvas.screenHeight >> 1, 17);
            heroSprite.drawFrame(BomberCanvas.graphics, hero.posX, hero.posY, hero.directions[0]);
            heroSprite.advanceAnim(hero.directions);
            hero.posX += speed;
        }

        private void startThread() {
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Only drops the thread reference; run has already left its loop when this is called.
         */
        private void stopThread() {
            thread = null;
            System.gc();
        }
    }

    /**
     * Minimum milliseconds per frame in run.
     */
    private static byte frameDelay = 45;
    /**
     * Canvas size in pixels; viewW, viewH and the HUD positions copy it when the canvas is built.
     */
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    public static byte stageIndex = 0;
    public static byte screenMode;
    /**
     * Last pressed key as a positive byte; 100 means none is pending.
     */
    public byte pendingKey = 100;
    private boolean stopped = false;
    public byte previousState = 0;
    public IntroScreen introScreen;
    public TextPager helpScreen;
    public Image menuBackground;
    public Stack pathStack;
    public int[][] directions;
    public int[][] neighborDirs;
    public int pathLength;
    public byte pathNodes[][];
    public byte pathStart[];
    public int cameraRow;
    public int cameraCol;
    /**
     * Size of the camera window in tiles: viewCols is added to cameraRow and viewRows to cameraCol
     * in collision, drawing and scrolling.
     */
    public int viewRows = 7;
    public int viewCols = 7;
    /**
     * Pixel shift of the playfield inside the screen; the HUD is drawn without it.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Pixel scroll of the view over the map; a screen position is the map position minus the
     * scroll.
     */
    public int scrollX;
    public int scrollY;
    public int viewW = BomberCanvas.screenWidth;
    public int viewH = BomberCanvas.screenHeight;
    public int mapCols;
    public int mapRows;
    public int firstMapIndex;
    public byte baseMap[][];
    /**
     * Inset, in pixels, of the grid lines drawn inside each tile edge.
     */
    public int scrollMargin = 2;
    public int gradientColors[] = {41214, 39678, 37631, 34803, 30947, 91337};
    public Image columnImages[];
    public SpriteSheet bombSprite;
    /**
     * The NPCs occupy objects from firstNpcIndex for npcCount entries; removeObject keeps both
     * values in step.
     */
    public int firstNpcIndex;
    public int npcCount;
    public SpriteSheet npcSprite;
    /**
     * Blocks and items occupy objects from firstSpawnIndex for spawnCount entries, right after the
     * NPCs.
     */
    public int firstSpawnIndex;
    public int spawnCount;
    public SpriteSheet tileSprites[];
    /**
     * One code per map cell: 0 for empty, a block or item kind, 35 for a bomb, or -1 while a path
     * search has marked the cell visited.
     */
    public byte tileGrid[][];
    /**
     * Active bombs, each holding its owner, fuse and four flame arms.
     */
    public Vector dynamicObjects;
    public Image spareImages[];
    public boolean isHighScore = false;
    /**
     * Largest overlap, in pixels, with a block's corner that still lets the hero slide around it:
     * four steps of stepX.
     */
    public int maxGap = 4 * Actor.stepX;
    public Image hudImage;
    public SpriteSheet itemSprites[];
    public SpriteSheet smokeSprite;
    /**
     * The same actors as objects, reordered by posY each frame for drawing; entries are found
     * again by slot.
     */
    public Actor renderList[];
    public int totalObjects;
    public int maxObjects;
    public byte reservedState;
    public int heroIndex;
    /**
     * High-score table, kept in matching order with highNames and saved through scoreStore.
     */
    public static int highScores[] = {500, 400, 300, 200, 100};
    public Image timeDigits;
    public Image lifeDigits;
    public Image lifeIcon;
    public Actor objects[];
    public Actor menuHeroes[];
    public SpriteSheet menuHeroSprites[];
    public Image hudImages[];
    public Image numberImage;
    public byte bombCount;
    /**
     * Time left in the stage; it drops by one every four updates.
     */
    public int secondsLeft;
    public int hudPos[];
    public int animCounter;
    public SpriteSheet heroSprite;
    public int totalScore;
    public int blinkCounter;
    /**
     * -1 when no message is showing, 0 for the stage title, 1 for the stage-clear message.
     */
    public byte transitionState;
    public int textX;
    public int textY;
    public int textSpeed;
    public int textStep;
    public int textDuration;
    public String messages[];
    /**
     * stageNo[0] is the stage and stageNo[1] a sub-stage that rolls over at 1; both form the stage
     * file's name.
     */
    public byte stageNo[] = {0, 0};
    /**
     * Selects what updateObjects, paint and the key handlers do; IntroScreen switches it too.
     */
    public static byte gameState;
    /**
     * Name of the last entry point reached, printed when an exception is caught.
     */
    public static String lastEvent = null;
    public Thread gameThread;
    public GameMIDlet midlet;
    private LoadingScreen loadingScreen;
    public OpeningScreen listScreen;
    public int rank;
    public int cursorPos;
    public static final String menuLabels[] = {"\u7ee7\u7eed\u6e38\u620F", "\u8FD4\u56DE\u83DC\u5355", "\u9000\u51FA\u6E38\u620F"};
    public String systemProps[] = new String[5];
    public static RecordStorage scoreStore;
    public int menuCount = 3;
    public int menuIndex;
    /**
     * Settings of the title screen: difficulty 0 to 2, music 1 on and 0 off.
     */
    public byte difficulty;
    public byte musicOn;
    /**
     * playerStats[4] is the game-over text's y, and playerStats[7] gates the continue key.
     * savedStats holds the starting values that setGameOver copies in.
     */
    public int playerStats[] = {0, 55, 0, 4, 0, 0, 0, 0};
    public int savedStats[] = {0, 55, 0, 4, 0, 0, 0, 0};
    /**
     * stats[0] and stats[1] hold the stage reached; all eight bytes are stored with the scores.
     */
    public byte stats[] = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Three letters edited during name entry and stored in highNames[rank].
     */
    public static char nameChars[] = {
        'A', 'A', 'A'
    };
    public static String highNames[] = {
        "FAN", "FAN", "FAN", "FAN", "FAN"
    };
    /**
     * Graphics of the current paint, for code such as IntroScreen.draw that draws without
     * receiving paint's parameter.
     */
    public static Graphics graphics;

}
