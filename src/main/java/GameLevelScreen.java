/*
 * Runs one playable stage of the game. start decides from MenuScreen.selectedIndex and
 * GameScreen.gameStarted whether this is a new game, a saved game or the next stage. It then
 * fetches the shared sprites from the canvas, loads the images for the stage, builds the effect,
 * enemy, player, tile and boss objects, and places the camera and spawn point. The key handlers
 * only set or clear KeyState flags, which the player and dialogue code read later. Each tick draws
 * one frame from the first layer that applies, in this order: intro scroll, scripted dialogue,
 * confirm or pause dialog, cleared or failed card, then normal play. After an end card has shown
 * for 40 frames, tick tears the stage down and either restarts this same screen for the next stage
 * or returns to the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Most state is static and shared with GameScreen, KeyState, TileRenderer, PlayerSprite and
 * BossController. It therefore survives the restart of this same instance between stages.
 */
public final class GameLevelScreen extends Scene {

    /**
     * start reads getSprite(0) through getSprite(23) in the same order as these 24 paths, from
     * playerStandImage to winScreenImage. Adding or moving a path means shifting those indices as
     * well.
     */
    public GameLevelScreen() {
        String[] paths = {"/res/player_stand.png", "/res/player_walk.png", "/res/player_spuat.png", "/res/player_stand_fire.png", "/res/player_spuat_fire.png", "/res/player_send_up_rope.png", "/res/player_send_tilted_rope.png", "/res/player_sky_turn.png", "/res/player_up.png", "/res/player_down.png", "/res/player_fang.png", "/res/player_bullet.png", "/res/gou.png", "/res/player_fall.png", "/res/player_dead.png", "/res/UI.png", "/res/loose.png", "/res/good.png", "/res/player_dazhao.png", "/res/player_dazhao_tool.png", "/res/player_head.png", "/res/master_head.png", "/res/master.png", "/res/winscreen.png"};
        imagePaths = new Vector();
        for (int i = 0; i < paths.length; i++) imagePaths.addElement(paths[i]);
    }
    /**
     * canvas is stored first because every draw and load below goes through it. selectedIndex 0
     * covers both a fresh game and a stage advance, and 1 resumes from the save. Any other value
     * leaves stage and playerHp as they were.
     */
    public final void start(GameScreen canvas) {
        this.canvas = canvas;
        if (MenuScreen.selectedIndex == 0) {
            // tick sets gameStarted to false when a stage is cleared. A true value here therefore
            // means the run begins from scratch, with stage 0, full playerHp and the tutorial
            // dialogue at its first step.
            if (GameScreen.gameStarted) {
                GameScreen.stage = 0;
                GameScreen.playerHp = 5;
                dialogueStep = 0;
                introActive = true;
                introTimer = 0;
            } else {
                // A stage advance shows the next stage's intro too.
                introActive = true;
                introTimer = 0;
            }
        } else if (MenuScreen.selectedIndex == 1) {
            String cacheData = SaveStore.read("gametop");
            String[] parts = SaveStore.split(cacheData, "#");
            // The save must split into at least two fields: the stage, then playerHp. "1#3"
            // resumes stage 1 with playerHp 3. With fewer fields the game starts over at stage
            // 0. Integer.parseInt throws NumberFormatException on a non-numeric field.
            if (parts.length > 1) {
                GameScreen.stage = Integer.parseInt(parts[0]);
                GameScreen.playerHp = Integer.parseInt(parts[1]);
                introActive = true;
                introTimer = 0;
            } else {
                GameScreen.stage = 0;
                GameScreen.playerHp = 5;
                dialogueStep = 0;
                introActive = true;
                introTimer = 0;
            }
            // Resetting the menu choice to 0 matters after a clear. The self-restart then takes
            // the stage-advance path instead of reading the save again.
            MenuScreen.selectedIndex = 0;
        }
        // These flags are static, so a previous stage's result or open dialog would otherwise
        // carry into the first tick of this one.
        GameScreen.paused = false;
        GameScreen.stageCleared = false;
        GameScreen.stageFailed = false;
        GameScreen.showingConfirmDialog = false;
        // handleKeyPressed ignores presses during the intro. A flag left true from before would
        // still move the player once play begins, so all flags start cleared.
        resetKeyStates();
        // frameCounter paces the 40-frame end card, so it must start at zero for each stage.
        frameCounter = 0;
        playerStandImage = canvas.getSprite(0);
        playerWalkImage = canvas.getSprite(1);
        playerCrouchImage = canvas.getSprite(2);
        playerStandFireImage = canvas.getSprite(3);
        playerCrouchFireImage = canvas.getSprite(4);
        playerUpRopeImage = canvas.getSprite(5);
        playerTiltedRopeImage = canvas.getSprite(6);
        playerSkyTurnImage = canvas.getSprite(7);
        playerUpImage = canvas.getSprite(8);
        playerDownImage = canvas.getSprite(9);
        playerFangImage = canvas.getSprite(10);
        playerBulletImage = canvas.getSprite(11);
        gouImage = canvas.getSprite(12);
        playerFallImage = canvas.getSprite(13);
        playerDeadImage = canvas.getSprite(14);
        uiImage = canvas.getSprite(15);
        looseImage = canvas.getSprite(16);
        goodImage = canvas.getSprite(17);
        playerUltImage = canvas.getSprite(18);
        playerUltToolImage = canvas.getSprite(19);
        playerHeadImage = canvas.getSprite(20);
        masterHeadImage = canvas.getSprite(21);
        masterImage = canvas.getSprite(22);
        winScreenImage = canvas.getSprite(23);
        stageIndexArray = new int[]{1};
        // This must run before the objects below. EnemyManager receives enemyWalkImages and
        // enemyAttackImages, and tileRenderer.load receives backgroundImage, all of which are
        // filled here.
        loadStageImages();
        effectManager = new EffectManager(canvas, goodImage);
        enemyManager = new EnemyManager(canvas, enemyWalkImages, enemyAttackImages);
        // PlayerSprite takes the enemy manager, so the enemy manager has to be built first.
        playerSprite = new PlayerSprite(canvas, enemyManager);
        // Each stage has its own camera row and spawn point. A stage number outside 0 to 2 keeps
        // whatever static values the previous stage left.
        if (GameScreen.stage == 0) {
            setCamera(0, 10, 0, 0);
            PlayerSprite.setSpawn(50, 150);
        } else if (GameScreen.stage == 1) {
            setCamera(0, 9, 0, 0);
            PlayerSprite.setSpawn(50, 154);
        } else if (GameScreen.stage == 2) {
            setCamera(0, 4, 0, 0);
            PlayerSprite.setSpawn(25, 137);
        }
        tileRenderer = new TileRenderer(canvas, enemyManager);
        tileRenderer.load(GameScreen.stage, backgroundImage);
        // Only stage 2 loads boss images, into tileImages 1 to 4, so only it gets a
        // BossController. In the other stages the field is never assigned here, and tick forces
        // BossController.bossActive off so update is never called on it.
        if (GameScreen.stage == 2) {
            bossController = new BossController(canvas, tileImages[1], tileImages[2], tileImages[3], tileImages[4], 20);
        }
    }
    /**
     * Frees the sprites the canvas loaded from imagePaths. The per-stage arrays are freed
     * separately by releaseImages.
     */
    public final void stop() {
        if (canvas != null) {
            canvas.releaseSprites();
        }
    }
    /**
     * Every key is ignored while the intro text scrolls, including the dialog keys. Movement flags
     * set here stay true until the matching release, and the player and dialogue code read them
     * every frame.
     */
    public final void handleKeyPressed(int key) {
        if (introActive) {
            return;
        } else {
            switch (key) {
                case 2:
                case 52:
                    KeyState.keyLeft = true;
                    return;
                case 5:
                case 54:
                    KeyState.keyRight = true;
                    return;
                case 1:
                case 50:
                    KeyState.keyUp = true;
                    return;
                case 6:
                case 56:
                    KeyState.keyDown = true;
                    return;
                case 20:
                case 53:
                    KeyState.keyConfirm = true;
                    return;
                // This key opens or closes the confirm dialog, but it cannot open it while the
                // game is paused.
                case 21:
                    if (GameScreen.showingConfirmDialog) {
                        GameScreen.showingConfirmDialog = false;
                    } else if (!GameScreen.paused) {
                        GameScreen.showingConfirmDialog = true;
                    }
                    return;
                case 22:
                    // Confirming quits to the menu. It performs the same teardown as a finished
                    // stage: the references are dropped and the stage images released before the
                    // switch.
                    if (GameScreen.showingConfirmDialog) {
                        GameScreen.showingConfirmDialog = false;
                        effectManager = null;
                        enemyManager = null;
                        playerSprite = null;
                        tileRenderer = null;
                        bossController = null;
                        releaseImages();
                        canvas.screenManager.switchScreen(this, canvas.menuScreen, true);
                    } else {
                        // Outside the confirm dialog, this key toggles paused. tick draws paused
                        // as the pause dialog, and while it is set key 21 cannot open the confirm
                        // dialog.
                        GameScreen.paused = !GameScreen.paused;
                    }
                    return;
                case 49:
                    KeyState.keyRopeLeft = true;
                    return;
                case 51:
                    KeyState.keyRopeRight = true;
                    return;
                case 55:
                    KeyState.keySpecial = true;
                    return;
            }
        }

    }
    /**
     * Releases are handled even during the intro, so a key let go while the text scrolls does not
     * stay stuck on. The two dialog keys act only on press: 21 does nothing here, and 22 has no
     * case.
     */
    public final void handleKeyReleased(int key) {
        switch (key) {
            case 2:
            case 52:
                KeyState.keyLeft = false;
                return;
            case 5:
            case 54:
                KeyState.keyRight = false;
                return;
            case 1:
            case 50:
                KeyState.keyUp = false;
                return;
            case 6:
            case 56:
                KeyState.keyDown = false;
                return;
            case 20:
            case 53:
                KeyState.keyConfirm = false;
                return;
            case 21:
                return;
            case 49:
                KeyState.keyRopeLeft = false;
                return;
            case 51:
                KeyState.keyRopeRight = false;
                return;
            case 55:
                KeyState.keySpecial = false;
                return;
        }
    }
    /**
     * Draws and advances one frame. Apart from the final collection at the end, every layer before
     * normal play returns early, so only one layer runs per tick.
     */
    public final void tick() {
        canvas.gameLogic.chargeMode = 3;
        tickCounter++;
        // tickCounter starts at 1, so this fires on the 299th tick, once, and only if gameLogic
        // has not been paid for. That frame is then not drawn.
        if (tickCounter == 300 && canvas.gameLogic.dataSendStatus != 1) {
            canvas.gameLogic.activate();
            return;
        }
        // The whole screen is cleared to black each frame before any layer draws.
        canvas.graphics.setColor(0, 0, 0);
        canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The intro draws the backdrop with the stage's scrolling story. introTimer starts at 0
        // and ends the intro once it exceeds 50, so the intro lasts 51 ticks. scrollOffset is then
        // zeroed so later scrolling text starts from the bottom again.
        if (introActive) {
            canvas.drawSprite(0, 0, backdropImage.getWidth(), backdropImage.getHeight(), 0, 0, backdropImage, true);
            drawIntroText();
            introTimer++;
            if (introTimer > 50) {
                introActive = false;
                scrollOffset = 0;
            }
        } else {
            // While a dialogue is active, the world is drawn but not updated, except for the
            // tutorial steps that call playerSprite.update. Every path through this block returns,
            // so pause, end cards and play are all skipped.
            if (dialogueActive) {
                updateCamera();
                playerSprite.draw();
                enemyManager.draw();
                // Stage 0 has two dialogues. dialogueTriggered[0] selects the tutorial and
                // dialogueTriggered[1] selects a later exchange, and the tutorial is checked
                // first.
                if (GameScreen.stage == 0) {
                    if (dialogueTriggered[0]) {
                        // drawDialogPanel returns false while the panel is still growing. Text and
                        // input are only handled once it reaches full size.
                        if (drawDialogPanel(0)) {
                            canvas.graphics.setColor(255, 255, 255);
                            if (currentDialogue == null) {
                                currentDialogue = dialogueIntro;
                            }
                            int i = 0;
                            while (i < currentDialogue.length) {
                                canvas.graphics.drawString(currentDialogue[i], 5, 5 + i * 18, Graphics.TOP | Graphics.LEFT);
                                i++;
                            }
                            // Clearing the flag makes one press advance one step. Otherwise the
                            // flag stays true until release and the dialogue would advance every
                            // frame.
                            if (KeyState.keyConfirm) {
                                KeyState.keyConfirm = false;
                                // Confirm moves steps 0 through 2 forward and closes the dialogue
                                // at step 6. Steps 3 to 5 ignore it and wait for the actions
                                // below. Full trace: Intro, Guide1, Guide2, Guide3, a rope throw
                                // gives RopeUp, key up gives RoofTurn, key up reaching pose 10
                                // gives Thanks, and confirm closes.
                                switch (dialogueStep) {
                                    case 0:
                                        dialogueStep++;
                                        currentDialogue = dialogueGuide1;
                                        break;
                                    case 1:
                                        currentDialogue = dialogueGuide2;
                                        dialogueStep++;
                                        break;
                                    case 2:
                                        currentDialogue = dialogueGuide3;
                                        dialogueStep++;
                                        break;
                                    case 6:
                                        // Closing clears that tile flag in TileRenderer and resets
                                        // the step, trigger and text. The next dialogue therefore
                                        // starts at step 0 with its own first text.
                                        TileRenderer.tileFlags[17][8] = 0;
                                        dialogueActive = false;
                                        dialogueStep = 0;
                                        dialogueTriggered[0] = false;
                                        currentDialogue = null;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // tutorial steps wait for the player to perform the shown action
                            if (dialogueStep == 3) {
                                // The pose is reset each frame, and the player only moves on
                                // a rope key. The step advances only when one of those
                                // leaves the player in pose 5 or 6.
                                PlayerSprite.pose = 0;
                                if (KeyState.keyRopeLeft || KeyState.keyUp || KeyState.keyRopeRight) {
                                    playerSprite.update();
                                    if (PlayerSprite.pose == 5 || PlayerSprite.pose == 6) {
                                        dialogueStep++;
                                        currentDialogue = dialogueRopeUp;
                                        return;
                                    }
                                }
                            } else if ((dialogueStep == 4 || dialogueStep == 5) && KeyState.keyUp) {
                                playerSprite.update();
                                switch (dialogueStep) {
                                    case 4:
                                        dialogueStep++;
                                        currentDialogue = dialogueRoofTurn;
                                        return;
                                    case 5:
                                        if (PlayerSprite.pose == 10) {
                                            dialogueStep++;
                                            currentDialogue = dialogueThanks;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                        }
                    } else if (dialogueTriggered[1] && drawDialogPanel(0)) {
                        canvas.graphics.setColor(255, 255, 255);
                        if (currentDialogue == null) {
                            currentDialogue = dialogueAgain;
                        }
                        int i = 0;
                        while (i < currentDialogue.length) {
                            canvas.graphics.drawString(currentDialogue[i], 5, 5 + i * 18, Graphics.TOP | Graphics.LEFT);
                            i++;
                        }
                        if (KeyState.keyConfirm) {
                            KeyState.keyConfirm = false;
                            if (dialogueStep == 0) {
                                currentDialogue = dialogueHouseA;
                                dialogueStep = 1;
                                return;
                            } else if (dialogueStep == 1) {
                                TileRenderer.tileFlags[9][67] = 0;
                                dialogueActive = false;
                                dialogueStep = 0;
                                dialogueTriggered[1] = false;
                                currentDialogue = null;
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (GameScreen.stage == 1) {
                    if (drawDialogPanel(0)) {
                        canvas.graphics.setColor(255, 255, 255);
                        if (currentDialogue == null) {
                            currentDialogue = dialogueHouseB;
                        }
                        int i = 0;
                        while (i < currentDialogue.length) {
                            canvas.graphics.drawString(currentDialogue[i], 5, 5 + i * 18, Graphics.TOP | Graphics.LEFT);
                            i++;
                        }
                        if (KeyState.keyConfirm) {
                            KeyState.keyConfirm = false;
                            if (dialogueStep == 0) {
                                currentDialogue = dialogueDeath;
                                dialogueStep = 1;
                                return;
                            } else if (dialogueStep == 1) {
                                currentDialogue = dialogueCherry;
                                dialogueStep = 2;
                                return;
                            } else if (dialogueStep == 2) {
                                currentDialogue = dialogueMeaning;
                                dialogueStep = 3;
                                return;
                            } else if (dialogueStep == 3) {
                                currentDialogue = dialogueSigh;
                                dialogueStep = 4;
                                return;
                            } else if (dialogueStep == 4) {
                                TileRenderer.tileFlags[16][74] = 0;
                                dialogueActive = false;
                                dialogueStep = 0;
                                dialogueTriggered[1] = false;
                                currentDialogue = null;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                } else if (GameScreen.stage == 2 && drawDialogPanel(0)) {
                    canvas.graphics.setColor(255, 255, 255);
                    if (currentDialogue == null) {
                        currentDialogue = dialogueExposed;
                    }
                    int i = 0;
                    while (i < currentDialogue.length) {
                        canvas.graphics.drawString(currentDialogue[i], 5, 5 + i * 18, Graphics.TOP | Graphics.LEFT);
                        i++;
                    }
                    if (KeyState.keyConfirm) {
                        KeyState.keyConfirm = false;
                        if (dialogueStep == 0) {
                            currentDialogue = dialogueFinal;
                            dialogueStep = 1;
                            return;
                        } else if (dialogueStep == 1) {
                            TileRenderer.tileFlags[10][4] = 0;
                            dialogueActive = false;
                            dialogueStep = 0;
                            dialogueTriggered[1] = false;
                            currentDialogue = null;
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
                return;
            }
            // The confirm dialog is checked before pause, so it wins when both are set. Neither
            // one updates the world, so play is frozen underneath.
            if (GameScreen.showingConfirmDialog) {
                System.gc();

                canvas.drawConfirmDialog();
                return;
            }
            if (GameScreen.paused) {
                System.gc();

                canvas.drawPauseDialog();
                return;
            }
            // A cleared stage shows its card for frames 1 to 40. On frame 41 the stage is torn
            // down. The last stage shows the end card, and earlier stages show winScreenImage.
            if (GameScreen.stageCleared) {
                System.gc();
                frameCounter++;
                if (frameCounter > 40) {
                    GameScreen.gameStarted = false;
                    effectManager = null;
                    enemyManager = null;
                    playerSprite = null;
                    tileRenderer = null;
                    bossController = null;
                    System.gc();
                    releaseImages();
                    // Clearing the last stage, stage 2, wraps the stage to 0, deletes the save and
                    // returns to the menu. Otherwise the new stage and current playerHp are saved,
                    // and this screen restarts itself. With gameStarted now false, start only
                    // replays the intro. Example: clearing stage 1 with playerHp 3 saves stage 2
                    // and 3, then starts stage 2.
                    GameScreen.stage++;
                    if (GameScreen.stage > 2) {
                        GameScreen.stage = 0;
                        SaveStore.delete("gametop");
                        canvas.screenManager.switchScreen(this, canvas.menuScreen, true);
                    } else {
                        SaveStore.save("gametop", SaveStore.encode(GameScreen.stage, GameScreen.playerHp));
                        canvas.screenManager.switchScreen(this, this, true);
                    }
                } else if (GameScreen.stage == 2) {
                    drawEndCard(true);
                } else {
                    drawClearedText();
                }
            } else if (GameScreen.stageFailed) {
                frameCounter++;
                if (frameCounter > 40) {
                    effectManager = null;
                    enemyManager = null;
                    playerSprite = null;
                    tileRenderer = null;
                    bossController = null;
                    System.gc();
                    releaseImages();
                    canvas.screenManager.switchScreen(this, canvas.menuScreen, true);
                } else {
                    drawEndCard(false);
                }
            } else {
                // Stages 0 and 1 have no BossController, so the flag is forced off there to keep
                // bossController.update from being called.
                if (GameScreen.stage == 0 || GameScreen.stage == 1) {
                    BossController.bossActive = false;
                }
                // Player and enemies move before the camera follows them. The world is then drawn
                // in order: player, enemies, boss, effects, and the HUD last so it sits on top.
                playerSprite.update();
                enemyManager.update();
                updateCamera();
                playerSprite.draw();
                enemyManager.draw();
                if (BossController.bossActive) {
                    bossController.update();
                }
                effectManager.update();
                drawHud();
            }
        }
        System.gc();
    }
    /**
     * The image is centred horizontally, (screenWidth minus its width) over 2, and placed 20
     * pixels above the vertical middle.
     */
    private void drawClearedText() {
        canvas.drawSprite((screenWidth - winScreenImage.getWidth()) / 2, screenHeight / 2 - 20, winScreenImage.getWidth(), winScreenImage.getHeight(), 0, 0, winScreenImage, true);

    }
    /**
     * The end text is drawn first, then looseImage at x 27 with its bottom edge on the bottom of
     * the screen.
     */
    private void drawEndCard(boolean passed) {
        drawEndText(passed);
        canvas.drawSprite(27, GameScreen.screenHeight - looseImage.getHeight(), looseImage.getWidth(), looseImage.getHeight(), 0, 0, looseImage, true);
    }
    private void drawHud() {
        // The HUD frame is the 51 by 48 region at the top-left of uiImage, drawn at the screen
        // corner before the health pieces.
        canvas.drawSprite(0, 0, 51, 48, 0, 0, uiImage, true);
        // One HUD piece is drawn per point of playerHp, pairing entry i of each table. The
        // tables hold five entries, so playerHp must stay between 0 and 5. With playerHp 1, one
        // 18 by 13 piece is drawn at (8, 36), taken from (51, 0) in uiImage.
        for (int i = 0; i < GameScreen.playerHp; i++) {
            canvas.drawSprite(hpPieceX[i], hpPieceY[i], hpPieceWidth[i], hpPieceHeight[i], hpPieceSrcX[i], hpPieceSrcY[i], uiImage, true);
        }
    }
    /**
     * Each call draws the frame at the size for panelStep, then a 28 by 30 portrait just below it.
     * The portrait's source x is 28 times canvas.randomInt(0, 1). Stage 0 shows the player's head
     * on steps 0, 2 and 6 and the master's otherwise. Other stages alternate: player on even
     * steps, master on odd steps.
     */
    private boolean drawDialogPanel(int y) {
        canvas.drawFrame(panelX[panelStep], y + panelY[panelStep], panelWidth[panelStep], panelHeight[panelStep]);
        if (GameScreen.stage == 0) {
            if (dialogueStep == 0 || dialogueStep == 2 || dialogueStep == 6) {
                canvas.drawSprite(0, y + panelY[panelStep] + panelHeight[panelStep], 28, 30, 28 * canvas.randomInt(0, 1), 0, playerHeadImage, true);
            } else {
                canvas.drawSprite(0, y + panelY[panelStep] + panelHeight[panelStep], 28, 30, 28 * canvas.randomInt(0, 1), 0, masterHeadImage, true);
            }
        } else if (dialogueStep % 2 == 0) {
            canvas.drawSprite(0, y + panelY[panelStep] + panelHeight[panelStep], 28, 30, 28 * canvas.randomInt(0, 1), 0, playerHeadImage, true);
        } else {
            canvas.drawSprite(0, y + panelY[panelStep] + panelHeight[panelStep], 28, 30, 28 * canvas.randomInt(0, 1), 0, masterHeadImage, true);
        }
        // the panel grows over a few frames before text is shown
        if (panelStep < 2) {
            panelStep++;
            return false;
        }
        return true;
    }
    /**
     * The story starts at screenHeight minus scrollOffset and rises 4 pixels per frame. Example:
     * after 10 frames it starts 40 pixels above the bottom. Once it reaches y 100 it is held there
     * by the clamp in drawScrollTextAt.
     */
    private void drawIntroText() {
        canvas.graphics.setColor(255, 255, 255);
        if (GameScreen.stage == 0) {
            drawScrollTextAt(0, GameScreen.screenHeight - scrollOffset, storyTextA);
        } else if (GameScreen.stage == 1) {
            drawScrollTextAt(0, GameScreen.screenHeight - scrollOffset, storyTextB);
        } else if (GameScreen.stage == 2) {
            drawScrollTextAt(0, GameScreen.screenHeight - scrollOffset, storyTextC);
        }
    }
    /**
     * A base of 0 is always raised to 100 by the clamp, so the end text stands still at y 100 even
     * though scrollOffset keeps changing.
     */
    private void drawEndText(boolean passed) {
        canvas.graphics.setColor(255, 255, 255);
        if (passed) {
            drawScrollText(0, 0, storyTextPassed);
        } else {
            drawScrollText(0, 0, storyTextFail);
        }
    }
    /**
     * Lines are spaced 18 pixels apart, starting no higher than y 100. scrollOffset grows by 4 per
     * call and wraps to 0 once it passes the screen height.
     */
    private void drawScrollText(int x, int baseY, String[] lines) {
        int py = baseY < 100 ? 100 : baseY;

        for (int i = 0; i < lines.length; i++) {
            canvas.graphics.drawString(lines[i], x, py + i * 18, Graphics.TOP | Graphics.LEFT);
        }
        scrollOffset += 4;
        if (scrollOffset > GameScreen.screenHeight) {
            scrollOffset = 0;
        }
    }
    /**
     * Example: with baseY 60, the first line is drawn at y 100 and the second at 118. The offset
     * then grows by 4 for the next frame.
     */
    private void drawScrollTextAt(int x, int baseY, String[] lines) {
        int py = baseY < 100 ? 100 : baseY;

        for (int i = 0; i < lines.length; i++) {
            canvas.graphics.drawString(lines[i], x, py + i * 18, Graphics.TOP | Graphics.LEFT);
        }
        scrollOffset += 4;
        if (scrollOffset > GameScreen.screenHeight) {
            scrollOffset = 0;
        }
    }
    /**
     * All eight movement and action flags are cleared together so that no direction or action
     * stays held across a screen change.
     */
    private static void resetKeyStates() {
        KeyState.keyLeft = false;
        KeyState.keyRight = false;
        KeyState.keyUp = false;
        KeyState.keyDown = false;
        KeyState.keyRopeLeft = false;
        KeyState.keyRopeRight = false;
        KeyState.keySpecial = false;
        KeyState.keyConfirm = false;
    }
    /**
     * The values are only stored here. updateCamera hands them to the tile renderer on each frame
     * that draws the world.
     */
    private static void setCamera(int width, int keepRow, int x, int y) {
        cameraWidth = width;
        cameraKeepRow = keepRow;
        cameraX = x;
        cameraY = y;
    }
    private void updateCamera() {
        tileRenderer.setCamera(cameraWidth, cameraKeepRow, cameraX, cameraY);
    }
    /**
     * Every slot is first filled with an empty GameImage, so each array entry holds an object even
     * when the stage leaves it unloaded. Stage 0, for example, leaves enemyWalkImages[4] and
     * enemyAttackImages[5] unloaded. releaseImages can therefore call release on every entry.
     * backgroundImage always ends up as tileImages[0], the stage map.
     */
    private void loadStageImages() {
        scrollOffset = 0;
        tileImages = new GameImage[2];
        for (int i = 0; i < 2; i++) {
            tileImages[i] = new GameImage();
        }
        enemyWalkImages = new GameImage[5];
        for (int i = 0; i < 5; i++) {
            enemyWalkImages[i] = new GameImage();
        }
        enemyAttackImages = new GameImage[6];
        for (int i = 0; i < 6; i++) {
            enemyAttackImages[i] = new GameImage();
        }
        if (GameScreen.stage == 0) {
            tileImages = new GameImage[2];
            for (int i = 0; i < 2; i++) {
                tileImages[i] = new GameImage();
            }
            tileImages[0].load("/res/map0.png");
            tileImages[1].load("/res/beijing.png");
            backdropImage = tileImages[1];
            enemyWalkImages[0].load("/res/enemy0_walk.png");
            enemyWalkImages[1].load("/res/enemy0_attack.png");
            enemyWalkImages[2].load("/res/enemy0_fall.png");
            enemyWalkImages[3].load("/res/enemy0_dead.png");
            enemyAttackImages[0].load("/res/enemy1_spuer.png");
            enemyAttackImages[1].load("/res/enemy1_attack.png");
            enemyAttackImages[2].load("/res/enemy1_fall.png");
            enemyAttackImages[3].load("/res/enemy1_dead.png");
            enemyAttackImages[4].load("/res/jian.png");
        } else if (GameScreen.stage == 1) {
            tileImages = new GameImage[2];
            for (int i = 0; i < 2; i++) {
                tileImages[i] = new GameImage();
            }
            tileImages[0].load("/res/map1.png");
            tileImages[1].load("/res/beijing.png");
            backdropImage = tileImages[1];
            enemyWalkImages[0].load("/res/enemy1_spuer.png");
            enemyWalkImages[1].load("/res/enemy1_attack.png");
            enemyWalkImages[2].load("/res/enemy1_fall.png");
            enemyWalkImages[3].load("/res/enemy1_dead.png");
            enemyWalkImages[4].load("/res/jian.png");
            enemyAttackImages[0].load("/res/enemy2_spuer.png");
            enemyAttackImages[1].load("/res/enemy2_attack.png");
            enemyAttackImages[2].load("/res/enemy2_fall.png");
            enemyAttackImages[3].load("/res/enemy2_dead.png");
            enemyAttackImages[4].load("/res/bolm.png");
            enemyAttackImages[5].load("/res/xiaoguo.png");
            xiaoguoImage = enemyAttackImages[5];
        } else if (GameScreen.stage == 2) {
            // Stage 2 needs six slots: the map, four boss images that start hands to
            // BossController, and the backdrop last.
            tileImages = new GameImage[6];
            for (int i = 0; i < 6; i++) {
                tileImages[i] = new GameImage();
            }
            tileImages[0].load("/res/map2.png");
            tileImages[1].load("/res/boss.png");
            tileImages[2].load("/res/boss_see.png");
            tileImages[3].load("/res/boss_fall.png");
            tileImages[4].load("/res/boss_dead.png");
            tileImages[5].load("/res/beijing.png");
            backdropImage = tileImages[5];
            enemyWalkImages[0].load("/res/enemy0_walk.png");
            enemyWalkImages[1].load("/res/enemy0_attack.png");
            enemyWalkImages[2].load("/res/enemy0_fall.png");
            enemyWalkImages[3].load("/res/enemy0_dead.png");
            enemyAttackImages[0].load("/res/enemy2_spuer.png");
            enemyAttackImages[1].load("/res/enemy2_attack.png");
            enemyAttackImages[2].load("/res/enemy2_fall.png");
            enemyAttackImages[3].load("/res/enemy2_dead.png");
            enemyAttackImages[4].load("/res/bolm.png");
            enemyAttackImages[5].load("/res/xiaoguo.png");
            xiaoguoImage = enemyAttackImages[5];
        }
        backgroundImage = tileImages[0];
    }
    /**
     * Each array is released entry by entry and then set to null. The null checks let this run
     * again without failing once the arrays are gone.
     */
    private void releaseImages() {
        int i;
        if (tileImages != null) {
            for (i = 0; i < tileImages.length; i++) {
                tileImages[i].release();
            }
            tileImages = null;
        }
        if (enemyWalkImages != null) {
            for (i = 0; i < enemyWalkImages.length; i++) {
                enemyWalkImages[i].release();
            }
            enemyWalkImages = null;
        }
        if (enemyAttackImages != null) {
            for (i = 0; i < enemyAttackImages.length; i++) {
                enemyAttackImages[i].release();
            }
            enemyAttackImages = null;
        }
        if (extraImages != null) {
            for (i = 0; i < extraImages.length; i++) {
                extraImages[i].release();
            }
            extraImages = null;
        }
    }
    /**
     * Set to {1} in start and not read anywhere in this class.
     */
    public static int[] stageIndexArray;
    /**
     * The camera settings are static because setCamera is static. start sets them per stage, and
     * updateCamera passes them on every drawn frame.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraWidth;
    public static int cameraKeepRow;
    /**
     * Counts frames spent on the cleared or failed card. Past 40, tick leaves the stage.
     */
    public static int frameCounter;
    /**
     * Set to the stage map by loadStageImages and passed to tileRenderer.load.
     */
    public static GameImage backgroundImage = null;
    public static GameImage playerStandImage = null;
    public static GameImage playerWalkImage = null;
    public static GameImage playerCrouchImage = null;
    public static GameImage playerStandFireImage = null;
    public static GameImage playerCrouchFireImage = null;
    public static GameImage playerUpRopeImage = null;
    public static GameImage playerTiltedRopeImage = null;
    public static GameImage playerSkyTurnImage = null;
    public static GameImage playerUpImage = null;
    public static GameImage playerDownImage = null;
    public static GameImage playerFangImage = null;
    public static GameImage playerBulletImage = null;
    public static GameImage gouImage = null;
    public static GameImage playerFallImage = null;
    public static GameImage playerDeadImage = null;
    public static GameImage uiImage = null;
    public static GameImage looseImage = null;
    public static GameImage goodImage = null;
    public static GameImage playerUltImage = null;
    public static GameImage playerUltToolImage = null;
    public static GameImage playerHeadImage = null;
    public static GameImage masterHeadImage = null;
    public static GameImage masterImage = null;
    public static GameImage winScreenImage = null;
    /**
     * Assigned only in stages 1 and 2, where it points at the last enemy-attack slot.
     */
    public static GameImage xiaoguoImage = null;
    /**
     * The stage's backdrop image, drawn full-size behind the intro text.
     */
    public static GameImage backdropImage = null;
    TileRenderer tileRenderer;
    PlayerSprite playerSprite;
    BossController bossController;
    EnemyManager enemyManager;
    /**
     * Static, unlike the other managers, so code outside this instance can reach it.
     */
    public static EffectManager effectManager;
    GameImage[] tileImages;
    GameImage[] enemyWalkImages;
    GameImage[] enemyAttackImages;
    GameImage[] extraImages;
    /**
     * Not set to true anywhere in this class. While it is true, tick runs only the dialogue layer.
     */
    public static boolean dialogueActive = false;
    /**
     * Starts true, and start sets it true again for every stage, so each stage opens with its
     * intro.
     */
    public static boolean introActive = true;
    public static int introTimer = 0;
    /**
     * The position in the current dialogue. Its meaning differs by stage, and closing a dialogue
     * resets it to 0.
     */
    int dialogueStep = 0;
    /**
     * Not reset by start, so it keeps counting across stage restarts of the same instance.
     */
    public int tickCounter = 1;
    /**
     * Per-piece placement of the health pieces, indexed by health point from 0 to 4. Entry i of
     * every table describes the same piece.
     */
    int[] hpPieceX = {8, 0, 0, 23, 39};
    int[] hpPieceY = {36, 24, 1, 0, 7};
    int[] hpPieceSrcX = {51, 69, 51, 74, 74};
    int[] hpPieceSrcY = {0, 0, 17, 17, 29, 69};
    int[] hpPieceWidth = {18, 13, 23, 19, 12};
    int[] hpPieceHeight = {13, 17, 22, 12, 19};
    /**
     * Index 0 gates the stage-0 tutorial. Index 1 gates the later stage-0 exchange and is also
     * cleared when stage 1 or stage 2 dialogue closes.
     */
    public static boolean[] dialogueTriggered = {false, false};
    /**
     * Three growing panel sizes, indexed by panelStep. The last one is the full 176 by 60 panel at
     * the top-left.
     */
    int[] panelX = {71, 44, 0};
    int[] panelY = {22, 14, 0};
    int[] panelWidth = {35, 88, 176};
    int[] panelHeight = {11, 27, 60};
    int panelStep = 0;
    /**
     * Null means the next full-size panel picks the first text of the current dialogue. Closing a
     * dialogue sets it back to null.
     */
    String[] currentDialogue = null;
    String[] dialogueIntro = {"师父，你怎么来了？"};
    String[] dialogueGuide1 = {"来教你如何运用手中的", "翻云索飞檐走壁."};
    String[] dialogueGuide2 = {"此物刚获不久,没有研", "究还望师傅予以明示."};
    String[] dialogueGuide3 = {"按2,3键抛出绳索。", "（请遵提示按键）"};
    String[] dialogueRopeUp = {" 按2键上收缩绳索到", "屋顶.(请遵提示)"};
    String[] dialogueRoofTurn = {"按2键上翻上屋檐.", "（请遵提示按键）"};
    String[] dialogueThanks = {"多谢师傅指点。"};
    String[] dialogueAgain = {"怎么你又来了?"};
    String[] dialogueHouseA = {"前面就是出口，更加", "危险了，要小心啊！"};
    String[] dialogueHouseB = {"这栋房子就是高野", "一郎的住所。"};
    String[] dialogueDeath = {"他命不长了"};
    String[] dialogueCherry = {"樱花的美丽只有一瞬"};
    String[] dialogueMeaning = {"师父这话什么意思？"};
    String[] dialogueSigh = {"艾。。休提"};
    String[] dialogueExposed = {"你已暴露自己身份", "必须速战速决了"};
    String[] dialogueFinal = {"最终使命,我明白了。"};
    String[] storyTextA = {"本次暗杀的目标是维新", "党的要员--高野一郎，", "首先需要接近其住处，", "并熟悉地运用忍索与", "手里剑。"};
    String[] storyTextB = {"已成功接近高新一郎所在", "住所，在重重的防护下", "抵达他的住所。"};
    String[] storyTextC = {"就是眼前的房子，高新", "一郎已有准备，会有无", "穷无尽的敌人前来增援，", "速战速决。"};
    String[] storyTextFail = {"组织上交给我的任务，", "还没有完成，出身未", "杰身先死。"};
    String[] storyTextPassed = {"高新一郎已被成功暗杀，", "为了这次任务的隐蔽性，", "我也必须死亡，这就是", "忍者的命运。"};
    /**
     * Shared by both scroll methods. tick zeroes it when the intro ends, and loadStageImages
     * zeroes it for each stage.
     */
    int scrollOffset = 0;
}
