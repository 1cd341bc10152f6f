/*
 * Shows a full-screen paid-activation dialog over the game, sends a text message when the player
 * accepts, and keeps a pay count plus a status byte in the "charge" record store. activate picks a
 * confirm state from chargeMode and takes the display. keyPressed moves from confirm or retry
 * states to sending, exit, countdown or resume. paint both draws the current state and advances
 * it: it reads the status that sendSms left and calls the success handlers, which save and hand
 * the display back to app.screen. The constructor must run first so that record 1 exists before
 * saveCountAndFlag overwrites it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 计费界面，用于发送激活短信
 */
public final class ChargeCanvas extends Canvas {


    /**
     * Owner whose screen receives the display back and whose notifyDestroyed ends the program.
     */
    GameAppBase app;
    Display display;
    /**
     * True while this canvas holds the display and cleared by closeToGame; being static, it is
     * shared by every instance.
     */
    static boolean active = false;
    //激活界面状态
    byte screenState;
    /**
     * States are grouped by tens: 1x confirm, 2x retry after a failed send, 3x success, 4x
     * exit/countdown/resume, 5x sending. The FIRST suffix belongs to CHARGE_SMS, SECOND to
     * CHARGE_SMS_AND_DATA and THIRD to CHARGE_DATA.
     */
    public static final byte STATE_ACTIVATE_CONFIRM_FIRST = 10;
    public static final byte STATE_ACTIVATE_CONFIRM_SECOND = 11;
    public static final byte STATE_ACTIVATE_CONFIRM_THIRD = 12;
    public static final byte STATE_ACTIVATE_RECONFIRM_FIRST = 20;
    public static final byte STATE_ACTIVATE_RECONFIRM_SECOND = 21;
    public static final byte STATE_ACTIVATE_RECONFIRM_THIRD = 22;
    public static final byte STATE_ACTIVATE_FINISH_FIRST = 30;
    public static final byte STATE_ACTIVATE_FINISH_SECOND = 31;
    public static final byte STATE_ACTIVATE_FINISH_THIRD = 32;
    public static final byte STATE_EXIT_GAME = 40;
    public static final byte STATE_COUNT_DOWN = 41;
    public static final byte STATE_RESUME_GAME = 42;
    public static final byte STATE_SENDING_FIRST = 50;
    public static final byte STATE_SENDING_SECOND = 51;
    public static final byte STATE_SENDING_THIRD = 52;



    //选择计费方式
    public int chargeMode = 0;

    /**
     * Send result codes: 0 means nothing pending, 1 sent, 2 failed. sendSms writes textSendStatus,
     * and startPayment copies it into the other two for the data modes. dataSendStatus is also the
     * byte persisted next to the pay count.
     */
    byte textSendStatus = 0;
    byte dataSendStatus = 0;
    byte resendStatus = 0;

    byte exitTimer = 0;
    /**
     * Starts at 1 and is written as the first record on first run, otherwise loaded from the
     * store; each successful CHARGE_SMS send adds one.
     */
    int payCount = 1;

    /**
     * Payload and destination used by every send; all three modes use this same pair.
     */
    String smsText = "ZJABLSY0001";
    String smsNumber = "638895";

    /**
     * On first run (store missing or empty) record 1 is created holding only the count; on later
     * runs the count and status are read back.
     */
    public ChargeCanvas(GameAppBase app, Display display) {
        this.app = app;
        this.display = display;
        if (!hasRecords()) {
            saveCount(payCount);
        } else {
            loadState();
        }
       
        //更换新增服务代码
        if (isExpired(2007, 9, 31)) {
            // Once isExpired reports the cutoff has passed, the six-digit number gets the
            // four-digit prefix shown; this is decided once, at construction.
            smsNumber = "1066" + smsNumber;
        }

    }

    /**
     * Each mode selects its own confirm screen. With chargeMode at 0 no branch runs and
     * screenState keeps whatever value it had, but the canvas is still shown.
     */
    public final void activate() {
        if (chargeMode == CHARGE_SMS) {
            this.screenState = STATE_ACTIVATE_CONFIRM_FIRST;
        } else if (chargeMode == CHARGE_DATA) {
            this.screenState = STATE_ACTIVATE_CONFIRM_THIRD;
        } else if (chargeMode == CHARGE_SMS_AND_DATA) {
            this.screenState = STATE_ACTIVATE_CONFIRM_SECOND;
        }
        active = true;
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    private void closeToGame() {
        active = false;
        display.setCurrent(app.screen);
    }

    /**
     * Besides drawing, paint drives the state machine. Sending states switch to success or retry
     * once their status is non-zero, success states run their handlers, and the countdown counts
     * paints. A state changed here is drawn only on a later paint.
     */
    public final void paint(Graphics g) {
        g.setColor(0x000000);
        // Clears a fixed 176x204 area; text is centred on x=88, and the 否/是 labels are anchored to
        // the bottom-left and bottom-right corners.
        g.fillRect(0, 0, 176, 204);
        switch (screenState) {
            case STATE_ACTIVATE_CONFIRM_FIRST:
                // 按"是",发送"激活"短信
                g.setColor(255, 255, 255);
                g.drawString("激活并保存下关?",
                        88,
                        82, Graphics.HCENTER | Graphics.TOP);
                g.drawString("信息费2元/条",
                        88,
                        102, Graphics.HCENTER | Graphics.TOP);


                g.drawString("否", 0, 204, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("是", 176, 204, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case STATE_ACTIVATE_CONFIRM_SECOND:
                // 按"是",发送"激活"短信
                g.setColor(255, 255, 255);
                g.drawString("激活并保存本关?",
                        88,
                        82, Graphics.HCENTER | Graphics.TOP);
                g.drawString("信息费2元/条",
                        88,
                        102, Graphics.HCENTER | Graphics.TOP);

                g.drawString("否", 0, 204, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("是", 176, 204, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case STATE_ACTIVATE_CONFIRM_THIRD:
                // 按"是",发送"复活"短信
                g.setColor(255, 255, 255);
                g.drawString("发短信激活",
                        88,
                        82, Graphics.HCENTER | Graphics.TOP);
                g.drawString("原地复活?",
                        88,
                        102, Graphics.HCENTER | Graphics.TOP);
                g.drawString("信息费2元/条",
                        88,
                        122, Graphics.HCENTER | Graphics.TOP);
                g.drawString("否", 0, 204, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("是", 176, 204, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case STATE_ACTIVATE_RECONFIRM_FIRST:
                // 按"是",重新发送"激活"短信
                g.setColor(255, 255, 255);
                g.drawString("发送失败",
                        88,
                        82, Graphics.HCENTER | Graphics.TOP);
                g.drawString("继续发送?",
                        88,
                        102, Graphics.HCENTER | Graphics.TOP);
                g.drawString("否", 0, 204, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("是", 176, 204, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case STATE_ACTIVATE_RECONFIRM_SECOND:
                // 按"是",重新发送"激活"短信
                g.setColor(255, 255, 255);
                g.drawString("发送失败",
                        88,
                        82, Graphics.HCENTER | Graphics.TOP);
                g.drawString("继续发送?",
                        88,
                        102, Graphics.HCENTER | Graphics.TOP);
                g.drawString("否", 0, 204, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("是", 176, 204, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case STATE_ACTIVATE_RECONFIRM_THIRD:
                // 按"是",重新发送"复活"短信
                g.setColor(255, 255, 255);
                g.drawString("发送失败",
                        88,
                        82, Graphics.HCENTER | Graphics.TOP);
                g.drawString("继续发送?",
                        88,
                        102, Graphics.HCENTER | Graphics.TOP);
                g.drawString("否", 0, 204, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("是", 176, 204, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case STATE_SENDING_FIRST:
                // 发送中...
                g.setColor(255, 255, 255);
                g.drawString("发送中...", 88, 82, Graphics.HCENTER | Graphics.TOP);

                // The status goes back to 0 after the switch, so a later retry in this flow starts
                // with nothing pending.
                if (textSendStatus != 0) {
                    if (textSendStatus == 1) {
                        screenState = STATE_ACTIVATE_FINISH_FIRST;
                        textSendStatus = 0;
                    } else if (textSendStatus == 2) {
                        screenState = STATE_ACTIVATE_RECONFIRM_FIRST;
                        textSendStatus = 0;
                    }
                }
                break;
            case STATE_SENDING_SECOND:
                // 发送中...
                g.setColor(255, 255, 255);
                g.drawString("发送中...", 88, 82, Graphics.HCENTER | Graphics.TOP);

                // Same pattern as the CHARGE_SMS flow, but this flow reads dataSendStatus, into
                // which startPayment copied the send result.
                if (dataSendStatus != 0) {
                    if (dataSendStatus == 1) {
                        screenState = STATE_ACTIVATE_FINISH_SECOND;
                        dataSendStatus = 0;
                    } else if (dataSendStatus == 2) {
                        screenState = STATE_ACTIVATE_RECONFIRM_SECOND;
                        dataSendStatus = 0;
                    }
                }
                break;
            case STATE_SENDING_THIRD:
                // 发送中...
                g.setColor(255, 255, 255);
                g.drawString("发送中...", 88, 82, Graphics.HCENTER | Graphics.TOP);

                if (resendStatus != 0) {
                    if (resendStatus == 1) {
                        screenState = STATE_ACTIVATE_FINISH_THIRD;
                        resendStatus = 0;
                    } else if (resendStatus == 2) {
                        screenState = STATE_ACTIVATE_RECONFIRM_THIRD;
                        resendStatus = 0;
                    }
                }
                break;
            case STATE_ACTIVATE_FINISH_FIRST:
                // 发送成功
                g.setColor(255, 255, 255);
                g.drawString("发送成功", 88, 82, Graphics.HCENTER | Graphics.TOP);
                // The handler gives the display back to the game, so this text may only be drawn
                // once.
                onFirstSendSuccess();
                break;
            case STATE_ACTIVATE_FINISH_SECOND:
                // 发送成功
                g.setColor(255, 255, 255);
                g.drawString("发送成功", 88, 82, Graphics.HCENTER | Graphics.TOP);
                onSecondSendSuccess();
                break;
            case STATE_ACTIVATE_FINISH_THIRD:
                // 发送成功
                g.setColor(255, 255, 255);
                g.drawString("发送成功", 88, 82, Graphics.HCENTER | Graphics.TOP);
                onThirdSendSuccess();
                break;
            case STATE_EXIT_GAME:
                // 游戏退出
                exitGame();
                break;
            case STATE_COUNT_DOWN:
                // 游戏即将退出
                g.setColor(255, 255, 255);
                g.drawString("游戏即将退出", 88, 82, Graphics.HCENTER | Graphics.TOP);
                // exitTimer counts 0..19 over twenty paints; on the twenty-first paint in this
                // state it equals 20 and saveAndExit runs.
                if (exitTimer == 20) {
                    saveAndExit();
                }
                exitTimer++;
                break;
            case STATE_RESUME_GAME:
                // 游戏继续
                resumeGame();
                break;
        }

    }

    

    /**
     * Only confirm and retry states react to keys. Key 22 starts payment and key 21 declines, and
     * the decline depends on the flow: CHARGE_SMS exits, CHARGE_SMS_AND_DATA counts down then
     * saves and exits, CHARGE_DATA resumes.
     */
    public final void keyPressed(int keyCode) {
        // The sign is dropped, so key codes -22 and 22 behave alike.
        int k = Math.abs(keyCode);
        switch (screenState) {
            case STATE_ACTIVATE_CONFIRM_FIRST:
                if (k == 22) {
                    //计费激活并保存下关卡
                    startPayment();
                } //下次再买
                else if (k == 21) {
                    screenState = STATE_EXIT_GAME;
                }
                break;
            case STATE_ACTIVATE_CONFIRM_SECOND:
                if (k == 22) {
                    //计费激活并保存该关卡
                    startPayment();
                } //下次再买
                else if (k == 21) {
                    screenState = STATE_COUNT_DOWN;
                }
                break;
            case STATE_ACTIVATE_CONFIRM_THIRD:
                if (k == 22) {
                    //计费复活
                    startPayment();
                } //下次再买
                else if (k == 21) {
                    screenState = STATE_RESUME_GAME;
                }
                break;
            case STATE_ACTIVATE_RECONFIRM_FIRST:
                //确认继续短信激活并保存下关卡
                if (k == 22) {
                    //发送激活并保存下关卡短信
                    startPayment();

                } //不激活了
                else if (k == 21) {
                    screenState = STATE_EXIT_GAME;
                }

                break;
            case STATE_ACTIVATE_RECONFIRM_SECOND:
                //确认继续短信激活并保存该关卡
                if (k == 22) {
                    //发送激活并保存该关短信
                    startPayment();
                } //不激活了
                else if (k == 21) {
                    screenState = STATE_COUNT_DOWN;
                }
                break;
            case STATE_ACTIVATE_RECONFIRM_THIRD:
                //确认继续短信原地复活
                if (k == 22) {
                    //发送复活短信
                    startPayment();
                } //不激活了
                else if (k == 21) {
                    screenState = STATE_RESUME_GAME;
                }
                break;
        }
    }

    /**
     * 退出游戏
     */
    private void exitGame() {
        app.notifyDestroyed();
    }

    /**
     * 保存数据并退出游戏
     */
    private void saveAndExit() {
        // Status 2 is stored with the count before quitting, so the next construction loads
        // dataSendStatus as 2.
        dataSendStatus = 2;
        saveCountAndFlag(payCount, dataSendStatus);
        app.notifyDestroyed();
    }

    /***
     * 继续游戏
     */
    private void resumeGame() {
        // Sets the player's pose and returns to the game without payment, leaving playerHp
        // untouched.
        PlayerSprite.pose = 14;
        closeToGame();
    }

    private void onFirstSendSuccess() {
        // Success in the CHARGE_SMS flow marks the game screen initialized, raises payCount by one
        // and persists it together with the current dataSendStatus.
        app.screen.initialized = true;
        payCount++;
        saveCountAndFlag(payCount, dataSendStatus);
        closeToGame();
    }

    private void onSecondSendSuccess() {
        // Success in the CHARGE_SMS_AND_DATA flow stores status 1 persistently; payCount stays
        // unchanged.
        dataSendStatus = 1;
        saveCountAndFlag(payCount, dataSendStatus);
        closeToGame();
    }

    private void onThirdSendSuccess() {
        // Success in the CHARGE_DATA flow only sets the player's HP to 5; nothing is saved.
        GameScreen.playerHp =5;
        closeToGame();
    }

    /**
     * sendSms returns only after the send finished or failed, so its status is already set when it
     * is copied here. For the two data modes the result moves to resendStatus or dataSendStatus
     * and textSendStatus is cleared, so each sending state in paint reads only its own variable.
     */
    private void startPayment() {
        if (chargeMode == CHARGE_SMS) {
            screenState = STATE_SENDING_FIRST;
            sendSms(smsText,smsNumber);
        } else if (chargeMode == CHARGE_DATA) {
            screenState = STATE_SENDING_THIRD;

            sendSms(smsText,smsNumber);
            resendStatus = textSendStatus;
            textSendStatus = 0;
        } else if (chargeMode == CHARGE_SMS_AND_DATA) {
            screenState = STATE_SENDING_SECOND;
            sendSms(smsText,smsNumber);
            dataSendStatus = textSendStatus;
            textSendStatus = 0;
        }
    }

    /**
     * 发送短信
     * @param text
     * @param number
     */
    private void sendSms(String text, String number) {
        try {

            MessageConnection client = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(number).toString());

            TextMessage sendMsg = (TextMessage) client.newMessage(MessageConnection.TEXT_MESSAGE);
            sendMsg.setPayloadText(text);
            client.send(sendMsg);
            // Reached only when send returned without throwing.
            textSendStatus = 1;
        } catch (Exception e) {
            textSendStatus = 2;
        }
    }

    /**
     * Creates the store if needed and appends a 4-byte record holding only the count. It is called
     * only when the store has no records, so the new record gets id 1. Errors are discarded.
     */
    private static void saveCount(int count) {
        try {
            RecordStore rs = RecordStore.openRecordStore("charge", true);

            //序列化，首先将要保存的信息写到一个字节流（可变的）中
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(baos);

            dataOut.writeInt(count);


            //现在保存字节流
            byte[] record = baos.toByteArray();

            // addRecord appends; repeated calls would add records rather than replace one.
            rs.addRecord(record, 0, record.length);
            //关闭Recordstore
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes 5 bytes, an int followed by a byte, over record 1. That record must already exist; if
     * setRecord throws, the write is silently lost.
     */
    private static void saveCountAndFlag(int count, byte flag) {
        try {
            RecordStore rs = RecordStore.openRecordStore("charge", true);

            //序列化，首先将要保存的信息写到一个字节流（可变的）中
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(baos);

            dataOut.writeInt(count);
            dataOut.writeByte(flag);

            //现在保存字节流
            byte[] record = baos.toByteArray();

            // Always targets id 1, which matches the record the constructor creates on first run.
            rs.setRecord(1, record, 0, record.length);
            //关闭Recordstore
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the record whose id equals the record count, which is record 1 while only one exists.
     * A 4-byte record from saveCount sets payCount and then fails at readByte, so dataSendStatus
     * stays 0 and the count is kept.
     */
    private void loadState() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("charge", false);
            byte[] data = rs.getRecord(rs.getNumRecords()); //读取最后一条记录

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(bais);
            payCount = dataIn.readInt();
            dataSendStatus = dataIn.readByte();

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static boolean hasRecords() {
        RecordStore rs = null;
        int num = 0;
        try {
            // Opening without create throws when the store is absent; num then stays 0 and the
            // method reports false.
            rs = RecordStore.openRecordStore("charge", false);
            num = rs.getNumRecords();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        if (num == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The month argument is zero-based, as Calendar reads it. All other fields of "then" keep the
     * current time, so the comparison is with the same time of day on the given date, and true
     * means strictly later.
     */
    private static boolean isExpired(int y, int m, int d) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.set(Calendar.YEAR, y);
        then.set(Calendar.MONTH, m);
        then.set(Calendar.DAY_OF_MONTH, d);
        if (now.after(then)) {
            return true;
        } else {
            return false;
        }
    }
    //选择计费方式
    public static final int CHARGE_SMS = 1;
    /**
     * These values are compared against chargeMode in activate and startPayment. Its initial value
     * 0 matches none of them.
     */
    public static final int CHARGE_DATA = 2;
    public static final int CHARGE_SMS_AND_DATA = 3;

}
