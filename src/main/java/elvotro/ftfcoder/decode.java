/*
 * Decodes an FSK-modulated byte frame from 16-bit audio samples. inputsample fills a store buffer
 * and raises InDataPrepare. getsamples then puts the last 80 samples of the previous block in
 * front of the new block and runs the per-sample state machine decode on it. That state machine
 * waits for a steady signal, sets an amplitude threshold and then reports the spacing in samples
 * between zero crossings. getsamples collects those spacings and decodebyte turns runs of short
 * and long spacings into 0 and 1 bits; at signal end getrecdata packs the bits into bytes, and
 * CheckMAC verifies the frame before a result is queued for GetFskData. setSamplePara must run
 * first because it allocates the buffers, and STATUS, flag, the threshold and the spacing limits
 * are static, so every instance shares them.
 */
package elvotro.ftfcoder;

import com.a3650.fsk.conversion.FskCodeParams;
import com.a3650.fsk.lib.Logger;
import com.elvotro.aishua.android.lib.TypeConversion;

import java.util.ArrayList;

public class decode {

	/**
	 * Result codes for DecodeFlag and DecodeList_flag: getsamples sets 1 while a frame is read, 2
	 * after a matching checksum and 3 after a mismatch.
	 */
	public static final int WAIT = 0;
	public static final int DECODING = 1;
	public static final int DECODEOK = 2;
	public static final int DECODEERR = 3;

	/**
	 * States of decode; the bit-reading state is tested and set as the literal 2, not through a
	 * named constant.
	 */
	static final int IDLE = 0;
	static final int START = 1;		
	static final int DELAY1 = 3;
	static final int DELAY2 = 4;
	static final int DELAY3 = 5;
	/**
	 * Sample index where the current state began, counted in samples; getsamples shifts it when a
	 * new block is appended.
	 */
	static int startPoint;

	public static String ErrDesc="";//错误描述

	/**
	 * Amplitude threshold for signal presence; DELAY1 raises it from the signal's swing, and it
	 * returns to ThredShouldint when a frame ends.
	 */
	static  double ThredShould = 500;
	static final double ThredShouldint = 500;
	static final int SINGLE = 2;
	static final int SINGLESTART = 1;
	static final int SINGLEEND = 2;
	static final int SINGLENONE = 0;
	
	private static int F0SamplePoint = 2;		//0频率取点密度
	private static int F1SamplePoint = 4;		//1频率取点密度
	private static int F0SampleMaxPoint = 3;	//0频率出现的最大点密度
	private static int F0SampleMinPoint = 1;	//0频率出现的最小点密度
	private static int F1SampleMaxPoint = 5;	//1频率出现的最大点密度
	private static int F1SampleMinPoint = 3;	//1频率出现的最小点密度
	private static int DataFrequency = 1000;	//波特率
	private static int DSampleFrequency = 8000;
	private static final int CriticalPointORG = 3;			//区分频率0, 1的分界点密度
	private static int CriticalPoint = CriticalPointORG;			//区分频率0, 1的分界点密度
	private static final int End_CriticalPointORG = 10;
	/**
	 * Spacing in samples at or above which a gap ends the data; setSamplePara overwrites this
	 * starting value.
	 */
	private static int End_CriticalPoint = 50;			//信号结束的分界点密度
	private static int HighFPoint = 2;				//频率0，高频率的点数

	static final int Divisor = 1;
	
	/**
	 * Current decode state: IDLE, START, DELAY1 or 2 for bit reading.
	 */
	static int STATUS = 0 ;
	/**
	 * Set by decode and read by getsamples: 1 when bit reading starts, 2 when the signal ends;
	 * getsamples clears it to 0 after handling the end.
	 */
	static int flag = 0;
	public static int STORELENGTH = 0;	
	public class VolumeBuff
	{
		public int lenth;
		public  short[] storebuffer;	//音频数据
	}		
	VolumeBuff inputVolume;
	
	/**
	 * Working window holding 80 samples carried over from the previous block, then the current
	 * block, so decode can look back up to 20 samples from index 80.
	 */
	private short[] samples ;//待处理样本
	private byte[]  out;
	Logger logger = new Logger(decode.class);
	/**
	 * Length of the previous block, used to locate its last 80 samples.
	 */
	private int lastdeclength;
	
	public class DecodeList
	{
	    public  int DecodeList_flag;
	    public  byte[]  DecodeList_result;
	}
	
	/**
	 * Queue of finished frames; getsamples appends to it and GetFskData removes from the front.
	 */
	private  ArrayList<DecodeList> DecodeArrayList = new ArrayList<DecodeList>();//缓存的返回值flag
	
	public String DecodeResult = "";
	public int   DecodeFlag = 0;//解析返回值flag
	/**
	 * Handshake flag: inputsample sets it, and getsamples spins on it and then clears it.
	 */
	public Boolean InDataPrepare  = false;

	/**
	 * Zero-crossing spacings of the current frame, in samples.
	 */
	private  ArrayList<Byte>  Decodebit = new  ArrayList<Byte>();
	/**
	 * Bits recovered from the spacings, waiting for getrecdata.
	 */
	private  ArrayList<Byte>  outbit = new  ArrayList<Byte>();
	/**
	 * Bytes packed by getrecdata; only the first bufferlength entries belong to the latest frame.
	 */
	public byte[] Decodebuffer = new byte[1024];
	public int  bufferlength = 0;	

	public void setSamplePara(FskCodeParams params)
	{
		DSampleFrequency = params.getSampleF();
    	logger.debug("current decode frequency="+DSampleFrequency);
		DataFrequency = params.getBoundRate();
		// An 8000 Hz sample rate at 1000 baud gives 3. The baud rate is scaled without dividing
		// it by 1000 first.
		CriticalPoint = DSampleFrequency*3/(params.getBoundRate()*8);
		// The same scaling gives the end-of-signal gap, 10 samples at 8000 Hz and 1000 baud.
		End_CriticalPoint = DSampleFrequency*10/(params.getBoundRate()*8);
		// Half a period of the F0 tone in samples, using integer division; for example, 8000 Hz
		// with a 2000 Hz F0 gives 2.
		HighFPoint = DSampleFrequency/params.getF0()/2;
		
		// Capacity in shorts: half the byte buffer size plus 100 samples of slack.
		STORELENGTH  = (params.getBufferSizeInBytes()/2 + 100);
		inputVolume = new VolumeBuff();
	    inputVolume.storebuffer = new short[STORELENGTH];
	    // The 80 extra slots hold the history carried between blocks.
	    samples = new short[STORELENGTH+80];
	    out = new byte[STORELENGTH+80];
	    lastdeclength =0;
	    DecodeFlag =0;
		
	}
	
	/**
	 * Count of consecutive same-signed samples while waiting in IDLE.
	 */
	int pzc;
	//状态机：检测信号起始，确定阈值后返回过零点间隔
	public byte decode(short[] indata, int point) {
		// Returns 0 in every state except bit reading. There, a nonzero value is the rounded
		// spacing since the previous zero crossing, and the value returned as flag becomes 2 is
		// the spacing at timeout.
		byte decodebit = 0;
		if(STATUS == IDLE)
		{	
			// A three-sample average must clear the threshold before the 21-sample average is
			// checked; point must be at least 2.
			if((Math.abs((indata[point-2])) + Math.abs((indata[point-1])) + Math.abs((indata[point])))/3 < ThredShould)
			{
				decodebit = 0;
				return decodebit;
			}
			tempaver=0;
			if((point-20)>=0)
			{
				for(pos = point-20; pos <= point; pos++)
					{	
						tempaver += Math.abs((indata[pos]));
					}
						tempaver= tempaver/21;
			}
			else
			{
				decodebit = 0;
				return decodebit;
			}
			if(tempaver < ThredShould)
			{
				decodebit = 0;
				return decodebit;
			}
			else 
				
			{
				// Waits for 100 loud samples before starting. The test is true when both samples
				// share a sign, so 30 in a row (a tone too slow to cross zero) restart the wait.
				// pzc is not cleared there, so each further same-signed sample restarts it again.
				if(delaycount<100)
				{
					if(( Math.abs(indata[point]-indata[point-1]) < (Math.abs(indata[point-1])+Math.abs(indata[point]))))
					{
						pzc = pzc+1;
						if(pzc>=30)
						{
							delaycount=0;
						}
					}
					else
					{
						pzc = 0;
					}
					delaycount++;
					decodebit = 0;
					return decodebit;
				}
				else
				{
				// After the wait, START waits 10 more samples and checks their average before
				// moving to DELAY1.
				STATUS = START;
				startPoint = point;
				decodebit = 0;
				return decodebit;
				}
			}			
		}
		else if(STATUS == START)
		{
			if(point >= (startPoint + 10))
			{
				tempaver = 0;
				for(pos = point - 9; pos <= (point); pos++)
				{
					tempaver+=Math.abs((indata[pos]));
				}
				tempaver=tempaver/10;
				if(tempaver < ThredShould)
				{
					decodebit = 0;
					STATUS = 0;
					delaycount=0;
					pzc=(short) 0;
				
				}
				else
				{
					STATUS = DELAY1;
					startPoint = point;
				}	
			}
			decodebit = 0;
			return decodebit;
		}
		else if(STATUS == DELAY1)
		{
			if(point < (startPoint + 10))
			{
				decodebit = 0;
				return decodebit;
			}
			else if(point == (startPoint + 10))
			{
				int j;
				short max= 0;
				short min= 0;
				// At startPoint+10, the swing over samples startPoint+2 to +8 sets the threshold:
				// max 20000 and min -20000 give 40000*0.02=800, and anything under 500 is raised
				// to 500. max and min start at 0, so a one-sided swing is measured from zero.
				for(j=startPoint+2;j<=startPoint + 8 ;j++)
				{
					if(max <= (indata[j]))
					{
						max = indata[j];
					}
					if(min > (indata[j]))
					{
						min = indata[j];
					}
				}
				//按信号幅度调整阈值
				ThredShould = Math.abs(max-min) * 0.02;
				
				if( ThredShould < ThredShouldint)
				{
					ThredShould = ThredShouldint;
				}
				decodebit = 0;
				return decodebit;
			}
			else
			{
				// One sample later, the 10-sample average must still clear the new threshold; bit
				// reading then starts with this sample as the first crossing reference.
				tempaver = 0;
				for(pos = point -9; pos <= (point); pos++)
				{
					tempaver+=Math.abs((indata[pos]));
				}
				tempaver=tempaver/10;
				if(tempaver < ThredShould)
				{
					decodebit = 0;
					STATUS = 0;
					delaycount=0;
					pzc=(short) 0;
				
				}
				else
				{
				STATUS =2;
				flag =1;
				startPoint  = point;
				ZeroPositon = point;
				}
				decodebit = 0;
				return decodebit;
			}			

		}
		else if(STATUS == 2)
		{
			// More than 60 samples without a crossing ends the signal, and the spacing at that
			// moment is returned.
			if((point - ZeroPositon) > 60)
			{
				STATUS = IDLE;
				pzc=(short) 0;
				delaycount=0;
				flag =2;
				ThredShould = ThredShouldint;
				decodebit = (byte) (point - ZeroPositon);
				return decodebit;
			}
			else if(( Math.abs((indata[point-2]))  + Math.abs((indata[point-1]))+Math.abs((indata[point]))) /3 >= ThredShould)
			{
				//过零点检测，返回与上一过零点的间隔
				if( Math.abs(indata[point]-indata[point-1]) >= (Math.abs(indata[point]+indata[point-1])))
				{
					// The two samples differ in sign or one is zero. The fraction
					// |x[n-1]|/|x[n-1]-x[n]| is added to point: x[n-1]=300 and x[n]=-100 at point
					// 50 give 50.75, and with a previous crossing at 48.5 the result is
					// (byte)(2.25+0.5)=2.
					double Position = 0;
					Position = point*1.0 + (Math.abs((indata[point-1]*1.0))/(Math.abs((indata[point-1])-(indata[point]))));
					decodebit =(byte) (Position-ZeroPositon+0.5);
					ZeroPositon = Position;
				}
				else
				{
					decodebit = 0;
				}
				return decodebit;
			}
			else
			{
				tempaver = 0;
				// When the signal is quiet, a 21-sample average decides whether it has really
				// ended, so one short dip does not end the frame.
				if((Math.abs((indata[point-2])) + Math.abs((indata[point-1])) + Math.abs((indata[point])))/3 < ThredShould)
				{
					for(pos = point-20; pos <= point; pos++)
					{	
						tempaver += Math.abs((indata[pos]));
					}
					tempaver=tempaver/21;
					if(tempaver < ThredShould)
					{
						STATUS = IDLE;
						delaycount=0;
						pzc=(short) 0;
						flag =2;
						ThredShould = ThredShouldint;
						
					}
				}
				decodebit = 0;
				return decodebit;				
			}
			
			
			}
		
		else
		{
			decodebit = 0;
			return decodebit;	
		}
}
	int count0 = 0;
	int count1 = 0;
	int countlen = 0;
	/**
	 * Classifies the gap at point using its neighbours point-1 and point+1, so point+1 must exist.
	 * Gaps above CriticalPoint add to count1 and gaps below add to count0; when the run changes,
	 * the finished run becomes count*DataFrequency/DSampleFrequency bits, rounded. At 8000 Hz and
	 * 1000 baud, 16 samples give 2.0+0.5, so 2 bits.
	 */
	public void decodebyte(ArrayList<Byte> mysbyte,int point)
		{		
			// A gap at or above End_CriticalPoint flushes the run of the previous gap. The gap
			// still passes through the tests below, so it lands in count1 when End_CriticalPoint
			// exceeds CriticalPoint.
			if(mysbyte.get(point)>=End_CriticalPoint)
			{
				if(mysbyte.get(point-1)>=CriticalPoint)
				{
					countlen =(int) (count1*1.0*DataFrequency/DSampleFrequency+0.5);
					count1 = 0;
					int w;
					for(w=0;w<countlen;w++)
					{
						outbit.add((byte) 1);
					}
				}
				else
				{
					countlen =(int) (count0*1.0*DataFrequency/DSampleFrequency+0.5);
					count0 = 0;
				
					int w;
					for(w=0;w<countlen;w++)
					{
						outbit.add((byte) 0);
					}
				}
			}			
			// A gap exactly at CriticalPoint joins the run of its neighbours when both are on one
			// side. At a change of run it is split, with HighFPoint samples going to the 1-run and
			// CriticalPoint-HighFPoint to the 0-run, before the finished run is flushed.
			if(mysbyte.get(point)==CriticalPoint)
			{
				if(mysbyte.get(point-1) < CriticalPoint
						&& mysbyte.get(point+1) < CriticalPoint)
				{
					count0 = count0+mysbyte.get(point);
				}
				else if((mysbyte.get(point-1) >= CriticalPoint
						)&&mysbyte.get(point+1) >= CriticalPoint)
				{
					count1 = count1+mysbyte.get(point);
				}
				else if(mysbyte.get(point-1) >= CriticalPoint && mysbyte.get(point+1) < CriticalPoint)
				{
					count1 = count1+HighFPoint;
					count0 = CriticalPoint - HighFPoint;
					countlen =(int)(count1*1.0*DataFrequency/DSampleFrequency+0.5);
					count1 = 0;
				
					int w;
					for(w=0;w<countlen;w++){
						outbit.add((byte) 1);
						}
				}
				else
				{
					count0 = count0 + CriticalPoint - HighFPoint;
					count1 = HighFPoint;
					countlen =(int)( count0*1.0*DataFrequency/DSampleFrequency+0.5);
					count0 = 0;
					
					int w;
					for(w = 0; w<countlen;w++){
						outbit.add((byte) 0);
					 	}
				}
			}
			else if(mysbyte.get(point)>CriticalPoint)
			{
				if(mysbyte.get(point-1) < CriticalPoint)
				{
					countlen =(int)( count0*1.0*DataFrequency/DSampleFrequency+0.5);
					count1 = count1+mysbyte.get(point);
					count0 = 0;
				
					int w;
					for(w=0;w<countlen;w++)
					{
						
						outbit.add((byte) 0);
						}
				}
				else
				{
					count1 = count1+mysbyte.get(point);
				}				
			}
			else
			{
				// Here the previous gap must exceed CriticalPoint strictly to count as a change of
				// run, unlike the >= tests above.
				if(mysbyte.get(point-1) > CriticalPoint)
				{
					countlen =(int)( count1*1.0*DataFrequency/DSampleFrequency+0.5);
					count0 = count0+mysbyte.get(point);
					count1 = 0;

					int w;
					for(w=0;w<countlen;w++){
						outbit.add((byte) 1);
						}
				}
				else
				{
					count0 = count0+mysbyte.get(point);
				}
			}
		}
	
	
	
	//解析数据解析处理
	public byte[] getrecdata(byte[] inbyte)
	{		
		// Packs bits as serial frames: a 0 start bit, 8 data bits least significant first, then
		// one bit that is counted but not checked. Each bit enters at bit 7, so 1,0,1,0,0,0,0,0
		// gives 0x05. Twenty or more 1s before a start bit discard the bytes gathered so far, and
		// a frame cut off at the end is not stored.
		int len = inbyte.length;
		int CT_count1 = 0;//连续1的个数
		int i=0;
		int k;
		bufferlength = 0;
		byte onebyte = 0;
		byte b;
		while(i<len)
		{
			b = inbyte[i];			
			if(inbyte[i] == 0)
			{
				if(CT_count1 >= 20)
				{
					bufferlength = 0;
					onebyte = 0;
				}
				CT_count1= 0;
				for(i=i+1,k=0;k<8;i++,k++)
				{
					if(i >= len)
					{
						return Decodebuffer;
					}
					onebyte =(byte) (onebyte >> 1 & 0x7f);
					onebyte = (byte)(onebyte | (inbyte[i] << 7 & 0x80));
					if(inbyte[i] == 1)
					{
						CT_count1++;
					}
					else
					{
						CT_count1= 0;
					}					
				}
				if(i< len)
				{
					if(inbyte[i]== 1)
					{
						CT_count1++;
					}
					else
					{
						CT_count1= 0;
					}
				}
				i=i+1;
				// Bytes beyond the 1024-byte buffer are dropped.
				if(bufferlength < Decodebuffer.length)
				{
					Decodebuffer[bufferlength]= onebyte;
					bufferlength= bufferlength+1;
				}
			}
			else
			{
				CT_count1++;
				i=i+1;
			}
		}
		return Decodebuffer;
	}	
	

	
	
	/**
	 * Converts len bytes into len/2 shorts; an odd length or more than STORELENGTH shorts returns
	 * false and leaves the buffer and flag untouched.
	 */
	public boolean inputsample(byte[] samplebuffer,int len)
	{
		
		if((len % 2 ==0) && len <= STORELENGTH*2)
		{
			 for (int i = 0; i < len; i = i+2)
	         {
				 inputVolume.storebuffer[i/2] = (TypeConversion.bytesToShort(samplebuffer, i));
			 }
			 inputVolume.lenth = (len / 2);
			 InDataPrepare = true;
			 return true;
			
			
			
			
		}
		else
		{
			return false;
		}
		
	}
	
	
	/**
	 * Removes and returns the oldest queued frame, or null when none is waiting.
	 */
	public DecodeList GetFskData()
	{
		DecodeList DecodeList_item;
		if(DecodeArrayList.size()>0)
		{
		DecodeList_item = DecodeArrayList.get(0);
		DecodeArrayList.remove(0);
		return DecodeList_item;
		}
		else
		{
			return null;
		}

	}
	
	long	average = 0;
	/**
	 * Processes one block per call and spins until inputsample has delivered one.
	 */
	public void getsamples()
	 {
		 int length = lastdeclength + 80;
		 int bitcount = 0;
		 while(!InDataPrepare);        //wait for incoming data
		// The previous block's last 80 samples, at indices lastdeclength to lastdeclength+79, move
		// to indices 0 to 79.
		System.arraycopy(samples, length-80, samples, 0, 80);  
		System.arraycopy(inputVolume.storebuffer, 0, samples, 80, inputVolume.lenth);
		 				        
         // Positions inside that carried tail shift down by lastdeclength: after a 1000-sample
         // block, 1050 becomes 50.
         if(startPoint >= (length- 80))
         {
        	 startPoint = 80-(length-startPoint);
         }
         if(ZeroPositon >= (length- 80))
         {
        	 ZeroPositon = 80-(length-ZeroPositon);
         }         
         
         length  = inputVolume.lenth + 80;
         lastdeclength = inputVolume.lenth;
         InDataPrepare = false;
         
         // Decoding starts at index 80, so decode can read the 20 samples before it from the
         // history.
         for(int j = 80;j < length;j++)
         {	 
        	 out[j] = decode(samples,j);
      	
        	 
        	if(flag == 1)
        	{ 
        		DecodeFlag = 1;
        		if(out[j]!=0)
        		{
        			Decodebit.add(out[j]); 
        			// The first two spacings seed the 1-run count. From the fourth spacing on,
        			// decodebyte handles the second-to-last one so that it has a following
        			// neighbour.
        			if (Decodebit.size() == 3){
        				byte b0 = Decodebit.get(0);
        				byte b1 = Decodebit.get(1);   
        				count1 = b0+b1;
        				}
        			else if(Decodebit.size()>3)
        			{
        				decodebyte(Decodebit,Decodebit.size()-2);
        			}
        		}
        	}
        	
        	if(flag == 2)
        	{
        		if(Decodebit.size()>3)
        		{	
        			// At the end, an artificial gap of End_CriticalPoint+1 is appended so the real
        			// last gap can be classified; the final run is then flushed.
        			if(Decodebit.get(Decodebit.size()-1)<=End_CriticalPoint)
	        		{
        				Decodebit.add((byte) (End_CriticalPoint +1));
        				decodebyte(Decodebit,Decodebit.size()-2);
	        		}
        			if(Decodebit.get(Decodebit.size()-1)>=End_CriticalPoint)
	        		{
	        			if(Decodebit.get(Decodebit.size()-1)>=CriticalPoint)
		        		{
		        			countlen =(int)(count1*1.0*DataFrequency/DSampleFrequency+0.5);
		        			count1 = 0;
		        			int w;
		        			for(w = 0; w<countlen;w++)
		        			{
		        				outbit.add((byte) 1);
		        			}
		        		}	
	        			else
	        			{
	        				countlen = (int) (count0*1.0*DataFrequency/DSampleFrequency+0.5);
		        			count0 = 0;
		        			int w ;
		        			for(w=0;w<countlen;w++)
		        			{
		        				outbit.add((byte) 0);
		        			}		        			
	        			}
	        		}	
        			
        		// The bits are copied into an array for getrecdata, and all run state is cleared
        		// for the next frame.
        		bitcount = outbit.size();
        		byte[] input = new byte[bitcount];
        		int i;
        		for(i=0;i<bitcount;i++)
        		{
        			input[i]=outbit.get(i);
        		}       		
        		outbit.clear();
        		getrecdata(input); 
        		average = 0;
        		count0 = 0;
        		count1 = 0;
        		countlen = 0;

        		Decodebit.clear();
        		flag = 0;
        		// Only a frame of at least 10 bytes starting with 0x6d is checked and queued;
        		// anything else is dropped, with its state reset and DecodeFlag set back to 0.
        		if((bufferlength>=10) && (Decodebuffer[0] == 0x6d))
        		{

        			boolean checkCRC = CheckMAC(Decodebuffer);
        			if(checkCRC)
        			{        				
        				bufferlength = 0;
        				DecodeFlag = 2;
        				logger.debug("recv data="+DecodeResult);
        			}
        			else 
        			{
	        				logger.error("校验和错误 ");        				
	        				bufferlength = 0;
	        			
							DecodeResult = null;
	        				DecodeFlag = 3;
	        			
	        		}
	        		
	        		DecodeList DecodeList_item = new DecodeList();
					DecodeList_item.DecodeList_flag = DecodeFlag;
					if(DecodeFlag == 2 )
	        		{
					    // After a match, DecodeResult holds the frame as hex, which is converted
					    // back to bytes for the queue.
					    DecodeList_item.DecodeList_result = Util.HexToBin(DecodeResult);
	        		}
					else
					{
						DecodeList_item.DecodeList_result = null;
					}
        			
     				DecodeArrayList.add(DecodeList_item);     				
     				DecodeFlag = 0;
     				}
        		}
        		else
        		{
    				bufferlength = 0;
    				DecodeResult = null;
    				average = 0;
            		count0 = 0;
            		count1 = 0;
            		countlen = 0;

            		Decodebit.clear();
            		flag = 0;
            		DecodeFlag =0;
            		ThredShould = ThredShouldint;
           
        		}
         
        	}
       }
   }

	
	
	//异或校验：长度字段在第1、2字节，校验字节在数据之后
	private Boolean CheckMAC(byte[] buffer) {
		byte fskmac = 0;
		int len = 0;
		int headaddr = 0;				
		
		// For example, a length of 5 needs bufferlength of at least 9: bytes 0 to 7 are XORed,
		// byte 8 is compared, and on a match those 9 bytes go to DecodeResult as hex.
		len = Util.UnB(buffer[1])*256 + Util.UnB(buffer[2]);		
        if(bufferlength < len + 4)
        {
        	return false;        
        }
				
		for(int i=headaddr;i<headaddr+len+3;i++){fskmac = (byte) (fskmac ^ buffer[i]);}
		if(fskmac==buffer[headaddr+len+3])
		{
			DecodeResult = Util.BinToHex(buffer, headaddr, headaddr +len + 4 - headaddr);
			return true;
		}
		else
		{
			return false;
		}
	}

	int tl = 0;
	int tk = 0;
    double ZeroPositon = 0;
    long tempaver=0;
    int delaycount = 0;
    int pos;
    long totalzero = 0;
    long totalone = 0;
    long squre = 0;
}
