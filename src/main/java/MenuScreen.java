/*
 * Title screen: for the first 20 ticks it shows a splash image, then a five-entry main menu, plus
 * a scrollable story page and a credits page. tickCount is shared by handleKey and render, so both
 * frames and key presses advance the splash timer, and keys have no effect until it passes 20. The
 * constructor lists three image paths, and enter takes three successive slots from GameScreen's
 * pool for the background, the selection strip and the arrows. Entries 0 and 1 set
 * GameScreen.gameStarted and switch to the level screen, 2 and 3 open the text pages, and 4 asks
 * GameScreen to exit.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuScreen extends Screen {

    private GameImage background = null;
    private GameImage selectionSprite = null;
    private GameImage arrowSprite = null;
    private Image splashImage = null;
    /**
     * Ranges 0..4 in the main menu; outside it, it also decides which text page render shows.
     */
    public static int selectedIndex;
    /**
     * Y position shared by the selection strip and both arrows.
     */
    private static int menuY = 182;
    /**
     * Static and not reset by enter, so the story scroll position is kept across visits.
     */
    private static int storyIndex;
    boolean inMainMenu = true;
    private static String[] storyLines = new String[]{
            "故事背景",
            "在日本，最动荡的",
            "年月莫过于幕府时",
            "期，当时各种势力",
            "纷纷涌起，各个党",
            "派明争暗斗，各势",
            "力间最常用的简单",
            "且迅速地瓦解其他",
            "势力的方法，莫过",
            "于派出影子刺客去",
            "暗杀另一方的高级",
            "首脑。",
            "",
            "游戏概述",
            "熟练的运用手里剑",
            "击杀敌人，运用忍",
            "索飞檐走壁，潜入",
            "敌人的内部，进行",
            "绝密的暗杀。",
            "",
            "操作说明",
            "左右/46键：",
            "人物左右移动",
            "1，2，3键：",
            "投掷链锁",
            "上/2键：",
            "收缩绳索",
            "中间/5键:",
            "放出忍者镖",
            "7键：全屏幕必杀",
            "（此招会去血）"};

    public static final String[] creditLines = new String[]{
            "示例软件工作室",
            "联合制作",
            "DEMOSOFT出品",
            "更多好游戏请登陆:",
            "www.games.example"};

    int tickCount = 0;

    public MenuScreen() {
        this.imagePaths = new Vector();
        this.imagePaths.addElement("/res/menu.png");
        this.imagePaths.addElement("/res/start.png");
        this.imagePaths.addElement("/res/show.png");
        try {
            // If loading fails, splashImage stays null.
            splashImage = Image.createImage("/res/sp.png");
        } catch (IOException e) {
        }
    }

    public final void enter(GameScreen screen) {
        this.gameScreen = screen;
        selectedIndex = 0;
        inMainMenu = true;
        // The three nextSprite calls must stay in this order, because each field takes the next
        // slot in the pool.
        background = this.gameScreen.nextSprite();
        selectionSprite = this.gameScreen.nextSprite();
        arrowSprite = this.gameScreen.nextSprite();
    }

    public final void release() {
        if (this.gameScreen != null) {
            // This releases every slot in the pool, not only the three this screen took.
            this.gameScreen.releaseSprites();
        }
    }

    public final void handleKey(int keyCode) {
        // Key presses also advance the splash counter, so pressing keys shortens the splash.
        if (++tickCount > 20) {
            switch (keyCode) {
                case 1:
                case 2:
                    if (inMainMenu) {
                        // Moving up from entry 0 wraps to entry 4.
                        if (--selectedIndex < 0) {
                            selectedIndex = 4;
                        }
                    } else if (selectedIndex == 2 && --storyIndex <= 0) {
                        storyIndex = 0;
                    }
                    break;
                case 5:
                case 6:
                    if (inMainMenu) {
                        if (++selectedIndex > 4) {
                            selectedIndex = 0;
                        }
                    } else if (selectedIndex == 2 && ++storyIndex > storyLines.length - 1) {
                        storyIndex = 0;
                    }
                    break;
                // Keys 20 and 22 confirm; 22 is also what GameScreen.commandAction sends for any
                // non-OK command. On a text page either key returns to the main menu with the
                // first entry selected.
                case 20:
                case 22:
                    if (!inMainMenu) {
                        selectedIndex = 0;
                        inMainMenu = true;
                    } else {
                        switch (selectedIndex) {
                            case 0:
                                GameScreen.gameStarted = true;
                                this.gameScreen.screenManager.switchScreen(this, this.gameScreen.gameScene, true);
                                break;
                            case 1:
                                GameScreen.gameStarted = true;
                                this.gameScreen.screenManager.switchScreen(this, this.gameScreen.gameScene, true);
                                break;
                            case 2:
                                inMainMenu = false;
                                break;
                            case 3:
                                inMainMenu = false;
                                break;
                            case 4:
                                this.gameScreen.requestExit();
                                break;
                        }
                    }
                    break;
            }
        }
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void render() {
        if (++tickCount > 20) {
            // Once the splash period is over, the splash image is dropped for good.
            splashImage = null;
            if (inMainMenu) {
                drawMainMenu();
            } else if (selectedIndex == 2) {
                drawText(true);
            } else if (selectedIndex == 3) {
                drawText(false);
            }
        } else {
            drawSplash();
        }
    }

    private void drawSplash() {
        // Under MIDP an anchor of 0 is treated as TOP | LEFT.
        this.gameScreen.graphics.drawImage(splashImage, 0, 0, 0);
    }

    private void drawText(boolean story) {
        if (story) {
            this.gameScreen.drawTextList(storyLines, storyIndex);
        } else {
            this.gameScreen.drawTextList(creditLines, 0);
        }
    }

    private void drawMainMenu() {
        this.gameScreen.drawSprite(0, 0, background.getWidth(), background.getHeight(), 0, 0, background, true);
        drawMenuItems();
    }

    private void drawMenuItems() {
        // The selection image is a vertical strip of five equal frames, and frame selectedIndex is
        // shown; with a height of 100 each frame is 20 px and entry 3 reads from srcY 60. The
        // arrow image holds two halves side by side: the left half is drawn 9 px left of the strip
        // and the right half 9 px past its right edge. offset, drawn from -2..2 on every frame,
        // moves the two arrows in opposite directions.
        int offset = this.gameScreen.randomInt(-2, 2);
        this.gameScreen.drawSprite(
                (this.gameScreen.screenWidth - selectionSprite.getWidth()) / 2 + 4,
                menuY,
                selectionSprite.getWidth(),
                selectionSprite.getHeight() / 5,
                0,
                selectedIndex * (selectionSprite.getHeight() / 5),
                selectionSprite,
                true);
        this.gameScreen.drawSprite(
                (this.gameScreen.screenWidth - selectionSprite.getWidth()) / 2 + offset - 9,
                menuY,
                arrowSprite.getWidth() / 2,
                arrowSprite.getHeight(),
                0,
                0,
                arrowSprite,
                true);
        this.gameScreen.drawSprite(
                (this.gameScreen.screenWidth + selectionSprite.getWidth()) / 2 - offset + 9,
                menuY,
                arrowSprite.getWidth() / 2,
                arrowSprite.getHeight(),
                arrowSprite.getWidth() / 2,
                0,
                arrowSprite,
                true);
    }
}
