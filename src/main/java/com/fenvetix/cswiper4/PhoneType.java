/*
 * Lists device strings that get receive multiplier 4. mathes returns true if any entry is a
 * substring of the name.
 */
package com.fenvetix.cswiper4;

public class PhoneType {
	public static String[] TypeList = {"HTC ONE X 4",
		"HTC DESIRE 2",
		"SAMSUNG GT-I9100G 2",
		
		
		};
		
	public static boolean mathes(String PhoneName){
		int size  = TypeList.length;
		boolean flag = false;
		for (int i = 0; i<size ; i++ ){
			if(PhoneName.contains(TypeList[i])){
				flag = true;
				break;
			}
		}
		return flag;
	}
}
