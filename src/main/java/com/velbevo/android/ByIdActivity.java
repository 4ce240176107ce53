/*
 * Drives a card-reader screen: on creation it binds the layout's buttons, text fields and
 * selectors, and opens one ReadPort on /dev/ttyS0 at 115200 baud that every click handler then
 * shares. The read button pulls an IDCard through the port and shows its photo and fields. The IC
 * read and write buttons each set the card type chosen in the radio group, require a card id, and
 * verify the sector password taken from the fourth block field. Only then do they touch the four
 * blocks of the sector picked in the spinner. The port is closed when the activity is destroyed.
 */
package com.velbevo.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.sample.R;
import android_serialport_api.sample.SerialPortPreferences;

import com.card.reader.ActivityInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ByIdActivity extends Activity {

	int sentinelValue = -99;
	boolean running = true;
	boolean enabled = false;
	boolean checkboxEnabled;
	byte cmdSearch[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69, (byte)0x00, (byte)0x03, (byte)0x12, (byte)0xFF, (byte)0xEE};
	byte cmdSelectA[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69, (byte)0x00, (byte)0x03, (byte)0x20, (byte)0x01, (byte)0x22 }; 
	byte cmdSelectB[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69, (byte)0x00, (byte)0x03, (byte)0x20, (byte)0x02, (byte)0x21 };
	byte cmdSelectC[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69, (byte)0x00, (byte)0x03, (byte)0x30, (byte)0x01, (byte)0x32 };
	byte cmdAuth[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69, (byte)0x00, (byte)0x02, (byte)0x00, (byte)0x02 };
	byte cmdRead[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69, (byte)0x00, (byte)0x02, (byte)0x01, (byte)0x03 };

	byte receiveBuffer[] = new byte[1500];
	String deviceModel = "BY-100A";
	String readerName = "IDCReader";
	String portName = "COM2";
	String vendorName = "BOLUTEK";
	UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	String[] recentEntries = new String[10];
	Button readButton;

	/**
	 * Holds 0 or 1, set by the radio group and passed to ReadPort.icType before every IC read or
	 * write.
	 */
	private int cardType =0;
	/**
	 * Sector number from the spinner, 0 to 15; block numbers are derived as sectorIndex*4 plus 0
	 * to 3.
	 */
	private int sectorIndex = 0;
	private List<Integer> sectorList;
	TextView infoView;
	ImageView photoView;
	EditText block1Edit, block2Edit, block3Edit, block4Edit;
	Button icReadButton, icWriteButton;
	IDCard currentCard;
	ReadPort port;
	MediaPlayer successPlayer;
	SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		new ActivityInitializer().initialize(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		successPlayer = MediaPlayer.create(this, R.raw.success);
		final Button button = findViewById(R.id.btconn);
		readButton = findViewById(R.id.btread);
		icReadButton = findViewById(R.id.icread);
		icWriteButton = findViewById(R.id.icwrite);
		infoView = findViewById(R.id.textView1);
		photoView = findViewById(R.id.imageView1);
		block1Edit = findViewById(R.id.etBlock);
		block2Edit = findViewById(R.id.etBlock2);
		block3Edit = findViewById(R.id.etBlock3);
		block4Edit = findViewById(R.id.etBlock4);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the serial-port preference screen; the port below is still opened with a
				// fixed device path and baud rate.
				startActivity(new Intent(ByIdActivity.this, SerialPortPreferences.class));
			}
		});
		// Created once per activity; if the serial port cannot be opened, isPort() stays false and
		// each handler below bails out before using the port.
		port = new ReadPort(this,"/dev/ttyS0",115200);
		readButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View v) {
				// Without a usable port this click does nothing, not even a message.
				if(port.isPort()){
					currentCard = port.readCard();
				}else{
					return;
				}
				// readCard() returns null when the reader is not ready or nothing was read, so in
				// that case the previous photo and text stay on screen.
				if (currentCard != null) {
					// getIdPhoto() is used as a file path; decodeFile gives null when the file
					// cannot be decoded, which clears the image view.
					Bitmap bitmap = BitmapFactory.decodeFile(currentCard.getIdPhoto());
					photoView.setImageBitmap(bitmap);
					// Builds one multi-line text of labelled fields: name, sex, nation, birth
					// date, address, ID number, issuing office, and the validity range as
					// createTime-validDate.
					infoView.setText("姓名：" + currentCard.getIdName()+ "\n性别："
								+ currentCard.getIdSex() + "\n民族："
								+ currentCard.getIdNation()+ "\n出生日期："
								+ currentCard.getIdDate()+ "\n住址："
								+ currentCard.getIdAddress()+ "\n身份证件："
								+ currentCard.getIdNum()+ "\n签发机关："
								+ currentCard.getOffice()+ "\n有效日期："
								+ currentCard.getCreateTime() + "-"+ currentCard.getValidDate());
				}
			}
		});

		icReadButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View v) {
				if(port.isPort()){
					// The type is set again on every click because the radio group may have
					// changed since the last operation.
					port.icType(cardType);
					if(port.icID()!=null){
						// The fourth field doubles as the password input: its text is checked
						// against the chosen sector, and after a successful check it is
						// overwritten by the trailer block read back.
						if(port.icPassWord(sectorIndex,block4Edit.getText().toString())){
							// For sector 5 the four reads are blocks 20, 21, 22 and 23, filling
							// the fields in that order.
							block1Edit.setText(port.icReadData(sectorIndex*4));
							block2Edit.setText(port.icReadData(sectorIndex*4+1));
							block3Edit.setText(port.icReadData(sectorIndex*4+2));
							block4Edit.setText(port.icReadData(sectorIndex*4+3));
						}else{
							Toast.makeText(ByIdActivity.this,"扇区密码不正确",Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(ByIdActivity.this,"读取失败",Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(ByIdActivity.this,"设备未连接",Toast.LENGTH_SHORT).show();
				}
			}
		});
		icWriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(port.isPort()){
					port.icType(cardType);
					if(port.icID()!=null){
						if(port.icPassWord(sectorIndex,block4Edit.getText().toString())){
							// Writes go trailer block first (sectorIndex*4+3), then +2, +1 and +0.
							// && short-circuits, so for sector 2 a failure writing block 10 leaves
							// blocks 9 and 8 unwritten while block 11 has already changed.
							if(port.icWritePassword(sectorIndex*4+3,block4Edit.getText().toString())
								&&port.icWriteData(sectorIndex*4+2,block3Edit.getText().toString())
								&&port.icWriteData(sectorIndex*4+1,block2Edit.getText().toString())
								&&port.icWriteData(sectorIndex*4,block1Edit.getText().toString())){
								Toast.makeText(ByIdActivity.this,"写卡成功",Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(ByIdActivity.this, "写卡失败,请检查写卡数据", Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(ByIdActivity.this, "扇区密码不正确", Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					Toast.makeText(ByIdActivity.this,"设备未连接",Toast.LENGTH_SHORT).show();
				}
			}
		});

		RadioGroup radioGroup = findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The typea button maps to 0 and any other checked button to 1.
				if(group.getCheckedRadioButtonId()==R.id.typea){
					cardType =0;
				}else{
					cardType =1;
				}
			}
		});
		Spinner spinner = findViewById(R.id.spDwon);
		sectorList = new ArrayList<>();
		// Sectors 0 to 15, so the highest block addressed is 15*4+3 = 63.
		for(int i=0;i<16;i++){
			sectorList.add(i);
		}
		spinner.setAdapter(new ArrayAdapter<>(this,R.layout.custom_spiner_text_item,sectorList));  //设置适配器

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position equals the sector because sectorList holds 0 to 15 in order.
				sectorIndex = sectorList.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkboxEnabled = preferences.getBoolean("checkbox", false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		running = false;
		// closePort releases only the serial reader, which matches the serial constructor used
		// above.
		port.closePort();
	}
}
