/*
 * Runs a two-way packet link with a device plugged into the wired headset jack, sending packets as
 * audio and receiving them through recording. open() builds the device settings, a Player, a
 * DecodeThread and three worker threads: SendHandler packs and plays frames and waits for replies,
 * RecvThread reassembles incoming frames and answers data frames with ACK or NAK, and
 * ListenHandler passes results to the user's Listener on its own thread. SendHandler and
 * RecvThread meet only through notifyQueue, where RecvThread and the abort paths put HandoutNotify
 * items and SendHandler takes them while waiting. listener is read and cleared under lock, and
 * close() stops the threads in a fixed order.
 */
package com.landicorp.robert.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.packet.CommPackage;
import com.landicorp.robert.comm.packet.DecodeThread;
import com.landicorp.robert.comm.packet.MessageHandler;
import com.landicorp.robert.comm.packet.PackageBuffer;
import com.landicorp.robert.comm.packet.PackageTool;
import com.landicorp.robert.comm.packet.PacketSizeConfig;
import com.landicorp.robert.comm.packet.Player;
import com.landicorp.robert.comm.packet.SequenceHolder;
import com.landicorp.robert.comm.packet.WaitQueue;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommSetting;
import com.landicorp.robert.comm.setting.CommSettingFactory;
import com.landicorp.robert.comm.util.StringUtil;

/**
 * 通信控制器。负责打开关闭通信设备、发送数据并接收回调。
 * 
 */
public class CCommController {
	
	/**
	 * 发送数据操作时的返回值:操作成功。
	 */
	public static final int RESULT_OK = 0;

	/**
	 * 错误回调码:发送数据的确认回复有误，重发次数已用完。
	 */
	public static final int ERR_PLAY_GENERIC = -1;
	
	/**
	 * 错误回调码:等待发送数据的确认回复超时。
	 */
	public static final int ERR_RECORD_INIT = -2;
	
	/**
	 * 错误回调码:播放音频数据出错。
	 */
	public static final int ERR_TRACK_WRITE = -3;
	
	public static final int ERR_ACK_TIMEOUT = -4;
	
	/**
	 * 打开时的返回值及错误回调码:初始化或启动音频采集出错。
	 */
	public static final int ERR_ACK_WRONG = -5;
	
	/**
	 * 打开时的返回值及错误回调码:初始化或启动音频播放出错。
	 */
	public static final int ERR_NO_DEVICE = -6;
	
	/**
	 * 发送数据操作时的返回值:操作失败，未打开控制器。
	 */
	public static final int ERR_FOCUS_LOST = -7;
	
	/**
	 * 发送数据操作时的返回值:操作失败，包类型不可发送。
	 */
	public static final int ERR_NOT_OPEN = -8;
	
	public static final int ERR_NO_FOCUS = -9;
	
	/**
	 * 发送数据操作时的返回值:操作失败，耳机口没插设备。
	 */
	public static final int ERR_DEVICE_ABSENT = -10;
	
	/**
	 * 错误回调码:设备回复数据解包失败。
	 */
	public static final int ERR_UNPACK = -11;
	
	/**
	 * 发送数据操作时的返回值:操作失败，制作Parameter包时机型名称的可用长度为负数。
	 */
	public static final int ERR_MODEL_LEN = -3000;
	
	/**
	 * 通信控制器错误回调信息:初始化音频播放器或成功播放出错。
	 */
	protected static final String MSG_TRACK_INIT_FAIL = "Initial or start AudioTrack occur error.";
	
	/**
	 * 通信控制器错误回调信息:初始化音频采集器或成功采集出错。
	 */
	protected static final String MSG_RECORD_INIT_FAIL = "Initial or start AudioRecord occur error.";
	
	/**
	 * 通信控制器错误回调信息:采集音频数据出错。
	 */
	protected static final String MSG_RECORD_READ_FAIL = "AudioRecord record data fail.";
	
	/**
	 * 通信控制器错误回调信息:播放音频数据出错。
	 */
	protected static final String MSG_TRACK_WRITE_FAIL = "AudioTrack write data fail.";
	
	/**
	 * 通信控制器错误回调信息:设备回传数据超时。
	 */
	protected static final String MSG_ACK_TIMEOUT = "Wait ack of sended sub data timeout.";
	
	/**
	 * 通信控制器错误回调信息:设备回传数据有误。
	 */
	protected static final String MSG_ACK_WRONG = "Deal with ACK of sended sub data wrong.";
	
	/**
	 * 通信控制器错误回调信息:耳机口没插设备。
	 */
	protected static final String MSG_NO_DEVICE = "No device detected.";
	
	/**
	 * 通信控制器错误回调信息:保持音频设备焦点失败。
	 */
	protected static final String MSG_FOCUS_LOST = "Can't keep holding the AudioFocus.";
	
	/**
	 * 通信控制器错误回调信息:设备回复数据解包失败。
	 */
	protected static final String MSG_UNPACK_FAIL = "Unpack data failure.";
    
	/**
	 * 通信控制器错误回调信息:未定义的错误。
	 */
	protected static final String MSG_UNKNOWN_ERROR = "Unknow error.";
	
	/**
	 * 通信控制器状态。
	 * <p> 详见getSendState()
	 */
	public enum SendState {
		STATE_SENDING,	//<<	正在传送数据。
		STATE_IDLE,		//<< 准备就绪，可以随时传送。
		STATE_CLOSE		//<< 未打开实例。
	}
	
	/**
	 * 回调操作的执行结果。
	 */
	protected final class HandoutNotify {
		/**
		 * 成功。
		 */
		public static final int TYPE_SUCCESS = 0;
		
		/**
		 * 播放错误。
		 */
		public static final int TYPE_WRITE_FAIL = 1;
		
		/**
		 * 其他错误。
		 */
		public static final int TYPE_FAILED = 2;
		
		/**
		 * 未初始化或线程已结束。
		 */
		public static final int TYPE_EXIT = 3;
		
		/**
		 * 无类别。
		 */
		public static final int TYPE_NONE = -1;
		
		private int seq = 0; //<<  回调消息的序列号。
		private int arg = 0; //<<  回调消息的参数。
		private int type = TYPE_EXIT; //<<  回调消息的类别。
		private byte[] data = null; //<<  回调消息包含的数据。
		
		/**
		 * HandoutNotify的构造函数。
		 * 
		 * @param nType  回调的结果类别。可用的参数范围为：TYPE_SUCCESS（成功）、TYPE_WRITE_FAIL（播放错误）、TYPE_FAILED（其他错误）、TYPE_EXIT（未初始化或线程已结束）、TYPE_NONE（无类别）。
		 * @param nArg  回调消息的参数。
		 * @param nSeq  回调消息的序列号。
		 * @param abData  回调消息包含的数据。
		 */
		public HandoutNotify(int nType,int nArg, int nSeq,byte[] abData) {
			// The byte array is stored as given, without a copy.
			this.type = nType;
			arg = nArg;
			seq = nSeq;
			data = abData;
		}
		
		/**
		 * 获取消息的序列号。
		 */
		public final int getSeq() {
			return this.seq;
		}
		
		/**
		 * 获取消息数据。
		 */
		public final byte[] getData() {
			return this.data;
		}
		
		/**
		 * 获取消息类型。
		 */
		public final int getType() {
			return this.type;
		}
		
		/**
		 * 获取消息的参数。
		 */
		public final int getArg() {
			return this.arg;
		}
	}
	
	/**
	 * 通信主调用者，回调函数接口。
	 * <p>
	 * 详见{@link CCommController}
	 */
	public static interface Listener {
		
		/**
		 * Every method is called on the listen thread by ListenHandler, not on the caller's
		 * thread. onSend gets the type byte of a finished send, and onError gets one of the ERR_
		 * codes with a message. The byte arrays passed in are never null: a missing payload
		 * arrives as an empty array.
		 */
		public void onSend(byte baType);
		public void onParameter(byte[] abData);
		public void onData(byte[] abData);
		public void onCancel(byte[] abData);
		public void onShutdown(byte[] abData);
		public void onMessage(byte[] abData);
		public void onError(int nError, String sError);
		public void onDevicePlugged();
		public void onDeviceUnplugged();
	}
	
	/**
	 * 通信控制器接收信息回调消息处理类。
	 */
	protected final class ListenHandler  extends Handler{
		/** 通知一个包已发送完成。 */
		public static final int MSG_SEND = 0;
		
		/** 通知收到参数包的回复。 */
		public static final int MSG_PARAMETER = 1;
		
		/** 通知收到数据包。 */
		public static final int MSG_DATA = 2;
		
		/** 通知收到取消包的回复。 */
		public static final int MSG_CANCEL = 3;
		
		/** 通知收到关机包的回复。 */
		public static final int MSG_SHUTDOWN = 4;
		
		/** 通知收到消息包。 */
		public static final int MSG_MESSAGE = 5;
		
		/** 通知发生了错误。 */
		public static final int MSG_ERROR = 6;
		
		/** 通知设备接入。 */
		public static final int MSG_DEVICE_PLUGGED = 7;
		
		/** 通知设备拔出。 */
		public static final int MSG_DEVICE_UNPLUGGED = 8;
		
		/**
		 * Bound to the listen thread's looper, so every Listener callback runs on that one thread
		 * in the order the messages were posted.
		 */
		public ListenHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public final void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			Listener listcallback = null;
			
			// The listener is copied under lock because release() nulls it under the same lock.
			// Messages that arrive after close, or before open has set opened, are dropped without
			// a callback.
			synchronized (lock) {
				if(listener==null || !opened){
					//listener已被处理,此消息应该被丢弃.
					return;
				}
				listcallback = listener;
			}
			
			if(listcallback!=null){
				switch(msg.what){
				case MSG_SEND:
					DebugLog.getInstance().log(LOG_FILE_NAME,"ListenCallback - onSend - ");
					// arg1 carries the packet type as an int and is cast back to the byte that was
					// sent.
					listcallback.onSend((byte)msg.arg1);
					break;
				case MSG_PARAMETER:{
					byte[] parameterData=null;
					// A null payload becomes an empty array here and in the cases below, so the
					// Listener never receives null.
					if(msg.obj==null){
						parameterData=new byte[0];
					}else{
						parameterData=(byte[])(msg.obj);
					}
					DebugLog.getInstance().log(LOG_FILE_NAME,"ListenCallback - onParameter - "+parameterData.length+" "+parameterData);
					listcallback.onParameter(parameterData);
					break;}
				case MSG_DATA:{
					byte[] abData=null;
					if(msg.obj==null){
						abData=new byte[0];
					}else{
						abData=(byte[])(msg.obj);
					}
					DebugLog.getInstance().log(LOG_FILE_NAME,"ListenCallback - onData - "+abData.length+" "+abData);
					listcallback.onData(abData);
					break;}
				case MSG_CANCEL:{
					byte[] abData=null;
					if(msg.obj==null){
						abData=new byte[0];
					}else{
						abData=(byte[])(msg.obj);
					}
					DebugLog.getInstance().log(LOG_FILE_NAME,"ListenCallback - onCancel - "+abData.length+" "+abData);
					listcallback.onCancel(abData);
					break;}
				case MSG_SHUTDOWN:{
					byte[] abData=null;
					if(msg.obj==null){
						abData=new byte[0];
					}else{
						abData=(byte[])(msg.obj);
					}
					DebugLog.getInstance().log(LOG_FILE_NAME,"ListenCallback - onShutDown - "+abData.length+" "+abData);
					listcallback.onShutdown(abData);
					break;}
				case MSG_MESSAGE:{
					byte[] abData=null;
					if(msg.obj==null){
						abData=new byte[0];
					}else{
						abData=(byte[])(msg.obj);
					}
					DebugLog.getInstance().log(LOG_FILE_NAME,"ListenCallback - onMessage - "+abData.length+" "+abData);
					listcallback.onMessage(abData);
					break;}
				case MSG_ERROR:{
					String strError=null;
					// A missing error text falls back to MSG_UNKNOWN_ERROR, and arg1 holds the
					// ERR_ code.
					if(msg.obj==null){
						strError=new String(MSG_UNKNOWN_ERROR);
					}else{
						strError=(String)(msg.obj);
					}
					DebugLog.getInstance().log(LOG_FILE_NAME,"ListenCallback - onError - "+strError);
					listcallback.onError(msg.arg1,strError);
					break;}
				case MSG_DEVICE_PLUGGED:
					DebugLog.getInstance().log(LOG_FILE_NAME,"ListenCallback - devicePlugged");
					listcallback.onDevicePlugged();
					break;
				case MSG_DEVICE_UNPLUGGED:
					DebugLog.getInstance().log(LOG_FILE_NAME,"ListenCallback - deviceUnplugged");
					listcallback.onDeviceUnplugged();
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * 发送通信包的异步接口类。
	 */
	protected final class SendHandler extends Handler{
		
		/**
		 * 等待回复时在播放时长之外附加的等待时间（毫秒）。
		 */
		private final static int ACK_WAIT_MS = 2000; 
		
		/**
		 * 默认的重发次数上限。
		 */
		private final static int MAX_RESEND = 3;
		
		/**
		 * 下一个发送序列号在当前序列号上增加的值。
		 */
		private final static short HEADER_LEN = 8;
		private boolean exiting = false; //<< 中止标记。
		private short seq = 0; //<< 发送包的序列号。
		private int resendLimit = 3; //<< 重发次数上限值。
		
		private PackageTool sendBuf = new PackageTool(); //<< 用于发送的缓冲区。
		/**
		 * sendBuilder and frameSplitter are the same PackageTool seen through two interfaces, so
		 * the reset and sequence set through frameSplitter decide what pack() builds through
		 * sendBuilder.
		 */
		private PacketSizeConfig sendBuilder = sendBuf;	//<< 发送数据的包对象。
		private SequenceHolder frameSplitter = sendBuf;	//<< 发送数据的帧序列对象。
		
		/**
		 * 发送通信包的异步接口类构造函数。
		 * @param looper 发送线程的消息循环。
		 */
		public SendHandler(Looper looper) {
			super(looper);
		}

		/**
		 * 设置是否可以重新传输。<p>
		 * true最大重传3次。<p>
		 * false不重传。
		 * @param bOn
		 */
		public final void setResendEnabled(boolean bOn) {
			// resendLimit counts extra attempts per frame. With 3, a frame is played up to four
			// times. With 0, it is played once and the first bad or missing reply ends the send.
			if (bOn)
				this.resendLimit = 3;
			else
				this.resendLimit = 0;
		}
		
		/**
		 * mExit置真，中止发送任务。
		 */
		public final void shutdown()
		{
			// Besides the flag, an EXIT notify is queued so that a takeWithTimeout waiting in
			// handleMessage can receive it and return instead of waiting out its full timeout.
			this.exiting =true;
			this.getLooper().getThread().interrupt();
			
			notifyQueue.put(new HandoutNotify(HandoutNotify.TYPE_EXIT,-1, -1, null));
			
			DebugLog.getInstance().log(LOG_FILE_NAME,"curThreadID = "+this.getLooper().getThread().getId()+" name:"+this.getLooper().getThread().getName());
			
		}
		
		@Override
		public final void handleMessage(Message msg){
			super.handleMessage(msg);
			
			// Once exiting is set, every later queued message is discarded, so no further sends
			// run on this handler.
			if(exiting){
				//由于要终止线程，所以直接丢弃所有消息
				DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - mExit is true,return and loss all msgs");
				return;
			}
			
			// obj is the copy sendFrame made of the caller's payload, or null for cancel and
			// shutdown.
			byte[] abData = (byte[])msg.obj;
			byte[] abSuccData = null;
			
			// Only these four type codes start a send. Any other what value falls to default and
			// is ignored.
			switch (msg.what) {
			case 67: // CANCEL
			case 68: // DATA
			case 80: // PARAMETER
			case 83: // SHUTDOWN
				byte ucType = (byte) msg.what;
				
				//prepare to send
				frameSplitter.reset();
				frameSplitter.setFrameLength(device.getFrameLength());
				frameSplitter.setSequence(seq);
				
				// A result of zero or less skips the frame loop, and the MSG_SEND and reply
				// messages below are still posted.
				int buildResult = sendBuilder.pack(ucType, abData);
				
				// The next send starts HEADER_LEN (8) past the sequence pack() left behind. If it
				// reads 3, the next packet starts at 11. The short cast wraps values past 32767 to
				// negative.
				seq = (short) (frameSplitter.getSequence() + HEADER_LEN);
				
				// The sequence has already advanced, so a missing device still uses up sequence
				// numbers. It ends the send without any Listener message.
				if(!checkDeviceExist()){
					DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - Ready send but isDevicePresent = false,return");
					break;
				}
				
				DebugLog.getInstance().log(LOG_FILE_NAME,"ready clear NotifyQueue.");
				// resetAndSend put an EXIT notify to abort the previous send. Clearing here drops
				// that notify, along with stale replies, if the previous send never consumed them,
				// so this send's first wait is not cut short.
				notifyQueue.clear();
				DebugLog.getInstance().log(LOG_FILE_NAME,"clear NotifyQueue complete.");
				
				//start send
				for (int i = 0; i < buildResult; i++) {
					
					// Each frame is modulated once and the samples are reused on every retry. The
					// wait is the play time plus ACK_WAIT_MS: a 500 ms frame waits up to 2500 ms
					// for its reply.
					short [] usData = playThread.modulate(sendBuilder.getFrame(i).getRawFrame());
					int nTimeOut = playThread.getPlayDuration(usData) + ACK_WAIT_MS;
					DebugLog.getInstance().log(LOG_FILE_NAME, "SendHandler - sub frame data ["+i+"]:" + StringUtil.byte2HexStr(sendBuilder.getFrame(i).getRawFrame(), true));
					
					int failRetry = 0;//sub frame resend times
					for (;;) {
						
						// The media volume is pushed to maximum before every play attempt, in case
						// something lowered it between frames.
						initSysMediaVolume();
						
						// An unplug during a send ends it silently, without onError or onSend.
						if(!checkDeviceExist()){
							DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - Sending but isDevicePresent = false,return");
							return;
						}	
						
						DebugLog.getInstance().log(LOG_FILE_NAME,"ready play ["+i+"]"+sendBuilder.getFrame(i));
						
						playThread.enqueue(usData, ucType, sendBuilder.getFrame(i).getSequence());
						
						DebugLog.getInstance().log(LOG_FILE_NAME,"play ok to queue");
						
						if(ucType == 65 || ucType == 78){
							//不用等待ACK NAK回复
							break;
						}
						
						//wait for ack
						HandoutNotify notify = notifyQueue.takeWithTimeout(nTimeOut);
						
						// exiting is checked before the notify, so a shutdown wins even if a real
						// reply was also taken.
						if(exiting){
							DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - mExit is true,return");
							return;
						}
						
						if (notify!=null && notify.getType() == HandoutNotify.TYPE_EXIT) {
							DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - HanoutNotify.REQ_EXIT");
							return;
						}
						
						boolean bRecvOk = false;
						
						if(notify != null && notify.getType() == HandoutNotify.TYPE_SUCCESS) {
							//接收到回复
							if(ucType == 68 && notify.getArg() == 65 && notify.getSeq() == (short)(sendBuilder.getFrame(i).getSequence()+1) ) {
								DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - HanoutNotify.REQ_SUCC recv ACK");
								bRecvOk = true;
							}else if(ucType != 68 && ucType == notify.getArg()) {
								abSuccData = notify.getData();
								DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - HanoutNotify.REQ_SUCC recv "+ucType);
								bRecvOk = true;
							}else if(ucType == 68 && (notify.getArg()==68 || notify.getArg()==77) && buildResult - i <= 1){
							  	//最后一帧
								DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - HanoutNotify.REQ_SUCC recv D/M "+notify.getArg());
								bRecvOk = true;
							}
						}else if(notify!=null && notify.getType() == HandoutNotify.TYPE_WRITE_FAIL) {
							// A failed audio write ends the whole send, including any remaining
							// frames, with ERR_TRACK_WRITE.
							listenHandler.obtainMessage(ListenHandler.MSG_ERROR,ERR_TRACK_WRITE,0,MSG_TRACK_WRITE_FAIL).sendToTarget();
							DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - HanoutNotify.REQ_WRITE_FAIL");
							return;
						}else if(notify!=null){
							DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - HanoutNotify.FAIL");
						}
						
						if (bRecvOk) {
							break;
						}else if(notify==null && exiting){
							DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
							return;
						} else if (notify==null) {
							DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
						}

						// The error code depends on the last wait. A timeout (null) reports
						// ERR_RECORD_INIT with MSG_ACK_TIMEOUT, and any other unmatched reply
						// reports ERR_PLAY_GENERIC with MSG_ACK_WRONG. The remaining frames are
						// not played.
						failRetry++;
						if (failRetry > resendLimit) {
							if (notify == null) {
								DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - resend max times - timeout");
								listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_RECORD_INIT, 0, MSG_ACK_TIMEOUT).sendToTarget();
							} else {
								DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - resend max times - ACK ERROR");
								listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_PLAY_GENERIC, 0, MSG_ACK_WRONG).sendToTarget();
							}
							return;
						} else {
							DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - resend - "+failRetry);
						}
					}
				}

				// Reached only after every frame was accepted. Data sends get onSend only, since
				// incoming data reach the Listener through RecvThread as MSG_DATA.
				listenHandler.obtainMessage(ListenHandler.MSG_SEND, ucType, 0).sendToTarget();
				int listenMsg;
				switch (ucType) {
				case 67: // CANCEL
					listenMsg = ListenHandler.MSG_CANCEL;
					break;
				case 80: // PARAMETER
					listenMsg = ListenHandler.MSG_PARAMETER;
					break;
				case 83: // SHUTDOWN
					listenMsg = ListenHandler.MSG_SHUTDOWN;
					break;
				default:
					return;
				}
				// abSuccData is the payload of the matching reply. ListenHandler turns null into
				// an empty array.
				listenHandler.obtainMessage(listenMsg,abSuccData).sendToTarget();
				DebugLog.getInstance().log(LOG_FILE_NAME,"SendHandler - send to ListenHandler - "+listenMsg);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 通信引擎接收包的线程类。
	 */
	protected final class RecvThread extends Thread {
		
		/*
		 * 从DecodeThread获取完整包的超时时间。
		 */
		protected static final long POLL_TIMEOUT_MS = 0;
		
		/**
		 * Set by requestStop from the releasing thread and read once per pass of the receive loop.
		 */
		protected boolean exitRequested = false;
		
		/**
		 * bufferA, used through parserA, reassembles received frames. bufferB, used through
		 * activeDecoder and activeParser, builds the ACK and NAK frames sent from this thread, so
		 * replying never disturbs a reassembly in progress.
		 */
		protected PackageTool bufferA = new PackageTool();
		protected PackageTool bufferB = new PackageTool();
		protected PackageBuffer parserA = bufferA;
		protected SequenceHolder parserB = bufferA;
		protected PacketSizeConfig activeDecoder = bufferB;
		protected SequenceHolder activeParser = bufferB;
		
		/**
		 * 要求终止线程。
		 */
		public final void requestStop() {
			// The interrupt is for a blocking wait inside the receive loop. The flag itself is
			// only checked after each poll.
			this.exitRequested = true;
			this.interrupt();
		}
		
		/**
		 * 发送不需要回复的包。
		 * @param type	发送的包类型
		 * @param seq	发送包的序列号
		 */
		private void sendFrameNoAck(byte type,short seq){

			DebugLog.getInstance().log(LOG_FILE_NAME, "RecvThread SendDataWithoutACK ["+type+"]["+seq+"]");
			//prepare to send
			activeParser.reset();
			activeParser.setFrameLength(device.getFrameLength());
			activeParser.setSequence(seq);
			
			int buildResult = activeDecoder.pack(type, null);

			//start send
			for (int i = 0; i < buildResult; i++) {
				playThread.playFrame(activeDecoder.getFrame(i).getRawFrame());
			}

		}
		
		/*
		 * 从DecodeThread获取完整包并解码，拆包和发送不需要回复的包。
		 */
		@Override
		public final void run()
		{
			super.run();
			
			byte[] result = null;
			// The decoder is reset before the first poll, so the loop starts with a fresh decoder.
			decodeThread.reset();
			
			for (;;) {
				
				// The loop keeps polling until exitRequested is seen after a poll, whether or not
				// a package came back.
				result = decodeThread.getResult(Long.valueOf(POLL_TIMEOUT_MS));
				if(result!=null)
				{
					CommPackage commPackage=new CommPackage(result);
					
					int nUnpackErrCode = parserA.unpack(commPackage);
					
					byte ucRecvType = commPackage.getCommand();
					short usRecvSeq = commPackage.getSequence();
					byte[] abRecvData = commPackage.getData();
					
					int nDataLen = commPackage.getDataLength();
					
					// Each fully unpacked package, of any type, goes to notifyQueue as
					// TYPE_SUCCESS with its command as arg and its sequence. That is how
					// SendHandler sees ACKs and replies to its own sends.
					if (nUnpackErrCode == 0){
						
						byte[] abSubData=parserA.takeData();
						DebugLog.getInstance().log(LOG_FILE_NAME,"RecvThread - FRAME_SUCCESS - "+ucRecvType);
						notifyQueue.put(new HandoutNotify(HandoutNotify.TYPE_SUCCESS,ucRecvType,usRecvSeq, abSubData));
						
						// Message packages (77) go to onMessage. Data packages (68) are ACKed with
						// sequence + 1 before onData. Other types reach only notifyQueue.
						if (ucRecvType == 77) {
							listenHandler.obtainMessage(ListenHandler.MSG_MESSAGE,abSubData).sendToTarget();
						} else if (ucRecvType == 68) {
							sendFrameNoAck((byte) 65,(short)(usRecvSeq+1));
							listenHandler.obtainMessage(ListenHandler.MSG_DATA,abSubData).sendToTarget();
						} else {
							DebugLog.getInstance().log(LOG_FILE_NAME,"RecvThread - FRAME_SUCCESS - ??? "+ucRecvType);
						}
						
					} else if(-10 == nUnpackErrCode 
							|| -11 == nUnpackErrCode) {
						
						DebugLog.getInstance().log(LOG_FILE_NAME,"RecvThread - FRAME_NOT_OVER or REPEAT "+nUnpackErrCode);
						
						if(commPackage.getCommand()==68){
							sendFrameNoAck((byte) 65,(short)(usRecvSeq+1));
						}
					}else{
						// On any other unpack error, a data frame is answered with a NAK carrying
						// sequence + 1, and the Listener receives ERR_UNPACK.
						DebugLog.getInstance().log(LOG_FILE_NAME,"RecvThread - FRAME_FAIL "+nUnpackErrCode+" and SEND NAK "+(usRecvSeq+1));
						if(commPackage.getCommand()==68){
							sendFrameNoAck((byte) 78,(short)(usRecvSeq+1));
						}
						
						listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_UNPACK,0,MSG_UNPACK_FAIL).sendToTarget();
					}
					
				}

				if (exitRequested)
					break;
			}
			// On exit, an EXIT notify is queued so that a SendHandler still waiting for a reply
			// can end.
			notifyQueue.put(new HandoutNotify(HandoutNotify.TYPE_EXIT,-1, -1, null));
		}
	}
	
	
	protected Listener listener = null; //<< 用户设置的回调消息处理对象。
	protected Context context = null; //<< UI线程对象。
	protected AudioManager audioManager = null; //<< 音频设备接口。
	protected Handler listenHandler = null; //<< 控制器自用的回调消息处理对象。
	protected HandlerThread listenThread = null; //<< 控制器消息回调处理线程。

	protected Player playThread = null; //<< 通信播放线程。
	protected DecodeThread decodeThread = null; //<< 通信采集并解码线程。
	
	protected CommSetting device = null; //<< 支持的数据通信设备对象。
	protected Handler mainHandler = null; //<< Routine message handler.
	protected boolean opened = false; //<< 控制器是否正常工作并可以使用。
	private final static String LOG_FILE_NAME = "I-CCommController.txt"; //<< 日志的文件名。
	protected HandlerThread sendThread = null; //<< 向设备传送包的消息线程。
	protected SendHandler sendHandler = null; //<< 向设备传送包的消息处理对象。
	
	protected RecvThread recvThread = null; //<< 从设备接收包的线程。
	/**
	 * Taken only by SendHandler while it waits for a reply. RecvThread, SendHandler.shutdown and
	 * abortSend put items into it.
	 */
	protected WaitQueue<HandoutNotify> notifyQueue = new WaitQueue<HandoutNotify>(); //<< 数据包发送循环的通知队列。
	/**
	 * Guards listener between the caller's thread, release() and ListenHandler.
	 */
	protected Object lock = new Object(); //<< 访问临界区互斥对象。
	
	protected static final int TIMEOUT_MS = 10000; //<< 线程结束等待时间。
	
	/**
	 * Captured in startWorkers before any change and written back by release(), so the user's
	 * volume returns after close.
	 */
	protected int savedVolume = 0; //<< 打开前保存的媒体音量。
	
	/**
	 * 获取客户端对象状态。
	 *成功open后为true，close或open失败后为false
	 */
	public final synchronized  boolean isOpen (){
		return opened;
	}
	
	/**
	 * 启动通信控制器，创建实例。<p>
	 * @param setting 通信参数配置对象。
	 * @param context UI线程对象。
	 * @param listener 用户设置的回调消息处理对象。
	 */
	public final synchronized int open(AudioCommParam setting,Context context,Listener listener){
		
		// Only listener and context are checked. A null setting is passed on to
		// CommSettingFactory.
		if(listener==null || context==null){
			throw new IllegalArgumentException("CCommController : Open arguments are invalid ; listener="+listener+" cx="+context);
		}
		
		// Opening an open controller first tears it down completely, then starts fresh.
		if (opened) {
			close();
		}
		
		// startWorkers may fail after every thread has been started, so a failure is followed by
		// release() to stop them and restore the volume.
		int res = startWorkers(setting, context, listener);
		
		if(res == RESULT_OK){
			opened=true;
		}else{
			release();
			opened=false;
		}
		
		return res;
	}
	
	
	/**
	 * Sets the volume, then if the stream reports a different level, steps it with
	 * adjustStreamVolume once per level of difference: 1 raises, -1 lowers. A target of 15 that
	 * reads back 12 gets three raises. Any remaining mismatch is only logged.
	 */
	private void setStreamVolume (int nVolume) {
		if(audioManager != null){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);
			
			int nNewVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (nNewVolume != nVolume) {
				int nDir = 1;
				int nCnt = Math.abs(nNewVolume - nVolume);
				if (nNewVolume < nVolume) {
					nDir = 1;
				}else {
					nDir = -1;
				}
				
				for (int i = 0; i < nCnt; i++) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, nDir, 0);
				}
			}
			
			//检测是否修改成功，输出log
			if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)!=nVolume){
				DebugLog.getInstance().log(LOG_FILE_NAME, "setMediaStreamVolumn fail." + nVolume);
			}
			
		}
	}
	
	/**
	 * 设置系统音量为最大值以获得更好的音质。
	 */
	protected final void initSysMediaVolume(){
		// Uses the stream's maximum so the modulated signal reaches the device as loud as the
		// system allows.
		if(null != audioManager){
	    	int num= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    	setStreamVolume(num);
	    	DebugLog.getInstance().log(LOG_FILE_NAME, "initSysMediaVolumn complete.");
	    }
	}
	
	private void saveMediaVolume () {
		if(null != audioManager){
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    }
	}
	
	private void restoreMediaVolume () {
		if(null != audioManager){
			setStreamVolume(savedVolume);
	    }
	}
	
	/**
	 * 创建并启动通信控制器的各个线程。
	 * @param setting 通信参数配置。
	 * @param cx UI线程对象。
	 * @param listener 用户设置的回调消息处理对象。
	 */
	protected int startWorkers(AudioCommParam setting, Context cx, Listener listener) {
				
		// Order matters: the audio manager and saved volume come first, then the listener under
		// lock, then the settings object, which receives RoutineHandler on the main looper.
		context = cx;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		saveMediaVolume();
		synchronized(lock)
		{
			this.listener=listener;
		}
		device = CommSettingFactory.create(setting);
		
		
		//new a handler thread for routine messages
		mainHandler = new RoutineHandler(Looper.getMainLooper());
		device.setHandler(mainHandler);
		
		//new threads
		playThread = new Player(device);
		decodeThread = new DecodeThread(device);
		playThread.setDaemon(true);
		decodeThread.setDaemon(true);
		
		listenThread= new HandlerThread("Robert.CCommController.ListenThread");
		listenThread.setDaemon(true);
		listenThread.start();
		// getLooper() on a started HandlerThread waits until its looper exists, which is why each
		// thread is started before its handler is created.
		listenHandler = new ListenHandler(listenThread.getLooper());
		
		sendThread = new HandlerThread("Robert.CCommController.SendThread");
		sendThread.setDaemon(true);
		sendThread.start();
		sendHandler = new SendHandler(sendThread.getLooper());
		android.os.Process.setThreadPriority(sendThread.getThreadId(),android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
		// RecvThread starts before the player and decoder, so it is already polling when recording
		// begins.
		recvThread = new RecvThread();
		recvThread.setDaemon(true);
		recvThread.start();
		
		//start playing and recording
		playThread.start();
		decodeThread.start();
		

		
		// check
		if(!playThread.isStarted()){
			return ERR_NO_DEVICE;
		}
		
		if(!decodeThread.isRecording()){
			return ERR_ACK_WRONG;
		}
		
		return RESULT_OK;
	}
	
	/**
	 * 释放通信控制器。
	 */
	protected void release() {
		
		// Teardown goes player, decoder, send thread, receive thread, listen thread. Each join
		// waits at most TIMEOUT_MS (10 s), and an interrupted join is only printed.
		if (playThread != null) {
			DebugLog.getInstance().log(LOG_FILE_NAME,"ready release playThread");
			playThread.stopPlay();
			try{
				playThread.join(TIMEOUT_MS);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		
		if (decodeThread != null) {
			DebugLog.getInstance().log(LOG_FILE_NAME,"ready release decodeThread");
			decodeThread.stopDecoding();
			try {
				decodeThread.join(TIMEOUT_MS);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		
		if(sendThread != null) {
			DebugLog.getInstance().log(LOG_FILE_NAME,"ready release sendThread");
			
			// Quitting the looper stops further queued sends from running. shutdown() then aborts
			// one already waiting on notifyQueue.
			sendHandler.getLooper().quit();
			sendHandler.shutdown();
			try {
				sendThread.join(TIMEOUT_MS);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		
		if (recvThread != null) {	
			DebugLog.getInstance().log(LOG_FILE_NAME,"ready release recvThread");
			recvThread.requestStop();
			try {
				recvThread.join(TIMEOUT_MS);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		
		if(listenThread!=null){
			DebugLog.getInstance().log(LOG_FILE_NAME, "ready release listenThread");
			// The listen looper is quit but not joined, and it processes no more queued messages.
			listenThread.getLooper().quit();
		}
		
		// listenThread, listenHandler and device keep their references until the next startWorkers
		// replaces them.
		playThread = null;
		decodeThread = null;
		sendHandler = null;
		sendThread = null;
		recvThread = null;
		
		// Runs while audioManager is still set, so the saved level is written back.
		restoreMediaVolume();
		
		context=null;
		
		DebugLog.getInstance().log(LOG_FILE_NAME, "ready wait listenThread quit");
		// Cleared last and under lock, so ListenHandler drops any callback after this point.
		synchronized (lock) {
			listener=null;
		}
		
		DebugLog.getInstance().log(LOG_FILE_NAME, "release complete.");
		

	}
	
	/**
	 * 检查音频设备是否存在。
	 */
	protected final boolean checkDeviceExist(){
		
		DebugLog.getInstance().log(LOG_FILE_NAME, "checkDeviceExist");
		
		
		// Returns false before the first open, when no AudioManager has been obtained yet.
		if(audioManager!=null){
			return audioManager.isWiredHeadsetOn();
		}else{
			return false;
		}
	}
	
	/**
	 * 取消发送功能。
	 */
	protected final void abortSend() {
		
		// Pending send messages of every type except ACK and NAK are removed. The EXIT notify then
		// makes a send already waiting for a reply return.
		if(!opened){
			return;
		}
		
		//重发队列中不应存在ACK和NAK
		for (byte ucType : CommPackage.TYPE_CODES) {
			
			if(ucType == 65 || ucType == 78){
				continue;
			}
			
			if(sendHandler!=null){
				sendHandler.removeMessages(ucType);
			}
		}
		
		if(notifyQueue!=null){
			notifyQueue.put(new HandoutNotify(HandoutNotify.TYPE_EXIT,-1, -1, null));
		}

	}
	
	/**
	 * 停止通信控制器。销毁实例。
	 */
	public final synchronized  void close(){
		if(opened){
			release();
			opened=false;
		}
	}
	
	/**
	 * 发送通信参数，需要端能回复。
	 * <p>返回负值代表发送失败。
	 */
	public final synchronized int sendParameter(){
		
		// The payload is 10 fixed bytes plus the model name in the platform charset, capped at 64
		// bytes in total. A 60-byte model gives 70, which is 6 over, so 54 model bytes are copied
		// into a 64-byte buffer.
		byte[] abModel = Build.MODEL.getBytes();
		
		int nBuildLen = 0;
		int nOutOfLen = 0;
		int nParamBufLen = 10;
		nBuildLen = nParamBufLen + abModel.length;
		
		if(nBuildLen>64){
			nOutOfLen = nBuildLen-64;
			if(abModel.length - nOutOfLen>=0){
				nBuildLen -= nOutOfLen;
			}else{
				DebugLog.getInstance().log(LOG_FILE_NAME,"SendParameter model len is negative!");
				return ERR_MODEL_LEN;
			}
		}
		
		byte[] abData = new byte[nBuildLen];
		
		abData[0] = 0;//boot
		// Send baud, receive baud, voltage and frame length are each written as two bytes, high
		// byte first. Bytes 0 and 7 are the fixed values 0 and 1.
		abData[1] = (byte) (device.getSendBaud()>>8 &0xff);
		abData[2] = (byte) (device.getSendBaud()&0xff);
		abData[3] = (byte) (device.getRecvBaud()>>8&0xff);
		abData[4] = (byte) (device.getRecvBaud()&0xff);
		abData[5] = (byte) (device.getVoltage()>>8&0xff);
		abData[6] = (byte) (device.getVoltage()&0xff);
		abData[7] = 1;//workflag
		abData[8] = (byte) (device.getFrameLength()>>8&0xff);
		abData[9] = (byte) (device.getFrameLength()&0xff);
		
		System.arraycopy(abModel, 0, abData, nParamBufLen, abModel.length-nOutOfLen);
		
		return resetAndSend((byte) 80, abData);
	}
	
	/**
	 * 发送数据，需要端能回复。
	 * <p>返回负值代表发送失败。
	 * @param abData 需要传送端的数据。
	 */
	public final synchronized int sendData(byte[] abData){
		// resetAndSend first drops queued sends and aborts one waiting for a reply. A second call
		// made before the first has finished replaces it.
		return resetAndSend((byte) 68, abData);
	}
	
	/**
	 * 发送取消操作消息。
	 * <p>返回负值代表发送失败。
	 */
	public final synchronized  int sendCancel(){
		return resetAndSend((byte) 67, null);
	}
	
	/**
	 * 发送关机消息，需要端能回复。
	 * <p>返回负值代表发送失败。
	 */
	public final synchronized int sendShutdown(){
		return resetAndSend((byte) 83, null);
	}
	
	/**
	 * 设置是否允许重发。
	 * @param bOn 可以重传为true，否则为false。
	 */
	private synchronized boolean setSendRetry(boolean bOn){
		if(!opened || sendHandler==null){
			return false;
		}
		
		// resendLimit is read on each retry check, so a change also applies to a send already in
		// progress.
		sendHandler.setResendEnabled(bOn);
		return true;
	}
	
	/**
	 * 获取控制器的发送状态。
	 * @return 控制器的发送状态。
	 */
	private synchronized SendState getSendState(){
		
		// Reports STATE_SENDING only while a send message is still queued. Once SendHandler has
		// taken it and is playing or waiting, this returns STATE_IDLE.
		if(!opened){
			return SendState.STATE_CLOSE;
		}
		//检测除了ACK和NAK的所有消息队列
		for (byte ucType : CommPackage.TYPE_CODES) {
			if(ucType == 65 || ucType == 78){
				continue;
			}
			if (sendHandler.hasMessages(ucType)) {
				return SendState.STATE_SENDING;
			}
		}
		return SendState.STATE_IDLE;
	}
	
	/**
	 * 清空发送队列。
	 */
	public final synchronized void clearSendQueue(){
		abortSend();
	}
	
	/**
	 * 检查音频口设备是否存在。
	 */
	private synchronized boolean isDevicePresent(){
		DebugLog.getInstance().log(LOG_FILE_NAME, "isDevicePresent");
		return checkDeviceExist();
	}
	
	/**
	 * 发送通信包。
	 * @param ucType 要发送的包的类型。
	 * @param abData 要发送的包的数据。
	 */
	public synchronized int sendFrame(byte ucType, byte[] abData){
		
		// Checks run in order: closed returns ERR_FOCUS_LOST, no headset returns
		// ERR_DEVICE_ABSENT, and a type outside TYPE_CODES or equal to ACK or NAK returns
		// ERR_NOT_OPEN.
		if(!opened){
			return ERR_FOCUS_LOST;
		}
		
		if(!checkDeviceExist()){
			return ERR_DEVICE_ABSENT;
		}
		
		boolean bOK = false;
		for (byte ucCheckType : CommPackage.TYPE_CODES) {			
			if(ucCheckType == ucType){
				// ACK and NAK match a code but continue without setting bOK, so they are rejected.
				if(ucCheckType == 65 || ucCheckType == 78){
					continue;
				}else{
					bOK = true; 
					break;
				}
			}
		}
		
		if(!bOK){
			return ERR_NOT_OPEN;
		}
		byte[] abSendData = null;
		if(abData != null){
			// The payload is cloned so the caller can reuse its buffer while the send thread still
			// uses the copy.
			abSendData = (byte[]) abData.clone();
		}
		// The type byte becomes the message what value, which SendHandler switches on. Accepted
		// types other than 67, 68, 80 and 83 are posted but not sent.
		sendHandler.obtainMessage(ucType, abSendData).sendToTarget();
		return RESULT_OK;
	}
	
	//全清，再发送,有返回值
	private synchronized int resetAndSend(byte ucType,byte[] abData){
		// Both steps run under this object's monitor, so no other synchronized send can slip
		// between the clear and the post.
		clearSendQueue();
		return sendFrame(ucType, abData);
	}
	
	/**
	 * 通信控制器的错误回调消息处理类。
	 */
	protected final class RoutineHandler extends MessageHandler{
		/**
		 * Created on the main looper and handed to the settings object, which posts player and
		 * recorder events here.
		 */
		public RoutineHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public final void handleMessage(Message msg){
			super.handleMessage(msg);
			
			switch(msg.what){
			
			// Init failures are forwarded as Listener errors on the listen thread. During open,
			// before opened is set, ListenHandler drops them, and open() returns the matching code
			// instead.
			case -4: // EVENT_PLAY_INIT_FAIL
				DebugLog.getInstance().log(LOG_FILE_NAME,"CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:"+MSG_TRACK_INIT_FAIL);
				listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_NO_DEVICE,0,MSG_TRACK_INIT_FAIL).sendToTarget();
				break;
			case -2: // EVENT_RECORD_INIT_FAIL
				DebugLog.getInstance().log(LOG_FILE_NAME,"CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:"+MSG_RECORD_INIT_FAIL);
				listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_ACK_WRONG,0,MSG_RECORD_INIT_FAIL).sendToTarget();
				break;
			case -1: // EVENT_PLAY_WRITE_FAIL
				DebugLog.getInstance().log(LOG_FILE_NAME,"CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
				
				if(msg.arg1!=HandoutNotify.TYPE_NONE){
					switch(msg.arg1){
					default:
						break;
					}
				}
				break;
			case 0: // EVENT_PLAY_WRITE_COMPLETE
				DebugLog.getInstance().log(LOG_FILE_NAME,"CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
				
				
				// arg1 compares against the ACK and NAK type codes. Completed plays of any other
				// type are only logged and produce no Listener message.
				if(msg.arg1!=HandoutNotify.TYPE_NONE){
					if(msg.arg1!=65 && msg.arg1!=78){
						DebugLog.getInstance().log(LOG_FILE_NAME,"EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
					}
				}
				break;
				
			default:
				break;
			}
		}
	}
}
