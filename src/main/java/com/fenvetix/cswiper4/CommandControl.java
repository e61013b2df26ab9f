/*
 * Keeps one shared FskSocket link and trades length-prefixed packets over it. connect() tunes the
 * receive and send code params through setRecFrequency and opens the socket once. submit() clears
 * the input, writes a request and then gathers packets; read() gathers packets without sending;
 * write() only sends. submit() and read() share recvbuf, recvAllBuffer, recvAllBufferIndex and
 * stopReceive. Each I/O method raises inused on entry and lowers it on exit for GetUsedState.
 * Nothing moves until connect() has set isConnect, and closeConnect() drops the socket and clears
 * the flags.
 */
package com.fenvetix.cswiper4;

import com.a3650.fsk.conversion.FskCodeParams;
import com.a3650.fsk.io.FskInputStream;
import com.a3650.fsk.io.FskOutputStream;
import com.a3650.fsk.io.FskSocket;
import com.a3650.fsk.lib.Logger;
import com.a3650.fsk.lib.TypeConversion;

import java.io.IOException;

public class CommandControl
{
    public static Logger logger = Logger.getLogger(CommandControl.class);
	private static CommandControl instance = new CommandControl();
	/**
	 * These are the receive params handed to the socket. setRecFrequency overwrites their sample
	 * rate, F0, F1 and baud rate, so a multiplier of 2 gives 16000, 4000, 2000 and 2000. Only the
	 * fourth constructor argument stays as built.
	 */
	FskCodeParams inf2fCodeParams = new FskCodeParams(2 * 2000,
			    2 * 1000,
			    4 * 2000,
			    2, 
			    2000);
	/**
	 * These are the send params. After setRecFrequency they hold the same sample rate, F0, F1 and
	 * baud rate as the receive set.
	 */
	FskCodeParams outf2fCodeParams = new FskCodeParams(2 * 2000,
	 		     2 * 1000,
	 		     8 * 2000,
			     2,
			     2 * 1000);
	
	
	/**
	 * connect() does not pass this pair to the socket; it uses the f2f pair above.
	 */
	FskCodeParams infskCodeParams = new FskCodeParams(2000,
			   1000,
			   8000,//采样率
			   2,//bits
			   1000);//波特率
	
	
	FskCodeParams outfskCodeParams = new FskCodeParams(2200,
			   1200,
			   16000,//采样率
			   2,//bits
			   1200);//波特率
	
	//要接收的最大包长度
	private byte[]  recvAllBuffer = new byte[2048];//可以接收长度为2K的数据，这个主要用在多个数据包接收的情况
	/**
	 * Holds one packet: 2 length bytes plus at most 1022 body bytes. That is why submit() and
	 * read() reject a declared length above recvbuf.length - 2. recvAllBuffer is reassigned from
	 * insertEnoughLengthBuffer on every append.
	 */
	private byte[]  recvbuf = new byte[1024];//用于保存一个数据包
	//已接收到的数据长度
	private int recvAllBufferIndex = 0;
	private FskSocket socket = null;
	public FskInputStream  in = null;
	private FskOutputStream out = null;
	/**
	 * Busy flag. Each I/O method sets it true on entry and false on every return or rethrow, and
	 * GetUsedState reports it.
	 */
	private boolean inused = false;
	/**
	 * Controls the receive loops. It is set when a packet completes, on a decode error or a bad
	 * length, and by closeConnect.
	 */
	private boolean stopReceive = false;
	private boolean isConnect = false;
	
	private byte headerLen = 5+0;
	private byte[] recHeader = new byte[headerLen];
	int keepTime = 0;
	
	
	/**
	 * 私有化构造函数
	 * 
	 */
	private CommandControl(){
	
		
		
	}
	
	/**
	 * 获取单例
	 * 
	 * @return CommandControl 单例
	 */
	public static CommandControl getInstance() {
		return instance;
	}
	public boolean isConnect()
	{
		return isConnect;
	}
	/**
	 * Every value scales with the multiplier. For example, 4 gives sample rate 32000, F0 8000, F1
	 * 4000 and baud rate 4000 on both the receive and send params.
	 */
	public void setRecFrequency(int reqFrreq){
		inf2fCodeParams.setSampleF(reqFrreq*8000);
		inf2fCodeParams.setF0(reqFrreq*2000);
		inf2fCodeParams.setF1(reqFrreq*1000);
		inf2fCodeParams.setBoundRate(reqFrreq*1000);
		outf2fCodeParams.setBoundRate(reqFrreq*1000);
		outf2fCodeParams.setSampleF(reqFrreq*8000);
		outf2fCodeParams.setF0(reqFrreq*2000);
		outf2fCodeParams.setF1(reqFrreq*1000);
	}
	
	private static String getPhoneMode() {
		String model = getDeviceName();
		logger.debug(" phone device is" + model);
		return model;
	}
	/**
	 * Avoids repeating the maker when the model already starts with it (case-sensitive). Maker
	 * "HTC", model "HTC One X" and release "4.0" give "HTC ONE X 4.0", which contains the
	 * PhoneType entry "HTC ONE X 4".
	 */
	private static String getDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER; 
		String model = android.os.Build.MODEL;
		String version = android.os.Build.VERSION.RELEASE;
		if (model.startsWith(manufacturer))  
		{  
		   return model.toUpperCase() +  " "  + version.toUpperCase();  
		}  
		else  
		{  
		   return manufacturer.toUpperCase() + " " + model.toUpperCase() + " " + version.toUpperCase();  
		} 
		
	}
	private  void init(int frequency){
		setRecFrequency(frequency);
	}
	
	/**
	 * Phones listed in PhoneType get multiplier 4; all others get 2. connect() calls init with its
	 * own argument when it opens a link, so a value set here before then is replaced.
	 */
	public void setRecSampleFrequency(){
		boolean phoneMathed = false;
		String phoneType = getPhoneMode();
		phoneMathed = PhoneType.mathes(phoneType);
		if(phoneMathed){
			init(4);
		}else{
			init(2);
		}
	}
	
	
	/*************************************************************
	* Description : 建立通信连接
	* Argument : 
	* Return : 
	*************************************************************/
	public  synchronized boolean connect(int readTimeOut,boolean voiceRecord,int frequency) throws IOException 
	{
		// Only the first successful call builds the socket and applies readTimeOut. Later calls
		// just return true.
		inused = true;
		try 
		{
			//保证只创建一次连接
			if(!isConnect){
				init(frequency);
			    // The audio back end is named by a class-name string, and the socket gets the f2f
			    // params.
			    socket = new FskSocket("com.a3650.fsk.audio.AudioOperatorAndroid",true,inf2fCodeParams,outf2fCodeParams);	
			    in = socket.getFskInputStream();
			    out = socket.getFskOutputStream();
			    in.setTimeOutTime(readTimeOut);
			    isConnect = true;
			    stopReceive = false;
			    logger.debug("连接完成");
			}
		} catch (IOException e){	    	
			// A failed setup leaves the object unconnected, so the next connect() tries again.
			inused = false;
			isConnect = false;
	        throw e;			
		}
		inused = false;
	    return isConnect;
	}

	/*************************************************************
	* Description : 关闭连接
	* Argument : 
	* Return : 
	*************************************************************/
	public  void closeConnect() throws IOException {
		logger.debug("关闭连接");
		// Close errors are swallowed. This includes the NullPointerException thrown when no socket
		// was ever opened, so the flags are always reset.
		try {
			socket.close();
		}catch(Exception e){
		}
		try{
			this.socket = null;
			this.inused = false;
			this.isConnect = false;
			// closeConnect is not synchronized, so this can end a running submit() or read() loop
			// once its current read returns.
			this.stopReceive = true;
		}catch(Exception e){
			this.isConnect = false;
			this.stopReceive = true;
			this.inused = false;		
		}
	}
	/*************************************************************
	 * Description : 提交功能
	 * Argument : data-提交数据内容,caTime-提交时超时时间设置
	 * Return : 返回交易结果数据
	 *************************************************************/
	public synchronized byte[] submit(byte[] data,int caTime) throws IOException {
		int nReadbyteLength = 0;
		byte[] data2 = null;
		inused = true;
		// Each call starts a fresh reply. Bytes gathered by an earlier call are overwritten, not
		// returned.
		recvAllBufferIndex = 0;
		stopReceive = false;
		if(in != null)
		{
	    	in.setTimeOutTime(caTime);//设置超时
		}
		try  {
			if(!isConnect){
				inused = false;
				return data2;
			}
			logger.debug("发送到服务器数据:" + TypeConversion.byte2hex(data));
			// Receiving is switched off while the input is cleared and the request written, then
			// switched back on before the read loop starts.
			in.setStopReceveData(true);
			in.clear();
			out.write(data);
			out.flush();
			in.setStopReceveData(false);
			keepTime = 5000;
			while (in != null&&!stopReceive) {
				nReadbyteLength = 0;
			    // Every packet starts with a 2-byte length read through bytesToShortEx, followed
			    // by that many body bytes.
			    nReadbyteLength += in.read(recvbuf, 0, 2);
				//解码标志为2表示数据错误
				if(in.getFskDecodeResult().getdecodeFlag()== 2){
					logger.debug("接收到的数据错误");
					stopReceive = true;
					inused = false;
					return data2;
				}
				// A short header read returns null without setting stopReceive.
				if(nReadbyteLength < 2){
					inused = false;
					return data2;
				}
				int reclen = TypeConversion.bytesToShortEx(recvbuf,0);
				nReadbyteLength = 2;
				if(reclen < 0 || reclen > recvbuf.length - nReadbyteLength){
					logger.debug("接收到的数据错误");
					stopReceive = true;
					inused = false;
					return data2;
				}
				try{
					nReadbyteLength +=  in.read(recvbuf,nReadbyteLength,reclen);	
				}catch(ArrayIndexOutOfBoundsException e){
					e.printStackTrace();
				}
				// The whole packet is appended, including its 2 length bytes, so the returned
				// array keeps the prefixes.
				recvAllBuffer = TypeConversion.insertEnoughLengthBuffer(recvAllBuffer, recvAllBufferIndex, recvbuf, 0, nReadbyteLength, 512);
				recvAllBufferIndex += nReadbyteLength;
				// This compares the current packet's length with all bytes gathered so far minus
				// 2. For example, reclen 10 with a full 10-byte body gives index 12, so the loop
				// stops. If only 6 bytes arrive, index 8 does not match and another packet is
				// read.
				if(reclen == recvAllBufferIndex -2)
				{
					stopReceive = true;
				}
			}
			if (in != null) {
				in.getFskDecodeResult();
				if (recvAllBufferIndex > 0) {
					// The reply is copied out at exactly recvAllBufferIndex bytes. With nothing
					// gathered, the method logs and falls through to return null.
					data2 =new byte[recvAllBufferIndex];
					System.arraycopy(recvAllBuffer, 0, data2, 0,recvAllBufferIndex);
					inused = false;
					return data2;
				}
				else{
					logger.debug("接收到服务器下发数据为空");
				}
			}
		} catch (FskInputStream.FskInputStreamUserStop e) {
			logger.debug("接收数据到服务器异常：" + e.getMessage());
			inused = false;
			throw e;
		} catch (FskInputStream.FskReadTimeOutException e) {
			logger.debug("接收数据到服务器异常：" + e.getMessage());
			inused = false;
			throw e;
		} catch (IOException e) {
			logger.debug("接收数据到服务器异常：" + e.getMessage());
			inused = false;
			throw e;
		}
		inused = false;	
		return data2;
	}
	public synchronized void write(byte[] data)
	{
		// Only sends. It leaves the input's stop-receive flag on, which read() and submit() switch
		// back off before reading. Any failure is printed and swallowed.
		inused = true;
		try {
			if(isConnect){
			try {
				in.setStopReceveData(true);
				in.clear();
				out.write(data);
				out.flush();
				inused = false;
			} catch (Exception e) {
				inused = false;
				e.printStackTrace();
			}
			}
		}
		catch(Exception e){
			inused = false;
			e.printStackTrace();
		}		
	}
	/*************************************************************
	* Description : POS上报功能
	* Argument : caTime-接收超时时间
	* Return : 
	*************************************************************/
	public synchronized byte[] read(int caTime) throws IOException {
		int nReadbyteLength;
		byte[] data = null;
		inused = true;
		// Unlike submit(), the link is checked before the input stream is touched.
		if(!isConnect){
			inused = false;
			return data;
		}
		recvAllBufferIndex = 0;
		stopReceive = false;
		if(in != null)
		{
			// Re-enables decoding that a prior write() or submit() may have switched off.
			in.setStopReceveData(false);
		}
		in.setTimeOutTime(caTime);
		try  {
			while (in != null&&!stopReceive) {
				nReadbyteLength = 0;
			    nReadbyteLength += in.read(recvbuf, 0, 2);
				//解码标志为2表示数据错误
				if(in.getFskDecodeResult().getdecodeFlag()== 2){
					logger.debug("接收到的数据错误");
					stopReceive = true;
					inused = false;
					return data;
				}
				if(nReadbyteLength < 2){
					inused = false;
					return data;
				}
				int reclen = TypeConversion.bytesToShortEx(recvbuf,0);
				nReadbyteLength = 2;
				if(reclen < 0 || reclen > recvbuf.length - nReadbyteLength){
					logger.debug("接收到的数据错误");
					stopReceive = true;
					inused = false;
					return data;
				}
				try{
					nReadbyteLength +=  in.read(recvbuf,nReadbyteLength,reclen);	
				}catch(ArrayIndexOutOfBoundsException e){
					e.printStackTrace();
				}
				recvAllBuffer = TypeConversion.insertEnoughLengthBuffer(recvAllBuffer, recvAllBufferIndex, recvbuf, 0, nReadbyteLength, 512);
				recvAllBufferIndex += nReadbyteLength;
				if(reclen == recvAllBufferIndex -2)
				{
					stopReceive = true;
				}
			}
			// Uses the same framing, stop rule and copy-out as submit(), but no request is sent
			// first.
			if (recvAllBufferIndex > 0) {
				data =new byte[recvAllBufferIndex];
				System.arraycopy(recvAllBuffer, 0, data, 0,recvAllBufferIndex);
				inused = false;
				return data;
			}
			else{
				logger.debug("接收到服务器下发数据为空");
			}
		} catch (FskInputStream.FskInputStreamUserStop e) {
			logger.debug("接收数据到服务器异常：" + e.getMessage());
			inused = false;
			throw e;
		} catch (FskInputStream.FskReadTimeOutException e) {
			logger.debug("接收数据到服务器异常：" + e.getMessage());
			inused = false;
			throw e;
		} catch (IOException e) {
			logger.debug("接收数据到服务器异常：" + e.getMessage());
			inused = false;
			throw e;
		}
		inused = false;		
		return data;
	}

	/**
	 * Read without synchronization. It returns true while another thread is inside connect,
	 * submit, write or read.
	 */
	public boolean GetUsedState() {
		return inused;
	}
}
