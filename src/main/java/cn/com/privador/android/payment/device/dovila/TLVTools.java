/*
 * Reads hex-encoded tag-length-value strings, where each element is a tag, a one-byte length and
 * that many value bytes. The instance getTLV consumes its source: after each lookup only the text
 * past the found element remains, so tags must be requested in the order they appear, and getSrc
 * returns what is left. The static getTLV searches without consuming. Both find tags through
 * indexOfTag, which walks whole elements, so a tag inside a value never matches.
 */
package cn.com.privador.android.payment.device.dovila;

public class TLVTools {
	
	private String src;
	
	public TLVTools(String _src) {
		src = _src;
	}
	
	public TLVTools() {
		
	}
	
	/**
	 * Example: with src F2020FA0F6..., getTLV("F2") returns 0FA0 and leaves src starting at F6. A
	 * missing tag returns null and consumes nothing. A zero length or a value that runs past the
	 * end also returns null.
	 */
	public String getTLV(String tag){

		int index = indexOfTag(src, tag) ;
		if(index == -1){
			return null ;
		}
		
		String lenstr = src.substring(index+tag.length(), index+tag.length()+2) ;
		int len = 0 ;
		try{
			len = Integer.parseInt(lenstr, 16) ;
		}catch(NumberFormatException e){
		}
		
		String tlvstr = null ;
		
		int endIndex = index + tag.length() + 2 + len * 2;
		if(len != 0 && src.length() >= endIndex){
			try {
				tlvstr = src.substring(index+tag.length()+2, endIndex); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// consume the parsed tag so the next lookup continues after it
		if (endIndex < src.length()) {
			src = src.substring(endIndex);
		} else {
			src = "";
		}
		
		return tlvstr ;
	}
	
	
	
  	public static String getTLV(String src, String tag){
		
		if(src == null){
			return null ;
		}
		
		int index = indexOfTag(src, tag) ;
		if(index == -1){
			return null ;
		}
		
		String lenstr = src.substring(index+tag.length(), index+tag.length()+2) ;
		int len = 0 ;
		try{
			len = Integer.parseInt(lenstr, 16) ;
		}catch(NumberFormatException e){
		}
		
		String tlvstr = null ;
		int startIndex = index+tag.length()+2;
		int endIndex = startIndex+len*2; 
		
		//length is 0
		if(len == 0 || src.length() < endIndex){
			return null ;
		}

		try {
			tlvstr = src.substring(startIndex, endIndex); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tlvstr ;
	}
	
	/**
	 * Where tag starts an element of src, stepping over whole elements (a tag is two bytes when
	 * its first byte ends in 1F); -1 when no element has it.
	 */
	private static int indexOfTag(String src, String tag){
		int index = 0 ;
		try{
			while(index + 4 <= src.length()){
				int tagLength = (Integer.parseInt(src.substring(index, index + 2), 16) & 0x1F) == 0x1F ? 4 : 2 ;
				if(tagLength == tag.length() && src.startsWith(tag, index) && index + tagLength + 2 <= src.length()){
					return index ;
				}
				index += tagLength + 2 + Integer.parseInt(src.substring(index + tagLength, index + tagLength + 2), 16) * 2 ;
			}
		}catch(RuntimeException e){
		}
		return -1 ;
	}
	
	public String getSrc(){
		return src;
	}

}
