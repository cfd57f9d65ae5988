/*
 * Receives reader outcome messages on the given Looper, updates the shared BluetoothHandlerThread,
 * and forwards results to its uiHandler. The three error codes (10002, 10003 and
 * SERVER_CANNOT_CONNECT) follow one pattern: sleep a second, clear the reader's flags, close the
 * client and decrement the static maxRetries. They then restart the connect thread or, once
 * retries run out, finish Bluetooth and report failure. A success message copies and reformats
 * card fields into reader.identityCard, and the photo message completes the read.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.helper.ConsantHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

// 蓝牙读卡机消息处理器

final class CardReaderHandler extends Handler
{
	/**
	 * Shared reader whose flags, state, identityCard and uiHandler every case reads or writes.
	 */
	private BluetoothHandlerThread reader;

	CardReaderHandler(BluetoothHandlerThread bluetoothHandlerThread, Looper looper)
	{
		// Messages run on the supplied looper's thread, so each SystemClock.sleep below blocks
		// that thread for its full second.
		super(looper);
		this.reader = bluetoothHandlerThread;
	}

	@Override
	public final void handleMessage(Message message)
	{
		switch (message.what)
		{
		// CARD_ERROR：重试或放弃
		case 10002:
			Long cardErrorStart = System.nanoTime();
			SystemClock.sleep(1000);
			SenterLog.log("SENTER.DEVICE_LOG", "b");
			SenterLog.log("SENTER.DEVICE_LOG", "c");
			this.reader.infoRequested = false;
			this.reader.finished = false;
			this.reader.connectNotified = false;
			this.reader.closeClient();
			SenterLog.log("SENTER.DEVICE_LOG", "d");
			SenterLog.log("SENTER.DEVICE_LOG", "e");
			// maxRetries is static, so every reader and every error case draw on one shared
			// budget; with maxRetries 1, the first error leaves 0 and retries, and the second
			// leaves -1 and gives up.
			BluetoothHandlerThread.maxRetries = BluetoothHandlerThread.maxRetries - 1;
			SenterLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR"+BluetoothHandlerThread.maxRetries);
			if (BluetoothHandlerThread.maxRetries >= 0) { 
				// connectNotified is set true just before the connect thread restarts, and it
				// stays true on this early-return path.
				this.reader.connectNotified = true;
				long now = System.nanoTime();
		    	// Elapsed time includes the one-second sleep, logged as whole milliseconds plus
		    	// the leftover nanoseconds.
		    	Log.e("test time:", ((now - cardErrorStart)/1000000)+"ms :"+(now - cardErrorStart)%1000000);
				this.reader.startConnectThread();
				return;
			}
			this.reader.finished = false;
			// Each give-up path sets its own state code: 2 here, 1 for 10003 and -1 for
			// SERVER_CANNOT_CONNECT.
			this.reader.state = 2;
			this.reader.finishBluetooth();
			if (this.reader.uiHandler != null)
				this.reader.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
			this.reader.connectNotified = false;
			return;
		// SAM_ERROR：重试或放弃
		case 10003:
			Long samErrorStart = System.nanoTime();
			SystemClock.sleep(1000);
			BluetoothHandlerThread.maxRetries = BluetoothHandlerThread.maxRetries - 1;
			this.reader.closeClient();
			this.reader.infoRequested = false;
			this.reader.finished = false;
			this.reader.connectNotified = false;
			SenterLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！SAM_ERRROR"+BluetoothHandlerThread.maxRetries);
			if (BluetoothHandlerThread.maxRetries >= 0) { 
				this.reader.connectNotified = true;
				long now = System.nanoTime();
		    	Log.e("test time:", ((now - samErrorStart)/1000000)+"ms :"+(now - samErrorStart)%1000000);
				this.reader.startConnectThread();
				 return;
			} else {
				this.reader.finishBluetooth();
				this.reader.finished = false;
				this.reader.state = 1;
				// As in the other cases, this send is skipped when no uiHandler is set.
				if (this.reader.uiHandler != null)
					this.reader.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
			}
			this.reader.connectNotified = false;

			return;
		// SERVER_CANNOT_CONNECT：重试或放弃
		case ConsantHelper.SERVER_CANNOT_CONNECT:
			Long connectErrorStart = System.nanoTime();
			SystemClock.sleep(1000);
			this.reader.infoRequested = false;
			this.reader.finished = false;
			BluetoothHandlerThread.maxRetries = BluetoothHandlerThread.maxRetries - 1;
			this.reader.closeClient();
			SenterLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT"+BluetoothHandlerThread.maxRetries);
			if (BluetoothHandlerThread.maxRetries >= 0) { 
				this.reader.connectNotified = true;
				long now = System.nanoTime();
		    	Log.e("test time:", ((now - connectErrorStart)/1000000)+"ms :"+(now - connectErrorStart)%1000000);
				this.reader.startConnectThread();
				return;
			} else {
				this.reader.finishBluetooth();
				this.reader.finished = false;
				this.reader.state = -1;
				if (this.reader.uiHandler != null)
					this.reader.uiHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
			}
			this.reader.connectNotified = false;

			return;
		case ConsantHelper.READ_CARD_START:
			if (this.reader.uiHandler != null)
				this.reader.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
			return;
		case ConsantHelper.READ_CARD_PROGRESS:
			Message msg = new Message();
			msg.what = message.what;
			// obj must be an Integer, or the cast throws before anything is forwarded.
			msg.obj = ((Integer) message.obj).intValue();
			if (this.reader.uiHandler != null)
				this.reader.uiHandler.sendMessage(msg);
			return;

		case ConsantHelper.READ_CARD_SUCCESS:

			IdentityCard identityCard = new IdentityCard();

			// The freshly built IdentityCard is discarded; message.obj must itself be an
			// IdentityCard.
			identityCard = (IdentityCard) message.obj;

			this.reader.identityCard.cardNo = identityCard.number;
			this.reader.identityCard.name = identityCard.name;
			this.reader.identityCard.sex = identityCard.sex;
			this.reader.identityCard.ethnicity = identityCard.ehtnic;
			this.reader.identityCard.address = identityCard.address;
			this.reader.identityCard.authority = identityCard.signedBy;

			String startDate = identityCard.startDate;
			String endDate = identityCard.endDate;
			SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
			SimpleDateFormat rawFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			SimpleDateFormat birthFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
			String birth = "";
			try {
				// A birthday of 19900315 becomes "1990 年 03 月 15 日"; if parsing fails, birth stays
				// an empty string.
				birth = birthFormat.format(rawFormat.parse(identityCard.birthday));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			this.reader.identityCard.birth = birth;
			try {
				// 用yyyy.MM.dd格式输出有效期
				startDate = displayFormat.format(rawFormat.parse(identityCard.startDate));
				// An end date containing 长期 is kept verbatim, while 20301231 becomes 2030.12.31.
				if (identityCard.endDate.contains("长期"))
					endDate = identityCard.endDate;
				else
					endDate = displayFormat.format(rawFormat.parse(identityCard.endDate));

			} catch (Exception e) {
				// On failure, any value not yet reformatted keeps its raw text from the card.
				SenterLog.log("test", e.toString());
			}

			// For example, 20200101 and 20301231 give "2020.01.01-2030.12.31".
			this.reader.identityCard.period = startDate + "-" + endDate;
			this.reader.identityCard.dn = identityCard.DN;
			this.reader.identityCard.SAMID = identityCard.SAMID;

			// 将消息转发给界面 handler
			Message respMsg = new Message();
			respMsg.what = message.what;
			// The UI receives the original card object, not the reformatted reader.identityCard.
			respMsg.obj = message.obj;

			if (this.reader.uiHandler != null) {
				this.reader.uiHandler.sendMessage(respMsg);
			}

			this.reader.connectNotified = false;

			return;
		case ConsantHelper.READ_PHOTO_SUCESS:
			// Only this photo case sets finished true and state 0, so a read counts as complete
			// only after the avatar arrives.
			this.reader.finished = true;
			this.reader.state = 0;
			byte[] avatar = (byte[]) message.obj;
			// The avatar array is stored by reference and also forwarded as the same object in
			// msgAvatar.
			this.reader.identityCard.avatar = avatar;
			Message msgAvatar = new Message();
			msgAvatar.what = ConsantHelper.READ_PHOTO_SUCESS;
			msgAvatar.obj = message.obj;
			if (this.reader.uiHandler != null)
				this.reader.uiHandler.sendMessage(msgAvatar);
			System.gc();
			return;
		}

	}
}
