/*
 * Sends receipt text to a network printer over a raw TCP socket that the constructor opens,
 * writing through a GBK-encoding writer. Each print method writes its content, feeds paper, sends
 * the cut command and then closes the streams, so each print job needs a new instance. The list
 * version lays out a column table with Fix_String_Lenth and totals quantity times price. The
 * string version writes text the caller has already formatted and returns a status string.
 */
package cn.com.privador.android.payment.common.util;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.List;
import java.util.Map;

public class PrintLine{
	
	static String PRINT_IP = "10.10.100.254";  //设置 打印机IP地址
	static int PRINT_PORT = 9100; //设置打印机端口

	Socket socket = null;
	OutputStream socketOut = null;
	OutputStreamWriter writer=null;
	
	/**
	 * Header labels in print order (ID, name, quantity, unit price), each padded to its column
	 * width.
	 */
	String[] Colum_Name = {"ID","商品名称","数量","单价"};
	
	/**
	 * Connects at once, so construction throws IOException if the printer cannot be reached; all
	 * text, including the Chinese labels, is encoded as GBK.
	 */
	public PrintLine(String PriterIP,int PriterPort) throws IOException {
		socket = new Socket(PriterIP,PriterPort);
		socketOut = socket.getOutputStream();  
		writer = new OutputStreamWriter(socketOut, "GBK");
	}
	
	/**
	 * 打印机打印格式排版
	 * @param PRINT_DATA 数据部分 
	 * @param GS_INFO 格式化参数信息
	 * @param CAIDAN_SN  菜单流水号，成为打印票据标识
	 * @param imgs 图形位图信息
	 */
	public void print(List<Map<String,Object>> PRINT_DATA, Map<String, String> GS_INFO, String CAIDAN_SN, byte[] imgs) {
		try {
			// Running total: each row adds item_pics (quantity) times item_price, so 2 at 3.5 adds
			// 7.0.
			float cost = 0;
			writer.write("\r\n");
			writer.write("\r\n");
			writer.flush();
			
			writer.write("NO:"+CAIDAN_SN+" "+"\r\n"+"\n");
			writer.write("---------------------------------"+"\r\n");
			writer.write(Fix_String_Lenth(1,Colum_Name[0],6)+Fix_String_Lenth(0,Colum_Name[1],12)+
					Fix_String_Lenth(1,Colum_Name[2],6)+Fix_String_Lenth(1,Colum_Name[3],6)+"\r\n");
			
			for(int i=0;i<PRINT_DATA.size();i++)
			{
				// Row widths are 6, 14, 6 and 6 characters, so the name column is two wider than
				// the header's 12; values longer than their width are printed in full, not cut.
				String line = Fix_String_Lenth(1,(i+1)+"",6)+Fix_String_Lenth(0,PRINT_DATA.get(i).get("item_name").toString(),14)
						    +Fix_String_Lenth(1,PRINT_DATA.get(i).get("item_pics").toString(),6)
						    +Fix_String_Lenth(1,PRINT_DATA.get(i).get("item_price").toString(),6)+"\r\n";
				Log.e("line", ""+line);	    
				writer.write(line);	
				// Values are parsed from the toString of map entries; a missing key or non-numeric
				// value throws an unchecked exception that the IOException handler does not catch.
				float single_cost = Float.parseFloat(PRINT_DATA.get(i).get("item_price").toString());
				float single_pics = Float.parseFloat(PRINT_DATA.get(i).get("item_pics").toString());
				cost = cost + single_pics*single_cost;
			}
			writer.write("---------------------------------"+"\r\n");
            writer.write("本单共"+PRINT_DATA.size()+" 件商品,合计费用:"+cost+"元"+"\r\n"); 
            writer.write("---------------------------------"+"\r\n"); 
        	writer.write("  欢 迎 光 临   谢 谢 惠 顾"+"\r\n");
        
	        // Flushing first keeps the buffered text ahead of the image bytes, which go straight
	        // to socketOut without the writer's encoding.
	        writer.flush();
	        if(imgs != null)
	      	socketOut.write(imgs);
       
	        writer.write("\n"+"\n"+"\n");
	        
	        // 切纸
	        char[] value = new char[4];
	        value[0] = 0x1D;
	        value[1] = 0x56;
	        value[2] = 0x42;
	        value[3] = 0x5A;
	        writer.write(value);
	      
	        writer.flush();
		 
			// Closing the writer also closes the underlying socket stream, so this instance cannot
			// print again.
			writer.close();
			socketOut.close();
		 
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * 把打印数据写入到数据流贯口
	 * @param printData 打印数据
	 * @return
	 */
	public String print(String printData){
		// The result stays "success" unless a stage fails; each stage has its own try, so a failed
		// data write still attempts the feed and cut.
		String result = "success";
		try {
			LogUtil.e("开始打印=====================================");
			writer.write(printData);
			LogUtil.e("打印成功");
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.e("打印数据失败");
			result = "打印数据失败";
		}
		
		try {
			LogUtil.e("走纸");
			writer.write("\n\n\n");
	        // 切纸
			char[] value = new char[4];
	        value[0] = 0x1D;
	        value[1] = 0x56;
	        value[2] = 0x42;
	        value[3] = 0x5A;
			writer.write(value);
			LogUtil.e("切纸");
			LogUtil.e("打印结束=====================================");
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.e("走纸、切纸失败");
			// A cut failure replaces an earlier data-write failure in result, and failures while
			// closing are only logged and never returned.
			result = "切纸失败";
		}
		
		try {
			writer.flush();
			writer.close();
			socketOut.close();
			socket.close();
			//关闭连接
			LogUtil.e("关闭连接=====================================");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * 对打印字符串进行固定长度补全排版
	 * @param flag 排版方式，0和1时长度不足都在字符后面补空格，其他值不补全
	 * @param strs 输入待打印字符 
	 * @param len 补全的长度
	 * @return 返回格式化的字符串
	 */
	public String Fix_String_Lenth(int flag, String strs, int len)
	{
		String name = strs;
		strs.length();
		// Flags 0 and 1 both pad on the right with spaces up to len, so ("ID", 6) gives "ID" plus
		// four spaces; any other flag returns strs unchanged. Length is counted in Java chars, not
		// in encoded GBK bytes.
		switch(flag)
		{
		case 0:
			while(name.length()<len)
			{
				name = name + " ";
			}
			break;
		case 1:
			while(name.length()<len)
			{
				name = name + " ";
			}
			break;
		}
		return name;
	}
	
}
