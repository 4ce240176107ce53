/*
 * Wraps one card reader behind a single API, choosing the serial path or the USB path by which
 * constructor built it. driverType records that choice and every IC method dispatches on it: 0
 * goes to SerialCardReader, any other value to UsbCardReader. The IC methods call the reader
 * object without checking that it was created, so callers check isPort() first, as ByIdActivity
 * does. readCard() additionally requires readerReady and returns null otherwise.
 */
package com.velbevo.android;

import usb.serial.driver.UsbSerialDriver;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.card.reader.SerialCardReader;
import com.card.reader.UsbCardReader;
import com.bit.dongle.DongleManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ReadPort {

    private int driverType = -1;// 0:串口 1:USB
    private boolean readerReady = false;

    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private SerialCardReader cardUtil;
    private UsbCardReader usbUtil;

    private UsbSerialDriver driver;
    /**
     * USB mode only: true when the device opened, the UART initialised and setConfig succeeded.
     */
    private boolean portOpen;
    private Context mContext;
    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";
    private IDCard idCard;
    private DongleManager dongle;

    byte[] recData = new byte[2321];

    /**
     * 使用构造后需调用{isPort()},如果返回false则需要检查串口权限或程序是否有操作权限
     */
    public ReadPort(Context context, String portName, int baud) {
        this.driverType =0;
        this.mContext = context;
        // A SecurityException or IOException leaves both streams null, so isPort() reports false
        // instead of the constructor throwing.
        try {
            SerialPort serialPort = new SerialPort(new File(portName), baud, 0);
            mInputStream = serialPort.getInputStream();
            mOutputStream = serialPort.getOutputStream();
            if (mInputStream != null && mOutputStream != null) {
                cardUtil = new SerialCardReader(mInputStream, mOutputStream);
                // readerReady only gates readCard(). isPort() can be true while readCard() still
                // returns null.
                readerReady = cardUtil.isReaderReady();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ReadPort(Context context) {
        this.driverType =1;
        this.mContext = context;
        driver = new UsbSerialDriver(
                (UsbManager) mContext.getSystemService(Context.USB_SERVICE),
                mContext, ACTION_USB_PERMISSION);
        // openDevice must return 0 and initUart must succeed; && skips initUart when the open
        // fails.
        portOpen = driver.openDevice() == 0 && driver.initUart();
        if (portOpen) {
            // portOpen now follows the setConfig result, while usbUtil and readerReady are set
            // whenever open and init succeeded.
            portOpen = driver.setConfig(115200, (byte)8, (byte)1, (byte)0, (byte)0);
            this.usbUtil = new UsbCardReader(driver);
            readerReady = true;
        }
    }

    /**
     * driver is assigned only by the USB constructor, so this is for USB-built instances.
     */
    public Boolean isUsbDevice(){
        return this.driver.isConnected();
    }

    /**
     * Serial mode counts as usable when both streams exist, regardless of readerReady; USB mode
     * reports portOpen; any other driverType gives false.
     */
    public boolean isPort() {
        if(this.driverType==0){
            return mInputStream != null && mOutputStream != null;
        }else if(this.driverType==1){
            return portOpen;
        }
        return false;
    }

    public IDCard readCard() {
        if(this.driverType==0 && this.readerReady){
            return cardUtil.readCard();
        }else if(this.driverType==1 && this.readerReady){
            return this.usbUtil.readCard();
        }else{
            return null;
        }
    }

    /**
     * Dispatches the same way as the IC methods below: driverType 0 uses the serial reader,
     * anything else the USB reader.
     */
    public String readCardUid(){
        if(this.driverType==0){
            return cardUtil.readCardUid();
        }else{
            return usbUtil.readCardUid();
        }
    }
    public void icType(int cardtype){
        if(this.driverType==0){
            this.cardUtil.setCardType(cardtype);
        }else{
            this.usbUtil.setCardType(cardtype);
        }
    }

    public String icID(){
        if(this.driverType==0){
            return cardUtil.readIcId();
        }else{
            return usbUtil.readIcId();
        }
    }

    public boolean icPassWord(int sector,String password){
        if(this.driverType==0){
            return cardUtil.verifyPassword(sector,password);
        }else{
            return usbUtil.verifyPassword(sector,password);
        }
    }

    public String icReadData(int block){
        if(this.driverType==0){
            return cardUtil.readBlock(block);
        }else{
            return usbUtil.readBlock(block);
        }
    }
    /**
     * Returns the reader's success flag; ByIdActivity chains these calls with && so it stops at
     * the first failed block.
     */
    public boolean icWriteData(int block,String data){
        if(this.driverType==0){
            return cardUtil.writeBlock(block,data);
        }else{
           return usbUtil.writeBlock(block,data);
        }
    }
    public boolean icWritePassword(int block,String password){
        if(this.driverType==0){
            return cardUtil.writePassword(block,password);
        }else{
            return usbUtil.writePassword(block,password);
        }
    }
    /**
     * Releases only the serial reader; a USB device is released through closeUsbDevice instead.
     */
    public void closePort(){
        if (cardUtil != null) {
            cardUtil.close();
        }
    }

    /**
     * Safe to call on a serial instance, since driver stays null there and the call is skipped.
     */
    public void closeUsbDevice(){
        if (driver != null) {
            driver.closeDevice();
        }
    }

    Timer timer = new Timer(true);
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!checkDongle(mContext)){
                System.exit(0);
            }
        }
    };

    private boolean checkDongle(Context context) {
        dongle = new DongleManager(context, "dgusb");
        if (!dongle.isDongleValid()) {
            Log.i("Ugou", "Please check the permissions !");
            return false;
        }else {
            Log.i("Ugou", "checkDongle: true");
            return true;
        }
    }
}
